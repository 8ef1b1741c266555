/*
 * Moves every file of one cache directory into another on a two-thread pool, broadcasting
 * percentage progress through AnaStatusHelper intents while it runs. moveCache persists a
 * pending-move record before copying and clears it in its finally block whatever the outcome.
 * CopyFileTask instances share movedFiles, totalFiles and the static moveProgress through the
 * enclosing instance, updating them under a class lock. The class is a singleton that keeps the
 * Context from its first creation.
 */
package com.akamai.android.sdk.internal;

import android.content.Context;
import android.util.Log;

import com.akamai.android.sdk.util.AnaDiskUtils;
import com.akamai.android.sdk.util.VocUtils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

/**
 * The Class AnaCacheManager.
 * @hide
 */
public class AnaCacheManager {

	public static final int BUFFER_SIZE = 32*1024; //32K Blocks
	private static final String TAG = AnaCacheManager.class.getSimpleName();
	private Context context;
	private int movedFiles;
	private int totalFiles;
	/**
	 * Static so getMoveProgress needs no instance; holds the last broadcast percentage and returns
	 * to 0 when a move ends.
	 */
	private static int moveProgress = 0;
	
	private static AnaCacheManager instance = null;
	
	 /**
 	 * @param context
 	 */
 	private AnaCacheManager(Context context) {
		 this.context = context;
		 movedFiles = totalFiles = 0;
	 }

	/**
	 * @param context
	 * @return object
	 */
	public synchronized static AnaCacheManager createAnaCacheManager(Context context) {
		 // Only the first call's context is kept; contexts passed later are ignored.
		 if (instance == null) {
			 instance = new AnaCacheManager(context);
		 }
		 return instance;
	 }

    public static int getMoveProgress() {
        return moveProgress;
    }

