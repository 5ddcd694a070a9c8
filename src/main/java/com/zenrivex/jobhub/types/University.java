/*
 * Holds a university with its city and an integer count; UniversityRequestData pairs one city with
 * a list of universities.
 */
package com.zenrivex.jobhub.types;

import java.util.ArrayList;

/**
 * 高校信息。
 * 
 */
public class University extends JobhubType {
    public String city;
    public String university;
    public int count;

    public static final class UniversityRequestData extends JobhubType {
        public String city;
        public ArrayList<University> universities;
    }
}
