/*
 * Builds GET requests against fixed API paths and passes each one, with a caller's handler, to
 * JobhubHttpClient.executeRequest, which returns the Future. Each handler descends from
 * JobhubAsyncHandler, whose doInBackground unwraps the response envelope and hands the val
 * payload, as JSON text, to parseData. The three nested subclasses implement parseData with Gson
 * to turn val into typed lists. A non-zero ret becomes a JobhubException. When that exception
 * reaches onUnCaughtThrowable with code 50302, the stored cookie preference is removed, so later
 * requests go out without it.
 */
package com.zenrivex.jobhub.http;

import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.ning.http.client.AndroidAsyncHandler;
import com.ning.http.client.FluentStringsMap;
import com.ning.http.client.RequestBuilder;
import com.ning.http.client.Response;
import com.zenrivex.jobhub.R;
import com.zenrivex.jobhub.error.JobhubException;
import com.zenrivex.jobhub.types.City;
import com.zenrivex.jobhub.types.Job;
import com.zenrivex.jobhub.types.JobNews;
import com.zenrivex.jobhub.types.SinaWeibo;
import com.zenrivex.jobhub.types.University;
import com.zenrivex.jobhub.utils.JobhubConstants;

import java.io.IOException;
import java.lang.reflect.Type;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.concurrent.Future;

import me.imid.common.data.AppData;
import me.imid.common.utils.PreferenceUtils;

import org.json.JSONArray;
import org.json.JSONObject;

public class JobhubApi {
    /**
     * JOBHUB_API_DOMAIN_V1 ends in a slash, so the paths below are appended without one;
     * URL_API_HOTCITIES becomes the domain, then /api/1/jobhub/city/hot.
     */
    public static final String JOBHUB_DOMAIN        = "https://www.jobs-portal.example";
    public static final String JOBHUB_API_DOMAIN_V1 = JOBHUB_DOMAIN + "/api/1/";
    public static final String JOBHUB_API_DOMAIN_HTTPS_V1 = "https://www.jobs-portal.example/api/1/";
    
    private static final String URL_API_SINA_LOGIN_SHARE  = JOBHUB_API_DOMAIN_V1 + "jobhub/login/share_to_weibo";
    /**
     * Each %s is filled by String.format; getCityUniversity fills the city template with the
     * URL-encoded city name.
     */
    private static final String URL_API_JOBHUB_UNIVERSITY_GENERATE_WEIBO = JOBHUB_API_DOMAIN_V1 + "jobhub/university/%s/generate_weibo";
    private static final String URL_API_GET_CITY_UNIVERSITY = JOBHUB_API_DOMAIN_V1 + "jobhub/city/%s/university";
    private static final String URL_API_JOBHUB_CITY_GENERATE_WEIBO = JOBHUB_API_DOMAIN_V1 + "jobhub/city/%s/generate_weibo";
    private static final String URL_API_GET_COMPANY_WEIBO = JOBHUB_API_DOMAIN_HTTPS_V1 + "company/?/edit";
    private static final String URL_API_HOTCITIES     = JOBHUB_API_DOMAIN_V1 + "jobhub/city/hot";
    private static final String URL_API_JOBS          = JOBHUB_API_DOMAIN_V1 + "jobhub";
    private static final String URL_API_JOBHUB_EVENT_DETAIL   = "jobhub/%s/detail";
    private static final String URL_API_JOB_NEWS          = JOBHUB_API_DOMAIN_V1 + "blog/507d1be7cea1755142378082/search";
    /**
     * getJobNewsContent fills %s with the content id exactly as given.
     */
    public static final String URL_API_JOB_NEWS_CONTENT  = JOBHUB_API_DOMAIN_V1 + "blog/507d1be7cea1755142378082/%s/content";
    public static final String URL_API_SINA_SHARE     = JOBHUB_API_DOMAIN_V1 + "jobhub/login/share_to_weibo";
    public static final String URL_API_SINA_USER_TWEETS = JOBHUB_API_DOMAIN_V1 + "sina/user/tweets";

