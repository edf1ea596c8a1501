// Stand-in for the HERE SDK's SearchEngine: text search over the places in the class-path file /here-places.tsv.
package com.here.sdk.search;

import android.os.Handler;
import android.os.Looper;

import com.here.sdk.core.GeoCircle;
import com.here.sdk.core.GeoCoordinates;
import com.here.sdk.core.errors.InstantiationErrorException;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

public class SearchEngine {
    private static List<Place> places;

    /**
     * Never throws in this stub; the HERE SDK throws when no shared SDK engine has been made.
     */
    public SearchEngine() throws InstantiationErrorException {
    }

    /**
     * Places whose title, street or district contains the text (ignoring case and accents) and that
     * lie in the query's circle, nearest first, at most maxItems. Answers on the main thread.
     */
    public void search(TextQuery query, SearchOptions options, SearchCallback callback) {
        Handler main = new Handler(Looper.getMainLooper());
        String text = query == null || query.getQuery() == null ? "" : fold(query.getQuery().trim());
        GeoCircle circle = query == null || query.getArea() == null ? null : query.getArea().getInCircle();
        if (text.isEmpty() || circle == null || circle.getCenter() == null) {
            main.post(() -> callback.onSearchCompleted(SearchError.INVALID_ARGUMENT, null));
            return;
        }
        GeoCoordinates center = circle.getCenter();
        List<Place> found = new ArrayList<>();
        // Matches the text only against places read from a class-path file; the HERE SDK sends the
        // query to HERE's online search service.
        for (Place place : places()) {
            Address a = place.getAddress();
            boolean matches = fold(place.getTitle()).contains(text) || fold(a.getStreet()).contains(text)
                    || fold(a.getDistrict()).contains(text);
            if (matches && center.distanceTo(place.getGeoCoordinates()) <= circle.getRadiusInMeters()) {
                found.add(place);
            }
        }
        found.sort(Comparator.comparingDouble(p -> center.distanceTo(p.getGeoCoordinates())));
        Integer max = options == null ? null : options.getMaxItems();
        List<Place> result = max != null && found.size() > max ? new ArrayList<>(found.subList(0, Math.max(max, 0))) : found;
        if (result.isEmpty()) {
            main.post(() -> callback.onSearchCompleted(SearchError.NO_RESULTS_FOUND, null));
        } else {
            main.post(() -> callback.onSearchCompleted(null, result));
        }
    }

    private static String fold(String s) {
        String decomposed = Normalizer.normalize(s, Normalizer.Form.NFD);
        return decomposed.replaceAll("\\p{M}", "").toLowerCase(Locale.ROOT);
    }

    /** Reads the tab-separated file once: title, lat, lng, street, houseNumber, district, city, state, postalCode, country. */
    private static synchronized List<Place> places() {
        if (places != null) {
            return places;
        }
        List<Place> list = new ArrayList<>();
        InputStream in = SearchEngine.class.getResourceAsStream("/here-places.tsv");
        if (in != null) {
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8))) {
                reader.readLine();
                String line;
                while ((line = reader.readLine()) != null) {
                    String[] f = line.split("\t", -1);
                    if (f.length < 10) {
                        continue;
                    }
                    Address address = new Address(f[3], f[4], f[5], f[6], f[7], f[8], f[9]);
                    list.add(new Place(f[0], address,
                            new GeoCoordinates(Double.parseDouble(f[1]), Double.parseDouble(f[2]))));
                }
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
        places = Collections.unmodifiableList(list);
        return places;
    }
}
