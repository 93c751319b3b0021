/*
 * Stand-in for com.baidu.location.LocationClient (Baidu location SDK, not served), written from
 * its use in ui/WebViewActivity. It reads Android's LocationManager: start() reports the freshest
 * last known fix at once (if any), then every fix the GPS (when the option opens it) or network
 * provider gives, at most one per scan span, until stop(). With no provider or no permission the
 * listeners get one result of type TypeCriteriaException. Addresses come from the Geocoder, on a
 * worker thread; listeners are called on the main thread.
 */
package com.baidu.location;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class LocationClient {

    private final Context mContext;
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    private final List<BDLocationListener> mListeners = new ArrayList<>();
    private LocationClientOption mOption = new LocationClientOption();
    private boolean mStarted;

    private final LocationListener mSystemListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            report(location, false);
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
    };

    public LocationClient(Context context) {
        mContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    public void registerLocationListener(BDLocationListener listener) {
        if (listener != null && !mListeners.contains(listener)) {
            mListeners.add(listener);
        }
    }

    public void unRegisterLocationListener(BDLocationListener listener) {
        mListeners.remove(listener);
    }

    public void setLocOption(LocationClientOption option) {
        if (option != null) {
            mOption = option;
        }
    }

    /**
     * Unlike the Baidu SDK, which takes fixes from its own location service, this stub reads only
     * Android's LocationManager, so coordinates stay WGS84 whatever coordinate type was set.
     */
    public void start() {
        if (mStarted) {
            return;
        }
        mStarted = true;
        LocationManager manager = (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);
        List<String> providers = new ArrayList<>();
        if (manager != null) {
            if (mOption.mOpenGps && manager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                providers.add(LocationManager.GPS_PROVIDER);
            }
            if (manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
                providers.add(LocationManager.NETWORK_PROVIDER);
            }
        }
        if (providers.isEmpty()) {
            // This stub's TypeCriteriaException is 6, while the Baidu SDK reports 62, so code that
            // compares raw type numbers sees different values here.
            deliver(new BDLocation(BDLocation.TypeCriteriaException, 0, 0, null));
            return;
        }
        try {
            Location last = null;
            for (String provider : providers) {
                Location known = manager.getLastKnownLocation(provider);
                if (known != null && (last == null || known.getTime() > last.getTime())) {
                    last = known;
                }
            }
            if (last != null) {
                report(last, true);
            }
            long span = mOption.mScanSpan >= 1000 ? mOption.mScanSpan : 0;
            for (String provider : providers) {
                manager.requestLocationUpdates(provider, span, 0, mSystemListener, Looper.getMainLooper());
            }
        } catch (SecurityException e) {
            deliver(new BDLocation(BDLocation.TypeCriteriaException, 0, 0, null));
        }
    }

    public void stop() {
        if (!mStarted) {
            return;
        }
        mStarted = false;
        LocationManager manager = (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);
        if (manager != null) {
            manager.removeUpdates(mSystemListener);
        }
    }

    private void report(final Location location, final boolean lastKnown) {
        if (mOption.mScanSpan < 1000 && !lastKnown) {
            stop();
        }
        final int type = lastKnown ? BDLocation.TypeOffLineLocation
                : LocationManager.GPS_PROVIDER.equals(location.getProvider())
                ? BDLocation.TypeGpsLocation : BDLocation.TypeNetWorkLocation;
        // Addresses come from Android's Geocoder on a worker thread and are null when it is
        // missing or fails, whereas the Baidu SDK gets them from its own service.
        if (!mOption.mIsNeedAddress || !Geocoder.isPresent()) {
            deliver(new BDLocation(type, location.getLatitude(), location.getLongitude(), null));
            return;
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                String address = null;
                try {
                    List<Address> found = new Geocoder(mContext, Locale.getDefault())
                            .getFromLocation(location.getLatitude(), location.getLongitude(), 1);
                    if (found != null && !found.isEmpty()) {
                        Address a = found.get(0);
                        StringBuilder sb = new StringBuilder();
                        for (int i = 0; i <= a.getMaxAddressLineIndex(); i++) {
                            sb.append(a.getAddressLine(i));
                        }
                        address = sb.toString();
                    }
                } catch (Exception e) {
                    address = null;
                }
                deliver(new BDLocation(type, location.getLatitude(), location.getLongitude(), address));
            }
        }, "LocationClient-geocoder").start();
    }

    private void deliver(final BDLocation result) {
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                for (BDLocationListener listener : new ArrayList<>(mListeners)) {
                    listener.onReceiveLocation(result);
                }
            }
        });
    }
}
