package com.akamai.android.sdk.util;

import android.content.Context;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashSet;
import java.util.Locale;

@SuppressWarnings({"UnusedDeclaration", "BooleanMethodIsAlwaysInverted", "rawtypes", "unchecked"})
public class AnaDiskUtils {

    public static final int BUFFER_SIZE = 4096;
    public static final String LOG_TAG = AnaDiskUtils.class.getSimpleName();

    /**
     * Reads the writable, vold-managed mount points listed by the "mount" command.
     * Secure container (asec) mounts are omitted.
     */
    private static HashSet readMountPoints()
    {
        HashSet mountPoints = new HashSet();
        String mountInformation = "";
        InputStream in = null;
        try{
            Process p = new ProcessBuilder().command("mount").redirectErrorStream(true).start();
            // Waits for the process before reading; large output could block if the pipe buffer
            // fills first.
            p.waitFor();
            in = p.getInputStream();
            int read;
            byte[] buffer = new byte[BUFFER_SIZE];

            while ((read = in.read(buffer)) != -1) {
                mountInformation += new String(buffer, 0, read);
            }
        }
        catch (Exception e){
            e.printStackTrace( );
        } finally {
            try{
                if (in != null) in.close();
            } catch (Exception e) {
                e.printStackTrace( );
            }
        }
        String[] mountInformationLine = mountInformation.split("\n");

        for(String line : mountInformationLine)
        {
            // Secure container mounts are skipped before the filesystem check.
            if(line.toLowerCase(Locale.US).contains("asec")) continue;

            // Just check vold and rw
            if(line.matches("(?i).*vold.*(vfat|ntfs|exfat|fat32|ext3|ext4).*rw.*")) {
                String[] infos = line.split(" ");
                for(String info : infos)
                {
                    if(info.startsWith("/"))
                    {
                        if(!info.toLowerCase(Locale.US).contains("vold"))
                            mountPoints.add(info);
                    }
                }
            }
        }
        return mountPoints;
    }

    /**
     * Deletes all the files in a Directory
     *
     *
     * @param path          {@link java.io.File} object for the directory to be deleted.
     * @param deleteParent  If true, the {@param path} directory is also deleted, apart from the
     *                      files inside it.
     * @throws IOException  Throws IOException if unable to delete file for some reason.
     */
    public static void deleteDirectory(File path, boolean deleteParent) throws IOException {
        if (path.isDirectory()) {
            // Only direct children are deleted; a non-empty subdirectory fails delete and aborts
            // with IOException, leaving earlier files removed.
            for (File subfile : path.listFiles()) {
                boolean result = subfile.delete();
                if (!result) {
                    throw new IOException("Unable to delete the file - " + subfile.getAbsolutePath());
                }
            }
            if (deleteParent) {
                // The parent delete result is not checked.
                path.delete();
            }
        }
    }

    /**
     * Returns the available free space, in GB, for the given directory.
     *
     * @param directory   Directory for which you want to find the free space.
     *
     * @return Available free space in GB
     */
    @SuppressWarnings("deprecation")
    public static float freeMemory(String directory) {
        float free = 0;
        if (directory != null) {

            File f = new File(directory);
            if (f.exists()) {
                //Found storage
                StatFs stat = new StatFs(directory);
                // Float math avoids int overflow; for example 262144 blocks of 4096 bytes give 1.0
                // GB.
                free = (float) stat.getAvailableBlocks() * (float) stat.getBlockSize() /
                        (1024 * 1024 * 1024);
            }
        }


        return free;
    }

    public static String getRemovableStoragePath(Context c, boolean rootPathOnly) {
        File primaryStorage  = Environment.getExternalStorageDirectory();
        String primaryPathWithoutRoot  = "/Android/data/" + c.getPackageName() + "/files";
        String primaryPath = primaryStorage.getAbsolutePath() + primaryPathWithoutRoot;
        String secondaryPath = null;
        // Before KitKat the secondary storage is guessed from mount output; later versions use
        // app-specific external dirs.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            HashSet mountPoints = readMountPoints();
            mountPoints.remove(primaryStorage.getAbsolutePath());
            if (!mountPoints.isEmpty()) {
                // HashSet order is unspecified, so with several mount points any one may be
                // chosen.
                secondaryPath = (String) mountPoints.iterator().next();
                if (!rootPathOnly) {
                    secondaryPath = secondaryPath + primaryPathWithoutRoot;
                }
            }
        } else {
            File[] folders = c.getExternalFilesDirs(null);

            for (File folder : folders) {
                if (folder != null && !folder.equals(new File(primaryPath))) {
                    String pathWithoutRoot = rootPathOnly ? folder.getAbsolutePath() :
                            folder.getAbsolutePath().replace(primaryPathWithoutRoot, "");
                    // Only paths not already ending in "/" are taken, and a "/" is appended.
                    if (!pathWithoutRoot.endsWith("/")) {
                        secondaryPath = pathWithoutRoot + "/";
                        break;
                    }
                }
            }
        }
        return secondaryPath;
    }

    /**
     * Get the total disk space.
     *
     * @param path   Directory or Path for which you want to find the total disk space.
     *
     * @return Total disk space in GB.
     */
    @SuppressWarnings("deprecation")
    public static float totalMemory(String path) {
        float total = 0;
        File f = new File(path);
        if (f.exists()) {
            //Found storage
            StatFs stat = new StatFs(path);

            total = (float) stat.getBlockCount() * (float) stat.getBlockSize() /
                    (1024 * 1024 * 1024);
        }

        return total;
    }

    /**
     * Get the space used by a directory
     *
     * @param path      Directory for which to find the used space.
     *
     * @return  Used space in GB
     */
    public static float usedMemory(String path) {
        float length = 0.0f;
        File dir = new File(path);
        // Counts only the direct files' lengths, not subdirectory contents.
        if ((null != dir) && (true == dir.exists())) {
            if (true == dir.isDirectory()) {
                File [] files = dir.listFiles();
                if (null != files) {
                    for (int i = 0; i < files.length; i++) {
                        length += files[i].length();
                    }
                    // Integer byte totals are converted to GB, e.g. 536870912 bytes give 0.5.
                    length /= (1024 * 1024 * 1024);
                }
            }
        }
        return length;
    }

}
