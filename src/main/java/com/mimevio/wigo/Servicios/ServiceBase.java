/*
 * Builds the Retrofit clients, one per server, each with the Gson converter on its Constants base
 * URL. When the system property backend.url is set (for example "http://127.0.0.1:40123/"), every
 * client goes to that address instead, keeping the path of its Constants URL, so
 * "https://backend.example/app/api/" becomes "http://127.0.0.1:40123/app/api/". The property is
 * read each time a client is built.
 */
package com.mimevio.wigo.Servicios;

import android.os.Handler;
import android.os.Looper;

import java.net.URI;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class ServiceBase {

    private static final String PROPERTY_BACKEND_URL = "backend.url";

    /** Answers reach the presenters on the main thread, where they touch the views. */
    private static final Handler MAIN_THREAD = new Handler(Looper.getMainLooper());

    public static Retrofit getClientWigo() {
        return getClient(Constants.BASE_URL_WIGO);
    }

    public static Retrofit getClientWigo3() {
        return getClient(Constants.BASE_URL_WIGO3);
    }

    public static Retrofit getClientTaxitel() {
        return getClient(Constants.BASE_URL_TAXITEL);
    }

    public static Retrofit getClientTaxitelChat() {
        return getClient(Constants.BASE_URL_TAXITEL_CHAT);
    }

    /**
     * Used only for the reverse geocoding ("revgeocode") call, so it is built on the HERE URL.
     */
    public static Retrofit getClientGoogle() {
        return getClient(Constants.BASE_URL_HERE);
    }

    private static Retrofit getClient(String baseUrl) {
        return new Retrofit.Builder()
                .baseUrl(resolveBaseUrl(baseUrl))
                .addConverterFactory(GsonConverterFactory.create())
                .callbackExecutor(MAIN_THREAD::post)
                .build();
    }

    /**
     * Returns baseUrl unchanged when backend.url is not set; otherwise backend.url without its
     * trailing slashes followed by the path of baseUrl.
     */
    private static String resolveBaseUrl(String baseUrl) {
        String backend = System.getProperty(PROPERTY_BACKEND_URL);
        if (backend == null || backend.trim().isEmpty())
            return baseUrl;
        String host = backend.trim();
        while (host.endsWith("/"))
            host = host.substring(0, host.length() - 1);
        String path = URI.create(baseUrl).getRawPath();
        if (path == null || path.isEmpty())
            path = "/";
        return host + path;
    }
}
