/* Stand-in for Google Play services, which no open registry serves: only the members that the app calls. */
package com.google.android.gms.maps;

/** The map's controls; the stand-in map has none to show. */
public final class UiSettings {

	public void setCompassEnabled(boolean enabled) {
	}

	public void setZoomControlsEnabled(boolean enabled) {
	}

	public void setMyLocationButtonEnabled(boolean enabled) {
	}
}
