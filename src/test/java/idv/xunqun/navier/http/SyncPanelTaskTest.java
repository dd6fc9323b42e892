/*
 * Tests SyncPanelTask and PanelChooserDialog against the stub server, using the app's real
 * database. Each test seeds layout rows, some with a synclayout row that marks a pending change,
 * runs a sync, and checks the callback results and the fingerprints left in both tables. The
 * layout table starts with one row whose fingerprint is default. The database is closed after each
 * test.
 */
package idv.xunqun.navier.http;

import static idv.xunqun.navier.Tables.rows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.preference.PreferenceManager;
import android.widget.ListAdapter;

import idv.xunqun.navier.MyDBOpenHelper;
import idv.xunqun.navier.StubServer;
import idv.xunqun.navier.v2.dialog.PanelChooserDialog;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class SyncPanelTaskTest {

	private final Context context = RuntimeEnvironment.getApplication();
	/**
	 * Holds each sync callback's success flag in call order; for example, "[true, true]" means two
	 * syncs that both succeeded.
	 */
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
		// execute runs the task inline because StubServer.start overrides the executor. idle then
		// drains the main looper, so the callback has fired before the test reads results.
		new SyncPanelTask(context, results::add, account).execute();
		StubServer.idle();
	}

	/**
	 * Inserts a layout whose JSON name equals the fingerprint. A null state makes a type-1 layout
	 * with no sync row. Any other state makes a type-2 layout plus a synclayout row that points at
	 * it by layout_id and carries the same fingerprint.
	 */
	private static void addLayout(SQLiteDatabase db, String fingerprint, String state) {
		ContentValues layout = new ContentValues();
		layout.put("layout", "{\"name\":\"" + fingerprint + "\",\"type\":" + (state == null ? 1 : 2) + "}");
		layout.put("timestamp", 100);
		layout.put("fingerprint", fingerprint);
		long id = db.insert("layout", null, layout);
		if (state == null)
			return;
		ContentValues sync = new ContentValues();
		sync.put("layout_id", id);
		sync.put("sync_state", state);
		sync.put("fingerprint", fingerprint);
		db.insert("synclayout", null, sync);
	}

	@Test
	public void pendingChangesArePostedAndTheReplyRebuildsTheLayouts() {
		SQLiteDatabase db = MyDBOpenHelper.getDb(context);
		// Two type-2 layouts are pending as new. Before the sync the seeded default layout still
		// comes first.
		addLayout(db, "post-a", "new");
		addLayout(db, "post-b", "new");
		assertEquals("default;post-a;post-b;", rows("layout", "fingerprint"));

		sync("poster");

		// Exactly one successful callback, and the pending rows are all gone once the post is
		// answered.
		assertEquals("[true]", results.toString());
		assertEquals("", rows("synclayout", "fingerprint"));
		// the server's rows for the user replace the local ones, newest change first
		assertEquals("post-b;post-a;", rows("layout", "fingerprint"));

		// a killed layout is removed on the server and so locally
		db = MyDBOpenHelper.getDb(context);
		ContentValues killed = new ContentValues();
		killed.put("sync_state", "killed");
		killed.put("fingerprint", "post-a");
		// The killed row carries only the fingerprint and no layout_id. The test expects that to
		// be enough to drop post-a both on the server and locally.
		db.insert("synclayout", null, killed);
		sync("poster");
		assertEquals("post-b;", rows("layout", "fingerprint"));
	}

	@Test
	public void withoutPendingChangesTheServersLayoutsAreFetched() {
		SQLiteDatabase db = MyDBOpenHelper.getDb(context);
		addLayout(db, "get-a", "new");
		sync("getter");
		// Clearing the layout table after the first sync leaves nothing pending and nothing local.
		// The second sync can only fetch, so get-a must come back from the server.
		db.delete("layout", null, null);
		assertEquals("", rows("synclayout", "fingerprint"));

		sync("getter");

		assertEquals("[true, true]", results.toString());
		assertEquals("get-a;", rows("layout", "fingerprint"));
	}

	@Test
	public void serverDownKeepsLocalRowsAndPendingChanges() throws Exception {
		SQLiteDatabase db = MyDBOpenHelper.getDb(context);
		addLayout(db, "down-a", "modified");
		StubServer.down();

		sync("offline");

		// The failure is reported, and nothing is dropped: the local layouts and the pending
		// modified row both stay.
		assertEquals("[false]", results.toString());
		assertEquals("default;down-a;", rows("layout", "fingerprint"));
		assertEquals("down-a;", rows("synclayout", "fingerprint"));
	}

	@Test
	public void replyWithoutLayoutsChangesNothing() throws Exception {
		SyncPanelTask task = new SyncPanelTask(context, results::add, "x");
		// A reply object without mylayouts throws JSONException, while an empty mylayouts list and
		// a null reply return without touching the table.
		assertThrows(JSONException.class, () -> task.localSync("{}"));
		task.localSync("{\"mylayouts\":[]}");
		task.localSync(null);
		assertEquals("default;", rows("layout", "fingerprint"));
	}

	@Test
	public void panelChooserListsItsKindAndSyncsWithAnAccount() {
		addLayout(MyDBOpenHelper.getDb(context), "dashboard", null);
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		PanelChooserDialog chooser = new PanelChooserDialog();
		chooser.setFilter(2);
		chooser.show(activity.getFragmentManager(), "");
		StubServer.idle();
		ListAdapter listed = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().getAdapter();
		// The type-1 dashboard layout is filtered out, leaving the seeded default layout, which
		// the test expects to be named Navigation.
		assertEquals(1, listed.getCount());
		assertEquals("Navigation", listed.getItem(0));

		addLayout(MyDBOpenHelper.getDb(context), "chooser-a", "new");
		// Setting an account is what lets this second chooser start a sync. After idle the list
		// has been rebuilt from the synced rows, so only chooser-a is listed.
		PreferenceManager.getDefaultSharedPreferences(context).edit()
				.putString("PREF_ACCOUNT", "chooser").apply();
		chooser = new PanelChooserDialog();
		chooser.setFilter(2);
		chooser.show(activity.getFragmentManager(), "");
		StubServer.idle();
		listed = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().getAdapter();
		assertEquals(1, listed.getCount());
		assertEquals("chooser-a", listed.getItem(0));
	}
}
