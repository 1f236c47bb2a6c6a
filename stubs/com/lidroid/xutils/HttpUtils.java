/* Stand-in for xUtils 2 (not served by any reachable registry): only what MainActivity calls. */
package com.lidroid.xutils;

import android.os.Handler;
import android.os.Looper;

import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.Callable;

/** Fetches with HttpURLConnection on a worker thread and answers on the main thread. */
public class HttpUtils {
    private final Handler main = new Handler(Looper.getMainLooper());

    /** Fetches the body of url as a String. */
    public void send(final HttpRequest.HttpMethod method, final String url, RequestCallBack<String> callBack) {
        run(callBack, () -> {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            copy(open(method, url), out);
            return out.toString("UTF-8");
        });
    }

    /** Saves the body of url to the file target. */
    public void download(final String url, final String target, RequestCallBack<File> callBack) {
        run(callBack, () -> {
            InputStream in = open(HttpRequest.HttpMethod.GET, url);
            copy(in, new FileOutputStream(target));
            return new File(target);
        });
    }

    private static InputStream open(HttpRequest.HttpMethod method, String url) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        c.setRequestMethod(method.name());
        return c.getInputStream();
    }

    private static void copy(InputStream in, OutputStream out) throws Exception {
        try {
            byte[] buf = new byte[8192];
            for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
        } finally {
            in.close();
            out.close();
        }
    }

    private <T> void run(final RequestCallBack<T> callBack, final Callable<T> work) {
        // A new thread is started for each request, whereas xUtils 2 runs requests on a shared
        // thread pool.
        new Thread(() -> {
            try {
                final ResponseInfo<T> info = new ResponseInfo<T>(work.call());
                main.post(() -> callBack.onSuccess(info));
            } catch (final Exception e) {
                main.post(() -> callBack.onFailure(new HttpException(e), e.toString()));
            }
        }).start();
    }
}
