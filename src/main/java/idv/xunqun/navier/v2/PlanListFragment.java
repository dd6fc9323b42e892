/*
 * Shows the planned places in route order, along with a route-type spinner and a go button. The
 * hosting activity must implement PlanListFragmentHandler. Each reorder, removal, route-type
 * change or go click updates the list or the preference first, then calls the matching handler
 * method.
 */
package idv.xunqun.navier.v2;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import idv.xunqun.navier.PreferencesHandler;
import idv.xunqun.navier.R;
import idv.xunqun.navier.v2.content.Place;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

/**
 * The planned places in route order, with the route type and the button that starts
 * navigation. Each change is handed to the activity, a PlanListFragmentHandler.
 */
public class PlanListFragment extends Fragment {

	public interface PlanListFragmentHandler {
		void onPlanSequenceChange();

		void onNavigationConfigChange();

		void onPlaceRemove();

		void onGo();
	}

	/**
	 * Created with the fragment and public, so the activity can add places and read the route
	 * order from it.
	 */
	public final PlacesAdapter _placesAdaper = new PlacesAdapter();

	private PlanListFragmentHandler handler() {
		// The cast throws ClassCastException on first use if the activity does not implement the
		// interface.
		return (PlanListFragmentHandler) getActivity();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_plan_list, container, false);
		((ListView) view.findViewById(R.id.plan_list)).setAdapter(_placesAdaper);

		final PreferencesHandler pref = new PreferencesHandler(getActivity());
		Spinner routeType = (Spinner) view.findViewById(R.id.route_type);
		// indexOf gives -1 for an unknown stored type, and max turns that into 0, the first entry.
		routeType.setSelection(Math.max(0, Arrays.asList(PreferencesHandler.ROUTE_TYPES)
				.indexOf(pref.getPREF_TRANS_TYPE())));
		routeType.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View v, int position, long id) {
				String type = PreferencesHandler.ROUTE_TYPES[position];
				// The spinner reports its first selection too. Comparing with the stored type
				// keeps that report, and any repeat selection, from calling
				// onNavigationConfigChange.
				if (!type.equals(pref.getPREF_TRANS_TYPE())) {
					pref.setPREF_TRANS_TYPE(type);
					handler().onNavigationConfigChange();
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});

		view.findViewById(R.id.go).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				handler().onGo();
			}
		});
		return view;
	}

	public class PlacesAdapter extends BaseAdapter {

		/**
		 * List order is stop order: index 0 is the first stop after the origin.
		 */
		public final ArrayList<Place> _placeList = new ArrayList<Place>();

		public void addPlace(Place place) {
			_placeList.add(place);
			notifyDataSetChanged();
		}

		@Override
		public int getCount() {
			return _placeList.size();
		}

		@Override
		public Object getItem(int position) {
			return _placeList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			// A recycled row is reused, and its listeners are set again for this position on every
			// call.
			View view = convertView != null ? convertView : LayoutInflater.from(
					parent.getContext()).inflate(R.layout.view_plan_item, parent, false);
			Place place = _placeList.get(position);
			((TextView) view.findViewById(R.id.name)).setText(place.name);
			((TextView) view.findViewById(R.id.addr)).setText(place.address);
			((TextView) view.findViewById(R.id.distance)).setText(place.legDistance);

			// Up: the place comes one stop earlier.
			view.findViewById(R.id.up).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The first place has nothing before it, so its up click does nothing. For
					// position 2, it swaps with 1 and becomes the second stop.
					if (position > 0) {
						Collections.swap(_placeList, position, position - 1);
						notifyDataSetChanged();
						handler().onPlanSequenceChange();
					}
				}
			});

			view.findViewById(R.id.remove).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Removing the place also takes its marker off the map. The rows then rebind,
					// so the captured positions stay current.
					_placeList.remove(position).marker.remove();
					notifyDataSetChanged();
					handler().onPlaceRemove();
				}
			});
			return view;
		}
	}
}
