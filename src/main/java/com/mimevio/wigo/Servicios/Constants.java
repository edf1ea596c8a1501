/*
 * Holds the base addresses of the app's backend, chat, test, HERE reverse-geocoding and Google
 * geocoding services, each ending with a slash. They are public static but not final, so any code
 * can reassign them at runtime.
 */
package com.mimevio.wigo.Servicios;

public class Constants {

    public static String BASE_URL_WIGO = "https://backend.example/app/api/";
    public static String BASE_URL_WIGO3 = "https://internal.backend.example/app_services/";
    public static String BASE_URL_TAXITEL = "https://backend.example/core/lib/";
    public static String BASE_URL_TAXITEL_CHAT = "https://backend.example/core/";
    public static String BASE_URL_TEST = "https://192.168.15.106/wigo_firebase/";
    public static String BASE_URL_HERE = "https://revgeocode.search.hereapi.com/v1/";
    public static String BASE_URL_GOOGLE = "https://maps.googleapis.com/maps/api/geocode/";


}
