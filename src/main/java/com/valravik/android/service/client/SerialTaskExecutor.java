/*
 * Runs Task objects in the background, caps how many run at once, and stores the rest on the
 * device. addToQueue hands a task to scheduleNext only when the device is online and the shared
 * running count is below twice the CPU count plus one. Otherwise the payload is written to
 * storage, unless it came from there. scheduleNext raises the count and starts a ServiceAsyncTask,
 * and that task's onPostExecute calls the listener and then lowers the count.
 */
package com.valravik.android.service.client;

import android.app.ActivityManager;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;

import com.valravik.android.PyzeMetrics;
import com.valravik.android.db.PyzeStorageEntity;
import com.valravik.android.service.PyzeException;
import com.valravik.android.service.PyzeRestAPIResponse;
import com.valravik.android.utils.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class SerialTaskExecutor
{

    /**
     * Shared by all async tasks; raised in scheduleNext and lowered in onPostExecute, both under
     * the class lock.
     */
    private static int taskRunningCount = 0;
    private static SerialTaskExecutor mSerialTaskExecutor = null;
    private final static int CPU_COUNT = Runtime.getRuntime().availableProcessors();
    /**
     * With 4 processors, up to 9 tasks may run at once.
     */
    private final static int MAXIMUM_POOL_SIZE = (CPU_COUNT * 2) + 1;

    public static SerialTaskExecutor NewInstance()
    {
        // Returns the same instance on every call after the first.
        if (mSerialTaskExecutor == null)
            mSerialTaskExecutor = new SerialTaskExecutor();
        return mSerialTaskExecutor;
    }

    private SerialTaskExecutor()
    {
    }

    public void addToQueue(Task task, Context context)
    {
        //Check network connection
        if (task != null)
        {
            // Both conditions must hold; a full pool is treated like being offline, so the task is
            // stored rather than queued.
            if (PyzeMetrics.haveNetworkConnection(context) && taskRunningCount < MAXIMUM_POOL_SIZE)
            {
                scheduleNext(context, task);
            }
            else if (!task.isDataFromDisk())
            {
                //Write data to the phone's storage.
                PyzeStorageEntity entity = new PyzeStorageEntity();
                entity.setClassName(task.getClassName());
                try
                {
                    // If serialising fails, the entity is still saved, just without JSON data set.
                    entity.setJsonData(task.getJsonObject().toString(2));
                }
                catch (JSONException e)
                {
                    e.printStackTrace();
                }
                entity.setTimestamp(System.currentTimeMillis());
                entity.setType(PyzePost.OperationType.SAVE.getType());
                // No response reaches the listener on this path.
                PyzeStorageEntity.save(context, entity);
            }
            else
            {
                Log.d("SerialTaskExecutor: Duplicate File write avoided.");
            }
        }
    }

    private synchronized void scheduleNext(Context context, Task task)
    {
        if (task != null)
        {
            synchronized (SerialTaskExecutor.class)
            {
                taskRunningCount++;  //Adds to maximum running task count.
            }
            int sdkVersion = -1;
            try
            {
                // Major version number of the release string, e.g. "10" from "10" or "8" from "8.1.0".
                String release = Build.VERSION.RELEASE;
                int dot = release.indexOf('.');
                // Only the major number matters for the >= 3 test below.
                sdkVersion = Integer.parseInt(dot < 0 ? release : release.substring(0, dot));
            }
            catch (NumberFormatException e)
            {
                // If the major part isn't a number, the SDK level decides: 3 from Honeycomb
                // onward, else -1, and then no task is started.
                sdkVersion = Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB ? 3 : -1;
            }
            if (sdkVersion >= 3)
            {
                // Under memory pressure, tasks run one at a time on the serial executor instead of
                // in parallel.
                if (isFreeMemoryLow(context))
                {
                    final ServiceAsyncTask task2 = new ServiceAsyncTask(task);
                    task2.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR, "ExecuteToken" + taskRunningCount);
                }
                else
                {
                    try
                    {
                        final ServiceAsyncTask task2 = new ServiceAsyncTask(task);
                        task2.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "ExecuteToken" + taskRunningCount);
                    }
                    catch (NoSuchFieldError e)
                    {
                        final ServiceAsyncTask task2 = new ServiceAsyncTask(task);
                        task2.execute();
                    }
                }
            }
        }

    }

    public boolean isFreeMemoryLow(Context context)
    {
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
        activityManager.getMemoryInfo(mi);
        // Low when the system flags it, or when available memory is within 5% of the threshold:
        // with a 100 MB threshold, 105 MB or less counts as low.
        return mi.lowMemory ? true : ((long) (1.05 * mi.threshold) >= mi.availMem);
    }

    /**
     * Copies the task's fields when it is built and performs the operation on a background thread.
     */
    public static class ServiceAsyncTask extends AsyncTask<String, Void, PyzeRestAPIResponse>
    {
        private Context context;
        private String className;
        private PyzePost.PyzePyzeServiceResponseListener listener;
        private JSONObject jsonObject;
        private PyzePost.OperationType type;
        private boolean mIsDataFromDisk;

        public ServiceAsyncTask(Task task)
        {
            this.context = task.getContext();
            this.className = task.getClassName();
            this.listener = task.getListener();
            this.jsonObject = task.getJsonObject();
            this.type = task.getType();
            this.mIsDataFromDisk = task.isDataFromDisk();
        }


        @Override
        protected PyzeRestAPIResponse doInBackground(String... arg0)
        {
            PyzeRestAPIResponse pyzeRestAPIResponse = null;
            try
            {
                // DELETE does nothing and leaves the response null.
                switch (type)
                {
                    case SAVE:

                        PyzeNetworkManager serviceClient = new PyzeNetworkManager(this.className, this.jsonObject, this.context, this.mIsDataFromDisk);
                        pyzeRestAPIResponse = serviceClient.save();
                        break;
                    case DELETE:

                        break;
                }

            }
            catch (PyzeException e)
            {
                // A failed send is logged, and the listener then receives null.
                Log.e("Error-" + e.getMessage(), e);
            }

            return pyzeRestAPIResponse;
        }

        @Override
        protected void onPostExecute(PyzeRestAPIResponse result)
        {
            super.onPostExecute(result);
            if (listener != null)
            {
                listener.handleResponse(result);
            }
            // we decrement task count on the SerialExecutor counter.
            synchronized (SerialTaskExecutor.class)
            {
                // The zero check keeps the count from going negative.
                if (SerialTaskExecutor.taskRunningCount != 0)
                    SerialTaskExecutor.taskRunningCount--;
            }
        }

    }

}
