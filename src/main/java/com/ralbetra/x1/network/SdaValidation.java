package com.ralbetra.x1.network;

import android.webkit.WebView;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;

public class SdaValidation {

    public static void validateAKey(final WebView webView, String data, String domain){
        HttpURLConnection con = null;
        try{
            URL url = new URL("https://www." + domain + "/api/sda-client/validate_akey");
            con = (HttpURLConnection) url.openConnection();
            con.setRequestMethod("POST");
            con.setRequestProperty("Content-Type","application/json");
            con.setDoOutput(true);
            OutputStreamWriter streamWriter = new OutputStreamWriter(con.getOutputStream());
            streamWriter.write(data);
            streamWriter.flush();
            BufferedReader in = new BufferedReader(
                    new InputStreamReader(con.getInputStream()));
            String inputLine;
            StringBuilder content = new StringBuilder();
            while ((inputLine = in.readLine()) != null) {
                content.append(inputLine).append('\r');
            }
            in.close();
            final String result = content.toString();
            webView.post(new Runnable() {
                @Override
                public void run() {
                    // The body is inserted unquoted, so the call works only when the response is
                    // itself a JavaScript expression such as a JSON object. Its lines are joined
                    // with '\r'.
                    webView.loadUrl("javascript:window.Gira.OS.receiveSdaValidation(" + result + ")");
                }
            });
        } catch (Exception e){
            // Any failure, including an error status that makes getInputStream throw, leaves the
            // page without a reply.
            e.printStackTrace();
        } finally {
            if (con != null) con.disconnect();
        }
    }

}
