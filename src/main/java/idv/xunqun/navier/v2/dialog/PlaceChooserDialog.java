/*
 * Reads every row of myplaces, favourites first and then newest, into parallel arrays indexed by
 * cursor position, and shows the names as a list. A tap hands that row's name, coordinates and
 * address to the listener. The cursor is closed before the dialog is built, so the click handler
 * relies only on the arrays.
 */
package idv.xunqun.navier.v2.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.Bundle;

import idv.xunqun.navier.MyDBOpenHelper;
import idv.xunqun.navier.R;

/**
 * Lists the saved places (favourites first, then the newest) and hands on the chosen one.
 */
public class PlaceChooserDialog extends DialogFragment {

	public interface OnPlaceChoosedListener {
		void OnClick(String name, double lat, double lng, String addr);
	}

	private OnPlaceChoosedListener mListener;

	public void setOnPlaceChoosedListener(OnPlaceChoosedListener listener) {
		mListener = listener;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Cursor places = MyDBOpenHelper.getDb(getActivity()).query("myplaces",
				new String[] { "place_name", "latitude", "longitude", "address" }, null, null,
				null, null, "isfavorite DESC, timestamp DESC");
		// The arrays are sized from the cursor count, so each position from 0 to count - 1 fills
		// exactly one slot. An empty table gives an empty list.
		final String[] names = new String[places.getCount()];
		final String[] addresses = new String[names.length];
		final double[][] points = new double[names.length][];
		while (places.moveToNext()) {
			names[places.getPosition()] = places.getString(0);
			points[places.getPosition()] = new double[] { places.getDouble(1),
					places.getDouble(2) };
			addresses[places.getPosition()] = places.getString(3);
		}
		places.close();
		return new AlertDialog.Builder(getActivity()).setTitle(R.string.naviermap_places)
				.setItems(names, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// The listener has to be set before a tap; points[which] holds latitude
						// then longitude.
						mListener.OnClick(names[which], points[which][0], points[which][1],
								addresses[which]);
					}
				}).create();
	}
}
