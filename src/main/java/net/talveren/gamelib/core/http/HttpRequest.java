/*
 * Holds one outgoing request and sends it. Callers create it with a method, a URL and an optional
 * body, then add headers; a repeated name keeps its last value. GeneralRequest calls execute on a
 * background thread. execute writes the body as UTF-8, reads the status and the first value of
 * each response header, and reads the body from the error stream for statuses of 400 and up.
 */
package net.talveren.gamelib.core.http;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * One request as it is signed and sent: method, URL, body (the entity, null for none) and headers.
 */
public class HttpRequest {
    private final String method;
    private final String url;
    private final String entity;
    /**
     * LinkedHashMap keeps headers in the order their names were first set.
     */
    private final Map<String, String> headers = new LinkedHashMap<>();

    public HttpRequest(String method, String url, String entity) {
        this.method = method;
        this.url = url;
        this.entity = entity;
    }

    public String getMethod() {
        return method;
    }

    public String getUrl() {
        return url;
    }

    public String getEntity() {
        return entity;
    }

    public void setHeader(String name, String value) {
        headers.put(name, value);
    }

    /**
     * Sends the request over HttpURLConnection and reads the answer, error statuses included.
     */
    HttpResponse execute(int timeoutMillis) throws IOException {
        // openConnection does not connect yet, so every setting below must come before the body is
        // written or the status is read.
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            connection.setRequestMethod(method);
            connection.setConnectTimeout(timeoutMillis);
            // Each timeout applies to one connect or one read, so a slow server can take longer
            // than timeoutMillis in total.
            connection.setReadTimeout(timeoutMillis);
            connection.setUseCaches(false);
            for (Map.Entry<String, String> header : headers.entrySet()) {
                connection.setRequestProperty(header.getKey(), header.getValue());
            }
            if (entity != null) {
                // getOutputStream needs doOutput, and only requests with a body turn it on.
                connection.setDoOutput(true);
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(entity.getBytes(StandardCharsets.UTF_8));
                }
            }
            // Sends the request if it has not gone yet; an IOException here, such as no answer,
            // reaches the caller.
            int status = connection.getResponseCode();
            Map<String, String> responseHeaders = new LinkedHashMap<>();
            for (Map.Entry<String, List<String>> field : connection.getHeaderFields().entrySet()) {
                // The status line comes with a null key and is skipped; for a header the server
                // repeats, only the first value is kept.
                if (field.getKey() != null && !field.getValue().isEmpty()) {
                    responseHeaders.put(field.getKey(), field.getValue().get(0));
                }
            }
            // Error statuses carry their body on the error stream, which can be null; a null
            // stream gives an empty body.
            InputStream in = status >= 400 ? connection.getErrorStream() : connection.getInputStream();
            return new HttpResponse(status, responseHeaders, in == null ? "" : read(in));
        } finally {
            // Runs on every path, after the body has been read completely into the string.
            connection.disconnect();
        }
    }

    /**
     * Reads 4096-byte chunks to the end of the stream and decodes all bytes as UTF-8 at once, so a
     * character split across two chunks still decodes; the stream is closed here.
     */
    private static String read(InputStream in) throws IOException {
        try (InputStream stream = in) {
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            byte[] chunk = new byte[4096];
            int n;
            while ((n = stream.read(chunk)) != -1) {
                buffer.write(chunk, 0, n);
            }
            return new String(buffer.toByteArray(), StandardCharsets.UTF_8);
        }
    }
}
