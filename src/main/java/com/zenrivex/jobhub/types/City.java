/*
 * Holds a city name paired with an integer count, with no behaviour.
 */
package com.zenrivex.jobhub.types;

/**
 * 城市类型。
 * 
 */
public class City {
    public String city;
    public int count;
}
