/*
 * Tests SyncPlaceTask against the stub server, using the app's real database. Places go into
 * myplaces with their name as fingerprint, and pending changes go into syncstate. sync() runs the
 * task inline and returns its callback results as text. Tables.rows prints REAL columns in full,
 * so coordinates are compared without rounding.
 */
package idv.xunqun.navier.http;

import static idv.xunqun.navier.Tables.rows;
import static org.junit.Assert.assertEquals;

import android.content.ContentValues;

import idv.xunqun.navier.MyDBOpenHelper;
import idv.xunqun.navier.StubServer;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SyncPlaceTaskTest {

	@After
	public void tearDown() {
		MyDBOpenHelper.closeDb();
	}

	private static void addPlace(String name, double lat, double lng, int favorite) {
		ContentValues place = new ContentValues();
		place.put("place_name", name);
		place.put("latitude", lat);
		place.put("longitude", lng);
		place.put("isfavorite", favorite);
		place.put("fingerprint", name);
		MyDBOpenHelper.getDb(RuntimeEnvironment.getApplication()).insert("myplaces", null, place);
	}

	private static void addState(String state, String fingerprint) {
		ContentValues values = new ContentValues();
		values.put("sync_state", state);
		values.put("fingerprint", fingerprint);
		MyDBOpenHelper.getDb(RuntimeEnvironment.getApplication()).insert("syncstate", null, values);
	}

	private static String sync(String account) {
		List<Boolean> results = new ArrayList<>();
		new SyncPlaceTask(RuntimeEnvironment.getApplication(), results::add, account).execute();
		StubServer.idle();
		return results.toString();
	}

	@Test
	public void syncKeepsLocalOnlyPlacesAndExactCoordinatesAndSkipsStatesWithoutAFingerprint()
			throws Exception {
		StubServer.start();
		addPlace("Hill Park", 25.0412, 121.5389, 0);
		addPlace("River Bridge Cafe", 25.084232, 121.5131, 1);
		// A state row with a null fingerprint sits among the pending changes. The test expects the
		// sync to succeed anyway and every syncstate row to be cleared.
		addState("modified", null);
		addState("new", "River Bridge Cafe");

		assertEquals("[true]", sync("keep-user"));
		// Hill Park has no pending state, so only the local table knows it. It must survive, and
		// both places must keep their coordinates to the last digit.
		assertEquals("Hill Park|25.0412|121.5389|0;River Bridge Cafe|25.084232|121.5131|1;",
				rows("myplaces", "place_name, latitude, longitude, isfavorite"));
		assertEquals("", rows("syncstate", "sync_state"));
	}

	@Test
	public void serverDownReportsFailureAndKeepsPlacesAndPendingChanges() throws Exception {
		StubServer.start();
		// The stub process keeps running, but the property now names a port where nothing listens,
		// so the task has to fail.
		StubServer.down();
		addPlace("Kept", 1, 2, 1);
		addState("new", "Kept");

		assertEquals("[false]", sync("down"));
		assertEquals("Kept;", rows("myplaces", "place_name"));
		assertEquals("new;", rows("syncstate", "sync_state"));
	}
}
