// Stands in for the device's geocoding service, which Robolectric (the app's host here) lacks: finds the place
// that a query names in the places kept beside it (stubs/host/places.tsv) and answers the query's street at that
// place's coordinates; a query that names no known place has no result.
package host;

import android.location.Address;
import android.location.Geocoder;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

@Implements(Geocoder.class)
public class ShadowGeocoder {
    @Implementation
    protected static boolean isPresent() {
        return true;
    }

    /** The query reads "street, city postal code, province, country", as the app writes it. */
    @Implementation
    protected void getFromLocationName(String name, int max, double south, double west, double north, double east,
                                       Geocoder.GeocodeListener listener) throws IOException {
        // The south, west, north and east bounds are ignored here, while the platform keeps its
        // results inside them.
        List<Address> found = new ArrayList<>();
        String[] parts = name.split(",\\s*");
        for (String line : Files.readAllLines(Paths.get("stubs/host/places.tsv"), StandardCharsets.UTF_8)) {
            String[] place = line.split("\t");
            if (line.startsWith("#") || parts.length < 2 || found.size() >= max
                    || !parts[1].toLowerCase(Locale.ROOT).startsWith(place[0].toLowerCase(Locale.ROOT)))
                continue;
            Address address = new Address(Locale.getDefault());
            address.setThoroughfare(parts[0]);
            address.setLocality(place[0]);
            address.setPostalCode(parts[1].substring(place[0].length()).trim());
            address.setCountryCode(place[1]);
            address.setCountryName(place[2]);
            address.setLatitude(Double.parseDouble(place[3]));
            address.setLongitude(Double.parseDouble(place[4]));
            found.add(address);
        }
        listener.onGeocode(found);
    }
}
