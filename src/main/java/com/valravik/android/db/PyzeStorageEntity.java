/*
 * Keeps records as files in a "pyze" folder under the app's files directory, each file named
 * className---timestamp---type and holding the record's JSON text. save prunes the oldest files
 * and then writes one, while getAnyClassRelatedData reads and deletes one file picked by a name
 * prefix. syncCachedDataWithServer lists and sorts files on a background task, then
 * saveDataOnServer uploads them one at a time, each upload's response starting the next. The
 * static sIsSyncInProgress flag allows only one such pass and is cleared on every path that ends
 * it.
 */
package com.valravik.android.db;

import android.content.Context;
import android.os.AsyncTask;

import com.valravik.android.PyzeManager;
import com.valravik.android.PyzeMetrics;
import com.valravik.android.service.PyzeRestAPIResponse;
import com.valravik.android.service.client.PyzePost;
import com.valravik.android.utils.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import org.json.JSONException;
import org.json.JSONObject;

public class PyzeStorageEntity {

    /**
     * Cap used by save; pruning runs before the new file is written, so the folder can hold this
     * many files plus one.
     */
    private static final int NUM_CACHE_FILE_SAVE = 1000;
    /**
     * Cap used when collecting files for upload; files past it are deleted, oldest first, before
     * any upload.
     */
    private static int NUM_CACHE_FILE_UPLOAD = 1000;

    private String className;
    private String jsonData;
    private int type;
    private long timestamp;

    /**
     * Buffer size, in chars, for the reader in readFromFile.
     */
    private static final int BUFFER_SIZE = 4098;
    public static final String PYZE_FOLDER = "pyze";
    /**
     * Set by syncCachedDataWithServer and cleared when a pass ends, when a read fails in
     * readFromFile, or by resetSyncStatus.
     */
    private static boolean sIsSyncInProgress = false;

    /**
     * Returns an empty object when no file matches or its text is not valid JSON; the chosen file
     * is deleted either way because of the finally block.
     */
    public static JSONObject getAnyClassRelatedData(final Context ctx, final String className) {
        JSONObject data = new JSONObject();
        File[] pyzeCacheFiles = getPyzeStoragePath(ctx).listFiles(new FilenameFilter() {
            @Override
            public boolean accept(File pyzeCacheFolder, String filename) {
                // Prefix match, so "ab" also matches a file named "abc---5---1".
                return filename.startsWith(className);
            }
        });

        // listFiles returns null when the folder cannot be listed, which is treated like no match.
        if (pyzeCacheFiles != null && pyzeCacheFiles.length > 0) {
            //read data from the first matching file
            String fileData = readFromFile(pyzeCacheFiles[0]);
            try {
                data = new JSONObject(fileData);
            } catch (JSONException e) {
                e.printStackTrace();
            } finally {
                //delete that file
                pyzeCacheFiles[0].delete();
            }
        }

        return data;
    }

    /**
     * Returns null for a name without the separator; otherwise the name needs three parts with
     * numeric second and third, e.g. "e---123---2" gives class "e", timestamp 123 and type 2, and
     * other shapes throw unchecked exceptions.
     */
    private static PyzeStorageEntity createPyzeStorageEntityFromFile(File fileWithInfo) {
        PyzeStorageEntity entity;
        entity = new PyzeStorageEntity();
        String fileName = fileWithInfo.getName();
        if (fileName.contains("---")) {
            String[] fileNameSplit = fileName.split("---");
            String className_ = fileNameSplit[0];
            String jsonDataString = readFromFile(fileWithInfo);
            long timestamp = Long.parseLong(fileNameSplit[1]);
            int type_ = Integer.parseInt(fileNameSplit[2]);

            entity.setClassName(className_);
            entity.setJsonData(jsonDataString);
            entity.setTimestamp(timestamp);
            entity.setType(type_);
        } else {
            entity = null;
        }
        return entity;
    }

    /**
     * Appends '\n' after every line, so the text always ends with a newline; on an I/O error it
     * returns whatever was read, possibly "", and ends any running sync.
     */
    public static String readFromFile(File file) {
        StringBuilder stringBuilder = new StringBuilder();
        try {
            BufferedReader bufferedReader = new BufferedReader(new FileReader(file), BUFFER_SIZE);
            String inputString;
            while ((inputString = bufferedReader.readLine()) != null) {
                stringBuilder.append(inputString).append('\n');
            }
            bufferedReader.close();
        } catch (FileNotFoundException e) {
            sIsSyncInProgress = false;
            e.printStackTrace();
        }
        catch (IOException e) {
            sIsSyncInProgress = false;
            e.printStackTrace();
        }
        return stringBuilder.toString();
    }

