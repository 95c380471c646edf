/* Stand-in for Google Play services, which no open registry serves: only the members that the app calls. */
package com.google.android.gms.maps.model;

import com.google.android.gms.maps.GoogleMap;

public final class Marker {

	private final GoogleMap mMap;
	private final LatLng mPosition;

	public Marker(GoogleMap map, LatLng position) {
		mMap = map;
		mPosition = position;
	}

	public LatLng getPosition() {
		return mPosition;
	}

	public void showInfoWindow() {
		mMap.showInfoWindow(this);
	}
}
