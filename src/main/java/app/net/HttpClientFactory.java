/*
 * Builds the single OkHttpClient shared by all Retrofit instances; it is created on the first
 * getHttpClient call and cached in a static field. Each request passes first through the auth
 * interceptor, which adds device_id and token headers. It then passes through the logging
 * interceptor, which writes the URL-decoded request and response to Logger with the token masked.
 */
package app.net;

import app.util.Logger;
import app.util.PrefKeys;

import java.io.IOException;
import java.net.URLDecoder;
import java.util.concurrent.TimeUnit;

import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.logging.HttpLoggingInterceptor;

public class HttpClientFactory {
    public static OkHttpClient okHttpClient;

    public static OkHttpClient getHttpClient() {
        if (okHttpClient == null) {
            OkHttpClient.Builder builder = new OkHttpClient.Builder();
            // Connecting, reading and writing may each take up to 60 seconds, and with retries off
            // a failed connection goes straight to the callback's onFailure.
            builder.connectTimeout(60, TimeUnit.SECONDS);
            builder.readTimeout(60, TimeUnit.SECONDS);
            builder.writeTimeout(60, TimeUnit.SECONDS);
            builder.retryOnConnectionFailure(false);
            // Interceptors run in the order added, so the logger sees the headers the auth
            // interceptor set; this is why it masks the token line.
            builder.addInterceptor(createAuthInterceptor());
            builder.addInterceptor(createLoggingInterceptor(true));
            okHttpClient = builder.build();
        }
        return okHttpClient;
    }

    /**
     * The device id and token are read from PrefKeys on each request, so a new login takes effect
     * without rebuilding the client. A header the request already carries (a caller's own
     * device_id or token) is kept.
     */
    public static Interceptor createAuthInterceptor() {
        return new Interceptor() {
            @Override
            public Response intercept(Interceptor.Chain chain) throws IOException {
                Request request = chain.request();
                Request.Builder builder = request.newBuilder();
                if (request.header("device_id") == null) {
                    builder.header("device_id", PrefKeys.getDeviceId());
                }
                if (request.header("token") == null) {
                    builder.header("token", PrefKeys.getToken());
                }
                return chain.proceed(builder.build());
            }
        };
    }

    public static HttpLoggingInterceptor createLoggingInterceptor(boolean isDebug) {
        HttpLoggingInterceptor interceptor = new HttpLoggingInterceptor(new HttpLoggingInterceptor.Logger() {
            @Override
            public void log(String message) {
                // 不输出登录令牌
                if (message != null && message.startsWith("token:")) {
                    message = "token: ***";
                }
                try {
                    // Decoding makes form bodies readable; for example, "a%20b" becomes "a b".
                    // Text with a malformed % escape throws and is logged undecoded.
                    String text = URLDecoder.decode(message, "utf-8");
                    Logger.info("okhttpUtils", text);
                } catch (Exception e) {
                    e.printStackTrace();
                    Logger.info("okhttpUtils 输出参数异常", message);
                }
            }
        });
        // getHttpClient passes true, so the bodies of every request and response are logged.
        if (isDebug) {
            interceptor.setLevel(HttpLoggingInterceptor.Level.BODY);
        } else {
            interceptor.setLevel(HttpLoggingInterceptor.Level.NONE);
        }
        return interceptor;
    }
}
