/*
 * Entry point for saving a JSON payload in the background: save wraps its arguments in a SAVE Task
 * and hands it to the shared SerialTaskExecutor. OperationType gives each operation an integer
 * code.
 */
package com.valravik.android.service.client;

import android.content.Context;

import com.valravik.android.service.PyzeRestAPIResponse;

import org.json.JSONObject;

public class PyzePost
{

    public static interface PyzePyzeServiceResponseListener
    {
        /**
         * Called from onPostExecute on the main thread, with null when the send failed or no
         * response was built.
         */
        public void handleResponse(PyzeRestAPIResponse pyzeRestAPIResponse);
    }

    public static enum OperationType
    {
        /**
         * SAVE's code 2 is the type recorded on stored entities.
         */
        DELETE(1), SAVE(2);

        private int type;

        OperationType(int type)
        {
            this.type = type;
        }

        public int getType()
        {
            return this.type;
        }
    }

    public static void save(Context context, String className, JSONObject jsonObject, PyzePyzeServiceResponseListener listener, boolean isDataFromDisk)
    {
        final SerialTaskExecutor serialTaskExecutor = SerialTaskExecutor.NewInstance();
        serialTaskExecutor.addToQueue(new Task(context, className, jsonObject, listener, OperationType.SAVE, isDataFromDisk), context);
    }

}
