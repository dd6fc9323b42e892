/*
 * Exercises PlacePlannerActivity end to end in Robolectric. open() builds the screen, takes its
 * GoogleMap, creates LocationService by hand and drains the looper. After that, Device.fix feeds
 * GPS fixes, and drop(), search() and menu clicks act as the user would. Geocoding, search and
 * routing replies come from the stub server, so the names, addresses and distances asserted are
 * those it returns for these coordinates. The plan is read through the static
 * PlacePlannerActivity._planListFragment, and the database is closed after each test.
 */
package idv.xunqun.navier.v2;

import static idv.xunqun.navier.Device.fix;
import static idv.xunqun.navier.Device.location;
import static idv.xunqun.navier.Tables.rows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.DragEvent;
import android.widget.ImageView;
import android.widget.TextView;
import android.speech.RecognizerIntent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.EditText;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.Polyline;

import idv.xunqun.navier.LocationService;
import idv.xunqun.navier.Device;
import idv.xunqun.navier.MyDBOpenHelper;
import idv.xunqun.navier.PreferencesHandler;
import idv.xunqun.navier.R;
import idv.xunqun.navier.StubServer;
import idv.xunqun.navier.content.Latlng;
import idv.xunqun.navier.content.LayoutItem;
import idv.xunqun.navier.v2.content.Place;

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
import org.robolectric.shadows.DragEventBuilder;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PlacePlannerActivityTest {

	private final Context app = RuntimeEnvironment.getApplication();
	private ActivityController<PlacePlannerActivity> controller;
	private PlacePlannerActivity activity;
	private GoogleMap map;

	@Before
	public void setUp() throws Exception {
		StubServer.start();
	}

	@After
	public void tearDown() {
		MyDBOpenHelper.closeDb();
	}

	/**
	 * Each call replaces controller, activity and map. A null intent starts the planner with no
	 * destination or layout.
	 */
	private void open(Intent intent) {
		controller = Robolectric.buildActivity(PlacePlannerActivity.class, intent).setup();
		activity = controller.get();
		map = ((MapFragment) activity.getFragmentManager().findFragmentById(R.id.map)).getMap();
		// Android runs the service that the screen asks for; Robolectric leaves that to the test.
		Robolectric.buildService(LocationService.class).create();
		StubServer.idle();
	}

	/**
	 * Reads the standard message view, so it works for dialogs built with setMessage.
	 */
	private static String message(Dialog dialog) {
		return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
	}

	@Test
	public void startShowsHelpOnceAndWaitsForAFixUntilTheTimeout() {
		open(null);
		List<Dialog> shown = ShadowDialog.getShownDialogs();
		// In the list of shown dialogs, the help text is at index 1 and the wait-for-position
		// dialog at index 0, which stays up while no fix has come.
		assertEquals(app.getString(R.string.naviermap_plannerhelp), message(shown.get(1)));
		assertTrue(shown.get(0).isShowing());
		assertEquals(app.getString(R.string.naviermap_waitposition), message(shown.get(0)));
		View planList = activity.findViewById(R.id.plan_list);
		assertFalse(planList.isShown());
		// The plan list starts hidden and toggle shows it.
		activity.toggle();
		assertTrue(planList.isShown());

		// Seven simulated seconds without a fix is past the wait: the wait dialog closes and a
		// position-failure toast appears.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(7));
		assertFalse(shown.get(0).isShowing());
		assertEquals(app.getString(R.string.naviersearchresult_positionfail), ShadowToast.getTextOfLatestToast());

		// On a second start only one dialog is shown, so the help is not repeated.
		ShadowDialog.reset();
		open(null);
		assertEquals(1, ShadowDialog.getShownDialogs().size());
	}

	@Test
	public void startWarnsOfNoNetworkOrLocationAndFallsBackToTheMapsFix() {
		// With no active network and both location providers off, the test expects the connection
		// warning, then the GPS warning, and three dialogs in all.
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		Device.locationManager().setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		Device.locationManager().setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
		open(null);
		List<Dialog> shown = ShadowDialog.getShownDialogs();
		assertEquals(app.getString(R.string.naviermap_connection), message(shown.get(0)));
		assertEquals(app.getString(R.string.naviermap_gpsnotenable), message(shown.get(1)));
		assertEquals(3, shown.size());

		ShadowDialog.reset();
		Device.locationManager().setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
		// The last known network fix is the only position offered, and no fix is simulated.
		Device.locationManager().setLastKnownLocation(LocationManager.NETWORK_PROVIDER, location(25.05, 121.52));
		// This activity is built directly rather than through open(), so no LocationService is
		// created. After the wait, the camera has to sit on the last known longitude at zoom 12.
		controller = Robolectric.buildActivity(PlacePlannerActivity.class).setup();
		map = ((MapFragment) controller.get().getFragmentManager().findFragmentById(R.id.map)).getMap();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(7));
		assertEquals(121.52, map.getCameraPosition().target.longitude, 1e-9);
		assertEquals(12, map.getCameraPosition().zoom, 0);
	}

	/** The planned places: name|address|leg distance; */
	private static String planned() {
		StringBuilder out = new StringBuilder();
		for (Place place : PlacePlannerActivity._planListFragment._placesAdaper._placeList)
			out.append(place.name).append('|').append(place.address).append('|').append(place.legDistance).append(';');
		return out.toString();
	}

	private static Place place(int index) {
		return PlacePlannerActivity._planListFragment._placesAdaper._placeList.get(index);
	}

	@Test
	public void theFirstFixMovesTheCameraAndPlansTheGivenDestination() {
		// A Latlng passed as EXTRA_DESTINATION is planned once the first fix arrives.
		Latlng station = new Latlng(25.1290, 121.7390);
		station.setName("North Station");
		open(new Intent().putExtra(PlacePlannerActivity.EXTRA_DESTINATION, station));
		// The first fix closes the wait dialog, centres the camera on itself, adds the
		// destination's titled marker and plan entry, and draws one route.
		fix(25.05, 121.52);
		assertFalse(ShadowDialog.getShownDialogs().get(0).isShowing());
		assertEquals(25.05, map.getCameraPosition().target.latitude, 1e-9);
		assertEquals("North Station", map.getMarkers().get(0).getTitle());
		assertEquals("North Station|90 Rail Road, Fenwick|23.7 km;", planned());
		assertEquals(1, map.getPolylines().size());

		// A later fix leaves the camera where the first one put it.
		fix(25.0339, 121.5645);
		assertEquals(25.05, map.getCameraPosition().target.latitude, 1e-9);
	}

	private void drop(LatLng at) {
		View area = activity.findViewById(R.id.drag_area);
		View pin = activity.findViewById(R.id.drag_marker);
		CameraPosition camera = map.getCameraPosition();
		// The point is converted to pixels in the drag area with Web Mercator. The world is 256 dp
		// times 2^zoom wide, and the camera target sits at the area's centre. For example, at zoom
		// 12 and density 1, worldPixels is 1048576, so a point 0.0445 degrees east of the target
		// lands about 129.6 px right of centre. The drop's y is then offset by the pin's height.
		double worldPixels = 256 * app.getResources().getDisplayMetrics().density * Math.pow(2, camera.zoom);
		float x = (float) (area.getWidth() / 2.0 + (at.longitude - camera.target.longitude) / 360 * worldPixels);
		float y = (float) (area.getHeight() / 2.0 - (mercatorY(at.latitude) - mercatorY(camera.target.latitude)) * worldPixels);
		area.dispatchDragEvent(DragEventBuilder.newBuilder().setAction(DragEvent.ACTION_DRAG_STARTED).build());
		area.dispatchDragEvent(DragEventBuilder.newBuilder().setAction(DragEvent.ACTION_DROP)
				.setX(x).setY(y + pin.getHeight()).build());
		StubServer.idle();
	}

	/**
	 * Web Mercator y as a fraction of the world height: ln(tan(pi/4 + lat/2)) / 2pi, which is 0 at
	 * the equator and grows northward. Screen y grows downward, hence the minus in drop.
	 */
	private static double mercatorY(double lat) {
		return Math.log(Math.tan(Math.PI / 4 + Math.toRadians(lat) / 2)) / (2 * Math.PI);
	}

	/**
	 * Returns the resource that the drag pin's drawable came from; the test expects it to switch
	 * from ic_place_pin to the green pin once a place is planned.
	 */
	private int pinImage() {
		return shadowOf(((ImageView) activity.findViewById(R.id.drag_marker)).getDrawable()).getCreatedFromResId();
	}

	@Test
	public void droppedPinsArePlannedAndRoutedInOrder() {
		open(null);
		fix(25.05, 121.52);
		assertEquals(R.drawable.ic_place_pin, pinImage());
		drop(new LatLng(25.0339, 121.5645));
		// The drop passes through float pixels, so the planned latitude is only checked to 1e-3.
		assertEquals(25.0339, place(0).latitude, 1e-3);
		// The first dropped place is named "New place" and the next "New place1". The address and
		// leg distance come from the stub replies.
		assertEquals("New place|2 Cape Lane, Port Ellis|4.8 km;", planned());
		assertEquals(R.drawable.ic_place_pin_green, pinImage());

		drop(new LatLng(25.0853, 121.5600));
		assertEquals("New place|2 Cape Lane, Port Ellis|4.8 km;New place1|40 Summit Avenue, Port Ellis|5.7 km;", planned());
		// Two places still give a single polyline, and it ends at the last dropped place.
		Polyline route = map.getPolylines().get(0);
		assertEquals(1, map.getPolylines().size());
		assertEquals(25.0853, route.points.get(route.points.size() - 1).latitude, 1e-3);

		// Dragging a planned marker geocodes it again and moves the place to the exact drag target
		// without adding a plan entry.
		map.dragMarker(place(0).marker, new LatLng(25.0418, 121.5435));
		StubServer.idle();
		assertEquals("7 Reading Street, Port Ellis", place(0).address);
		assertEquals(121.5435, place(0).longitude, 1e-9);
		assertEquals(2, PlacePlannerActivity._planListFragment._placesAdaper.getCount());
	}

	private void search(String text) {
		((EditText) activity.findViewById(R.id.search_text)).setText(text);
		activity.findViewById(R.id.search_btn).performClick();
		StubServer.idle();
	}

	@Test
	public void searchMarksResultsAndATappedResultIsPlanned() {
		open(null);
		fix(25.0339, 121.5645);
		// A blank search shows no toast, while "zzz" gives the search-failure toast and leaves no
		// markers.
		search(" ");
		assertNull(ShadowToast.getTextOfLatestToast());
		search("zzz");
		assertEquals(app.getString(R.string.naviersearchresult_searchfail), ShadowToast.getTextOfLatestToast());
		assertEquals(0, map.getMarkers().size());

		search("harbour");
		assertEquals("2 places found", ShadowToast.getTextOfLatestToast());
		assertEquals(2, map.getMarkers().size());
		Marker market = map.getMarkers().get(1);
		assertEquals("Harbour Market", market.getTitle());
		// Search-result markers use the red pin icon.
		assertEquals(R.drawable.ic_marker_pin_red, market.icon.resourceId);
		// the nearest result by degrees of latitude plus longitude
		assertEquals(25.0478, map.getCameraPosition().target.latitude, 1e-9);

		// Tapping a result's info window plans it and removes the other result marker, leaving
		// only the planned place's marker.
		map.clickInfoWindow(market);
		StubServer.idle();
		assertEquals("Harbour Market|18 Quay Road, Port Ellis|4.9 km;", planned());
		assertEquals(1, map.getMarkers().size());
	}

	@Test
	public void voiceSearchNeedsAPositionAndSearchesTheRecognisedText() {
		open(null);
		// Voice search before any fix only shows the position-failure toast.
		activity.findViewById(R.id.voice).performClick();
		assertEquals(app.getString(R.string.naviersearchresult_positionfail), ShadowToast.getTextOfLatestToast());
		fix(25.05, 121.52);
		activity.findViewById(R.id.voice).performClick();
		// The planner starts VoiceRecognitionActivity for a result, and that activity starts the
		// speech recognizer in turn. The test plays both replies by hand.
		Intent asked = shadowOf(activity).getNextStartedActivityForResult().intent;

		VoiceRecognitionActivity voice = Robolectric.buildActivity(VoiceRecognitionActivity.class, asked).setup().get();
		Intent recognizer = shadowOf(voice).getNextStartedActivityForResult().intent;
		assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, recognizer.getAction());
		// Two recognised candidates are returned; the voice activity has to finish with RESULT_OK.
		shadowOf(voice).receiveResult(recognizer, Activity.RESULT_OK, new Intent().putStringArrayListExtra(
				RecognizerIntent.EXTRA_RESULTS, new ArrayList<>(Arrays.asList("museum", "museums"))));
		assertTrue(voice.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(voice).getResultCode());

		// The voice activity's result intent is handed back to the planner. The search that
		// follows yields the Fenwick Museum marker.
		shadowOf(activity).receiveResult(asked, Activity.RESULT_OK, shadowOf(voice).getResultIntent());
		StubServer.idle();
		assertEquals("Fenwick Museum", map.getMarkers().get(0).getTitle());
	}

	@Test
	public void menuTogglesCleansSavesAddsSavedPlacesAndOpensHelpAndHome() {
		open(null);
		fix(25.05, 121.52);
		View planList = activity.findViewById(R.id.plan_list);
		// The plan menu item toggles the list on each click.
		shadowOf(activity).clickMenuItem(R.id.menu_plan);
		assertTrue(planList.isShown());
		shadowOf(activity).clickMenuItem(R.id.menu_plan);
		assertFalse(planList.isShown());
		search("harbour");
		// Clean removes every marker, search results included.
		shadowOf(activity).clickMenuItem(R.id.menu_clean);
		assertEquals(0, map.getMarkers().size());

		drop(new LatLng(25.0339, 121.5645));
		// The first save inserts the place as a favourite with a new sync state. Saving again adds
		// no row and records modified instead.
		shadowOf(activity).clickMenuItem(R.id.menu_save);
		assertEquals("New place|1;", rows("myplaces", "place_name, isfavorite"));
		shadowOf(activity).clickMenuItem(R.id.menu_save);
		assertEquals("New place|1;", rows("myplaces", "place_name, isfavorite"));
		assertEquals("new;modified;", rows("syncstate", "sync_state"));

		// The place chooser lists the one saved place. Picking it adds it to the plan as the
		// second place and adds its marker.
		shadowOf(activity).clickMenuItem(R.id.menu_place);
		StubServer.idle();
		shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(0);
		StubServer.idle();
		assertEquals("New place", place(1).name);
		// The stored row and the place's doubles are printed the same way, so the coordinates must
		// have been copied without rounding.
		assertEquals(rows("myplaces", "latitude, longitude"), place(1).latitude + "|" + place(1).longitude + ";");
		assertEquals(2, map.getMarkers().size());
		// Saving marks the loaded place as modified. With _ID 1 and fingerprint f, myplaces prints
		// "1|f;", which becomes "1|modified|f;", and that must be the last syncstate row.
		shadowOf(activity).clickMenuItem(R.id.menu_save);
		assertTrue(rows("syncstate", "place_id, sync_state, fingerprint").endsWith(
				rows("myplaces", "_ID, fingerprint").replace("|", "|modified|")));

		shadowOf(activity).clickMenuItem(R.id.menu_help);
		StubServer.idle();
		assertEquals(app.getString(R.string.naviermap_plannerhelp), message(ShadowDialog.getLatestDialog()));
		// The home button starts HomeActivity.
		shadowOf(activity).clickMenuItem(android.R.id.home);
		assertEquals(HomeActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
	}

	/**
	 * Builds the row view for a position straight from the adapter and returns its child with the
	 * given id, so its buttons can be clicked without laying out the list.
	 */
	private View row(int position, int id) {
		ListView list = activity.findViewById(R.id.plan_list);
		return list.getAdapter().getView(position, null, list).findViewById(id);
	}

	@Test
	public void planListReordersChangesTheRouteTypeAndRemovesPlaces() {
		open(null);
		fix(25.05, 121.52);
		drop(new LatLng(25.0339, 121.5645));
		drop(new LatLng(25.0853, 121.5600));
		// Moving the second place up swaps the order, recomputes both leg distances and moves the
		// green pin to the new first place.
		row(1, R.id.up).performClick();
		StubServer.idle();
		assertEquals("New place1|40 Summit Avenue, Port Ellis|5.6 km;New place|2 Cape Lane, Port Ellis|5.7 km;", planned());
		assertEquals(R.drawable.ic_place_pin_green, place(0).marker.icon.resourceId);
		assertEquals(R.drawable.ic_place_pin, place(1).marker.icon.resourceId);

		Polyline route = map.getPolylines().get(0);
		Spinner routeType = activity.findViewById(R.id.route_type);
		// The spinner's listener is called directly with position 2. The test expects pedestrian
		// to be stored and the route polyline to be replaced by a new one.
		routeType.getOnItemSelectedListener().onItemSelected(routeType, null, 2, 2);
		StubServer.idle();
		assertEquals("pedestrian", new PreferencesHandler(app).getPREF_TRANS_TYPE());
		assertFalse(map.getPolylines().contains(route));
		assertEquals(1, map.getPolylines().size());

		// Removing the first place routes to the remaining one. Removing the last clears every
		// marker and the route.
		row(0, R.id.remove).performClick();
		StubServer.idle();
		assertEquals("New place|2 Cape Lane, Port Ellis|4.8 km;", planned());
		assertEquals(1, map.getMarkers().size());
		row(0, R.id.remove).performClick();
		assertEquals(0, map.getMarkers().size());
		assertEquals(0, map.getPolylines().size());

		// Go with an empty plan shows an alert icon and the destination-not-set message.
		activity.findViewById(R.id.go).performClick();
		AlertDialog alert = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals(app.getString(R.string.naviermap_destnotset), message(alert));
		assertEquals(android.R.drawable.ic_dialog_alert, shadowOf(alert).getIconId());
	}

	@Test
	public void goNeedsARouteThenStoresTheDestinationAndOpensTheChosenPanel() throws Exception {
		open(null);
		fix(25.05, 121.52);
		drop(new LatLng(25.0339, 121.5645));
		// With the server down, routing again fails, and Go then only shows the route-not-found
		// toast.
		StubServer.down();
		activity.onNavigationConfigChange();
		StubServer.idle();
		shadowOf(activity).clickMenuItem(R.id.menu_go);
		assertEquals(app.getString(R.string.navierdesinfo_routenotfound), ShadowToast.getTextOfLatestToast());

		// With the server back, routing succeeds. My-location is turned off on the map before Go,
		// and the From line then shows the 25.05, 121.52 fix to five decimals.
		StubServer.start();
		activity.onNavigationConfigChange();
		StubServer.idle();
		map.setMyLocationEnabled(false);
		shadowOf(activity).clickMenuItem(R.id.menu_go);
		StubServer.idle();
		// Go stores the destination as a non-favourite place with a new sync state, then shows the
		// panel chooser. Picking the first panel starts RunTimeActivity.
		assertEquals("New place|0;", rows("myplaces", "place_name, isfavorite"));
		assertEquals("new;", rows("syncstate", "sync_state"));
		shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(0);
		RunTimeActivity run = Robolectric.buildActivity(RunTimeActivity.class,
				shadowOf(activity).getNextStartedActivity()).setup().get();
		String shown = ((TextView) ((ViewGroup) run.findViewById(android.R.id.content)).getChildAt(0)).getText().toString();
		// The run screen's text lists the panel name, the start, the destination and the route
		// length.
		assertTrue(shown, shown.startsWith("Panel: Navigation\nFrom: 25.05000, 121.52000\nTo: 25.03"));
		assertTrue(shown, shown.endsWith("Route: 4.8 km"));
	}

	@Test
	public void aGivenLayoutStartsNavigationWithoutTheChooser() throws Exception {
		// With a layout passed as EXTRA_LAYOUT, Go skips the chooser and starts navigation
		// directly, with that layout and the route JSON in the intent.
		open(new Intent().putExtra(PlacePlannerActivity.EXTRA_LAYOUT,
				new LayoutItem(7, "{\"name\":\"Given\",\"type\":2}")));
		fix(25.05, 121.52);
		drop(new LatLng(25.0339, 121.5645));
		shadowOf(activity).clickMenuItem(R.id.menu_go);
		Intent run = shadowOf(activity).getNextStartedActivity();
		assertEquals("Given", ((LayoutItem) run.getSerializableExtra("layout")).name);
		assertTrue(run.getStringExtra("route").contains("routes"));
	}
}
