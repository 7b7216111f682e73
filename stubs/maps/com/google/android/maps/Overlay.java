/* Stand-in for the Google Maps v1 add-on (maps.jar), which no registry serves: the members the app calls, no map tiles. */
package com.google.android.maps;

/**
 * Something drawn over the map.
 */
public abstract class Overlay {
}
