/*
 * Shows the types of R.array.route_types as single-choice items with the stored type preselected,
 * and keeps the tapped choice in mMode. On OK it writes the matching
 * PreferencesHandler.ROUTE_TYPES entry back and reports the index to the listener. Cancel leaves
 * the preference as it was. The index is used in both lists, so the array resource and ROUTE_TYPES
 * must list the same types in the same order.
 */
package idv.xunqun.navier.v2.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import idv.xunqun.navier.PreferencesHandler;
import idv.xunqun.navier.R;

import java.util.Arrays;

/**
 * Lets the user choose the route type; OK stores it.
 */
public class SimpleNaviConfigDialog extends DialogFragment {

	public interface NaviConfigDialogListener {
		/** mode: the index of the chosen type in R.array.route_types. */
		void onOk(int mode);
	}

	private final PreferencesHandler mPref;
	private final NaviConfigDialogListener mListener;
	private int mMode;

	public SimpleNaviConfigDialog(Context context, NaviConfigDialogListener listener) {
		mPref = new PreferencesHandler(context);
		mListener = listener;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// indexOf gives -1 when the stored type is not in ROUTE_TYPES, and max turns that into 0,
		// so the first type is preselected.
		mMode = Math.max(0, Arrays.asList(PreferencesHandler.ROUTE_TYPES).indexOf(
				mPref.getPREF_TRANS_TYPE()));
		return new AlertDialog.Builder(getActivity())
				.setTitle(R.string.naviernaviconfigure_title)
				.setSingleChoiceItems(R.array.route_types, mMode,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								mMode = which;
							}
						})
				.setPositiveButton(R.string.naviernaviconfigure_ok,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								mPref.setPREF_TRANS_TYPE(PreferencesHandler.ROUTE_TYPES[mMode]);
								mListener.onOk(mMode);
							}
						}).setNegativeButton(R.string.naviernaviconfigure_cancel, null).create();
	}
}