    /**
     * An entity with the same class, timestamp and type as an existing file overwrites it, since
     * FileOutputStream truncates the file.
     */
    public static void save(Context ctx, PyzeStorageEntity pyzeStorageEntity) {
        File[] files = getPyzeStoragePath(ctx).listFiles();
        if (files != null && files.length > 0) {
            Log.d("Total files on disk -- " + files.length);
            sortFileName(files, NUM_CACHE_FILE_SAVE);
        }
        File fileWithInfo = new File(getPyzeStoragePath(ctx), createFileName(pyzeStorageEntity));
        try {
            fileWithInfo.createNewFile();
            FileOutputStream fileOutputStream = new FileOutputStream(fileWithInfo);
            // getBytes uses the platform default charset.
            fileOutputStream.write(pyzeStorageEntity.getJsonData().getBytes());
            fileOutputStream.flush();
            fileOutputStream.close();

            Log.d("file saved - " + fileWithInfo.getName() + " with data " + pyzeStorageEntity.getJsonData().toString());
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns a filename in the format <className>---<timestamp>---<type>
     * @param pyzeStorageEntity instance of current object
     * @return filename string
     */
    private static String createFileName(PyzeStorageEntity pyzeStorageEntity) {
        return pyzeStorageEntity.getClassName() + "---" + pyzeStorageEntity.getTimestamp() + "---" + pyzeStorageEntity.getType();
    }

    public String getClassName() {
        return className;
    }

    public void setClassName(String className) {
        this.className = className;
    }

    public String getJsonData() {
        return jsonData;
    }

    public void setJsonData(String jsonData) {
        this.jsonData = jsonData;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    /**
     * Keeps only files whose name contains the separator, orders them by the timestamp part and
     * deletes the oldest files past maxLimit, returning the survivors in that order.
     */
    private static ArrayList<File> sortFileName(File[] files, int maxLimit) {
        ArrayList<File> sortedFileList = new ArrayList<File>();
        for (int i = 0; i < files.length; i++) {
            if (files[i].getName().contains("---")) {
                sortedFileList.add(files[i]);
            }
        }
        if (!sortedFileList.isEmpty()) {
            // Orders by the timestamp part compared as strings, so "99" sorts after "100";
            // timestamps of equal digit count sort by value.
            Collections.sort(sortedFileList, new Comparator() {
                @Override
                public int compare(Object o1, Object o2) {
                    return compareFiles((File) o1, (File) o2);
                }

                public int compareFiles(File f1, File f2) {
                    int result = 1;
                    String f1NameSplit[], f2NameSplit[];
                    f1NameSplit = f1.getName().split("---");
                    f2NameSplit = f2.getName().split("---");

                    // A name ending in the separator splits to one part, since split drops
                    // trailing empty strings, and sorts first.
                    if (f1NameSplit.length < 2) {
                        result = -1;
                    } else if (f2NameSplit.length >= 2) {
                        result = f1NameSplit[1].compareToIgnoreCase(f2NameSplit[1]);
                    }

                    return result;
                }
            });

            // The index steps back after each removal, so slot 0 is deleted again until the size
            // reaches maxLimit; e.g. 1003 files with limit 1000 lose the three oldest.
            for (int index = 0; index < sortedFileList.size(); index++) {
                if (sortedFileList.size() > maxLimit) {
                    sortedFileList.get(index).delete();
                    sortedFileList.remove(index);
                    index = index - 1;
                }
            }
        }
        return sortedFileList;
    }

    public static File getPyzeStoragePath(Context ctx) {
        // Creates the folder when it is missing, so every caller gets a folder path.
        File pyzeFolder = new File(ctx.getFilesDir() + File.separator + PYZE_FOLDER);
        if (!pyzeFolder.exists()) {
            pyzeFolder.mkdirs();
            Log.d("Pyze folder created: " + pyzeFolder.getAbsolutePath());
        }
        return pyzeFolder;
    }

    public static void syncCachedDataWithServer(final Context ctx) {
        // Check-then-set on the static flag; a call made while a pass runs only logs.
        if (!sIsSyncInProgress) {
            Log.d("Sync started");
            sIsSyncInProgress = true;
            // Only onFileSortComplete is used; it starts the upload chain with the sorted list.
            PyzeStorageEntityListener listener = new PyzeStorageEntityListener() {
                @Override
                public void onFileReadComplete(PyzeStorageEntity pyzeStorageEntity) {
                    //Nothing to do here since we are interested in only sorted list
                }

                @Override
                public void onFileSortComplete(ArrayList<File> files) {
                    saveDataOnServer(ctx, files);
                }
            };

            new SyncFilesTask(listener).execute(ctx);
        } else {
            Log.d("Sync is in progress");
        }
    }

    /**
     * Uploads files.get(0) and, from the response, removes it from the list and calls itself with
     * the rest, so each file is tried once per pass; network is checked again before each file, so
     * losing it ends the pass.
     */
    private static void saveDataOnServer(final Context context, final ArrayList<File> files) {
        if(PyzeMetrics.haveNetworkConnection(context)) {
            if (files != null && files.size() > 0) {
                final File file = files.get(0);
                new LoadEntityTask(new PyzeStorageEntityListener() {
                    @Override
                    public void onFileReadComplete(final PyzeStorageEntity pyzeStorageEntity) {

                        try {
                            PyzePost.save(context, pyzeStorageEntity.getClassName(), new JSONObject(pyzeStorageEntity.getJsonData()),new PyzePost.PyzePyzeServiceResponseListener() {
                                @Override
                                public void handleResponse(PyzeRestAPIResponse response) {
                                    // Only a successful response deletes the file; on failure the
                                    // file stays on disk for the next sync and this pass goes on
                                    // to the next file.
                                    files.remove(file);
                                    if (response != null && !response.isFailed()) {
                                        file.delete();
                                        // A successful upload for class "t" stores the current
                                        // time and an installed flag in the preferences.
                                        if (pyzeStorageEntity.getClassName().equals("t")) {
                                            PyzeManager.getPyzePreferences(context).edit().putLong("t-msSince1970", System.currentTimeMillis()).commit();
                                            PyzeManager.getPyzePreferences(context).edit().putBoolean("installed", true).commit();
                                        }
                                    } else {
                                        Log.e("Some problem occured. Please follow the setup instructions.");
                                    }
                                    saveDataOnServer(context, files);// Keep making this call until every file has been sent once.
                                }
                            }, true);
                        } catch (JSONException e) {
                            // Content that is not valid JSON ends this sync and, as in
                            // getAnyClassRelatedData, the file is deleted, so later syncs go on.
                            e.printStackTrace();
                            file.delete();
                            sIsSyncInProgress = false;
                            Log.d("In saveDataOnServer() method: JSON EXCEPTION");
                        }
                    }

                    @Override
                    public void onFileSortComplete(ArrayList<File> files) {

                    }

                }, file).execute();
            } else {
                // The list is empty, so every file has been tried and the pass ends.
                sIsSyncInProgress = false;
                Log.d("In saveDataOnServer() method: Sync completed.");
            }
        } else {
            sIsSyncInProgress = false;
            Log.d("In saveDataOnServer() method: No network");
        }
    }

    /**
     * Clears the guard so the next syncCachedDataWithServer call starts a new pass even if one has
     * not reached an end.
     */
    public static void resetSyncStatus() {
        sIsSyncInProgress = false;
    }

    /**
     * Lists and prunes the folder in doInBackground and hands the sorted list to the listener in
     * onPostExecute, which AsyncTask runs on the main thread.
     */
    private static class SyncFilesTask extends AsyncTask<Context, Void, ArrayList<File>> {
        private PyzeStorageEntityListener listener;

        public SyncFilesTask(PyzeStorageEntityListener listener) {
            this.listener = listener;
        }

        @Override
        protected ArrayList<File> doInBackground(Context... contexts) {
            return collectCachedFiles(contexts[0]);
        }

        protected ArrayList<File> collectCachedFiles(Context ctx) {
            ArrayList<File> files = new ArrayList<File>();
            File[] pyzeCacheFolderFiles = PyzeStorageEntity.getPyzeStoragePath(ctx).listFiles();
            if (pyzeCacheFolderFiles != null && pyzeCacheFolderFiles.length > 0) {
                files = sortFileName(pyzeCacheFolderFiles, NUM_CACHE_FILE_UPLOAD);
            } else {
                Log.d("No files to sync: all data is synced to server");
            }
            return files;
        }

        @Override
        protected void onPostExecute(ArrayList<File> files) {
            deliverFiles(files);
        }

        protected void deliverFiles(ArrayList<File> files) {
            super.onPostExecute(files);
            if (files != null && files.size() > 0 && listener != null) {
                listener.onFileSortComplete(files);
            } else {
                // Nothing to upload, so the pass ends here without calling the listener.
                sIsSyncInProgress = false;
            }
        }
    }

    /**
     * Reads one file into an entity off the main thread and passes it to the listener.
     */
    private static class LoadEntityTask extends AsyncTask<Void, Void, PyzeStorageEntity> {
        private PyzeStorageEntityListener listener;
        private File fileWithInfo;

        public LoadEntityTask(PyzeStorageEntityListener listener, File fileWithInfo) {
            this.listener = listener;
            this.fileWithInfo = fileWithInfo;
        }

        @Override
        protected PyzeStorageEntity doInBackground(Void... params) {
            return loadEntity(params);
        }

        protected PyzeStorageEntity loadEntity(Void... params) {
            return createPyzeStorageEntityFromFile(fileWithInfo);
        }

        @Override
        protected void onPostExecute(PyzeStorageEntity entity) {
            deliverEntity(entity);
        }

        protected void deliverEntity(PyzeStorageEntity entity) {
            super.onPostExecute(entity);
            if (entity != null && listener != null) {
                listener.onFileReadComplete(entity);
            } else {
                // A name without the separator gives a null entity; the pass ends and that file
                // stays on disk.
                sIsSyncInProgress = false;
            }
        }
    }

    /**
     * Each caller here implements only one of the two callbacks and leaves the other empty.
     */
    public interface PyzeStorageEntityListener {
        void onFileReadComplete(PyzeStorageEntity pyzeStorageEntity);
        void onFileSortComplete(ArrayList<File> files);
    }
}
