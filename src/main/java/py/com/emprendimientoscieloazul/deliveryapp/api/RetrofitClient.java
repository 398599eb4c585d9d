package py.com.emprendimientoscieloazul.deliveryapp.api;

import android.os.Handler;
import android.os.Looper;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * Builds the API client. The server's base URL is the system property {@link #BASE_URL_PROPERTY},
 * localhost by default; callbacks arrive on the main thread, as on a device.
 */
public final class RetrofitClient {

    /**
     * Read on every getApi call, so changing it at runtime takes effect on the next call.
     */
    public static final String BASE_URL_PROPERTY = "deliveryapp.api.url";
    /**
     * Retrofit rejects a base URL whose path does not end in "/", so an override needs the
     * trailing slash too.
     */
    private static final String DEFAULT_BASE_URL = "http://localhost:8080/";

    private static ApiService api;
    private static String apiBaseUrl;

    private RetrofitClient() {}

    /**
     * The client is built again when the base URL setting changes.
     */
    public static synchronized ApiService getApi() {
        // Read each time rather than cached, so a test can repoint the client after startup.
        String baseUrl = System.getProperty(BASE_URL_PROPERTY, DEFAULT_BASE_URL);
        if (api == null || !baseUrl.equals(apiBaseUrl)) {
            Handler mainHandler = new Handler(Looper.getMainLooper());
            api = new Retrofit.Builder()
                    .baseUrl(baseUrl)
                    .addConverterFactory(GsonConverterFactory.create())
                    .callbackExecutor(mainHandler::post)
                    .build()
                    .create(ApiService.class);
            apiBaseUrl = baseUrl;
        }
        return api;
    }
}
