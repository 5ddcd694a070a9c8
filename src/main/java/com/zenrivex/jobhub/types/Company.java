/*
 * Data holder for a company, with public fields and a getter for the name only.
 */
package com.zenrivex.jobhub.types;

/**
 * 公司信息。Field names are the JSON keys.
 */
public class Company {
    public String name;
    public String official_weibo;

    public String getName() {
        return name;
    }
}
