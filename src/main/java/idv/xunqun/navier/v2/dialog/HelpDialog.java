/*
 * Shows the planner help text in a plain alert dialog whose single OK button has no listener and
 * only closes it.
 */
package idv.xunqun.navier.v2.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;

import idv.xunqun.navier.R;

/**
 * How to plan a route on the map.
 */
public class HelpDialog extends DialogFragment {

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		return new AlertDialog.Builder(getActivity()).setMessage(R.string.naviermap_plannerhelp)
				.setPositiveButton(R.string.naviernaviconfigure_ok, null).create();
	}
}
