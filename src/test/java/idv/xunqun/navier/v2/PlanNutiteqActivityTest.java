/*
 * Robolectric tests that drive the route planner activity through its screen: they seed
 * preferences or the database, open the activity with an optional intent, then click views, type,
 * touch the map or feed device positions with fix(...), and read back the map, result pages,
 * dialogs, toasts and database rows. Every test calls open first, which fills controller, activity
 * and map, so the helpers below only work after it. StubServer is started before each test and
 * idled after each action that may reach it; down() makes later requests fail until start() is
 * called again. The shared database is closed after every test.
 */
package idv.xunqun.navier.v2;

import static idv.xunqun.navier.Device.fix;
import static idv.xunqun.navier.Tables.rows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.speech.RecognizerIntent;
import android.view.MotionEvent;
import android.view.inputmethod.EditorInfo;
import android.content.Intent;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.graphics.drawable.ColorDrawable;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.support.v4.view.ViewPager;

import idv.xunqun.navier.v2.content.Place;

import com.google.android.gms.ads.AdView;
import com.nutiteq.MapView;
import com.nutiteq.components.MapPos;
import com.nutiteq.geometry.Line;
import com.nutiteq.geometry.Marker;
import com.nutiteq.vectorlayers.MarkerLayer;
import com.nutiteq.layers.Layer;
import com.nutiteq.projections.EPSG3857;
import com.nutiteq.vectorlayers.GeometryLayer;

