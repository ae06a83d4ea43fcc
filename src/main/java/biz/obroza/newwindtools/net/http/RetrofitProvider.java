/*
 * Builds a single shared Retrofit instance lazily, using the shared OkHttpClient, a lenient Gson
 * converter and RxJava call adapters, and creates service proxies from it.
 */
package biz.obroza.newwindtools.net.http;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import retrofit2.Retrofit;
import retrofit2.adapter.rxjava.RxJavaCallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;

public class RetrofitProvider {

    private static Retrofit retrofit;

    private RetrofitProvider() {
    }

    public static <T> T create(String baseUrl, Class<T> serviceClass) {
        if (retrofit == null)
            synchronized (RetrofitProvider.class) {
                if (retrofit == null) {
                    Retrofit.Builder builder = new Retrofit.Builder();
                    // Lenient parsing accepts slightly malformed JSON instead of failing.
                    Gson gson = new GsonBuilder()
                            .setLenient().create();
                    // baseUrl is used only by the first call; later calls reuse that Retrofit
                    // whatever URL they pass.
                    builder.baseUrl(baseUrl)
                            .client(HttpClient.getClient())
                            .addConverterFactory(GsonConverterFactory.create(gson))
                            .addCallAdapterFactory(RxJavaCallAdapterFactory.create());
                    retrofit = builder.build();
                }
            }
        return retrofit.create(serviceClass);
    }
}
