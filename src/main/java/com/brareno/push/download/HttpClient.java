/*
 * Sends one form-encoded POST over HttpURLConnection and returns the response body as a string.
 * The constructor only stores the URL. Each post call opens a new connection through request and
 * writes the URL-encoded parameters through writePostParam. It then checks the status and reads
 * the body, unwrapping gzip when the server declares it. The connection is kept in a field that
 * every post call replaces.
 */
package com.brareno.push.download;

import android.text.TextUtils;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.zip.GZIPInputStream;

public class HttpClient {
    public static final String TAG = "NeoMsgHttp";
    private static final String CONTENT_LENGTH = "Content-Length";
    private static final int DEFAULT_CONNECTION_TIMEOUT = 30000;
    private static final int DEFAULT_READ_TIMEOUT = 30000;

    private final URL url;
    private HttpURLConnection urlConnection;

    public HttpClient(URL url) {
        this.urlConnection = null;
        this.url = url;
    }

    /**
     * Joins UTF-8 URL-encoded key=value pairs with &, skipping entries whose value is null; for
     * example {a: "x y", b: null, c: 1} gives a=x+y&c=1, in the map's iteration order.
     */
    private static String appendUrlParam(Map<String, Object> params) {
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, Object> entry : params.entrySet()) {
            if (entry.getValue() != null) {
                // The separator goes only before the second and later pairs that are written, so
                // skipped null entries leave no stray &.
                if (sb.length() > 0)
                    sb.append("&");
                sb.append(encodeUrlUtf8(entry.getKey()));
                sb.append("=");
                sb.append(encodeUrlUtf8(entry.getValue().toString()));
            }
        }
        return sb.toString();
    }

    /**
     * Close failures are logged rather than thrown, so they cannot replace the result or an
     * exception already in flight.
     */
    private static void closeQuietly(Reader closeable) {
        if (closeable == null)
            return;
        try {
            closeable.close();
        }
        catch (Exception e) {
            Log.e("NeoMsgHttp", "close reader failed", e);
        }
    }

    /**
     * The JDK always supports UTF-8, so the fallback to the raw string only satisfies the checked
     * exception.
     */
    private static String encodeUrlUtf8(String s) {
        try {
            return URLEncoder.encode(s, "UTF-8");
        }
        catch (UnsupportedEncodingException e) {
            Log.w("NeoMsgHttp", String.format("URLEncode value : %s", s), e);
            return s;
        }
    }

    /**
     * Decodes the stream with the platform default charset, reading in 2048-char chunks. Closing
     * the buffered wrapper in try-with-resources also closes the given stream.
     */
    private static String readStreamToString(final InputStream inputStream) throws IOException {
        String result;
        try (BufferedInputStream bufferedInputStream = new BufferedInputStream(inputStream)) {
            Reader reader = null;
            try {
                reader = new InputStreamReader(bufferedInputStream);
                StringBuilder sb = new StringBuilder();
                final char[] buffer = new char[2048];
                int read = 0;
                // Only the read count is appended, because the last chunk may not fill the buffer.
                while ( (read = reader.read(buffer)) != -1) {
                    sb.append(buffer, 0, read);
                }
                result = sb.toString();
            } finally {
                closeQuietly(reader);
            }
        }

        return result;
    }

    /**
     * Must run before writePostParam, since it creates the connection that the later steps use.
     * Both the connect and read timeouts are 30 seconds.
     */
    private void request(String method) throws IOException {
        this.urlConnection = (HttpURLConnection) this.url.openConnection();
        this.urlConnection.setRequestMethod(method);

        // Always read.
        this.urlConnection.setDoInput(true);

        this.urlConnection.setConnectTimeout(DEFAULT_CONNECTION_TIMEOUT);
        this.urlConnection.setReadTimeout(DEFAULT_READ_TIMEOUT);

        // With redirects off, a 3xx status is below 400 and passes the check in post, so the
        // redirect response body is returned as the result.
        this.urlConnection.setInstanceFollowRedirects(false);

        this.urlConnection.setRequestProperty("Connection", "keep-alive");
    }

    /**
     * Content-Length starts at 0 and output is enabled, so an empty map still sends a POST with an
     * empty body.
     */
    private void writePostParam(Map<String, Object> params) throws IOException {
        // 바디에 설정.
        this.urlConnection.setRequestProperty(CONTENT_LENGTH, "0");
        this.urlConnection.setDoOutput(true);
        if (params.isEmpty()) {
            return;
        }
        String param = appendUrlParam(params);
        // URL encoding leaves only ASCII characters, so the char count equals the UTF-8 byte count
        // written below; for example a=x+y&c=1 is 9 chars and 9 bytes. Fixed-length mode needs
        // that match.
        int paramSize = param.length();
        // If every value is null the string is empty, nothing is written and Content-Length stays
        // 0.
        if (paramSize > 0) {
            this.urlConnection.setFixedLengthStreamingMode(paramSize);
            this.urlConnection.setRequestProperty(CONTENT_LENGTH, String.valueOf(paramSize));
        }

        if (!TextUtils.isEmpty(param)) {
            final OutputStream outputStream = this.urlConnection.getOutputStream();
            outputStream.write(param.getBytes(StandardCharsets.UTF_8));
        }
    }

    /**
     * getResponseCode is the call that actually sends the request, so it has to come after the
     * body is written.
     */
    public String post(Map<String, Object> params) throws IOException {
        request("POST");
        writePostParam(params);

        // 응답처리
        if (this.urlConnection.getResponseCode() == -1 || this.urlConnection.getResponseCode() >= 400) {
            // -1 means there is no valid HTTP status line. That case and any status of 400 or
            // higher become an IOException with the code and message, after the connection is
            // disconnected.
            IOException error = new IOException("ResponseCode: " + this.urlConnection.getResponseCode() + ", Message: "
                    + this.urlConnection.getResponseMessage());
            this.urlConnection.disconnect();
            throw error;
        }

        // The body is decompressed only when Content-Encoding is gzip, compared without regard to
        // case.
        if ("gzip".equalsIgnoreCase(this.urlConnection.getContentEncoding())) {
            return readStreamToString(new GZIPInputStream(this.urlConnection.getInputStream()));
        }
        return readStreamToString(this.urlConnection.getInputStream());
    }
}
