// Stand-in for Google Maps' Marker: a pin that the stand-in map draws and hands to its marker
// click listener when tapped.
package com.google.android.gms.maps.model;

public final class Marker {
    private final LatLng position;

    public Marker(MarkerOptions options) {
        position = options.position;
    }

    public LatLng getPosition() {
        return position;
    }
}
