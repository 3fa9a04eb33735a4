package app.net;

import app.provider.CallAdapterProvider;
import app.provider.ConverterProvider;

import retrofit2.Retrofit;

public class RetrofitFactory {
    public static Retrofit retrofit;

    public static Retrofit getRetrofit() {
        if (retrofit == null) {
            Retrofit.Builder builder = new Retrofit.Builder();
            builder.a(HttpClientFactory.getHttpClient());
            builder.a(ConverterProvider.getConverterFactory());
            builder.a(CallAdapterProvider.getCallAdapterFactory());
            builder.a(n.z.a.h_2.a());
            retrofit = builder.a();
        }
        return retrofit;
    }
    /**
     * This builds a new instance on every call, with no caching. Unlike getRetrofit(), it does not
     * add ConverterProvider's converter factory.
     */
    public static Retrofit getRetrofit(String url) {
        Retrofit.Builder builder = new Retrofit.Builder();
        builder.a(HttpClientFactory.getHttpClient());
        builder.baseUrl(url);
        builder.a(CallAdapterProvider.getCallAdapterFactory());
        builder.a(n.z.a.h_2.a());
        return builder.a();
    }

    /**
     * Services are created from the cached default instance, not from a per-URL one.
     */
    public static <T> T createService(Class<T> serviceClass) {
        return getRetrofit().create(serviceClass);
    }
}