    /**
	 * Move all content in cache storage to new storage.
	 *
	 * @param srcPath the src
	 * @param destPath the dest
	 * @param wipeDest the wipe dest
	 */
	public void moveCache(String srcPath, String destPath, boolean wipeDest) {
		long start = System.currentTimeMillis();
		// Two workers copy files at once; the pool is shut down and awaited in finally.
		ExecutorService executorService = Executors.newFixedThreadPool(2);
		try {
			// Record that a move is pending
            VocUtils.persistPendingMoveState(context, true, srcPath,destPath);
			File source = new File(srcPath);
			File destination = new File(destPath);
			
			if (source.isDirectory()) {
				// Every source entry, directories included, counts toward the total that all
				// progress percentages divide by.
				this.totalFiles = source.list().length;

				// If there is already a cache dir created, delete it
				if (destination.exists() && !wipeDest) {
					AnaDiskUtils.deleteDirectory(destination, false);
				}
				// An empty source is deleted and the method returns, but finally still clears the
				// pending state and broadcasts -2.
				if(this.totalFiles == 0) {
					// clear the source directory
					AnaDiskUtils.deleteDirectory(source, true);
					return;
				}

				if (destination.mkdirs() || destination.isDirectory()) {
					// Progress starts from files already in the destination, e.g. 3 present out of
					// 10 source entries gives 30.
					this.movedFiles = destination.list().length;
					moveProgress = (this.movedFiles * 100)/this.totalFiles;
					String[] filePaths = source.list();
					context.sendBroadcast(AnaStatusHelper.createMoveProgressIntent(context,moveProgress));

					// walk through the contents of the current cache dir and copy the files to the new one.
					File[] fileList = source.listFiles();
					int listSize = fileList.length;
                    List<Future<Void>> futures = new ArrayList<Future<Void>>(listSize);
					for (int i = 0; i < source.list().length; i++) {
						File fromFile = new File(source, filePaths[i]);
						if (fromFile.isDirectory()) {
							Log.e(TAG, "Directory inside cache is not expected. Skipping directory move.");
						} else {
							File toFile = new File(destination, filePaths[i]);
							// With wipeDest a file is copied only when the source is larger than
							// the destination copy, a missing file counting as length 0, so files
							// already complete are skipped; without wipeDest every file is copied.
							if (!wipeDest || fromFile.length() > toFile.length()) {
                                if (toFile.exists()) {
                                    synchronized (CopyFileTask.class) {
                                        movedFiles--;
                                    }
                                }
                                futures.add(executorService.submit(new CopyFileTask(fromFile, toFile)));
							}
						}
					}
					
					// Waiting on each future in order rethrows the first copy failure as
					// ExecutionException, which leads to the catch path; remaining tasks still
					// finish during the wait in finally.
					for (Future<Void> future : futures) {
						future.get();
					}
				}
				
			}

			// The source is deleted only after every copy succeeded; any exception skips this and
			// leaves it in place.
			AnaDiskUtils.deleteDirectory(source, true);
			
		} catch (ExecutionException | InterruptedException e) {
			e.printStackTrace();
			VocUtils.clearAndSync(context);
			context.sendBroadcast(AnaStatusHelper.createMoveProgressIntent(context,-1));
		}catch (CancellationException | IOException e) {
			e.printStackTrace();
			VocUtils.clearAndSync(context);
			context.sendBroadcast(AnaStatusHelper.createMoveProgressIntent(context,-1));
		}catch (NullPointerException e) {
			e.printStackTrace();
			VocUtils.clearAndSync(context);
			context.sendBroadcast(AnaStatusHelper.createMoveProgressIntent(context,-1));
		}catch (Exception e) {
			e.printStackTrace();
			VocUtils.clearAndSync(context);
			context.sendBroadcast(AnaStatusHelper.createMoveProgressIntent(context,-1));
		}finally {
			executorService.shutdown();
			try {
				// Blocks until running copy tasks end, so their progress broadcasts go out before
				// the final -2.
				executorService.awaitTermination(Long.MAX_VALUE, TimeUnit.NANOSECONDS);
			} catch (InterruptedException e) {
				e.printStackTrace();
				context.sendBroadcast(AnaStatusHelper.createMoveProgressIntent(context,-1));
			}
			// Always clears the pending move record, broadcasts -2 and zeroes the counters, so the
			// next move counts from scratch.
			VocUtils.persistPendingMoveState(context, false, "","");
			context.sendBroadcast(AnaStatusHelper.createMoveProgressIntent(context,-2));
			long finish = System.currentTimeMillis();
			Log.d(TAG,"Move completed with total move time ="+(finish-start));
			moveProgress = 0;
			movedFiles = 0;
			totalFiles = 0;
		}
	}

    /**
     * Copies one file byte for byte, overwriting the destination, then counts it as moved; the
     * count sits in finally, so a failed copy is counted too.
     */
    class CopyFileTask implements Callable<Void> {
        File source,destination;

        public CopyFileTask(File source,File destination) {
            this.source = source;
            this.destination = destination;
        }

        @Override
        public Void call() throws Exception {
            BufferedInputStream readFrom = null;
            BufferedOutputStream writeTo = null;
            byte[] buf = new byte[BUFFER_SIZE];
            try {
                readFrom = new BufferedInputStream(new FileInputStream(source));
                writeTo = new BufferedOutputStream(new FileOutputStream(destination));
                for (int bytesread = 0; (bytesread = readFrom.read(buf)) != -1;) {
                    if (bytesread > 0) {
                        writeTo.write(buf, 0, bytesread);
                    }
                }
            } finally {
                if (readFrom != null) readFrom.close();
                if (writeTo != null) writeTo.close();
                // The class lock keeps the two workers from losing increments. Only even
                // percentages that differ from the last are broadcast: with 3 files, 33 is skipped
                // while 66 and 100 are sent.
                synchronized (CopyFileTask.class) {
                    int progress = (++movedFiles * 100) / AnaCacheManager.this.totalFiles;
                    if (progress % 2 == 0 && (progress != moveProgress)) {
                        moveProgress = progress;
                        context.sendBroadcast(AnaStatusHelper.createMoveProgressIntent(context,progress));
                    }
                }
            }
            return null;
        }
    }
}
