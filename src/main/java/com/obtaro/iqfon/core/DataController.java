/*
 * Sends one form-style body to the fixed server address by HTTP POST and returns the whole reply
 * as text. Connecting and reading each use TIME_OUT. Any failure is logged and returns null rather
 * than partial text, and callers in Functions pass that null straight on.
 */
package com.obtaro.iqfon.core;

import android.util.Log;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLConnection;

public class DataController {

    /**
     * The value is in milliseconds, giving 15 seconds each for connecting and for reading.
     */
    public static final int TIME_OUT=15000;
    
    public static String SERVER_URL="https://www.callservice.example/Services/MobileHandler.ashx";
    
    public static String postMethod(String data) throws UnsupportedEncodingException  {
    	
            URL url;
            URLConnection conn;
            String serverData = "";
            BufferedReader rd = null;

            try {
                url = new URL(SERVER_URL);
                conn = url.openConnection();
                conn.setConnectTimeout(TIME_OUT);
                conn.setReadTimeout(TIME_OUT);
                // Enabling output makes the HTTP connection send the body as a POST.
                conn.setDoOutput(true);
                // The body is written as given, so callers must have URL-encoded every value
                // already.
                OutputStreamWriter wr = new OutputStreamWriter(conn.getOutputStream());
                wr.write(data);
                wr.flush();
                wr.close();
                // read server Response
                rd = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                StringBuilder sb = new StringBuilder();
                String line = null;

                // readLine strips line endings, so one "\n" is added back per line: a reply
                // "a\r\nb" comes back as "a\nb\n".
                while ((line = rd.readLine()) != null)
                    sb.append(line + "\n");

                serverData = sb.toString();
            } catch (Exception e) {   
            	Log.e("hi", ""+e);
            	serverData = null;
            } finally {
                try {
                    // rd is still null if the failure came before the reader was created; the
                    // resulting exception is swallowed here.
                    rd.close();
                } catch (Exception e) {
                }
            }
            return serverData;
   
    }

}
