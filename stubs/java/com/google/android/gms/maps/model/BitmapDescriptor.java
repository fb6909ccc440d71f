// Stand-in for Google Maps' BitmapDescriptor: names a marker's icon. The stand-in map draws every
// marker as a plain dot, so the icon is only kept.
package com.google.android.gms.maps.model;

public final class BitmapDescriptor {
    final int resourceId;

    BitmapDescriptor(int resourceId) {
        this.resourceId = resourceId;
    }
}
