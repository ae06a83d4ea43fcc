package biz.obroza.newwindtools.net.http;

import a.ab;
import a.d;
import a.t;

import java.io.IOException;
import java.nio.charset.Charset;

/**
 * HttpClient hands one instance of this class to both a(...) and b(...) of its builder.
 */
public class LoggingInterceptor implements t {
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
    public ab a(t.a_2 chain) throws IOException {
        // rebuilds the request with a fixed cache-control policy, then proceeds
        return chain.a(chain.a().e().a(d.a_5).a());
    }
}
