// Stands in for Google's Marker (Maps SDK for Android, not served here):
// an empty handle returned by GoogleMap.addMarker and passed to the marker click
// listener; the stand-in GoogleMap keeps each marker's point itself.
package com.google.android.gms.maps.model;

/**
 * No members, unlike the SDK's Marker, which has getPosition and remove.
 */
public final class Marker {
}
