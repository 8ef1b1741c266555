/*
 * Mutable holder for one queued operation: context, class name, JSON payload, listener, operation
 * type, and whether the payload was read from local storage. SerialTaskExecutor reads it to choose
 * between running and storing the payload. ServiceAsyncTask copies these references when it is
 * created, so later setter calls don't reach a task that is already running.
 */
package com.valravik.android.service.client;

import android.content.Context;

import org.json.JSONObject;

public class Task
{
    private Context context;
    private String className;
    private JSONObject jsonObject;
    private PyzePost.PyzePyzeServiceResponseListener listener;
    private PyzePost.OperationType type;
    /**
     * When true, addToQueue and PyzeNetworkManager.save skip writing the payload to storage again.
     */
    private boolean mIsDataFromLocalDisk = false;

    public Task(Context ctx, String className, JSONObject jsonObject, PyzePost.PyzePyzeServiceResponseListener listener,
            PyzePost.OperationType type, boolean isDataFromLocalDisk)
    {
        this.context = ctx;
        this.className = className;
        this.listener = listener;
        this.jsonObject = jsonObject;
        this.type = type;
        this.mIsDataFromLocalDisk = isDataFromLocalDisk;
    }


    public Context getContext()
    {
        return context;
    }

    public void setContext(Context context)
    {
        this.context = context;
    }

    public String getClassName()
    {
        return className;
    }

    public void setClassName(String className)
    {
        this.className = className;
    }

    public JSONObject getJsonObject()
    {
        return jsonObject;
    }

    public void setJsonObject(JSONObject jsonObject)
    {
        this.jsonObject = jsonObject;
    }

    public PyzePost.PyzePyzeServiceResponseListener getListener()
    {
        return listener;
    }

    public void setListener(PyzePost.PyzePyzeServiceResponseListener listener)
    {
        this.listener = listener;
    }

    public PyzePost.OperationType getType()
    {
        return type;
    }

    public void setType(PyzePost.OperationType type)
    {
        this.type = type;
    }


    /**
     * Checked by addToQueue to avoid storing a payload that came from storage.
     */
    public boolean isDataFromDisk()
    {
        return mIsDataFromLocalDisk;
    }

    public void setDataFromDisk(boolean isDataFromDisk)
    {
        this.mIsDataFromLocalDisk = isDataFromDisk;
    }


}
