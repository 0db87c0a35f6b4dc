/*
 * The two entry points differ only in the dialog, and their first two parameters come in opposite
 * order. Each builds one Request AsyncTask. Its constructor reads the token on the calling thread,
 * doInBackground sends the request and sorts the reply into a Message, and onPostExecute, back on
 * the main thread, closes the dialog, attaches the caller's Bundle and posts the Message to the
 * handler. The dialog and the Bundle both pass through the task unchanged.
 */
package com.eldatia.caogen.smartlock.utils.network;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.eldatia.caogen.smartlock.Constants;
import com.eldatia.caogen.smartlock.utils.dialog.LoadingDialog;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;

/**
 * Sends the app's HTTP requests (method 0 GET, 1 POST with form fields) off the main thread and
 * hands the reply to the screen's handler: what = the request's code with the whole body as obj;
 * what = -1 with the server's message when the server refuses (resultCode other than 0); what = -2
 * when the network fails. Every request carries the stored user token in the "token" header.
 * When the system property "smartlock.server" names a base such as http://127.0.0.1:8080/, every
 * request goes to that base with the URL's path kept; unset, URLs go out as written.
 */
public class RequestHandler {

    public static final String SERVER_PROPERTY = "smartlock.server";

    /**
     * A Dialog needs a live activity window, so a spinner is shown only for an activity that is
     * not finishing; any other context runs the request without one.
     */
    public static void addRequestWithDialog(int method, Context context, Handler handler, int what,
                                            Bundle data, String url, Map params, Map<String, String> headers) {
        LoadingDialog dialog = null;
        if (context instanceof Activity && !((Activity) context).isFinishing()) {
            dialog = new LoadingDialog(context);
            dialog.show();
        }
        new Request(context, method, handler, what, data, url, params, headers, dialog).execute();
    }

    /**
     * Takes context before method, the reverse of addRequestWithDialog.
     */
    public static void addRequest(Context context, int method, Handler handler, int what,
                                  Bundle data, String url, Map params, Map<String, String> headers) {
        new Request(context, method, handler, what, data, url, params, headers, null).execute();
    }

    private static class Request extends AsyncTask<Void, Void, Message> {
        private final String token;
        private final int method;
        private final Handler handler;
        private final int what;
        private final Bundle data;
        private final String url;
        private final Map params;
        private final Map<String, String> headers;
        private final LoadingDialog dialog;

        Request(Context context, int method, Handler handler, int what, Bundle data, String url,
                Map params, Map<String, String> headers, LoadingDialog dialog) {
            // The token is read once, when the request is built, and is empty when none is stored;
            // a later login does not change it.
            this.token = context.getSharedPreferences(Constants.DEFAULT_PREF, Context.MODE_PRIVATE)
                    .getString(Constants.PREF_USER_TOKEN, "");
            this.method = method;
            this.handler = handler;
            this.what = what;
            this.data = data;
            this.url = url;
            this.params = params;
            this.headers = headers;
            this.dialog = dialog;
        }

        @Override
        protected Message doInBackground(Void... voids) {
            // The same Message carries the result code, or -1 or -2, to onPostExecute.
            Message msg = Message.obtain();
            try {
                String body = send();
                JSONObject result = JSON.parseObject(body);
                // fastjson's getIntValue gives 0 for a missing key, so a body without resultCode
                // is passed on as success.
                if (result.getIntValue("resultCode") == 0) {
                    msg.what = what;
                    msg.obj = body;
                } else {
                    msg.what = -1;
                    msg.obj = result.getString("resultMsg") == null ? "" : result.getString("resultMsg");
                }
            } catch (Exception e) {
                msg.what = -2;
                msg.obj = "";
            }
            return msg;
        }

        @Override
        protected void onPostExecute(Message msg) {
            if (dialog != null && dialog.isShowing()) {
                try {
                    dialog.dismiss();
                } catch (IllegalArgumentException ignored) {
                    // the screen's window is already gone
                }
            }
            // The Bundle lets the handler tell which call a reply belongs to.
            if (data != null) {
                msg.setData(data);
            }
            handler.sendMessage(msg);
        }

        private String send() throws IOException {
            String form = encode(params);
            String target = target(url);
            // For GET, fields join the URL, with "&" when it already has a query. For example,
            // list?a=1 with b=2 becomes list?a=1&b=2. A method other than 0 or 1 sends a GET
            // without the fields.
            if (method == 0 && form.length() > 0) {
                target += (target.contains("?") ? "&" : "?") + form;
            }
            HttpURLConnection conn = (HttpURLConnection) new URL(target).openConnection();
            conn.setConnectTimeout(15000);
            conn.setReadTimeout(15000);
            // Caller headers are set afterwards, so a "token" entry in them replaces the stored
            // one.
            conn.setRequestProperty("token", token);
            if (headers != null) {
                for (Map.Entry<String, String> header : headers.entrySet()) {
                    conn.setRequestProperty(header.getKey(), header.getValue());
                }
            }
            if (method == 1) {
                conn.setRequestMethod("POST");
                conn.setDoOutput(true);
                // Set after the caller's headers, so this content type wins for POST.
                conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
                OutputStream out = conn.getOutputStream();
                out.write(form.getBytes("UTF-8"));
                out.close();
            }
            // Any status other than 200 becomes an IOException, which doInBackground turns into
            // -2.
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + conn.getResponseCode());
            }
            InputStream in = conn.getInputStream();
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            // Reads until the end of the stream, collecting the bytes before decoding them as
            // UTF-8.
            for (int n; (n = in.read(buffer)) > 0; ) {
                bytes.write(buffer, 0, n);
            }
            in.close();
            conn.disconnect();
            return bytes.toString("UTF-8");
        }
    }

    /** The URL as written, or with its scheme and host replaced by the "smartlock.server" base. */
    static String target(String url) {
        String base = System.getProperty(SERVER_PROPERTY);
        if (base == null || base.isEmpty()) {
            return url;
        }
        String path = url.replaceFirst("^[a-zA-Z]+://[^/]*/?", "");
        return base.endsWith("/") ? base + path : base + "/" + path;
    }

    private static String encode(Map params) throws IOException {
        StringBuilder sb = new StringBuilder();
        if (params != null) {
            for (Object o : params.entrySet()) {
                Map.Entry entry = (Map.Entry) o;
                // Pairs are joined with "&". A null map gives "", and a null value is sent as an
                // empty string.
                if (sb.length() > 0) {
                    sb.append('&');
                }
                sb.append(URLEncoder.encode(String.valueOf(entry.getKey()), "UTF-8")).append('=')
                        .append(URLEncoder.encode(entry.getValue() == null ? "" : String.valueOf(entry.getValue()), "UTF-8"));
            }
        }
        return sb.toString();
    }
}
