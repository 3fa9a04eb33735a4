package app.provider;

import retrofit2.Converter;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * The converter every Retrofit of the app uses: Gson, JSON keys = bean field names.
 */
public class ConverterProvider {

    public static Converter.Factory getConverterFactory() {
        return GsonConverterFactory.create();
    }

    public static Converter.Factory get() {
        return getConverterFactory();
    }

    public static Converter.Factory provide() {
        return getConverterFactory();
    }
}
