/*
 * A Robolectric shadow that replaces Geocoder. isPresent reports a geocoder. A reverse lookup
 * returns one address named by the static city and country at the asked coordinates. A name lookup
 * returns the static lat and lng only when the name matches city ignoring case, and an empty list
 * otherwise. The fields are static, so any change to them affects every later lookup.
 */
package beldadex.solutions.com.usca;

import android.location.Address;
import android.location.Geocoder;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * The host's geocoder in Robolectric (a device service): every point lies in one known place, and
 * a search finds that place by its city name.
 */
@Implements(Geocoder.class)
public class HostGeocoder {

    static String city = "New York", country = "United States";
    static double lat = AppTestCase.LAT, lng = AppTestCase.LNG;

    @Implementation
    protected static boolean isPresent() {
        return true;
    }

    @Implementation
    protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
        // maxResults is not used; the result is a single address.
        return Collections.singletonList(address(latitude, longitude));
    }

    @Implementation
    protected List<Address> getFromLocationName(String name, int maxResults) {
        // For example, "new york" matches and returns New York's point, while "Boston" returns an
        // empty list.
        if (!name.equalsIgnoreCase(city)) return new ArrayList<>();
        return Collections.singletonList(address(lat, lng));
    }

    static Address address(double latitude, double longitude) {
        Address address = new Address(Locale.US);
        address.setLocality(city);
        address.setCountryName(country);
        address.setLatitude(latitude);
        address.setLongitude(longitude);
        return address;
    }
}
