/* Stand-in for Google Play services, which no open registry serves: only the members that the app calls. */
package com.google.android.gms.maps;

public final class CameraUpdate {
}
