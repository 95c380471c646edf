/* Stand-in for Google Play services, which no open registry serves: only the members that the app calls. */
package com.google.android.gms.maps.model;

/** A circle on the stand-in map, which draws nothing. */
public final class Circle {
}
