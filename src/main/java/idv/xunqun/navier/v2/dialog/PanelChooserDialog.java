/*
 * Fills an adapter with the names of stored layouts whose type matches the filter and, when a name
 * is tapped, passes the matching LayoutItem to the listener. list() clears and refills mLayouts
 * and mAdapter together, so a tap's position indexes both the same way. It runs once when the
 * dialog is created and again when an optional background sync reports completion. The filter and
 * listener have to be set before the dialog is shown.
 */
package idv.xunqun.navier.v2.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.Bundle;
import android.widget.ArrayAdapter;

import idv.xunqun.navier.MyDBOpenHelper;
import idv.xunqun.navier.PreferencesHandler;
import idv.xunqun.navier.R;
import idv.xunqun.navier.content.LayoutItem;
import idv.xunqun.navier.http.SyncPanelTask;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists the panel layouts of one kind and hands on the chosen one. With an account set and
 * sync on, the layouts are synced first and listed again when that completes.
 */
public class PanelChooserDialog extends DialogFragment {

	public interface OnPanelChooserListener {
		void onPanelChoosed(LayoutItem panelLayout);
	}

	private OnPanelChooserListener mListener;
	private int mFilter;
	private final List<LayoutItem> mLayouts = new ArrayList<LayoutItem>();
	private ArrayAdapter<String> mAdapter;

	public void setOnPanelChooserListener(OnPanelChooserListener listener) {
		mListener = listener;
	}

	/** The kind of layout to list (2: navigation panels). */
	public void setFilter(int type) {
		mFilter = type;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		final Context context = getActivity().getApplicationContext();
		mAdapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_1);
		list(context);

		PreferencesHandler pref = new PreferencesHandler(context);
		String account = pref.getPREF_ACCOUNT();
		// The sync starts only when the stored account differs from the default account string and
		// the sync preference is on. Otherwise the list stays as first read from the database.
		if (!account.equals(context.getString(R.string.PREF_ACCOUNT_DEFAULT)) && pref.getPREF_SYNC()) {
			new SyncPanelTask(context, new SyncPanelTask.SyncPanelHandler() {
				@Override
				public void onSyncPanelComplete(boolean isSuccess) {
					list(context);
				}
			}, account).execute();
		}

		return new AlertDialog.Builder(getActivity()).setTitle(R.string.navierpanel_choose)
				.setAdapter(mAdapter, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// mListener is used without a check, so setOnPanelChooserListener has to
						// be called before any tap.
						mListener.onPanelChoosed(mLayouts.get(which));
					}
				}).create();
	}

	private void list(Context context) {
		mLayouts.clear();
		mAdapter.clear();
		Cursor rows = MyDBOpenHelper.getDb(context).query("layout",
				new String[] { "_ID", "layout" }, null, null, null, null, "_ID");
		while (rows.moveToNext()) {
			try {
				// If the layout text cannot be read, this throws before either list is touched.
				// The row is then skipped in both, and positions stay aligned.
				LayoutItem item = new LayoutItem(rows.getLong(0), rows.getString(1));
				if (item.type == mFilter) {
					mLayouts.add(item);
					mAdapter.add(item.name);
				}
			} catch (Exception e) {
				// a layout that is not JSON is not listed
			}
		}
		rows.close();
	}
}
