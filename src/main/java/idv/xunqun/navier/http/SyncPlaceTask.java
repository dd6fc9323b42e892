package idv.xunqun.navier.http;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;

import idv.xunqun.navier.MyDBOpenHelper;

import java.net.URLEncoder;
import java.util.Arrays;

import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Syncs the user's saved places (table myplaces) with the sync server, as SyncPanelTask does
 * for panel layouts: pending syncstate rows are posted, else the server's places are fetched,
 * and the reply updates the local places.
 */
public class SyncPlaceTask extends AsyncTask<Void, Void, Boolean> {

	public interface SyncPlaceHandler {
		void onSyncPlaceComplete(boolean ok);
	}

	private static final String SYNCPLACE_URL = "https://panel-sync.example/syncplace";
	private static final String[] PLACE_COLUMNS = { "place_name", "address", "description",
			"latitude", "longitude", "isfavorite", "timestamp", "fingerprint" };

	private final Context mContext;
	private final SyncPlaceHandler mHandler;
	private final String mAccount;

	public SyncPlaceTask(Context context, SyncPlaceHandler handler, String account) {
		mContext = context;
		mHandler = handler;
		mAccount = account;
	}

	@Override
	protected Boolean doInBackground(Void... params) {
		SQLiteDatabase db = MyDBOpenHelper.getDb(mContext);
		try {
			// Newest change first, each with the newest place row of its fingerprint; a change
			// without a fingerprint names no place and is left out. Numbers go as numbers.
			JSONArray changes = new JSONArray();
			Cursor states = db.query("syncstate", new String[] { "sync_state", "fingerprint" },
					"fingerprint IS NOT NULL", null, null, null, "_ID DESC");
			while (states.moveToNext()) {
				JSONObject item = new JSONObject();
				Cursor place = db.query("myplaces", PLACE_COLUMNS, "fingerprint=?",
						new String[] { states.getString(1) }, null, null, "timestamp DESC");
				if (place.moveToFirst())
					for (int i = 0; i < PLACE_COLUMNS.length; i++) {
						int type = place.getType(i);
						item.put(PLACE_COLUMNS[i], type == Cursor.FIELD_TYPE_FLOAT
								? (Object) place.getDouble(i) : type == Cursor.FIELD_TYPE_INTEGER
								? (Object) place.getLong(i) : place.getString(i));
					}
				place.close();
				item.put("sync_state", states.getString(0));
				item.put("fingerprint", states.getString(1));
				changes.put(item);
			}
			states.close();

			String reply;
			if (changes.length() > 0) {
				HttpPost post = new HttpPost(SYNCPLACE_URL);
				String table = new JSONObject().put("user", mAccount).put("myplaces", changes)
						.toString();
				post.setEntity(new UrlEncodedFormEntity(Arrays.asList(new BasicNameValuePair(
						"synctable", table)), "UTF-8"));
				reply = GlobalHttpClient.request(post);
				db.delete("syncstate", null, null);
			} else {
				reply = GlobalHttpClient.request(new HttpGet(SYNCPLACE_URL + "?user="
						+ URLEncoder.encode(mAccount, "UTF-8")));
			}

			// Each of the server's places replaces the local rows of its fingerprint; local rows
			// that the server doesn't hold, such as history, stay.
			JSONArray places = new JSONObject(reply).getJSONArray("myplaces");
			for (int i = 0; i < places.length(); i++) {
				JSONObject place = places.getJSONObject(i);
				db.delete("myplaces", "fingerprint=?",
						new String[] { place.getString("fingerprint") });
				ContentValues values = new ContentValues();
				for (String column : PLACE_COLUMNS) {
					Object value = place.opt(column);
					if (value instanceof Number)
						values.put(column, ((Number) value).doubleValue());
					else
						values.put(column, place.optString(column, null));
				}
				db.insert("myplaces", null, values);
			}
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}

	@Override
	protected void onPostExecute(Boolean ok) {
		mHandler.onSyncPlaceComplete(ok);
	}
}
