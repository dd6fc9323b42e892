package idv.xunqun.navier.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import org.robolectric.RuntimeEnvironment;

import idv.xunqun.navier.MyDBOpenHelper;
import idv.xunqun.navier.StubServer;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SyncPanelTaskTest {

	private final Context context = RuntimeEnvironment.getApplication();
	private final List<Boolean> results = new ArrayList<>();

	@Before
	public void setUp() throws Exception {
		StubServer.start();
	}

	@After
	public void tearDown() {
		MyDBOpenHelper.closeDb();
	}

	private void sync(String account) {
		new SyncPanelTask(context, results::add, account).execute();
		StubServer.idle();
	}

	private static String rows(SQLiteDatabase db, String table, String column) {
		StringBuilder out = new StringBuilder();
		try (Cursor c = db.query(table, new String[] { column }, null, null, null, null, "_ID")) {
			while (c.moveToNext())
				out.append(c.getString(0)).append(';');
		}
		return out.toString();
	}

	private static void addLayout(SQLiteDatabase db, String fingerprint, String state) {
		ContentValues layout = new ContentValues();
		layout.put("layout", "{\"name\":\"" + fingerprint + "\",\"type\":2}");
		layout.put("timestamp", 100);
		layout.put("fingerprint", fingerprint);
		long id = db.insert("layout", null, layout);
		ContentValues sync = new ContentValues();
		sync.put("layout_id", id);
		sync.put("sync_state", state);
		sync.put("fingerprint", fingerprint);
		db.insert("synclayout", null, sync);
	}

	@Test
	public void pendingChangesArePostedAndTheReplyRebuildsTheLayouts() {
		SQLiteDatabase db = MyDBOpenHelper.getDb(context);
		addLayout(db, "post-a", "new");
		addLayout(db, "post-b", "new");
		assertEquals("default;post-a;post-b;", rows(db, "layout", "fingerprint"));

		sync("poster");

		assertEquals("[true]", results.toString());
		assertEquals("", rows(MyDBOpenHelper.getDb(context), "synclayout", "fingerprint"));
		// the server's rows for the user replace the local ones, newest change first
		assertEquals("post-b;post-a;", rows(MyDBOpenHelper.getDb(context), "layout", "fingerprint"));

		// a killed layout is removed on the server and so locally
		db = MyDBOpenHelper.getDb(context);
		ContentValues killed = new ContentValues();
		killed.put("sync_state", "killed");
		killed.put("fingerprint", "post-a");
		db.insert("synclayout", null, killed);
		sync("poster");
		assertEquals("post-b;", rows(MyDBOpenHelper.getDb(context), "layout", "fingerprint"));
	}

	@Test
	public void withoutPendingChangesTheServersLayoutsAreFetched() {
		SQLiteDatabase db = MyDBOpenHelper.getDb(context);
		addLayout(db, "get-a", "new");
		sync("getter");
		db.delete("layout", null, null);
		assertEquals("", rows(db, "synclayout", "fingerprint"));

		sync("getter");

		assertEquals("[true, true]", results.toString());
		assertEquals("get-a;", rows(MyDBOpenHelper.getDb(context), "layout", "fingerprint"));
	}

	@Test
	public void serverDownKeepsLocalRowsAndPendingChanges() throws Exception {
		SQLiteDatabase db = MyDBOpenHelper.getDb(context);
		addLayout(db, "down-a", "modified");
		StubServer.down();

		sync("offline");

		assertEquals("[true]", results.toString());
		assertEquals("default;down-a;", rows(db, "layout", "fingerprint"));
		assertEquals("down-a;", rows(db, "synclayout", "fingerprint"));
	}

	@Test
	public void replyWithoutLayoutsChangesNothing() throws Exception {
		SyncPanelTask task = new SyncPanelTask(context, results::add, "x");
		assertThrows(JSONException.class, () -> task.localSync("{}"));
		task.localSync("{\"mylayouts\":[]}");
		task.localSync(null);
		assertTrue(rows(MyDBOpenHelper.getDb(context), "layout", "fingerprint").equals("default;"));
	}
}
