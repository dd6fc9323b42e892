package idv.xunqun.navier.http;

import static idv.xunqun.navier.Tables.rows;
import static org.junit.Assert.assertEquals;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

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

	@Test
	public void serverDownReportsFailureAndKeepsPlacesAndPendingChanges() throws Exception {
		StubServer.start();
		StubServer.down();
		SQLiteDatabase db = MyDBOpenHelper.getDb(RuntimeEnvironment.getApplication());
		ContentValues place = new ContentValues();
		place.put("place_name", "Kept");
		place.put("fingerprint", "kept");
		db.insert("myplaces", null, place);
		ContentValues state = new ContentValues();
		state.put("sync_state", "new");
		state.put("fingerprint", "kept");
		db.insert("syncstate", null, state);

		List<Boolean> results = new ArrayList<>();
		new SyncPlaceTask(RuntimeEnvironment.getApplication(), results::add, "down").execute();
		StubServer.idle();
		assertEquals("[false]", results.toString());
		assertEquals("Kept;", rows("myplaces", "place_name"));
		assertEquals("new;", rows("syncstate", "sync_state"));
	}
}
