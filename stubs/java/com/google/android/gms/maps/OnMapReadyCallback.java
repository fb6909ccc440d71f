// Stand-in for Google Maps' OnMapReadyCallback: told on the main thread when a MapView's map is ready.
package com.google.android.gms.maps;

public interface OnMapReadyCallback {
    void onMapReady(GoogleMap googleMap);
}
