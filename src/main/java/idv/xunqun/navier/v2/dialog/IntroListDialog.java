/*
 * Collects the maneuver instructions of every leg of a route, in leg order, into one list dialog
 * titled with the route's summary. Tapping an item has no handler.
 */
package idv.xunqun.navier.v2.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.os.Bundle;

import idv.xunqun.navier.v2.content.DirectionRoute;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows a route's maneuver instructions, leg by leg.
 */
public class IntroListDialog extends DialogFragment {

	private final Context mContext;
	private final DirectionRoute mRoute;

	public IntroListDialog(Context context, DirectionRoute route) {
		mContext = context;
		mRoute = route;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// A route with no legs gives an empty list under the title.
		List<String> instructions = new ArrayList<String>();
		for (DirectionRoute.Leg leg : mRoute._legList)
			instructions.addAll(leg._instructions);
		return new AlertDialog.Builder(mContext).setTitle(mRoute.mSummary)
				.setItems(instructions.toArray(new String[0]), null).create();
	}
}
