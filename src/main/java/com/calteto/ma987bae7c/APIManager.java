/*
 * Performs a blocking HTTP GET on the configured API base joined with a caller-given suffix, reads
 * the whole body as UTF-8 and parses it as one JSON object. The base comes from ConfigSingleton,
 * so its settings must be loaded first. Any network or parse failure yields null rather than an
 * exception, and the connection is always disconnected.
 */
package com.calteto.ma987bae7c;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fetches the station's JSON from its API (the api_url setting). Call it off the UI thread.
 */
public class APIManager {

    /**
     * GETs api_url followed by name. Returns null when the request fails or the body is not JSON.
     */
    public static JSONObject getDataFromServer(String name) {
        HttpURLConnection connection = null;
        try {
            // Plain string concatenation, so name must carry any separator the base lacks; if the
            // base is still null the URL has no protocol and the call ends in the null return.
            URL url = new URL(ConfigSingleton.getInstance().getApiUrl() + name);
            connection = (HttpURLConnection) url.openConnection();
            BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
            StringBuilder body = new StringBuilder();
            String line;
            // readLine drops the line breaks, which JSON parsing does not need.
            while ((line = reader.readLine()) != null) {
                body.append(line);
            }
            reader.close();
            return new JSONObject(body.toString());
        } catch (IOException | JSONException e) {
            e.printStackTrace();
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
