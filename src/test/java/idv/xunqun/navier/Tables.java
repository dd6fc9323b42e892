package idv.xunqun.navier;

import android.database.Cursor;

import org.robolectric.RuntimeEnvironment;

/** Reads the app's tables as text. */
public final class Tables {

	/** The given columns of every row, by _ID: "a|b;c|d;", with REAL values in full. */
	public static String rows(String table, String columns) {
		StringBuilder out = new StringBuilder();
		try (Cursor c = MyDBOpenHelper.getDb(RuntimeEnvironment.getApplication()).query(table,
				columns.split(", "), null, null, null, null, "_ID")) {
			while (c.moveToNext()) {
				for (int i = 0; i < c.getColumnCount(); i++)
					out.append(i > 0 ? "|" : "").append(c.getType(i) == Cursor.FIELD_TYPE_FLOAT
							? String.valueOf(c.getDouble(i)) : c.getString(i));
				out.append(';');
			}
		}
		return out.toString();
	}
}
