/* Replacement for the tanso framework's network task: runs an HTTP request off the main thread
 * and reports its processed answer, or the failure, on the main thread. */
package com.tansoframework.io;

import android.os.AsyncTask;

import org.apache.http.Header;
import org.apache.http.client.methods.HttpUriRequest;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.util.Scanner;

public abstract class NetTask extends AsyncTask<HttpUriRequest, Void, Object> {
    private final OnProcessListener listener;

    public interface OnProcessListener {
        void onFailure(Throwable e);

        void onSuccess(Object result);
    }

    protected NetTask(OnProcessListener listener) {
        this.listener = listener;
    }

    protected abstract Object process(String body) throws Exception;

    @Override
    protected Object doInBackground(HttpUriRequest... requests) {
        try {
            HttpURLConnection connection = (HttpURLConnection) requests[0].getURI().toURL().openConnection();
            try {
                connection.setRequestMethod(requests[0].getMethod());
                for (Header header : requests[0].getAllHeaders()) {
                    connection.addRequestProperty(header.getName(), header.getValue());
                }
                if (connection.getResponseCode() / 100 != 2) {
                    throw new IOException("HTTP " + connection.getResponseCode());
                }
                InputStream in = connection.getInputStream();
                Scanner scanner = new Scanner(in, "UTF-8").useDelimiter("\\A");
                return process(scanner.hasNext() ? scanner.next() : "");
            } finally {
                connection.disconnect();
            }
        } catch (Exception e) {
            return e;
        }
    }

    @Override
    protected void onPostExecute(Object result) {
        if (result instanceof Throwable) {
            listener.onFailure((Throwable) result);
        } else {
            listener.onSuccess(result);
        }
    }
}
