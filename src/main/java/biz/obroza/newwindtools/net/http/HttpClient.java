/*
 * Lazily builds one shared OkHttpClient with double-checked locking and hands it to every caller.
 */
package biz.obroza.newwindtools.net.http;

import okhttp3.OkHttpClient;

import java.util.concurrent.TimeUnit;

public class HttpClient {
    private static OkHttpClient client;
    /**
     * Connect timeout in seconds; read only on the first build, so changing it after getClient has
     * been called has no effect.
     */
    public static int timeout = 20;

    private HttpClient() {
    }

    public static OkHttpClient getClient() {
        if (client == null)
            synchronized (HttpClient.class) {
                if (client == null) {
                    OkHttpClient.Builder builder = new OkHttpClient.Builder();
                    // The same interceptor instance is passed to both addInterceptor(...) and addNetworkInterceptor(...) below.
                    LoggingInterceptor interceptor = new LoggingInterceptor();
                    okhttp3.logging.HttpLoggingInterceptor httpLogInterceptor = new okhttp3.logging.HttpLoggingInterceptor();
                    // At level NONE this interceptor logs nothing, though it stays in the chain
                    // ahead of LoggingInterceptor.
                    httpLogInterceptor.setLevel(okhttp3.logging.HttpLoggingInterceptor.Level.NONE);
                    // Retries failed connections instead of failing at once; the timeout applies
                    // to connecting only.
                    builder.addInterceptor(httpLogInterceptor)
                            .addInterceptor(interceptor)
                            .addNetworkInterceptor(interceptor)
                            .retryOnConnectionFailure(true)
                            .connectTimeout(timeout, TimeUnit.SECONDS);
                    client = builder.build();
                }
            }
        return client;
    }
}
