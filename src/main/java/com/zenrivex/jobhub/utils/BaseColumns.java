/*
 * Adds Mongo id and raw JSON column names to Android's standard columns.
 */
package com.zenrivex.jobhub.utils;

public interface BaseColumns extends android.provider.BaseColumns {

    public static final String MONGO_ID = "mongo_id";

    public static final String JSON = "_json";
}
