package app.provider;

import retrofit2.CallAdapter;
import retrofit2.adapter.rxjava3.RxJava3CallAdapterFactory;

/**
 * The call adapter added to every Retrofit of the app (RxJava 3 return types).
 */
public class CallAdapterProvider {

    public static CallAdapter.Factory getCallAdapterFactory() {
        return RxJava3CallAdapterFactory.create();
    }
}
