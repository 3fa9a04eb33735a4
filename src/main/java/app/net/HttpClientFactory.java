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

    /**
     * The client is built on the first call and the same instance is returned afterward.
     */
    public static OkHttpClient getHttpClient() {
        if (okHttpClient == null) {
            OkHttpClient.Builder loggerBuilder = new OkHttpClient.Builder();
            loggerBuilder.a(60, TimeUnit.SECONDS);
            loggerBuilder.b(60, TimeUnit.SECONDS);
            loggerBuilder.c(60, TimeUnit.SECONDS);
            loggerBuilder.a(false);
            loggerBuilder.a(createAuthInterceptor());
            loggerBuilder.a(createLoggingInterceptor(true));
            okHttpClient = loggerBuilder.a();
        }
        return okHttpClient;
    }

    /**
     * The device id and token are read from PrefKeys on each request, so a new login takes effect
     * without rebuilding the client.
     */
    public static Interceptor createAuthInterceptor() {
        return new Interceptor() {
            @Override
            public Response intercept(Interceptor.Chain chain) throws IOException {
                Request request = chain.b();
                Request.Builder builder = request.f();
                builder.a("device_id", PrefKeys.getDeviceId());
                builder.a("token", PrefKeys.getToken());
                return chain.proceed(builder.a());
            }
        };
    }

    /**
     * Lines starting with "token:" are masked before decoding. The check is case-sensitive, so
     * "Token:" is not masked. Decoding turns "a+b%20c" into "a b c". A stray "%" makes decode
     * throw, and the raw line is logged instead. getHttpClient always passes true, so full bodies
     * are logged.
     */
    public static HttpLoggingInterceptor createLoggingInterceptor(boolean isDebug) {
        HttpLoggingInterceptor interceptor = new HttpLoggingInterceptor(new HttpLoggingInterceptor.Logger() {
            @Override
            public void log(String message) {
                // 不输出登录令牌
                if (message != null && message.startsWith("token:")) {
                    message = "token: ***";
                }
                try {
                    String text = URLDecoder.decode(message, "utf-8");
                    Logger.info("okhttpUtils", text);
                } catch (Exception e) {
                    e.printStackTrace();
                    Logger.info("okhttpUtils 输出参数异常", message);
                }
            }
        });
        if (isDebug) {
            interceptor.a(HttpLoggingInterceptor.Level.BODY);
        } else {
            interceptor.a(HttpLoggingInterceptor.Level.NONE);
        }
        return interceptor;
    }
}
