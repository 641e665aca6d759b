/*
 * Holds the most recent Location from the device's enabled providers. The constructor seeds it
 * with the first non-null last-known location it finds and subscribes this listener to each
 * provider. After that, onLocationChanged replaces it with whatever arrives next from any of them.
 * The field is volatile, and readers copy it once, so the latitude and longitude always come from
 * the same Location.
 */
package bullseye.otpy.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

import bullseye.otpy.log.Logger;

/**
 * Keeps the latest location fix: the last known one of the enabled providers at first, then each
 * update they send. Latitude and longitude are 0 until there is a fix.
 */
public class GpsTracker implements LocationListener {

    private final LocationManager locationManager;
    private volatile Location location;

    public GpsTracker(Context context) {
        locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        try {
            // getProviders(true) lists only the providers that are enabled now; a provider enabled
            // later gets no subscription from this object.
            for (String provider : locationManager.getProviders(true)) {
                Location last = locationManager.getLastKnownLocation(provider);
                // The first provider with a stored location wins, and later providers do not
                // replace it here.
                if (location == null && last != null) {
                    location = last;
                }
                // Asks for updates every 1000 ms with no minimum distance, delivered on the main
                // looper, so onLocationChanged runs on the main thread wherever the tracker was
                // created.
                locationManager.requestLocationUpdates(provider, 1000, 0, this, Looper.getMainLooper());
            }
        } catch (SecurityException e) {
            Logger.log("GpsTracker", "no location permission: " + e.getMessage());
        }
    }

    public boolean isGpsEnabled() {
        return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
    }

    public boolean isProviderAvailable() {
        return !locationManager.getProviders(true).isEmpty();
    }

    public double getLatitude() {
        // Reading the field into a local once keeps a concurrent onLocationChanged from swapping
        // the Location between the null check and the read.
        Location fix = location;
        return fix == null ? 0 : fix.getLatitude();
    }

    public double getLongitude() {
        Location fix = location;
        return fix == null ? 0 : fix.getLongitude();
    }

    @Override
    public void onLocationChanged(Location location) {
        this.location = location;
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onProviderDisabled(String provider) {
    }
}
