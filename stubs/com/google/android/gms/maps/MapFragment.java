// Stand-in for the Google Maps SDK class com.google.android.gms.maps.MapFragment (the real SDK is not on Maven Central).
package com.google.android.gms.maps;

import android.app.Fragment;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

/**
 * A framework fragment holding the map, used from layouts as
 * {@code <fragment class="com.google.android.gms.maps.MapFragment" android:id="@+id/map">}.
 * Its view is a plain View (the stand-in draws nothing); the GoogleMap keeps what the app adds.
 */
public class MapFragment extends Fragment {
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final List<OnMapReadyCallback> mPending = new ArrayList<>();
    private GoogleMap mMap;

    public MapFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = new View(inflater.getContext());
        for (OnMapReadyCallback callback : mPending) {
            post(callback);
        }
        mPending.clear();
        return view;
    }

    /**
     * Hands the map to the callback on the main thread, later: from the main looper once the
     * fragment has its view, never from inside this call.
     */
    public void getMapAsync(OnMapReadyCallback callback) {
        if (getView() != null) {
            post(callback);
        } else {
            mPending.add(callback);
        }
    }

    private void post(final OnMapReadyCallback callback) {
        mHandler.post(() -> callback.onMapReady(getGoogleMap()));
    }

    /** Stand-in accessor: the map of this fragment, so a test can read what the app drew. */
    public GoogleMap getGoogleMap() {
        if (mMap == null) {
            mMap = new GoogleMap(this);
        }
        return mMap;
    }
}