import idv.xunqun.navier.Device;
import idv.xunqun.navier.MyDBOpenHelper;
import idv.xunqun.navier.R;
import idv.xunqun.navier.StubServer;
import idv.xunqun.navier.content.Latlng;
import idv.xunqun.navier.content.LayoutItem;
import idv.xunqun.navier.http.SyncPlaceTask;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PlanNutiteqActivityTest {

	/**
	 * Application context shared by all tests for preferences, strings and the database.
	 */
	private final Context app = RuntimeEnvironment.getApplication();
	/**
	 * Null until open runs; the tests never reuse a controller across tests.
	 */
	private ActivityController<PlanNutiteqActivity> controller;
	private PlanNutiteqActivity activity;
	private MapView map;

	/**
	 * Some tests call StubServer.down() part way, so each test starts it again here.
	 */
	@Before
	public void setUp() throws Exception {
		StubServer.start();
	}

	/**
	 * Closes the database that MyDBOpenHelper.getDb opened for the activity, addPlace and rows.
	 */
	@After
	public void tearDown() {
		MyDBOpenHelper.closeDb();
	}

	/**
	 * A null intent opens the planner with no extras; setup() runs the activity to resumed, and
	 * the idle lets work started during start-up finish before the test looks at the map.
	 */
	private void open(Intent intent) {
		controller = Robolectric.buildActivity(PlanNutiteqActivity.class, intent).setup();
		activity = controller.get();
		map = activity.findViewById(R.id.mapView);
		StubServer.idle();
	}

	/**
	 * Compares Mercator coordinates within 1 unit on each axis; EPSG:3857 units are metres, so
	 * this allows about a metre of rounding from float preferences.
	 */
	private static void assertAt(MapPos expected, MapPos actual) {
		assertEquals(expected.x, actual.x, 1);
		assertEquals(expected.y, actual.y, 1);
	}

	@Test
	public void launcherOpensThePlannerAtTheLastPositionAndFollowsTheFix() {
		// The stored last position is where the map must open; HomeActivity's first content child
		// is clicked and the intent it starts is fed to open.
		PreferenceManager.getDefaultSharedPreferences(app).edit()
				.putFloat("PREF_LATEST_LAT", 25.05f).putFloat("PREF_LATEST_LNG", 121.52f).apply();
		HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
		((ViewGroup) home.findViewById(android.R.id.content)).getChildAt(0).performClick();
		open(shadowOf(home).getNextStartedActivity());

		EPSG3857 mercator = new EPSG3857();
		// fromWgs84 takes longitude first, so (121.52, 25.05) is 25.05° N, 121.52° E.
		assertAt(mercator.fromWgs84(121.52f, 25.05f), map.getFocusPoint());
		FrameLayout admob = activity.findViewById(R.id.admob);
		assertTrue(admob.getChildAt(0) instanceof AdView);
		assertTrue(admob.getChildAt(0).isShown());

		fix(25.0339, 121.5645);
		MapPos here = mercator.fromWgs84(121.5645, 25.0339);
		assertAt(here, map.getFocusPoint());
		assertAt(here, activity.mMyLocationMarker.getMapPos());
		Line circle = null;
		// Keeps the first element of the last non-empty geometry layer as the accuracy circle; for
		// 30 m at 25.0339° its first vertex lies 30 / cos(25.0339°) ≈ 30 / 0.9061 ≈ 33.11 units
		// east of the position.
		for (Layer layer : map.getLayers().getLayers())
			if (layer instanceof GeometryLayer && !((GeometryLayer) layer).getAll().isEmpty())
				circle = (Line) ((GeometryLayer) layer).getAll().get(0);
		// 30 m of accuracy, stretched by Mercator at this latitude
		assertEquals(30 / Math.cos(Math.toRadians(25.0339)), circle.getVertexList().get(0).x - here.x, 0.01);

		// A second position moves only the location marker; the focus check below shows the view
		// stays where the first one put it.
		fix(25.0478, 121.5170);
		assertAt(mercator.fromWgs84(121.5170, 25.0478), activity.mMyLocationMarker.getMapPos());
		// the map follows only the first fix
		assertAt(here, map.getFocusPoint());
	}

	/**
	 * Types, clicks search and idles so the results are in before the caller reads them.
	 */
	private void search(String text) {
		((EditText) activity.findViewById(R.id.search_text)).setText(text);
		activity.findViewById(R.id.search_btn).performClick();
		StubServer.idle();
	}

	/** The names on the result pages, page by page. */
	private String pages() {
		// Names come from mSearchResults, not from the pager views; a pager that is not shown
		// gives "hidden" even when results remain in the list.
		ViewPager pager = activity.findViewById(R.id.pager);
		StringBuilder names = new StringBuilder();
		for (Place place : activity.mSearchResults)
			names.append(place.name).append(';');
		assertEquals(pager.getAdapter().getCount(), activity.mSearchResults.size());
		return pager.isShown() ? names.toString() : "hidden";
	}

	/** The places of the red (result) markers on the map. */
	private List<Object> redMarkers() {
		// Collects userData from every marker layer except the one for my location; the test
		// compares this list with mSearchResults, so order and element equality both count.
		List<Object> places = new ArrayList<>();
		for (Layer layer : map.getLayers().getLayers())
			if (layer instanceof MarkerLayer && layer != activity.myLocLayer)
				for (Marker marker : ((MarkerLayer) layer).getAll())
					places.add(marker.userData);
		return places;
	}

	@Test
	public void searchShowsResultPagesAndMarkersNearTheMapCentre() {
		PreferenceManager.getDefaultSharedPreferences(app).edit()
				.putFloat("PREF_LATEST_LAT", 25.05f).putFloat("PREF_LATEST_LNG", 121.52f).apply();
		open(null);
		search("harbour");
		assertEquals("Harbour Market;Harbour Station;", pages());
		assertEquals(activity.mSearchResults, redMarkers());
		// After a search the map centres on 121.5203 E, 25.0521 N.
		assertAt(new EPSG3857().fromWgs84(121.5203, 25.0521), map.getFocusPoint());
		// A search that finds places clears the search box.
		assertEquals("", ((EditText) activity.findViewById(R.id.search_text)).getText().toString());
	}

	@Test
	public void searchWithoutTextNothingFoundOrFailingShowsNoPages() throws Exception {
		open(null);
		EditText text = activity.findViewById(R.id.search_text);
		// Empty text neither shows pages nor a toast.
		search("");
		assertEquals("hidden", pages());
		assertNull(ShadowToast.getTextOfLatestToast());

		search("zzz");
		// With no results the text stays so it can be edited.
		assertEquals("0 places found", ShadowToast.getTextOfLatestToast());
		assertEquals("zzz", text.getText().toString());

		StubServer.down();
		search("harbour");
		assertEquals(app.getString(R.string.naviersearchresult_searchfail), ShadowToast.getTextOfLatestToast());
		assertEquals("hidden", pages());
		assertTrue(activity.findViewById(R.id.search_btn).isShown());

		// The editor's search action must run the same search as the button.
		StubServer.start();
		text.setText("museum");
		text.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		StubServer.idle();
		assertEquals("Fenwick Museum;", pages());
	}

	@Test
	public void voiceSearchSearchesTheBestMatch() {
		open(null);
		// The mic must ask for speech recognition; of the two candidates only "lighthouse" gives
		// the single page, so the first one is searched.
		activity.findViewById(R.id.mic).performClick();
		Intent asked = shadowOf(activity).getNextStartedActivityForResult().intent;
		assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, asked.getAction());

		shadowOf(activity).receiveResult(asked, Activity.RESULT_OK, new Intent().putStringArrayListExtra(
				RecognizerIntent.EXTRA_RESULTS, new ArrayList<>(Arrays.asList("lighthouse", "light house"))));
		StubServer.idle();
		assertEquals("Old Lighthouse;", pages());

		// A result with no recognised words gives the "destination not set" toast.
		shadowOf(activity).receiveResult(asked, Activity.RESULT_OK, new Intent());
		assertEquals(app.getString(R.string.naviermap_destnotset), ShadowToast.getTextOfLatestToast());
	}

	/**
	 * Every saved place sits at the same coordinates; the fingerprint is the name, and favorite is
	 * 0 or 1.
	 */
	private static void addPlace(SQLiteDatabase db, String name, int favorite, long time) {
		ContentValues values = new ContentValues();
		values.put("place_name", name);
		values.put("address", name + " street");
		values.put("latitude", 25.084232);
		values.put("longitude", 121.5131);
		values.put("isfavorite", favorite);
		values.put("timestamp", time);
		values.put("fingerprint", name);
		db.insert("myplaces", null, values);
	}

	@Test
	public void placesButtonShowsTheChosenSavedPlace() {
		// Visited is newer (timestamp 2) but not a favourite; Home is older but a favourite, and
		// the dialog still lists Home first, so item 1 is Visited.
		addPlace(MyDBOpenHelper.getDb(app), "Visited", 0, 2);
		addPlace(MyDBOpenHelper.getDb(app), "Home", 1, 1);
		open(null);
		activity.findViewById(R.id.places).performClick();
		StubServer.idle();
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals("Home", dialog.getListView().getAdapter().getItem(0));
		shadowOf(dialog).clickOnItem(1);

		assertEquals("Visited;", pages());
		assertEquals("Visited street", activity.mSearchResults.get(0).address);
		assertEquals(25.084232, activity.mSearchResults.get(0).latitude, 0);
		assertEquals(121.5131, activity.mSearchResults.get(0).longitude, 0);
		assertAt(new EPSG3857().fromWgs84(121.5131, 25.084232), map.getFocusPoint());
	}

	/**
	 * Turns a Mercator point into a screen pixel: unit is the world width of one pixel, and y is
	 * flipped because screen y grows down while Mercator y grows north (at 100 units east of the
	 * origin with unit 2, x is 50). The main looper is advanced for holdMillis between down and
	 * up, so 1500 gives a long press and 0 a tap.
	 */
	private void touch(MapPos at, long holdMillis) {
		double unit = map.screenToWorld(1, 0).x - map.screenToWorld(0, 0).x;
		MapPos origin = map.screenToWorld(0, 0);
		float x = (float) ((at.x - origin.x) / unit), y = (float) ((origin.y - at.y) / unit);
		long down = SystemClock.uptimeMillis();
		map.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
		shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(holdMillis));
		map.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
		StubServer.idle();
	}

	@Test
	public void longPressMarksANewPlaceAndATapOnAMarkerShowsItsPage() {
		open(null);
		EPSG3857 mercator = new EPSG3857();
		// A long press near 121.53 E, 0.01 N must add one "New place" page at that point.
		touch(mercator.fromWgs84(121.53, 0.01), 1500);
		assertEquals("New place;", pages());
		assertEquals(0.01, activity.mSearchResults.get(0).latitude, 1e-3);
		assertEquals(121.53, activity.mSearchResults.get(0).longitude, 1e-3);

		search("harbour");
		ViewPager pager = activity.findViewById(R.id.pager);
		assertEquals(0, pager.getCurrentItem());
		// After the zoom, a tap on the second harbour result's marker must turn the pager to page
		// 1.
		map.setZoom(18);
		Place second = activity.mSearchResults.get(1);
		touch(mercator.fromWgs84(second.longitude, second.latitude), 0);
		assertEquals(1, pager.getCurrentItem());
	}

	/** A control on the result page of the given place. */
	private View pageControl(int index, int id) {
		ViewPager pager = activity.findViewById(R.id.pager);
		for (int i = 0; i < pager.getChildCount(); i++) {
			View page = pager.getChildAt(i);
			TextView name = page.findViewById(R.id.name);
			if (name.getText().toString().equals(activity.mSearchResults.get(index).name))
				return page.findViewById(id);
		}
		throw new AssertionError("no page " + index);
	}

	private void go() {
		pageControl(0, R.id.go).performClick();
		StubServer.idle();
	}

	/** The first row of the route list. */
	private View route() {
		ListView list = activity.findViewById(R.id.routeList);
		assertEquals(1, list.getAdapter().getCount());
		return list.getAdapter().getView(0, null, list);
	}

	private static String text(View parent, int id) {
		return ((TextView) parent.findViewById(id)).getText().toString();
	}

	/**
	 * Sync is turned on together with the account.
	 */
	private void setAccount(String account) {
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString("PREF_ACCOUNT", account)
				.putBoolean("PREF_SYNC", true).apply();
	}

	@Test
	public void favouriteSavesThePlaceAndSyncsItWithAnAccount() {
		open(null);
		search("lighthouse");
		// With no account the favourite is saved locally with sync state "new".
		pageControl(0, R.id.fav).performClick();
		assertEquals("Old Lighthouse|1;", rows("myplaces", "place_name, isfavorite"));
		assertEquals("new;", rows("syncstate", "sync_state"));

		// With an account the pending sync rows are cleared; wiping local places and pulling with
		// SyncPlaceTask then brings back both favourites, which shows both were uploaded.
		setAccount("fav-user");
		search("museum");
		pageControl(0, R.id.fav).performClick();
		StubServer.idle();
		assertEquals("", rows("syncstate", "sync_state"));
		MyDBOpenHelper.getDb(app).delete("myplaces", null, null);
		new SyncPlaceTask(app, ok -> {}, "fav-user").execute();
		StubServer.idle();
		assertEquals("Fenwick Museum|1;Old Lighthouse|1;", rows("myplaces", "place_name, isfavorite"));
	}

	@Test
	public void goPlansARouteFromTheFixToThePlace() throws Exception {
		open(null);
		search("lighthouse");
		// Without a position, Go gives a position failure toast and keeps the plan frame gone.
		go();
		assertEquals(app.getString(R.string.naviersearchresult_positionfail), ShadowToast.getTextOfLatestToast());
		assertEquals(View.GONE, activity.findViewById(R.id.plan_frame).getVisibility());

		fix(25.05, 121.52);
		go();
		assertTrue(activity.findViewById(R.id.plan_frame).isShown());
		assertEquals("Old Lighthouse", text(activity.findViewById(R.id.plan_frame), R.id.to));
		View route = route();
		assertEquals("6 min", text(route, R.id.duration));
		assertEquals("4.8 km", text(route, R.id.distance));
		assertEquals("My location ---> Old Lighthouse", text(route, R.id.summary));

		// When routing fails the toast shows and the progress bar is hidden again.
		StubServer.down();
		go();
		assertEquals(app.getString(R.string.navierdesinfo_routenotfound), ShadowToast.getTextOfLatestToast());
		assertEquals(View.GONE, activity.findViewById(R.id.routeProgressBar).getVisibility());
	}

	@Test
	public void routeRowDrawsListsAndStartsNavigationWithTheChosenPanel() {
		open(null);
		fix(25.05, 121.52);
		search("lighthouse");
		go();
		// Showing the line hides the plan frame as INVISIBLE, not GONE; the route is the
		// five-vertex line, ending at the lighthouse.
		route().findViewById(R.id.show_line).performClick();
		assertEquals(View.INVISIBLE, activity.findViewById(R.id.plan_frame).getVisibility());
		List<MapPos> line = null;
		for (Layer layer : map.getLayers().getLayers())
			for (Object element : layer instanceof GeometryLayer ? ((GeometryLayer) layer).getAll() : List.of())
				if (((Line) element).getVertexList().size() == 5)
					line = ((Line) element).getVertexList();
		assertAt(new EPSG3857().fromWgs84(121.5645, 25.0339), line.get(4));

		route().findViewById(R.id.showlist).performClick();
		StubServer.idle();
		ListView steps = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
		assertEquals("Arrive at Old Lighthouse.", steps.getAdapter().getItem(1));

		// Starting navigation saves the destination as a non-favourite place, then offers a panel
		// chooser whose first entry starts RunTimeActivity.
		route().findViewById(R.id.start_navi).performClick();
		StubServer.idle();
		assertEquals("Old Lighthouse|0;", rows("myplaces", "place_name, isfavorite"));
		AlertDialog panels = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals("Navigation", panels.getListView().getAdapter().getItem(0));
		shadowOf(panels).clickOnItem(0);

		RunTimeActivity run = Robolectric.buildActivity(RunTimeActivity.class,
				shadowOf(activity).getNextStartedActivity()).setup().get();
		assertEquals("Panel: Navigation\nFrom: 25.05000, 121.52000\nTo: 25.03390, 121.56450\nRoute: 4.8 km",
				((TextView) ((ViewGroup) run.findViewById(android.R.id.content)).getChildAt(0)).getText().toString());
	}

	@Test
	public void aGivenLayoutStartsNavigationWithoutTheChooser() throws Exception {
		// A layout given in the intent skips the chooser; the started intent carries it as
		// "layout" and the position as "curr".
		open(new Intent().putExtra(PlanNutiteqActivity.EXTRA_LAYOUT,
				new LayoutItem(7, "{\"name\":\"Given\",\"type\":2}")));
		fix(25.05, 121.52);
		search("lighthouse");
		go();
		route().findViewById(R.id.start_navi).performClick();
		Intent run = shadowOf(activity).getNextStartedActivity();
		assertEquals(RunTimeActivity.class.getName(), run.getComponent().getClassName());
		assertEquals("Given", ((LayoutItem) run.getSerializableExtra("layout")).name);
		assertEquals(121.52, ((Latlng) run.getSerializableExtra("curr")).getLng(), 1e-6);
	}

	@Test
	public void routeTypeFromTheDialogOrTheModeButtonsPlansAgain() {
		open(null);
		fix(25.05, 121.52);
		search("lighthouse");
		go();
		// Item 2 of the route type dialog is pedestrian; it is stored in PREF_TRANS_TYPE and the
		// route is planned again at 58 min.
		activity.findViewById(R.id.config).performClick();
		StubServer.idle();
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		shadowOf(dialog).clickOnItem(2);
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		StubServer.idle();
		assertEquals("pedestrian", PreferenceManager.getDefaultSharedPreferences(app).getString("PREF_TRANS_TYPE", ""));
		assertEquals("58 min", text(route(), R.id.duration));

		// The mode buttons plan again too, and the chosen one gets the darker background.
		activity.findViewById(R.id.mode2).performClick();
		StubServer.idle();
		assertEquals("19 min", text(route(), R.id.duration));
		assertEquals(0xFFE0E0E0, ((ColorDrawable) activity.findViewById(R.id.mode2).getBackground()).getColor());
		assertEquals(0xFFFFFFFF, ((ColorDrawable) activity.findViewById(R.id.mode3).getBackground()).getColor());
	}

	@Test
	public void destinationMyLocationHelpAndBack() {
		Latlng station = new Latlng(25.1290, 121.7390);
		station.setName("North Station");
		// A destination extra shows its page at start, and the map keeps it in view after a
		// position arrives, until my location is clicked.
		open(new Intent().putExtra(PlanNutiteqActivity.EXTRA_DESTINATION, station));
		assertEquals("North Station;", pages());
		fix(25.05, 121.52);
		EPSG3857 mercator = new EPSG3857();
		assertAt(mercator.fromWgs84(121.7390, 25.1290), map.getFocusPoint());
		activity.findViewById(R.id.myloc).performClick();
		assertAt(mercator.fromWgs84(121.52, 25.05), map.getFocusPoint());

		View help = activity.findViewById(R.id.view_help);
		// The help button toggles the help view.
		activity.findViewById(R.id.help).performClick();
		assertTrue(help.isShown());
		activity.findViewById(R.id.help).performClick();
		assertFalse(help.isShown());

		// Back first closes the plan frame but keeps the page, then hides the pages, then
		// finishes.
		go();
		activity.onBackPressed();
		assertFalse(activity.findViewById(R.id.plan_frame).isShown());
		assertEquals("North Station;", pages());
		activity.onBackPressed();
		assertEquals("hidden", pages());
		activity.onBackPressed();
		assertTrue(activity.isFinishing());

		// Destroying the activity stores the last position in the preferences.
		controller.pause().stop().destroy();
		assertEquals(25.05f, PreferenceManager.getDefaultSharedPreferences(app).getFloat("PREF_LATEST_LAT", 0), 1e-4);
	}
}