    public static final String URL_LOGIN              = "https://www.jobs-portal.example/mobile_login";
    public static final String URL_CALLBACK           = "https://www.jobs-portal.example/sina/mobile_callback";
    
    /**
     * Sends no parameters and has no parser of its own, so the caller's handler must implement
     * parseData; a null handler makes executeRequest return null.
     */
    public static Future<ArrayList<City>> getHotCities(JobhubAsyncHandler<ArrayList<City>> handler) throws IOException{
        RequestBuilder requestBuilder = new RequestBuilder(JobhubHttpClient.METHOD_GET).setUrl(
                URL_API_HOTCITIES);
        return JobhubHttpClient.executeRequest(requestBuilder, handler);
    }
    
    public static Future<University.UniversityRequestData> getCityUniversity(String city, JobhubAsyncHandler<University.UniversityRequestData> handler) throws IOException {
        // URLEncoder uses form encoding, so "New York" becomes "New+York" and non-ASCII characters
        // become percent-escaped UTF-8 bytes.
        RequestBuilder requestBuilder = new RequestBuilder(JobhubHttpClient.METHOD_GET).setUrl(
                String.format(URL_API_GET_CITY_UNIVERSITY, URLEncoder.encode(city, "UTF-8")));
        return JobhubHttpClient.executeRequest(requestBuilder, handler);
    }
    
    /**
     * The caller's params become the query string, and GetJobsHandler reads the list from the
     * content array inside val.
     */
    public static Future<ArrayList<Job>> getJobs(FluentStringsMap params, GetJobsHandler handler) throws IOException {
        RequestBuilder requestBuilder = new RequestBuilder(JobhubHttpClient.METHOD_GET).setUrl(
                URL_API_JOBS);
        requestBuilder.setQueryParameters(params);
        return JobhubHttpClient.executeRequest(requestBuilder, handler);
    }
    
    public static Future<String> getSinaEmail(JobhubAsyncHandler<String> handler) throws IOException {
        RequestBuilder requestBuilder = new RequestBuilder(JobhubHttpClient.METHOD_GET).setUrl(
                JOBHUB_API_DOMAIN_V1 + "user/sina_email");
        return JobhubHttpClient.executeRequest(requestBuilder, handler);
    }
    
    /**
     * The timestamp goes out as a single query parameter, so 1234 yields time=1234.
     */
    public static Future<ArrayList<JobNews>> getJobNews(long timeInSeconds, GetJobNewsHandler handler) throws IOException {
        RequestBuilder requestBuilder = new RequestBuilder(JobhubHttpClient.METHOD_GET).setUrl(
                URL_API_JOB_NEWS).addQueryParameter("time", String.valueOf(timeInSeconds));
        return JobhubHttpClient.executeRequest(requestBuilder, handler);
    }
    
    /**
     * The caller's params form the query; GetSinaUserWeiboHandler reads the list from
     * val.users.statuses.
     */
    public static Future<ArrayList<SinaWeibo>> getSinaUserWeibo(FluentStringsMap params, GetSinaUserWeiboHandler handler) throws IOException {
        RequestBuilder requestBuilder = new RequestBuilder(JobhubHttpClient.METHOD_GET).setUrl(
                URL_API_SINA_USER_TWEETS);
        requestBuilder.setQueryParameters(params);
        return JobhubHttpClient.executeRequest(requestBuilder, handler);
    }
    
    public static Future<String> getJobNewsContent(String contentID, JobhubAsyncHandler<String> handler) throws IOException {
        RequestBuilder requestBuilder = new RequestBuilder(JobhubHttpClient.METHOD_GET).setUrl(
                String.format(JobhubApi.URL_API_JOB_NEWS_CONTENT, contentID));
        return JobhubHttpClient.executeRequest(requestBuilder, handler);
    }
    
