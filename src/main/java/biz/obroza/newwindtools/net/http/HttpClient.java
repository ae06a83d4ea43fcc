package biz.obroza.newwindtools.net.http;

import a.w;

import java.util.concurrent.TimeUnit;

public class HttpClient {
    private static w client;
    /**
     * Seconds, and read only when the client is first built. Changing it later leaves the existing
     * client untouched.
     */
    public static int timeout = 20;

    private HttpClient() {
    }

    /**
     * Every caller shares one client.
     */
    public static w getClient() {
        if (client == null)
            synchronized (HttpClient.class) {
                if (client == null) {
                    w.a_2 builder = new w.a_2();
                    // The same interceptor instance is passed to both a(...) and b(...) below.
                    LoggingInterceptor interceptor = new LoggingInterceptor();
                    a.b.a_2 httpLogInterceptor = new a.b.a_2();
                    httpLogInterceptor.a(a.b.a_2.a_3.NONE);
                    builder.a(httpLogInterceptor)
                            .a(interceptor)
                            .b(interceptor)
                            .a(true)
                            .a(timeout, TimeUnit.SECONDS);
                    client = builder.a();
                }
            }
        return client;
    }
}
