/*
 * Declares one permission-name string constant inside a nested permission class.
 */
package com.dradetro.familyfriendslocator;

public final class Manifest {
    public static final class permission {
        public static final String MAPS_RECEIVE="com.example.map.permission.MAPS_RECEIVE";
    }
}
