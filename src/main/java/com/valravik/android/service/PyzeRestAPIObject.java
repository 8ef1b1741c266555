/*
 * Pairs a class name with a JSON object as a Serializable value, readable and replaceable through
 * getters and setters.
 */
package com.valravik.android.service;

import java.io.Serializable;

import org.json.JSONObject;

public class PyzeRestAPIObject implements Serializable
{
    private static final long serialVersionUID = 1L;
    private String className;
    private JSONObject jsonObject;

    /**
     * Starts with an empty JSONObject, so getJsonObject returns non-null until setJsonObject
     * replaces it.
     */
    public PyzeRestAPIObject(String className)
    {
        super();
        this.className = className;
        this.jsonObject = new JSONObject();
    }

    /**
     * Keeps the caller's JSONObject reference, so later changes the caller makes show through
     * getJsonObject.
     */
    public PyzeRestAPIObject(String className, JSONObject jsonObject)
    {
        super();
        this.className = className;
        this.jsonObject = jsonObject;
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


}
