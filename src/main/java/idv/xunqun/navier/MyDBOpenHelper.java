package idv.xunqun.navier;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The app's database: saved places, panel layouts and their pending sync states. All callers
 * share one handle from {@link #getDb(Context)}.
 */
public class MyDBOpenHelper extends SQLiteOpenHelper {

	private static final String DB_NAME = "navier.db";
	private static final int DB_VERSION = 1;

	/** The navigation panel (kind 2) that a new install starts with. */
	static final String DEFAULT_LAYOUT = "{\"name\":\"Navigation\",\"type\":2}";

	private static SQLiteDatabase sDb;

	private MyDBOpenHelper(Context context) {
		super(context, DB_NAME, null, DB_VERSION);
	}

	/**
	 * The shared handle. A caller may close it; the next call opens it again.
	 */
	public static synchronized SQLiteDatabase getDb(Context context) {
		if (sDb == null || !sDb.isOpen())
			sDb = new MyDBOpenHelper(context.getApplicationContext()).getWritableDatabase();
		return sDb;
	}

	public static synchronized void closeDb() {
		if (sDb != null)
			sDb.close();
		sDb = null;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE myplaces (_ID INTEGER PRIMARY KEY AUTOINCREMENT, place_name TEXT,"
				+ " address TEXT, description TEXT, latitude REAL, longitude REAL,"
				+ " isfavorite INTEGER, timestamp INTEGER, fingerprint TEXT)");
		db.execSQL("CREATE TABLE syncstate (_ID INTEGER PRIMARY KEY AUTOINCREMENT, place_id TEXT,"
				+ " sync_state TEXT, fingerprint TEXT)");
		db.execSQL("CREATE TABLE layout (_ID INTEGER PRIMARY KEY AUTOINCREMENT, layout TEXT,"
				+ " timestamp INTEGER, fingerprint TEXT)");
		db.execSQL("CREATE TABLE synclayout (_ID INTEGER PRIMARY KEY AUTOINCREMENT, layout_id TEXT,"
				+ " sync_state TEXT, fingerprint TEXT)");
		db.execSQL("INSERT INTO layout (layout, timestamp, fingerprint) VALUES (?, 0, 'default')",
				new Object[] { DEFAULT_LAYOUT });
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}
}
