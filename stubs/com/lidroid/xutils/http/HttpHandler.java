// Stand-in for xUtils' HttpHandler (com.lidroid.xutils.http): runs one request through HttpURLConnection on a
// background thread and reports to the callback on the main looper; the handle cancels it.
package com.lidroid.xutils.http;

import android.os.Handler;
import android.os.Looper;

import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

public class HttpHandler implements Runnable {
    /**
     * Each concurrent request gets its own new thread here, with no upper limit. xUtils' HttpUtils
     * instead queues requests on a small fixed-size pool, so many sends at once start in a
     * different order and timing than in this stub.
     */
    private static final ExecutorService EXECUTOR = Executors.newCachedThreadPool(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable r) {
            Thread t = new Thread(r, "xutils-http");
            t.setDaemon(true);
            return t;
        }
    });

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final HttpRequest.HttpMethod method;
    private final String url;
    private final RequestParams params;
    private final RequestCallBack callBack;
    private final int timeoutMs;
    private final int retryCount;
    private volatile boolean cancelled;
    private volatile HttpURLConnection connection;

    public HttpHandler(HttpRequest.HttpMethod method, String url, RequestParams params, RequestCallBack callBack,
                       int timeoutMs, int retryCount) {
        this.method = method;
        this.params = params != null ? params : new RequestParams();
        this.callBack = callBack;
        this.timeoutMs = timeoutMs;
        this.retryCount = retryCount;
        StringBuilder full = new StringBuilder(url);
        if (!this.params.query.isEmpty()) {
            full.append(url.contains("?") ? '&' : '?').append(encode(this.params.query));
        }
        this.url = full.toString();
    }

    /** Tells the callback the URL, queues onStart on the main looper and runs the request in the background. */
    public void start() {
        if (callBack != null) {
            callBack.setRequestUrl(url);
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    callBack.onStart();
                }
            });
        }
        EXECUTOR.execute(this);
    }

    /** Cancels the request: the callback hears onCancelled() and nothing else afterwards. */
    public void cancel() {
        if (cancelled) {
            return;
        }
        cancel(true);
        if (callBack != null) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    callBack.onCancelled();
                }
            });
        }
    }

    /** Cancels the request without telling the callback. */
    public void cancel(boolean mayInterruptIfRunning) {
        cancelled = true;
        HttpURLConnection conn = connection;
        if (mayInterruptIfRunning && conn != null) {
            conn.disconnect();
        }
    }

    @Override
    public void run() {
        IOException lastError = null;
        for (int attempt = 0; attempt <= retryCount && !cancelled; attempt++) {
            try {
                execute();
                return;
            } catch (IOException e) {
                lastError = e;
            }
        }
        if (lastError != null) {
            deliverFailure(new HttpException(lastError.toString(), lastError), lastError.toString());
        }
    }

    private void execute() throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        connection = conn;
        try {
            conn.setConnectTimeout(timeoutMs);
            conn.setReadTimeout(timeoutMs);
            conn.setRequestMethod(method.name());
            for (String[] h : params.headers) {
                conn.addRequestProperty(h[0], h[1]);
            }
            conn.setDoOutput(true);
            boolean multipart = false;
            for (Object[] p : params.body) {
                multipart |= p[1] instanceof File;
            }
            if (multipart) {
                String boundary = "----xutils" + System.nanoTime();
                conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
                OutputStream out = conn.getOutputStream();
                // No progress is reported while the parts are written out. xUtils calls onLoading
                // on the callback as an upload goes out, and this stub never does.
                writeMultipart(out, boundary);
                out.close();
            } else {
                conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
                OutputStream out = conn.getOutputStream();
                out.write(encode(params.body).getBytes("UTF-8"));
                out.close();
            }
            int code = conn.getResponseCode();
            if (code < 300) {
                final String result = new String(readAll(conn.getInputStream()), "UTF-8");
                post(new Runnable() {
                    @Override
                    public void run() {
                        // The ResponseInfo built here holds only the body. In xUtils it also
                        // carries the status code, the reason phrase and the headers.
                        callBack.onSuccess(new ResponseInfo<String>(result));
                    }
                });
            } else {
                // This failure carries only the reason phrase. xUtils' HttpException also holds
                // the HTTP status code, readable through getExceptionCode, and this stub's
                // exception has no such code.
                String message = conn.getResponseMessage();
                deliverFailure(new HttpException(message, null), message);
            }
        } finally {
            conn.disconnect();
            connection = null;
        }
    }

    private void writeMultipart(OutputStream out, String boundary) throws IOException {
        for (Object[] p : params.body) {
            StringBuilder head = new StringBuilder("--").append(boundary).append("\r\n")
                    .append("Content-Disposition: form-data; name=\"").append(p[0]).append('"');
            if (p[1] instanceof File) {
                File file = (File) p[1];
                head.append("; filename=\"").append(file.getName()).append("\"\r\n")
                        .append("Content-Type: application/octet-stream\r\n\r\n");
                out.write(head.toString().getBytes("UTF-8"));
                InputStream in = new FileInputStream(file);
                try {
                    out.write(readAll(in));
                } finally {
                    in.close();
                }
            } else {
                head.append("\r\n\r\n").append(p[1]);
                out.write(head.toString().getBytes("UTF-8"));
            }
            out.write("\r\n".getBytes("UTF-8"));
        }
        out.write(("--" + boundary + "--\r\n").getBytes("UTF-8"));
    }

    private void deliverFailure(final HttpException error, final String msg) {
        post(new Runnable() {
            @Override
            public void run() {
                callBack.onFailure(error, msg);
            }
        });
    }

    /** Posts a result to the main looper unless the request was cancelled by then. */
    private void post(final Runnable result) {
        if (callBack == null || cancelled) {
            return;
        }
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (!cancelled) {
                    result.run();
                }
            }
        });
    }

    private static String encode(List<?> pairs) {
        StringBuilder sb = new StringBuilder();
        try {
            for (Object pair : pairs) {
                Object[] p = (Object[]) pair;
                if (sb.length() > 0) {
                    sb.append('&');
                }
                sb.append(URLEncoder.encode(String.valueOf(p[0]), "UTF-8")).append('=')
                        .append(URLEncoder.encode(String.valueOf(p[1]), "UTF-8"));
            }
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return sb.toString();
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        byte[] chunk = new byte[8192];
        for (int n; (n = in.read(chunk)) != -1; ) {
            buf.write(chunk, 0, n);
        }
        return buf.toByteArray();
    }
}
