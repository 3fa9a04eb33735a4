package app.net;

import app.provider.CallAdapterProvider;
import app.provider.ConverterProvider;

import retrofit2.Converter;
import retrofit2.Retrofit;

public class RetrofitFactory {
    public static Retrofit retrofit;

    /**
     * Base URL of the app server: this machine (loopback) unless setBaseUrl points elsewhere.
     */
    private static String baseUrl = "http://127.0.0.1:8765/";

    public static String getBaseUrl() {
        return baseUrl;
    }

    /**
     * Takes effect for the next Retrofit built: the cached default instance is dropped.
     */
    public static void setBaseUrl(String url) {
        baseUrl = url;
        retrofit = null;
    }

    public static Retrofit getRetrofit() {
        if (retrofit == null) {
            retrofit = getRetrofit(ConverterProvider.getConverterFactory());
        }
        return retrofit;
    }
    /**
     * This builds a new instance on every call, with no caching. Unlike getRetrofit(), it does not
     * add ConverterProvider's converter factory.
     */
    public static Retrofit getRetrofit(String url) {
        Retrofit.Builder builder = new Retrofit.Builder();
        builder.client(HttpClientFactory.getHttpClient());
        builder.baseUrl(url);
        builder.addCallAdapterFactory(CallAdapterProvider.getCallAdapterFactory());
        return builder.build();
    }

    /**
     * A new instance on the base URL with the given converter (ConverterProvider.get()/provide()).
     */
    public static Retrofit getRetrofit(Converter.Factory converterFactory) {
        Retrofit.Builder builder = new Retrofit.Builder();
        builder.client(HttpClientFactory.getHttpClient());
        builder.baseUrl(baseUrl);
        builder.addConverterFactory(converterFactory);
        builder.addCallAdapterFactory(CallAdapterProvider.getCallAdapterFactory());
        return builder.build();
    }

    /**
     * Services are created from the cached default instance, not from a per-URL one.
     */
    public static <T> T createService(Class<T> serviceClass) {
        return getRetrofit().create(serviceClass);
    }
}
