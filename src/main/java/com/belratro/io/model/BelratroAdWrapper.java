/*
 * Tags a list entry as either a NewsIn60 video or an IAdItem ad, so one list can hold both kinds;
 * callers read getType and then use the matching cast getter.
 */
package com.belratro.io.model;

import com.reach.IAdItem;

public class BelratroAdWrapper {


    public static final int TYPE_VIX = 0;
    public static final int TYPE_AD = 1;

    int type;
    Object obj;

    public BelratroAdWrapper(int type, Object obj) {
        super();

        this.type = type;
        this.obj = obj;
    }

    /**
     * Also records pos as itemPos when the wrapped object is a NewsIn60; any other object ignores
     * pos.
     */
    public BelratroAdWrapper(int pos, int type, Object obj) {
        super();

        this.type = type;
        this.obj = obj;
        if (obj instanceof NewsIn60) ((NewsIn60) obj).itemPos = pos;
    }

    public int getType() {
        return type;
    }

    public IAdItem getAsAdItem() {
        return (IAdItem) obj;
    }

    public NewsIn60 getAsVix() {
        return (NewsIn60) obj;
    }
}
