/*
 * Data holder for a talk's venue: a university, a free-text detail and a nested latitude and
 * longitude pair, all exposed through getters only.
 */
package com.zenrivex.jobhub.types;

/**
 * 宣讲会地址。Field names are the JSON keys; accurate defaults to (0, 0).
 */
public class Address {
    private String university;
    private String detail;
    /**
     * Assigned when the object is created, so getAccurate returns an object and not null unless
     * something later sets the field to null.
     */
    private Accurate accurate = new Accurate();

    public String getUniversity() {
        return university;
    }

    public String getDetail() {
        return detail;
    }

    public Accurate getAccurate() {
        return accurate;
    }

    /**
     * Both coordinates are plain doubles that stay 0.0 until set.
     */
    public static class Accurate {
        private double latitude;
        private double longitude;

        public double getLatitude() {
            return latitude;
        }

        public double getLongitude() {
            return longitude;
        }
    }
}
