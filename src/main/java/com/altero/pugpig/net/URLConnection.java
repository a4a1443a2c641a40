/*
 * Performs a request with HttpURLConnection. The request's header fields are copied onto the
 * connection, and a 200 body is streamed into the given OutputStream. loadData wraps load to
 * collect the whole body into a byte array.
 */
package com.altero.pugpig.net;

import com.altero.pugpig.util.Dictionary;
import com.altero.pugpig.util.DomainError;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.util.Map;

/**
 * Loads a request's body. A status other than 200 fails with a DomainError of domain "HTTP" and
 * the status as code. Loading blocks: it runs on a background thread.
 */
public class URLConnection
{
    private final URLRequest request;

    public URLConnection(URLRequest request)
    {
        this.request = request;
    }

    public URLRequest originalRequest()
    {
        return request;
    }

    public void load(OutputStream out) throws Exception
    {
        HttpURLConnection connection = (HttpURLConnection) request.URL().openConnection();
        // A connect over 15 s or a read stall over 30 s throws to the caller.
        connection.setConnectTimeout(15000);
        connection.setReadTimeout(30000);
        for (Map.Entry<String, Object> header : request.allHTTPHeaderFields().map().entrySet()) {
            // Header values are cast to String; setHTTPHeaderField only stores strings.
            connection.setRequestProperty(header.getKey(), (String) header.getValue());
        }
        try {
            int status = connection.getResponseCode();
            // Every status except 200 fails, other 2xx codes included; the error's info holds the
            // request URL under "URL".
            if (status != HttpURLConnection.HTTP_OK) {
                Dictionary info = new Dictionary();
                info.setObject(request.URL().toExternalForm(), "URL");
                throw new DomainError("HTTP", status, info);
            }
            try (InputStream in = connection.getInputStream()) {
                byte[] buffer = new byte[8192];
                int n;
                while ((n = in.read(buffer)) > 0) {
                    out.write(buffer, 0, n);
                }
            }
        } finally {
            // Runs on success and on every failure, including the status error above.
            connection.disconnect();
        }
    }

    public byte[] loadData() throws Exception
    {
        // The whole body is held in memory before it is returned.
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        load(out);
        return out.toByteArray();
    }
}
