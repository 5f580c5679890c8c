/*
 * Takes over Capacitor's Geolocation plugin under the same name, answering getCurrentPosition from
 * LocationManager's last known fixes rather than waiting for a new one. getCurrentPosition and
 * watchPosition check location permissions first; when they are missing, the call is saved and
 * resumed in handleRequestPermissionsResult. A watch registers the one shared listener, and every
 * fix that listener receives goes to all calls in watchingCalls. clearWatch removes one watch and
 * stops updates once none remain.
 */
package cn.renvodor.v6app.plugin;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;

import com.getcapacitor.JSObject;
import com.getcapacitor.NativePlugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.plugin.Geolocation;

import com.google.common.collect.Lists;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

@NativePlugin(
        name = "Geolocation",
        permissions = {
                Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.ACCESS_FINE_LOCATION
        },
        permissionRequestCode = 9004
)
public class YfGeolocation extends Geolocation {

    private static final String TAG = "YfGeolocation";
    private LocationManager locationManager;
    private LocationListener locationListener;
    // Active watches keyed by callback id; each received fix is sent to every entry.
    private Map<String, PluginCall> watchingCalls = new HashMap<>();

    // Returns the chosen provider's last fix if it is within maximumAge, which defaults to 10 ms.
    // Otherwise it scans the enabled providers: while no fix is held, the first non-null one is
    // taken whatever its age; after that, a fix replaces the current one only if its accuracy
    // radius is smaller and it is within maximumAge. So an old fix can still be returned, and null
    // comes back only when no provider has any fix.
    private Location getBestLocation(String provider, PluginCall call) {
        List<String> providers = locationManager.getProviders(true);

        Location bestLocation = locationManager.getLastKnownLocation(provider);

        int maxAge = call.getInt("maximumAge", (int) TimeUnit.MILLISECONDS.toMillis(10));

        if (bestLocation != null && isAlive(bestLocation, maxAge)) {
            // if getLastKnownLocation not null
            return bestLocation;
        }

        for (String p : providers) {
            Location lastLocation = locationManager.getLastKnownLocation(p);
            if (lastLocation == null) {
                continue;
            }

            if (bestLocation == null || (
                    lastLocation.getAccuracy() < bestLocation.getAccuracy() && isAlive(lastLocation, maxAge))) {
                bestLocation = lastLocation;
            }
        }

        return bestLocation;
    }

    // Puts GPS first only when enableHighAccuracy is true, then network; the first enabled one
    // wins, and passive is returned when neither is enabled.
    private String getBestProviderForCall(PluginCall call) {
        boolean enableHighAccuracy = call.getBoolean("enableHighAccuracy", false);
        List<String> providers = Lists.newArrayListWithCapacity(2);
        if (enableHighAccuracy) {
            providers.add(LocationManager.GPS_PROVIDER);
        }

        providers.add(LocationManager.NETWORK_PROVIDER);

        for (String provider : providers) {
            if (locationManager.isProviderEnabled(provider)) {
                return provider;
            }
        }

        return LocationManager.PASSIVE_PROVIDER;
    }

    // Builds the web geolocation shape of a timestamp plus coords. altitudeAccuracy is added only
    // on API 26 and up, where getVerticalAccuracyMeters exists; heading is taken from the bearing.
    private JSObject getJSObjectForLocation(Location location) {
        JSObject ret = new JSObject();
        JSObject coords = new JSObject();
        ret.put("coords", coords);
        ret.put("timestamp", location.getTime());

        coords.put("latitude", location.getLatitude());
        coords.put("longitude", location.getLongitude());
        coords.put("accuracy", location.getAccuracy());
        coords.put("altitude", location.getAltitude());
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            coords.put("altitudeAccuracy", location.getVerticalAccuracyMeters());
        }
        coords.put("speed", location.getSpeed());
        coords.put("heading", location.getBearing());
        return ret;
    }

    // A maximum of zero or less accepts any age. Age is measured on the elapsed-realtime clock in
    // nanoseconds, which wall-clock changes do not affect, and divided twice by 1000 into
    // milliseconds: a fix 25,000,000 ns old is 25 ms, so under the 10 ms default it is not alive.
    private boolean isAlive(Location location, int maxAgeMillies) {
        if (maxAgeMillies <= 0) {
            return true;
        }

        long currentTime = SystemClock.elapsedRealtimeNanos();
        Long deltaTime = (currentTime - location.getElapsedRealtimeNanos()) / 1000 / 1000;
        return deltaTime <= maxAgeMillies;
    }

    // Runs from the shared listener; the watch calls stay saved, so each can receive many results.
    private void processLocation(Location location) {
        for (Map.Entry<String, PluginCall> entry : watchingCalls.entrySet()) {
            PluginCall call = entry.getValue();
            call.success(getJSObjectForLocation(location));
        }
    }

    // Errors the call when no provider has any last known fix.
    private void sendLocation(PluginCall call) {
        String provider = getBestProviderForCall(call);
        Location location = getBestLocation(provider, call);

        if (location == null) {
            call.error("location unavailable");
        } else {
            call.success(getJSObjectForLocation(location));
        }
    }

    // Zero minimum time and distance ask for every update; each new watch registers the same
    // listener with the provider picked for its own options.
    private void startWatch(PluginCall call) {
        String provider = getBestProviderForCall(call);
        locationManager.requestLocationUpdates(provider, 0, 0, locationListener);
        watchingCalls.put(call.getCallbackId(), call);
    }

    @Override
    @PluginMethod
    public void clearWatch(PluginCall call) {
        String callbackId = call.getString("id");

        if (callbackId != null) {
            PluginCall removed = watchingCalls.remove(callbackId);
            if (removed != null) {
                removed.release(bridge);
            }
        }

        if (watchingCalls.size() == 0) {
            locationManager.removeUpdates(locationListener);
        }

        call.success();
    }

    @Override
    @PluginMethod
    public void getCurrentPosition(PluginCall call) {
        if (!hasRequiredPermissions()) {
            saveCall(call);
            pluginRequestAllPermissions();
        } else {
            sendLocation(call);
        }
    }

    @Override
    protected void handleRequestPermissionsResult(
            int requestCode,
            String[] permissions,
            int[] grantResults
    ) {
        PluginCall savedCall = getSavedCall();
        if (savedCall == null) {
            return;
        }
        for (int result : grantResults) {
            if (result == PackageManager.PERMISSION_DENIED) {
                savedCall.error("User denied location permission");
                return;
            }
        }

        if (savedCall.getMethodName().equals("getCurrentPosition")) {
            sendLocation(savedCall);
        } else if (savedCall.getMethodName().equals("watchPosition")) {
            startWatch(savedCall);
        } else {
            savedCall.success();
            savedCall.release(bridge);
        }
    }

    @Override
    public void load() {
        locationManager = (LocationManager) getContext().getSystemService(Context.LOCATION_SERVICE);
        locationListener = new LocationListener() {
            @Override
            public void onLocationChanged(Location location) {
                processLocation(location);
            }

            @Override
            public void onStatusChanged(String s, int i, Bundle bundle) {

            }

            @Override
            public void onProviderEnabled(String s) {

            }

            @Override
            public void onProviderDisabled(String s) {

            }
        };
    }

    @Override
    @PluginMethod(
            returnType = PluginMethod.RETURN_CALLBACK
    )
    public void watchPosition(PluginCall call) {
        call.save();
        if (!hasRequiredPermissions()) {
            saveCall(call);
            pluginRequestAllPermissions();
        } else {
            startWatch(call);
        }
    }
}
