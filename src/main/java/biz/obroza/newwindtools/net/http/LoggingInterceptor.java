package biz.obroza.newwindtools.net.http;

import okhttp3.CacheControl;
import okhttp3.Interceptor;
import okhttp3.Response;

import java.io.IOException;
import java.nio.charset.Charset;

/**
 * HttpClient hands one instance of this class to both addInterceptor(...) and addNetworkInterceptor(...) of its builder.
 */
public class LoggingInterceptor implements Interceptor {
    public enum LogLevel {
        NONE,
        BASIC,
        HEADERS,
        BODY
    }

    public interface Sink {
        /**
         * This is the default sink used by the no-argument constructor.
         */
        Sink INSTANCE = new Sink() {
        };
    }

    private static final Charset utf8 = Charset.forName("UTF-8");
    private volatile LogLevel level = LogLevel.NONE;
    private final Sink logger;

    public LoggingInterceptor() {
        this(Sink.INSTANCE);
    }

    public LoggingInterceptor(Sink logger) {
        this.logger = logger;
    }

    @Override
    public Response intercept(Interceptor.Chain chain) throws IOException {
        // rebuilds the request with a fixed cache-control policy, then proceeds
        return chain.proceed(chain.request().newBuilder().cacheControl(CacheControl.FORCE_NETWORK).build());
    }
}
