/* Stand-in for Google Maps' map fragment: an empty view in place of the map; getMap() its map. */
package com.google.android.gms.maps;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class MapFragment extends Fragment {

	private final GoogleMap mMap = new GoogleMap(this);

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle state) {
		return new FrameLayout(getActivity());
	}

	public GoogleMap getMap() {
		return mMap;
	}
}