    /**
     * Every handler in this class descends from this one, so envelope checking and the 50302
     * handling apply to each request.
     */
    public static abstract class JobhubAsyncHandler<T> extends AndroidAsyncHandler<T> {

        // Responses are wrapped as {"ret": code, "msg": text, "val": payload}; a non-zero ret is an error.
        @Override
        public T doInBackground(Response response) throws Exception {
            // The body is decoded as UTF-8 whatever charset the response declares.
            String responseString = response.getResponseBody("UTF-8");

            JSONObject jsonObject = new JSONObject(responseString);
            // msg is read before ret is checked, so a body missing msg throws a JSONException even
            // when ret is 0.
            String msg = jsonObject.getString("msg");
            int ret = jsonObject.getInt("ret");

            if (ret == 0) {
                // val may be an object or an array; toString re-serialises it so parseData always
                // receives JSON text.
                return parseData(jsonObject.get("val").toString());
            } else {
                // The server's message and code travel together so onUnCaughtThrowable can branch
                // on getRet.
                throw new JobhubException(msg, ret);
            }
        }

        /**
         * Anything thrown here leaves doInBackground unchanged, just like a JobhubException.
         */
        public abstract T parseData(String val) throws Exception;

        @Override
        protected void onUnCaughtThrowable(Throwable t) {
            // The base handling runs first, before the 50302 check.
            super.onUnCaughtThrowable(t);

            if (t instanceof JobhubException) {
                JobhubException je = (JobhubException) t;
                // Only this code shows the token_expire text and clears the cookie; getCookie
                // rereads the preference on every call, so the next request carries no cookie.
                if (je.getRet() == 50302) {
                    Toast.makeText(AppData.getContext(),
                            AppData.getContext().getResources().getString(R.string.token_expire),
                            Toast.LENGTH_LONG).show();
                    PreferenceUtils.removePreference(JobhubConstants.PREF_KEY_COOKIE);
                }
            }
        }
    }
    
    /**
     * Expects val to be an object of the form {"content":[...]}; a missing content key throws a
     * JSONException.
     */
    public static abstract class GetJobsHandler extends JobhubAsyncHandler<ArrayList<Job>> {

        @Override
        public ArrayList<Job> parseData(String val) throws Exception {
            JSONObject jsonObject = new JSONObject(val);
            // The anonymous TypeToken subclass keeps the element type Job, which Gson needs; with
            // a raw ArrayList the elements would come back as generic maps.
            Type collectionType = new TypeToken<ArrayList<Job>>() {
            }.getType();
            return new Gson().fromJson(jsonObject.getJSONArray("content").toString(), collectionType);
        }

    }
    
    public static abstract class GetSinaUserWeiboHandler extends JobhubAsyncHandler<ArrayList<SinaWeibo>> {

        @Override
        public ArrayList<SinaWeibo> parseData(String val) throws Exception {
            JSONObject jsonObject = new JSONObject(val);
            // val must have the nested form {"users":{"statuses":[...]}}; a missing key at either
            // level throws a JSONException.
            JSONArray statuses = jsonObject.getJSONObject("users").getJSONArray("statuses");
            Type collectionType = new TypeToken<ArrayList<SinaWeibo>>() {
            }.getType();
            return new Gson().fromJson(statuses.toString(), collectionType);
        }

        @Override
        protected void onUnCaughtThrowable(Throwable t) {
            super.onUnCaughtThrowable(t);
        }
    }
    
    /**
     * Unlike the other two, val itself is the JSON array, with no wrapping object.
     */
    public static abstract class GetJobNewsHandler extends JobhubAsyncHandler<ArrayList<JobNews>> {

        @Override
        public ArrayList<JobNews> parseData(String val) throws Exception {
            Type collectionType = new TypeToken<ArrayList<JobNews>>() {
            }.getType();
            return new Gson().fromJson(val, collectionType);
        }

    }
}
