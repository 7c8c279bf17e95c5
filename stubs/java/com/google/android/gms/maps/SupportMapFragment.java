// Stand-in for the Google Maps API's SupportMapFragment: a support-v4 Fragment (it is inflated from a
// layout's <fragment class="com.google.android.gms.maps.SupportMapFragment">) whose view shows its
// GoogleMap; getMap() returns that map.
package com.google.android.gms.maps;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class SupportMapFragment extends Fragment {
	private final GoogleMap map = new GoogleMap();

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return new MapSurfaceView(inflater.getContext(), map);
	}

	/**
	 * Never null here, even before the view exists, unlike the Maps API's getMap.
	 */
	public GoogleMap getMap() {
		return map;
	}
}
