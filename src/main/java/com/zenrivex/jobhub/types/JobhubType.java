/*
 * Base class that serializes any subclass to JSON with one shared Gson instance and carries a
 * database id.
 */
package com.zenrivex.jobhub.types;

import com.google.gson.Gson;

/**
 * Base of the app's JSON types. The database id is a plain field, so it travels in the JSON.
 */
public abstract class JobhubType {
    /**
     * One instance shared by all subclasses; a Gson instance can be used from several threads.
     */
    protected static final Gson GSON = new Gson();

    private long dbId;

    public String getJson() {
        return GSON.toJson(this);
    }

    public long getDbId() {
        return dbId;
    }

    public void setDbId(long dbId) {
        this.dbId = dbId;
    }
}
