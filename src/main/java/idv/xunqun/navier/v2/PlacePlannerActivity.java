/*
 * Lets the user build an ordered plan of places on a Google map and then starts navigation through
 * them. Places are added by dragging a pin onto the map, by tapping the info window of a marker
 * not yet in the plan, from the place chooser, or from a destination passed in the intent; text
 * and voice searches add red result markers. Each new or moved pin goes to GeocodingTask, and
 * onGeocodingComplete adds or updates the matching Place in the sliding PlanListFragment. It then
 * asks DirectionTask for a route from the current position through every place, and
 * onDirectionTaskComplete draws that route and fills in each leg's distance. The position comes
 * from local location broadcasts kept in currentBestLocation, or from the map's my-location layer.
 * _dropMarker, mPlaceName and _isPlaceStored carry state from the picking step into the geocoding
 * callback, so they are set before each GeocodingTask starts.
 */
package idv.xunqun.navier.v2;

import android.annotation.TargetApi;
import android.app.ActionBar;
import android.app.AlertDialog;
import android.app.FragmentTransaction;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ClipData.Item;
import android.content.ClipDescription;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Point;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.view.DragEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.DragShadowBuilder;
import android.view.View.OnClickListener;
import android.view.View.OnDragListener;
import android.view.View.OnLongClickListener;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.google.ads.AdRequest;
import com.google.ads.AdSize;
import com.google.ads.AdView;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.Projection;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.android.maps.GeoPoint;
import com.slidingmenu.lib.SlidingMenu;
import com.slidingmenu.lib.app.SlidingActivity;
import com.whilerain.utiltools.env.ScreenEnv;

import idv.xunqun.navier.LocationService;
import idv.xunqun.navier.MyDBOpenHelper;
import idv.xunqun.navier.PreferencesHandler;
import idv.xunqun.navier.R;
import idv.xunqun.navier.Version;
import idv.xunqun.navier.content.Latlng;
import idv.xunqun.navier.content.LayoutItem;
import idv.xunqun.navier.http.DirectionTask;
import idv.xunqun.navier.http.GeocodingTask;
import idv.xunqun.navier.http.SearchPlacesTask;
import idv.xunqun.navier.utils.Utility;
import idv.xunqun.navier.v2.content.Admob;
import idv.xunqun.navier.v2.content.DirectionPlan;
import idv.xunqun.navier.v2.content.Place;
import idv.xunqun.navier.v2.dialog.HelpDialog;
import idv.xunqun.navier.v2.dialog.PanelChooserDialog;
import idv.xunqun.navier.v2.dialog.PlaceChooserDialog;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Searching places on the map.<br/>
 * including routing, retrieving direction from google
 */
@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
public class PlacePlannerActivity extends SlidingActivity implements
		PlanListFragment.PlanListFragmentHandler, GeocodingTask.GeocodingTaskHandler,
		DirectionTask.DirectionTaskHandler, SearchPlacesTask.SearchPlacesTaskHandler {

	/*
	 * Constants
	 */
	public static final String EXTRA_DESTINATION = "destination";
	/**
	 * Key for a serialized LayoutItem. When the launching intent carries it, startNavigation skips
	 * the panel chooser and passes the layout on to RunTimeActivity under this same key.
	 */
	public static final String EXTRA_LAYOUT = "layout";

	/**
	 * application is positioning longer than this time, searching location will
	 * be ignore, using default user location instead.
	 */
	public static final int DEFAULT_POSITIONING_MILLIS = 7000;
	/**
	 * Set as the drag pin's tag. onLongClick reads it back as both the label and the plain-text
	 * item of the drag's ClipData.
	 */
	static final String DRAGIMG_TAG = "drag_img";

	/**
	 * Static, so every handler reads the same fragment. Its adapter's _placeList is the ordered
	 * plan, and the last entry is the destination. initSlidingMenu re-points this field on each
	 * creation.
	 */
	static PlanListFragment _planListFragment;

	/*
	 * Member variables
	 */
	private GoogleMap _map;
	/**
	 * Pin image that the user long-presses and drags onto the map. Its icon follows
	 * _markerResource.
	 */
	private ImageView _dragMarker;

	/**
	 * Receives the drop, and its listener converts the drop point into a map position.
	 */
	private FrameLayout _dragArea;
	private EditText _searchTextView;
	private ImageView _searchButton;
	private ImageView _pinMarker;
	/**
	 * Marker most recently dropped, moved or chosen. onGeocodingComplete compares it with each
	 * plan marker to decide whether to create a Place or update one, so it must refer to the right
	 * marker when geocoding finishes.
	 */
	private Marker _dropMarker;
	/**
	 * Rebuilt for each successful route. addPolyLine appends the decoded step points to it before
	 * it is added to the map.
	 */
	private PolylineOptions _polylineOptions;
	/**
	 * Current route line. It is removed before each new direction result, so at most one route
	 * from this field is on the map.
	 */
	private Polyline _routePolygon;
	private boolean _showingBack = false;
	private PreferencesHandler mPref;
	/**
	 * Result of initMap. The positioning timer retries initMap while this is still false.
	 */
	private boolean _isMapAvailable = false;
	/**
	 * Wait dialog for the first fix. It is created in checkInternetAndGPSSettings only when at
	 * least one location provider is enabled.
	 */
	private ProgressDialog pdialog;
	/**
	 * Icon for the next plan pin, chosen by markerSwitch. It is the green pin when the plan
	 * already holds a place and the plain pin when the plan is empty.
	 */
	private int _markerResource = R.drawable.ic_place_pin;
	/**
	 * Raw JSON of the last successful directions response. It is reset to null after a failed
	 * request, and startNavigation will not start while it is null.
	 */
	private String _rawJsonResult = null;
	/**
	 * Red markers from the latest place search. It is null until a search returns results, and
	 * cleanSearchResult takes its markers off the map.
	 */
	private ArrayList<Marker> _searchResult;
	private RelativeLayout _container;
	private ImageView _btnVoiceRecognition;
	/**
	 * Set after the first non-null broadcast fix has moved the camera and run initMarker, so both
	 * happen once per activity instance.
	 */
	private boolean isInitialPosition = false;
	/**
	 * Set by the first location broadcast. The positioning timer shows its failure toast, or falls
	 * back to the map location, only while this is still false.
	 */
	private boolean isPositioned;
	/**
	 * Number appended to the default place name: 0 gives the bare name, then 1, 2 and so on. It is
	 * incremented only when onGeocodingComplete gives a new place a default name.
	 */
	private int mCount = 0;
	private AdView mAdView;
	private FrameLayout mAdWrapperLayout;
	private ConnectivityManager mConnManager;
	/**
	 * Name for the next Place that onGeocodingComplete creates. It is consumed and reset to null
	 * there, and when it is null a numbered default name is used.
	 */
	private String mPlaceName;
	LocationListener _locationListener;

	/**
	 * Registered in onResume and unregistered in onPause, so location fixes reach this activity
	 * only while it is in the foreground.
	 */
	private BroadcastReceiver _MessageReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Only the EXTRA_ONLOCATIONCHANGE action is handled. Its Location arrives under the
			// "location" extra.
			if (intent.getAction().equals("EXTRA_ONLOCATIONCHANGE")) {
				if (!isPositioned) {
					try {
						// The dismissal sits in a try because the wait dialog exists only when a
						// provider was enabled at startup.
						if (pdialog.isShowing()) {
							pdialog.dismiss();
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
					isPositioned = true;
				}
				Location location = intent
						.getParcelableExtra("location");

				// Only the first non-null fix centres the map at zoom 12 and runs initMarker. A
				// destination passed in the intent is therefore placed once, and only after some
				// fix has arrived.
				if (!isInitialPosition && (location != null)) {
					// move the camera
					CameraUpdate camUpd = CameraUpdateFactory
							.newLatLngZoom(
									new LatLng(location.getLatitude(), location
											.getLongitude()), 12);
					_map.moveCamera(camUpd);
					initMarker();
					isInitialPosition = true;
				}

				// Each broadcast replaces the fallback position, even when its extra is null. That
				// position is used when the map's my-location is unavailable.
				currentBestLocation = location;

			}
		}
	};
	private boolean _isPlaceStored = false;
	private Location currentBestLocation;

	@SuppressWarnings("deprecation")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mPref = new PreferencesHandler(this);

		// The sliding menu and its PlanListFragment are set up before the content view. initViews
		// looks up views from activity_place_planner, so it must come after setContentView.
		initSlidingMenu(savedInstanceState);
		setSlidingActionBarEnabled(true);
		setContentView(R.layout.activity_place_planner);

		initViews(savedInstanceState);

		// Location updates are requested here and again in onResume, and onPause stops them.
		Utility.requestLocationServiceUpdate(this);

		// Any exception from the network and provider checks is ignored, so the activity still
		// opens.
		try {
			checkInternetAndGPSSettings();
		} catch (Exception e) {
		}
		showIntro();

	}

	/*
	 * Utilities
	 */
	private void showIntro() {
		// The help dialog appears only while the preference is set, and the preference is cleared
		// as soon as the dialog is shown, so it appears on the first visit only.
		if (mPref.getPREF_SHOWMAPINTRO()) {
			HelpDialog d = new HelpDialog();
			d.show(getFragmentManager(), null);
			mPref.setPREF_SHOWMAPINTRO(false);
		}
	}

	private void initMarker() {
		// Acts only when the intent carries a Latlng destination. That destination becomes the
		// drop marker and, once geocoded, a Place named after it.
		if (getIntent().getSerializableExtra(EXTRA_DESTINATION) != null) {
			// receive destination from intent
			Latlng dest = (Latlng) getIntent()
					.getSerializableExtra(EXTRA_DESTINATION);
			mPlaceName = dest.getName();

			// initialize drop marker
			MarkerOptions marker = new MarkerOptions()
					.position(new LatLng(dest.getLat(), dest.getLng()))
					.draggable(true).anchor(0.5f, 1)
					.icon(BitmapDescriptorFactory.fromResource(_markerResource))
					.title(dest.getName());
			_dropMarker = _map.addMarker(marker);
			// The place is flagged as already stored, so a later save looks up and updates its row
			// rather than inserting one. The GeoPoint below takes integer microdegrees, so 25.033
			// degrees becomes 25033000.
			_isPlaceStored = true;

			// start geocoding task
			new GeocodingTask(this, new GeoPoint(
					(int) (dest.getLat() * 1e6),
					(int) (dest.getLng() * 1e6))).execute();

		}

	}

	/**
	 * check or confirm GPS and internet connectivity is available.
	 * 
	 * @throws Exception
	 */

	@SuppressWarnings("deprecation")
	private void checkInternetAndGPSSettings() throws Exception {

		// check network state
		mConnManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		// A null active network means no connection. The dialog only offers to open the wireless
		// settings and does not stop the provider check that follows.
		NetworkInfo networkInfo = mConnManager.getActiveNetworkInfo();
		if (networkInfo == null) {
			AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(
					this);
			alertDialogBuilder
					.setMessage(getString(R.string.naviermap_connection))
					.setCancelable(true)
					.setPositiveButton(
							getString(R.string.naviernaviconfigure_ok),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int id) {
									Intent it = new Intent(
											Settings.ACTION_WIRELESS_SETTINGS);
									startActivity(it);
									dialog.cancel();
								}
							})
					.setNegativeButton(
							getString(R.string.naviernaviconfigure_cancel),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int id) {
									dialog.cancel();
								}
							});
			AlertDialog alert = alertDialogBuilder.create();
			alert.show();
		}

		// check gps state
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
		// When neither GPS nor network positioning is enabled, only the settings prompt appears,
		// and no wait dialog or timer is started. The builder created above is shared by both
		// prompts.
		if (!LocationService.locationManager
				.isProviderEnabled(LocationManager.GPS_PROVIDER)
				&& !LocationService.locationManager
						.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
			alertDialogBuilder
					.setMessage(getString(R.string.naviermap_gpsnotenable))
					.setCancelable(true)
					.setPositiveButton(
							getString(R.string.naviernaviconfigure_ok),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										final int id) {
									Intent it = new Intent(
											Settings.ACTION_LOCATION_SOURCE_SETTINGS);
									startActivity(it);
									dialog.cancel();
								}
							})
					.setNegativeButton(
							getString(R.string.naviernaviconfigure_cancel),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int id) {
									dialog.cancel();
								}
							});
			AlertDialog alert = alertDialogBuilder.create();
			alert.show();
		} else {
			// At least one provider is on, so a wait dialog shows until the first broadcast fix
			// arrives or the timer below handles the timeout.
			pdialog = ProgressDialog.show(this, "",
					getString(R.string.naviermap_waitposition), false);

			// timeout for positioning
			CountDownTimer timer = new CountDownTimer(DEFAULT_POSITIONING_MILLIS,
					DEFAULT_POSITIONING_MILLIS) {

				@Override
				public void onTick(long millisUntilFinished) {
				}

				@Override
				public void onFinish() {
					// After 7000 ms the map is initialised if that failed earlier. If no broadcast
					// fix has arrived, the timer either shows a failure toast, when there is no
					// map or no map location, or centres the camera on the map's my-location at
					// zoom 12.
					if (!_isMapAvailable)
						_isMapAvailable = initMap();
					if (!isPositioned) {
						if (!_isMapAvailable
								|| _map.getMyLocation() == null) {
							try {
								pdialog.dismiss();
								Context context = getApplicationContext();
								CharSequence text = getString(R.string.naviersearchresult_positionfail);
								int duration = Toast.LENGTH_SHORT;
								Toast toast = Toast.makeText(context, text,
										duration);
								toast.show();
							} catch (Exception e) {
								e.printStackTrace();
							}
						} else {
							if (pdialog.isShowing()) {
								pdialog.dismiss();
							}

							LatLng myLatLng = new LatLng(_map.getMyLocation()
									.getLatitude(), _map.getMyLocation()
									.getLongitude());
							CameraUpdate camUpd = CameraUpdateFactory
									.newLatLngZoom(myLatLng, 12);
							_map.moveCamera(camUpd);
						}
					}
				}
			};
			timer.start();

			// GPS is off but network positioning is on. The wait still runs, and the same prompt
			// offers the location settings screen.
			if (!LocationService.locationManager
					.isProviderEnabled(LocationManager.GPS_PROVIDER)
					&& LocationService.locationManager
							.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
				alertDialogBuilder
						.setMessage(
								getString(R.string.naviermap_gpsnotenable))
						.setCancelable(true)
						.setPositiveButton(
								getString(R.string.naviernaviconfigure_ok),
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											final int id) {
										Intent it = new Intent(
												Settings.ACTION_LOCATION_SOURCE_SETTINGS);
										startActivity(it);
										dialog.cancel();
									}
								})
						.setNegativeButton(
								getString(R.string.naviernaviconfigure_cancel),
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int id) {
										dialog.cancel();
									}
								});
				AlertDialog alert = alertDialogBuilder.create();
				alert.show();
			}
		}

	}

	/**
	 * 
	 * initialize slidingMenu
	 * 
	 * @see {@link com.slidingmenu.lib.app.SlidingActivity}
	 */
	private void initSlidingMenu(Bundle savedInstanceState) {
		setTitle("");

		// set up the menu's content
		setBehindContentView(R.layout.fragment_functions);

		FragmentTransaction t = this.getFragmentManager().beginTransaction();
		// On first creation a new PlanListFragment goes into the menu frame. After recreation the
		// fragment manager has already restored it, so it is only looked up, and the static field
		// is re-pointed at it.
		if (savedInstanceState == null) {
			_planListFragment = new PlanListFragment();
			t.replace(R.id.menu_frame, _planListFragment);
			t.commit();
		} else {
			_planListFragment = (PlanListFragment) getFragmentManager()
					.findFragmentById(R.id.menu_frame);
		}

		// customize the SlidingMenu
		SlidingMenu sm = getSlidingMenu();
		sm.setShadowWidthRes(R.dimen.shadow_width);
		sm.setShadowDrawable(R.drawable.shadow);
		// Half the screen width of content stays visible, so the plan menu covers the other half;
		// on a 1080 px wide screen the offset is 540 px.
		sm.setBehindOffset(ScreenEnv.getScreenWidth(getApplicationContext()) / 2);
		sm.setFadeDegree(0.6f);
		// Swiping does not open the menu. It opens and closes only through toggle(), called from
		// the plan menu item and after each successful geocode that has a position.
		sm.setTouchModeAbove(SlidingMenu.TOUCHMODE_NONE);
		// The menu slides in from the right, and the right-hand shadow set below replaces the
		// shadow drawable set above.
		sm.setMode(SlidingMenu.RIGHT);
		sm.setShadowDrawable(R.drawable.shadowright);

		ActionBar bar = getActionBar();
		bar.setDisplayHomeAsUpEnabled(true);
		bar.setBackgroundDrawable(getResources().getDrawable(R.drawable.filled_box));
	}

	/**
	 * initialize views in this Activity.
	 * 
	 * @param savedInstanceState
	 */
	@SuppressWarnings("deprecation")
	private void initViews(Bundle savedInstanceState) {
		// Hide the status bar.
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		// _map may still be null here. The positioning timer in checkInternetAndGPSSettings calls
		// initMap again.
		_isMapAvailable = initMap();

		// Drag Mark Image
		// set on-drag listener on drag marker
		_dragMarker = (ImageView) findViewById(R.id.drag_marker);
		_dragMarker.setTag(DRAGIMG_TAG);
		// A long press starts a system drag of the pin. The drop is handled by _dragArea's
		// listener, which turns the drop point into a marker.
		_dragMarker.setOnLongClickListener(new OnLongClickListener() {

			@Override
			public boolean onLongClick(View v) {
				// Create a new ClipData.
				// This is done in two steps to provide clarity. The convenience
				// method
				// ClipData.newPlainText() can create a plain text ClipData in
				// one step.

				// Create a new ClipData.Item from the ImageView object's tag
				Item item = new ClipData.Item((CharSequence) v.getTag());

				// Create a new ClipData using the tag as a label, the plain
				// text MIME type, and
				// the already-created item. This will create a new ClipDescription
				// object within the
				// ClipData, and set its MIME type entry to "text/plain"
				String[] mime = { ClipDescription.MIMETYPE_TEXT_PLAIN };
				ClipData data = new ClipData((CharSequence) v.getTag(), mime,
						item);

				// Instantiates the drag shadow builder.
				DragShadowBuilder shadowBuilder = new MyDragShadowBuilder(
						_dragMarker);

				// Starts the drag
				_dragMarker.startDrag(data, // data to be dragged
						shadowBuilder, // drag shadow
						null, // local data about the drag and drop operation
						0 // no needed flags
						);
				// Consumes the long press so no click follows it.
				return true;
			}
		});

		// Voice search
		_btnVoiceRecognition = (ImageView) findViewById(R.id.voice);
		// Voice search needs a position. It prefers the broadcast fix, falls back to the map's
		// my-location, and sends that position to VoiceRecognitionActivity; onActivityResult
		// receives the spoken query under request code 123.
		_btnVoiceRecognition.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				Location location = null;
				if (currentBestLocation == null && _map.getMyLocation() == null) {
					Toast.makeText(
							PlacePlannerActivity.this,
							getString(R.string.naviersearchresult_positionfail),
							Toast.LENGTH_SHORT).show();
					return;
				} else if (currentBestLocation != null) {
					location = currentBestLocation;
				} else {
					location = _map.getMyLocation();
				}
				Intent it = new Intent(PlacePlannerActivity.this,
						VoiceRecognitionActivity.class);
				it.putExtra("latitude", location.getLatitude());
				it.putExtra("longitude", location.getLongitude());
				startActivityForResult(it, 123);
			}
		});


		_container = (RelativeLayout) findViewById(R.id.container);
		// Returning false declines the drag for the container itself, so the drop is handled by
		// views that accept it.
		_container.setOnDragListener(new OnDragListener() {

			@Override
			public boolean onDrag(View v, DragEvent event) {
				return false;
			}
		});

		// Set on-drag listener on the drag area
		_dragArea = (FrameLayout) findViewById(R.id.drag_area);
		_dragArea.setOnDragListener(new View.OnDragListener() {

			@Override
			public boolean onDrag(View v, DragEvent event) {

				// Any drag event over the area hides the banner in lite builds, and nothing shown
				// here makes it visible again.
				hideAdView();
				// Do an operation depending on the type of drag action that has
				// occurred
				switch (event.getAction()) {
				case DragEvent.ACTION_DROP:
					// create marker
					float x = event.getX();
					// The shadow's touch point is two pin heights below its top, so the pin's tip
					// is one pin height above the finger. For example, a finger at y=800 with a 60
					// px pin puts the tip at y=740, which is the point converted to a LatLng. The
					// marker anchor (0.5, 1) then puts the pin's bottom centre on that position.
					float y = event.getY() - _dragMarker.getHeight();
					Point point = new Point((int) x, (int) y);

					Projection projection = _map.getProjection();
					// The projection of the current camera view maps the adjusted pixel to a
					// latitude and longitude.
					LatLng latlng = projection.fromScreenLocation(point);
					MarkerOptions marker = new MarkerOptions()
							.position(
									new LatLng(latlng.latitude, latlng.longitude))
							.draggable(true)
							.anchor(0.5f, 1)
							.icon(BitmapDescriptorFactory
									.fromResource(_markerResource))
							.title(
									mCount > 0 ? getString(R.string.naviermap_placename)
											+ mCount
											: getString(R.string.naviermap_placename));
					_dropMarker = _map.addMarker(marker);
					// Search markers are cleared and the new place is flagged as not stored, so a
					// later save inserts a new row for it.
					cleanSearchResult();
					_isPlaceStored = false;
					// start geocoding task
					new GeocodingTask(PlacePlannerActivity.this, new GeoPoint(
							(int) (latlng.latitude * 1e6),
							(int) (latlng.longitude * 1e6))).execute();

					break;
				}
				// Only ACTION_DROP does any work. Returning true for every event keeps the area
				// accepting the whole drag, including the drop.
				return true;
			}
		});

		_searchTextView = (EditText) findViewById(R.id.search_text);
		_searchTextView.setOnDragListener(new OnDragListener() {

			@Override
			public boolean onDrag(View v, DragEvent event) {
				// Drag-started events go to every visible view, so starting any drag clears the
				// box. Returning false then stops further drag events here, so the pin's text clip
				// cannot be dropped into it.
				_searchTextView.setText("");
				return false;
			}
		});
		_searchButton = (ImageView) findViewById(R.id.search_btn);
		_searchButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// query _searchTextView to SearchPlacesTask
				String query = _searchTextView.getText().toString();
				// Empty or whitespace-only queries are ignored. Results arrive in
				// onSearchPlacesResult.
				if (query.trim().length() > 0) {
					SearchPlacesTask task = new SearchPlacesTask(
							PlacePlannerActivity.this, query);
					task.execute();
				}

			}
		});
		addAdView();
		
		//initialize google map sdk
		try {
			// BitmapDescriptorFactory needs the Maps SDK initialised before marker icons are
			// built. A missing Play services error is ignored.
			MapsInitializer.initialize(this);
		} catch (GooglePlayServicesNotAvailableException e) {
		}

	}

	private void addAdView() {

		// Only lite builds get a banner, placed inside the admob frame. In other builds mAdView
		// and mAdWrapperLayout stay null, which is why destroyAdView and hideAdView check first.
		if (Version.isLite(this)) {
			// Create the adView
			mAdView = new AdView(this, AdSize.BANNER, Admob.MY_AD_UNIT_ID);
			mAdView.setBackgroundColor(Color.BLACK);
			mAdWrapperLayout = (FrameLayout) findViewById(R.id.admob);
			mAdWrapperLayout.addView(mAdView);
		
			// Initiate a generic request to load it with an ad
			mAdView.loadAd(new AdRequest());
		}
	}

	private void destroyAdView() {
		// Releases the banner's resources when the activity is destroyed.
		if (mAdView != null)
			mAdView.destroy();
	}

	private void hideAdView() {
		if (Version.isLite(this)) {
			mAdWrapperLayout.setVisibility(View.GONE);
		}
	}

	private void markerSwitch() {
		// Chooses the icon for the next pin from the plan size: the green pin when the plan holds
		// at least one place, the plain pin when it is empty. The drag image is updated to match.
		if (_planListFragment._placesAdaper._placeList.size() > 0) {
			_markerResource = R.drawable.ic_place_pin_green;

		} else {
			_markerResource = R.drawable.ic_place_pin;

		}
		_dragMarker.setImageResource(_markerResource);

	}

	private boolean initMap() {
		// Returns false when the map fragment has no GoogleMap yet. Otherwise it enables the
		// my-location layer, which provides the getMyLocation fallback used throughout, and
		// installs the marker drag and info-window listeners.
		_map = ((MapFragment) getFragmentManager().findFragmentById(R.id.map))
				.getMap();

		// check if map is created successfully or not
		if (_map != null) {
			_map.setMyLocationEnabled(true);

			_map.setOnMarkerDragListener(new GoogleMap.OnMarkerDragListener() {

				@Override
				public void onMarkerDragStart(Marker marker) {

				}

				@Override
				public void onMarkerDragEnd(Marker marker) {
					// start geocoding
					_dropMarker = marker;
					// A moved pin becomes the drop marker and is geocoded again.
					// onGeocodingComplete finds its Place by marker and refreshes that Place's
					// address and coordinates. The stored flag matters only if the marker is not
					// in the plan yet.
					_isPlaceStored = false;

					new GeocodingTask(PlacePlannerActivity.this, new GeoPoint(
							(int) (_dropMarker.getPosition().latitude * 1e6),
							(int) (_dropMarker.getPosition().longitude * 1e6)))
							.execute();

				}

				@Override
				public void onMarkerDrag(Marker marker) {

				}
			});

			_map.setOnInfoWindowClickListener(new GoogleMap.OnInfoWindowClickListener() {

				@Override
				public void onInfoWindowClick(Marker marker) {
					// Tapping the info window of a marker already in the plan does nothing. Any
					// other marker, such as a search result, is copied as a new draggable plan pin
					// at the same position.
					if (markerExist(marker)) {
						return;
					}

					int res;
					// Same icon rule as markerSwitch: the plain pin while the plan is empty, the
					// green pin otherwise.
					if (_planListFragment._placesAdaper._placeList.size() == 0)
						res = R.drawable.ic_place_pin;
					else
						res = R.drawable.ic_place_pin_green;
					
					MarkerOptions markerWithStyle = new MarkerOptions()
							.position(
									new LatLng(
											marker.getPosition().latitude,
											marker.getPosition().longitude))
							.draggable(true)
							.anchor(0.5f, 1)
							.icon(BitmapDescriptorFactory
									.fromResource(res))
							.title(
									mCount > 0 ? getString(R.string.naviermap_placename)
											+ mCount
											: getString(R.string.naviermap_placename));

					_dropMarker = _map.addMarker(markerWithStyle);
					_isPlaceStored = false;
					// The tapped marker's title becomes the new Place's name when geocoding
					// completes, instead of a numbered default.
					mPlaceName = marker.getTitle();
					new GeocodingTask(PlacePlannerActivity.this, new GeoPoint(
							(int) (_dropMarker.getPosition().latitude * 1e6),
							(int) (_dropMarker.getPosition().longitude * 1e6)))
							.execute();
					// Clearing the search markers also removes a tapped search marker, while the
					// plan copy added above stays on the map.
					cleanSearchResult();

				}

				// Checks the tapped marker for equality against the marker of every Place in the
				// plan.
				private boolean markerExist(Marker marker) {
					// find if exist
					for (Place p : _planListFragment._placesAdaper._placeList)
						if (p.marker.equals(marker))
							return true;
					return false;
				}
			});

			return true;
		}
		return false;
	}

	/**
	 * clean results of searching result
	 */
	private void cleanSearchResult() {
		// The list is null until a search returns results. Each marker in it is removed from the
		// map.
		if (_searchResult != null && _searchResult.size() > 0) {
			for (Marker m : _searchResult) {
				m.remove();
			}
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		// 123 matches the request code used to start voice recognition. The recognised text under
		// "result" runs the same place search as the search button.
		if (requestCode == 123 && resultCode == RESULT_OK) {

			String query = data.getExtras().getString("result");

			SearchPlacesTask task = new SearchPlacesTask(
					PlacePlannerActivity.this, query);
			task.execute();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Registering here and unregistering in onPause ties location broadcasts to the foreground
		// lifetime.
		LocalBroadcastManager.getInstance(this).registerReceiver(
				_MessageReceiver,
				new IntentFilter("EXTRA_ONLOCATIONCHANGE"));

		Utility.requestLocationServiceUpdate(this);

	}

	@Override
	public void onDestroy() {
		destroyAdView();
		super.onDestroy();
	}

	@Override
	protected void onPause() {
		super.onPause();
		// When the activity leaves the foreground, the shared database helper is closed and
		// location updates are stopped.
		MyDBOpenHelper.closeDb();
		LocalBroadcastManager.getInstance(this).unregisterReceiver(
				_MessageReceiver);
		Utility.requestLocationServiceStop(this);

	}

	/*
	 * MENU
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.activity_placeplanner, menu);
		return true;
	}

	/**
	 * Event handler of menu.
	 **/
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		boolean handled = true;
		// handled stays true for every item except menu_go, where it takes startNavigation's
		// result.
		if (item.getItemId() == R.id.menu_plan) {
			toggle();
		} else if (item.getItemId() == R.id.menu_go) {
			handled = startNavigation();
		} else if (item.getItemId() == R.id.menu_clean) {
			cleanSearchResult();
		} else if (item.getItemId() == R.id.menu_save) {
			// Saves the destination, which is the last plan entry, with the favourite flag set to
			// 1. An empty plan saves nothing.
			if (_planListFragment._placesAdaper._placeList.size() != 0)
				storeDestination2db(1);

		}  else if (item.getItemId() == R.id.menu_place) {
			// The icon is refreshed before the chooser opens, so a chosen place uses the pin
			// colour for the current plan size.
			markerSwitch();
			PlaceChooserDialog dialog = new PlaceChooserDialog();
			dialog.setOnPlaceChoosedListener(new PlaceChooserDialog.OnPlaceChoosedListener() {

				@Override
				public void OnClick(String name, double lat, double lng, String addr) {
					hideAdView();
					MarkerOptions marker = new MarkerOptions()
							.position(
									new LatLng(lat,lng))
							.draggable(true)
							.anchor(0.5f, 1)
							.icon(BitmapDescriptorFactory.fromResource(_markerResource))
							.title(name);
					_dropMarker = _map.addMarker(marker);
					mPlaceName = name;
					// Chosen places count as already stored, so saving updates their existing row
					// instead of inserting one.
					_isPlaceStored = true ;
					new GeocodingTask(PlacePlannerActivity.this, new GeoPoint(
							(int) (lat * 1e6),
							(int) (lng * 1e6))).execute();
					
					
				}
				
			});
			dialog.show(getFragmentManager(), "");
		} else if (item.getItemId() == R.id.menu_help) {
			 HelpDialog dialog = new HelpDialog();
			 dialog.show(getFragmentManager(), null);
		} else if (item.getItemId() == android.R.id.home) {
			// start home activity
			Intent it = new Intent(this, HomeActivity.class);
			startActivity(it);
		}
		return handled;
	}

	private boolean startNavigation() {

		// Needs at least one place and a route JSON. An empty plan shows an alert but still
		// reports the item handled, while a missing route shows a toast and returns false.
		if (_planListFragment._placesAdaper._placeList.size() == 0) {
			showAlert(getString(R.string.naviermap_destnotset));
			return true;
		}

		else if (_rawJsonResult == null) {

			Toast.makeText(this,
					getString(R.string.navierdesinfo_routenotfound),
					Toast.LENGTH_LONG).show();
			return false;
		}

		else {
			// Without a preset layout from the intent, the user picks a panel first, and
			// RunTimeActivity is launched from the chooser callback. With a preset layout, it is
			// launched directly below.
			if (!getIntent().hasExtra(EXTRA_LAYOUT)) {

				PanelChooserDialog dialog = new PanelChooserDialog();
				dialog.setOnPanelChooserListener(new PanelChooserDialog.OnPanelChooserListener() {
					@Override
					public void onPanelChoosed(LayoutItem panelLayout) {
						try {
							Intent it = new Intent(PlacePlannerActivity.this,
									RunTimeActivity.class);

							Bundle bundle = new Bundle();
							bundle.putSerializable(EXTRA_LAYOUT, panelLayout);

							// Waypoints are sent in plan order as a JSON string, so the last one
							// is the destination. The start position and the raw route JSON are
							// added to the same bundle.
							ArrayList<Latlng> latlngList = new ArrayList<Latlng>();
							for (Place place : _planListFragment._placesAdaper._placeList) {
								latlngList.add(new Latlng(place.latitude,
										place.longitude));
							}
							String dest = DirectionPlan
									.wayPointToJsonString(latlngList);
							bundle.putString("dest", dest);
							// As below, the broadcast fix stands in while the map has no location.
							Location curr = _map.getMyLocation() != null ? _map.getMyLocation()
									: currentBestLocation;
							bundle.putSerializable("curr", new Latlng(curr.getLatitude(),
									curr.getLongitude()));
							bundle.putString("route", _rawJsonResult);
							it.putExtras(bundle);
							startActivity(it);
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				});
				dialog.setFilter(2);
				dialog.show(getFragmentManager(), "");

			} else if (currentBestLocation == null && _map.getMyLocation() == null) {
				// A preset layout still needs a position. Here the map's my-location is preferred
				// over the broadcast fix, which is the reverse of the order used by voice search.
				Toast.makeText(
						PlacePlannerActivity.this,
						getString(R.string.naviersearchresult_positionfail),
						Toast.LENGTH_LONG).show();
			} else {

				Latlng curLatlng;
				if (_map.getMyLocation() == null) {
					 curLatlng = new Latlng(
							currentBestLocation.getLatitude(),
							currentBestLocation.getLongitude());
				}
				else
				{
					 curLatlng = new Latlng(_map
								.getMyLocation().getLatitude(), _map
								.getMyLocation().getLongitude());
				}
				try {

					Intent it = new Intent(PlacePlannerActivity.this,
							RunTimeActivity.class);

					Bundle bundle = new Bundle();
					bundle.putSerializable(
							EXTRA_LAYOUT,
							getIntent().getSerializableExtra(EXTRA_LAYOUT));

					ArrayList<Latlng> latlngList = new ArrayList<Latlng>();
					for (Place place : _planListFragment._placesAdaper._placeList) {
						latlngList.add(new Latlng(place.latitude,
								place.longitude));
					}
					String dest = DirectionPlan
							.wayPointToJsonString(latlngList);
					bundle.putString("dest", dest);
					bundle.putSerializable("curr", curLatlng);
					bundle.putString("route", _rawJsonResult);
					it.putExtras(bundle);
					startActivity(it);
				} catch (JSONException e) {

					e.printStackTrace();
				}

			}
			// Reached on both layout paths, even when the panel chooser has only just opened. The
			// destination is therefore recorded, as not a favourite, before navigation actually
			// starts.
			storeDestination2db(0);
			return true;
		}
	}

	private void storeDestination2db(int isFaverite) {
		// Only the last plan entry is saved. Both callers first check that the plan is not empty,
		// which get(size - 1) requires.
		SQLiteDatabase db = MyDBOpenHelper.getDb(this);
		Place destination = _planListFragment._placesAdaper._placeList
				.get(_planListFragment._placesAdaper._placeList.size() - 1);

		ContentValues values = new ContentValues();
		// Insert or update
		if (!destination.isStroed) {
			// A place not yet stored gets the current time as its timestamp, and a fingerprint
			// made by joining the string forms of that timestamp, its latitude and its longitude.
			destination.timestamp = System.currentTimeMillis();
			destination.fingerprint = String.valueOf(destination.timestamp)
					+ String.valueOf(destination.latitude)
					+ String.valueOf(destination.longitude);

			values.put("place_name", destination.name);
			values.put("address", destination.address);
			values.put("description", destination.description);
			values.put("latitude", destination.latitude);
			values.put("longitude", destination.longitude);
			values.put("isfavorite", isFaverite);
			values.put("timestamp", destination.timestamp);
			values.put("fingerprint", destination.fingerprint);

			try {
				// SQLiteDatabase.insert returns the new row id, or -1 on failure. That value
				// becomes the place's id for the sync record.
				destination.id = db.insert("myplaces", // table
						null, // NULL_COLUMN_HACK
						values);
			} catch (Exception e) {
				e.printStackTrace();
			}

		} else {
			// Check exist record
			String[] colum = { "_ID", "fingerprint" };
			String[] args = {};
			// new BigDecimal writes the double timestamp as its exact decimal, so 1700000000000.0
			// becomes the literal 1700000000000 in the where clause.
			String where = "timestamp = " + new BigDecimal(destination.timestamp);
			// A place from the intent or the chooser has no timestamp yet, so its row is found
			// by its position.
			if (destination.timestamp == 0) {
				where = "latitude = ? AND longitude = ?";
				args = new String[] { String.valueOf(destination.latitude),
						String.valueOf(destination.longitude) };
			}

			Cursor csr = db.query("myplaces", // The database to query
					colum, // The columns to return from the query
					where, // WHERE
					args, // Members of WHERE
					"", // Group by
					"", // Filter by row groups
					""); // Sort order

			// When a row matches, its id and fingerprint are adopted from the first match, and
			// only the name and a fresh timestamp are written back. With no match, nothing is
			// written to myplaces.
			if (csr.getCount() > 0) {
				csr.moveToFirst();
				int id = csr.getInt(0);
				destination.id = id;
				destination.fingerprint = csr.getString(1);
				double timemillis= System.currentTimeMillis();
				destination.timestamp = timemillis;
				
				values.put("place_name", destination.name);
				values.put("timestamp", timemillis);
				
				try {
				db.update("myplaces", // table
						values, "_ID" + "=?", new String[] { Integer
								.toString(id) });
				
				} catch (Exception e) {
					e.printStackTrace();
				}

				
				
			}
			csr.close();
		}

		// isStroed still holds its value from before this call. That chooses "new" after an insert
		// and "modified" after an update, and it becomes true only after this point.
		if (!destination.isStroed) {
			putSyncState(String.valueOf(destination.id), "new",
					destination.fingerprint);
		} else {
			putSyncState(String.valueOf(destination.id), "modified",
					destination.fingerprint);
		}
		destination.isStroed = true;
	}

	/**
	 * Put Sync State
	 * 
	 * @param placeId
	 * @param state
	 * @param fingerprint
	 */
	private void putSyncState(String placeId, String state, String fingerprint) {

		// Adds one syncstate row per save, holding the place id as text, the word new or modified,
		// and the fingerprint.
		SQLiteDatabase db = MyDBOpenHelper.getDb(this);
		ContentValues values = new ContentValues();
		values.put("place_id", placeId);
		values.put("sync_state", state);
		values.put("fingerprint", fingerprint);
		db.insert("syncstate", null, values);
		db.close();
	}

	/**
	 * Shows a simple alert dialog with the given message.
	 */
	private void showAlert(String status) {
		AlertDialog.Builder dialog = new AlertDialog.Builder(
				PlacePlannerActivity.this);
		dialog.setMessage(status)
				.setPositiveButton(
						getString(R.string.naviernaviconfigure_ok), null)
				.setIcon(android.R.drawable.ic_dialog_alert);
		dialog.create().show();
	}

	/**
	 * Shadow the same size as the pin image and drawn as the view itself, with the touch point
	 * moved so the pin appears above the finger rather than under it.
	 */
	private class MyDragShadowBuilder extends View.DragShadowBuilder {

		// The view the drag shadow is drawn from
		View _view;

		// Constructor
		public MyDragShadowBuilder(View v) {

			// Stores the View parameter passed to myDragShadowBuilder.
			super(v);
			_view = v;

		}

		// Defines a callback that sends the drag shadow dimensions and touch
		// point back to the
		// system.
		@Override
		public void onProvideShadowMetrics(Point size, Point touch) {
			// Defines local variables
			int width;
			int height;

			// Sets the width of the shadow to the width of the original View
			width = _view.getWidth();

			// Sets the height of the shadow to the height of the original View
			height = _view.getHeight();

			// Sets the size parameter's width and height values. These get back
			// to the system
			// through the size parameter.
			size.set(width, height);

			// Sets the touch point horizontally centered and twice the shadow
			// height below its top, so the shadow is shown above the finger
			touch.set(width / 2, height * 2);
		}

		// Defines a callback that draws the drag shadow in a Canvas that the
		// system constructs
		// from the dimensions passed in onProvideShadowMetrics().
		@Override
		public void onDrawShadow(Canvas canvas) {
			// Delegates to the default drawing, which renders the view unchanged inside the shadow
			// bounds.
			super.onDrawShadow(canvas);
		}
	}

	/*
	 * Handlers
	 */
	@Override
	public void onGeocodingComplete(boolean result, String addrText) {

		// On success the address text becomes the drop marker's snippet, and the plan is searched
		// for the Place that owns that marker.
		if (result) {
			Place existedPlace = null;
			// find placeList if exist
			for (Place p : _planListFragment._placesAdaper._placeList)
				if (p.marker.equals(_dropMarker)) {
					existedPlace = p;
					break;
				}

			_dropMarker.setSnippet(addrText);
			// For a new marker, a Place is built from it and appended to the plan. Its name is
			// mPlaceName if set; otherwise it is a numbered default, where mCount 0 gives the bare
			// name and mCount 2 gives the name followed by 2, and then mCount is incremented.
			if (existedPlace == null) {

				// create Location Object
				Place place = new Place();
				place.address = addrText;
				place.description = addrText;
				place.latitude = _dropMarker.getPosition().latitude;
				place.longitude = _dropMarker.getPosition().longitude;
				place.isStroed = _isPlaceStored;
				if (mPlaceName != null) {
					place.name = mPlaceName;
					mPlaceName = null;
				} else {
					place.name = mCount > 0 ? getString(R.string.naviermap_placename)
							+ mCount : getString(R.string.naviermap_placename);
					mCount++;
				}

				place.marker = _dropMarker;
				_planListFragment._placesAdaper.addPlace(place);

				
			} else {
				// For a marker already in the plan, such as a dragged pin, only the address,
				// description, coordinates and marker are refreshed; the name and stored flag keep
				// their values.
				existedPlace.address = addrText;
				existedPlace.description = addrText;
				existedPlace.latitude = _dropMarker.getPosition().latitude;
				existedPlace.longitude = _dropMarker.getPosition().longitude;
				existedPlace.marker = _dropMarker;

			}

			// With no position from either source, no route is requested, and the early return
			// also skips the list refresh at the end of this method.
			if (currentBestLocation == null && _map.getMyLocation() == null) {
				Toast.makeText(
						PlacePlannerActivity.this,
						getString(R.string.naviersearchresult_positionfail),
						Toast.LENGTH_LONG).show();
				return;
			} else {
				// request a route through all places

				Latlng currentLoc;
				if (_map.getMyLocation() == null) {
					currentLoc = new Latlng(
							currentBestLocation
									.getLatitude(),
							currentBestLocation
									.getLongitude());
				} else {
					currentLoc = new Latlng(_map.getMyLocation()
							.getLatitude(), _map.getMyLocation()
							.getLongitude());
				}
				ArrayList<Latlng> wayPoint = new ArrayList<Latlng>();
				for (Place place : _planListFragment._placesAdaper._placeList) {
					wayPoint.add(new Latlng(place.latitude, place.longitude));
				}

				// The route starts at the current position and passes every plan place in list
				// order. The result arrives in onDirectionTaskComplete.
				new DirectionTask(this, this, currentLoc,
						0, wayPoint).execute();
				// toggle shows or hides the plan menu, so each successful geocode with a position
				// flips it.
				toggle();
				markerSwitch();
			}
		} else {
			Toast.makeText(this, getString(R.string.naviersearchresult_searchfail),
					Toast.LENGTH_SHORT).show();
		}
		// Refreshes the plan list after a failed geocode, or after a successful one when a
		// position was available.
		_planListFragment._placesAdaper.notifyDataSetChanged();
		_planListFragment._placesAdaper.notifyDataSetInvalidated();

	}

	@Override
	public void onDirectionTaskComplete(Boolean result, String rawJsonFile,
			String status) {
		// The previous route line is removed whatever the result, so a failed request leaves none
		// of this activity's routes on the map.
		if (_routePolygon != null) {
			_routePolygon.remove();
		}

		if (result) {

			_rawJsonResult = rawJsonFile;
			_polylineOptions = new PolylineOptions();
			_polylineOptions.color(Color.RED);
			try {
				JSONObject jSonObject = new JSONObject(rawJsonFile);

				// Only the first route is used. Legs run from the position to the first place,
				// then from the first place to the second, and so on, so leg i's distance text
				// goes to plan entry i.
				JSONArray legs = jSonObject.getJSONArray("routes")
						.getJSONObject(0).getJSONArray("legs");
				for (int i = 0; i < legs.length(); i++) {

					String strLegDistatance;
					strLegDistatance = legs.getJSONObject(i)
							.getJSONObject("distance").getString("text");

					_planListFragment._placesAdaper._placeList.get(i).legDistance = strLegDistatance;

					JSONArray steps = legs.getJSONObject(i).getJSONArray(
							"steps");

					// Each step's encoded polyline is decoded and appended, so the whole route
					// becomes one red line drawn in order.
					for (int j = 0; j < steps.length(); j++) {
						String points = (steps.getJSONObject(j)
								.getJSONObject("polyline").getString("points"));
						addPolyLine(points);

					}
				}

				_routePolygon = _map.addPolyline(_polylineOptions);

				Toast.makeText(PlacePlannerActivity.this,
						getString(R.string.navierpanel_replan), Toast.LENGTH_SHORT)
						.show();

				_planListFragment._placesAdaper.notifyDataSetChanged();
				_planListFragment._placesAdaper.notifyDataSetInvalidated();

			} catch (JSONException e) {
				e.printStackTrace();

			}
		} else {
			// Clearing the JSON makes startNavigation refuse until a later route succeeds. The
			// task's status is appended to the toast.
			_rawJsonResult = null;

			Toast.makeText(
					PlacePlannerActivity.this,
					getString(R.string.navierdesinfo_routenotfound) + " ("
							+ status + ")", Toast.LENGTH_LONG).show();

		}
	}

	@Override
	public void onPlanSequenceChange() {
		// Called when the plan order changes. It requests a new route in the new order and redraws
		// every plan marker, giving the last one the plain destination pin and the others the
		// green pin.
		Latlng currentLoc;
		if (currentBestLocation == null && _map.getMyLocation() == null) {
			Toast.makeText(
					PlacePlannerActivity.this,
					getString(R.string.naviersearchresult_positionfail),
					Toast.LENGTH_LONG).show();
		} else {
			if (_map.getMyLocation() == null) {
				currentLoc = new Latlng(
						currentBestLocation.getLatitude(),
						currentBestLocation.getLongitude());
			} else {
				currentLoc = new Latlng(_map.getMyLocation().getLatitude(),
						_map.getMyLocation().getLongitude());
			}
			ArrayList<Latlng> wayPoint = new ArrayList<Latlng>();
			for (Place place : _planListFragment._placesAdaper._placeList) {
				wayPoint.add(new Latlng(place.latitude, place.longitude));
			}

			new DirectionTask(this, this, currentLoc,
					0, wayPoint).execute();

			for (int i = 0; i < _planListFragment._placesAdaper._placeList.size(); i++) {
				int res;
				Place place = _planListFragment._placesAdaper._placeList.get(i);

				if (i == _planListFragment._placesAdaper._placeList.size() - 1)
					res = R.drawable.ic_place_pin;
				else
					res = R.drawable.ic_place_pin_green;

				MarkerOptions markerWithStyle = new MarkerOptions()
						.position(new LatLng(place.latitude, place.longitude))
						.draggable(true).anchor(0.5f, 1)
						.icon(BitmapDescriptorFactory.fromResource(res))
						.snippet(place.address).title(place.name);

				// The old marker is removed and replaced, and the Place keeps the new marker so
				// later lookups by marker still find it.
				place.marker.remove();
				place.marker = _map.addMarker(markerWithStyle);
			}
			markerSwitch();
		}
	}

	@Override
	public void onNavigationConfigChange() {
		Latlng currentLoc;
		// Re-routes through the unchanged waypoints when navigation settings change. An empty plan
		// requests nothing.
		if (currentBestLocation == null && _map.getMyLocation() == null) {
			Toast.makeText(
					PlacePlannerActivity.this,
					getString(R.string.naviersearchresult_positionfail),
					Toast.LENGTH_LONG).show();
		} else {

			if (_map.getMyLocation() == null) {
				currentLoc = new Latlng(
						currentBestLocation.getLatitude(),
						currentBestLocation.getLongitude());
			} else {
				currentLoc = new Latlng(_map.getMyLocation().getLatitude(),
						_map.getMyLocation().getLongitude());
			}
			ArrayList<Latlng> wayPoint = new ArrayList<Latlng>();
			for (Place place : _planListFragment._placesAdaper._placeList) {
				wayPoint.add(new Latlng(place.latitude, place.longitude));
			}

			// The icon refresh happens only together with a route request.
			if (wayPoint.size() > 0) {
				new DirectionTask(this, this, currentLoc,
						0, wayPoint).execute();
				markerSwitch();
			}
		}
	}

	@Override
	public void onPlaceRemove() {
		try {

			// With places left, the route is requested again through them. With none left, the
			// route line is removed and the map is cleared.
			if (_planListFragment._placesAdaper._placeList.size() > 0) {
				Latlng currentLoc;
				if (currentBestLocation == null && _map.getMyLocation() == null) {
					Toast.makeText(
							PlacePlannerActivity.this,
							getString(R.string.naviersearchresult_positionfail),
							Toast.LENGTH_LONG).show();
					return;
				} else {
					if (_map.getMyLocation() == null) {
						currentLoc = new Latlng(
								currentBestLocation
										.getLatitude(),
								currentBestLocation
										.getLongitude());
					} else {
						currentLoc = new Latlng(_map
								.getMyLocation().getLatitude(),
								_map.getMyLocation()
										.getLongitude());
					}
					ArrayList<Latlng> wayPoint = new ArrayList<Latlng>();
					for (Place place : _planListFragment._placesAdaper._placeList) {
						wayPoint.add(new Latlng(place.latitude,
								place.longitude));
					}
					new DirectionTask(this, this,
							currentLoc, 0, wayPoint)
							.execute();
				}
			} else {

				if (_routePolygon != null)
					_routePolygon.remove();
				// clear removes every marker and line on the map, search markers included.
				_map.clear();
			}
			markerSwitch();
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	private void addPolyLine(String poly) {
		// Utility.decodePoly expands one step's encoded string into points, which are appended in
		// order to the current route options.
		List<Latlng> decodeList = Utility.decodePoly(poly);
		for (Latlng l : decodeList) {
			_polylineOptions.add(new LatLng(l.getLat(), l.getLng()));
		}

	}

	@Override
	public void onSearchPlacesResult(Boolean result, ArrayList<Place> searchResult) {

		// A false result and an empty result list both end in the search-failed toast.
		if (result) {
			if (searchResult.size() > 0) {

				// The {N} placeholder in the message is replaced by the count, for example 3 when
				// three places were found.
				Toast.makeText(
						PlacePlannerActivity.this,
						getString(R.string.naviermap_nplacesfound).replace("{N}",
								String.valueOf(searchResult.size())),
						Toast.LENGTH_LONG).show();

				// Markers from the previous search are removed before the new list replaces the
				// old one.
				cleanSearchResult();
				_searchResult = new ArrayList<Marker>();

				for (Place place : searchResult) {
					// Search markers are red and cannot be dragged. Tapping one's info window
					// copies it into the plan.
					MarkerOptions markerWithStyle = new MarkerOptions()
							.position(new LatLng(place.latitude, place.longitude))
							.draggable(false)
							.anchor(0.5f, 1)
							.icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_marker_pin_red))
							.snippet(place.address).title(place.name);
					Marker marker = _map.addMarker(markerWithStyle);
					_searchResult.add(marker);

				}

				// calculate nearest result
				Location origin = currentBestLocation != null ? currentBestLocation
						: _map.getMyLocation();
				// The nearest result is measured from the broadcast fix first, then from the map's
				// my-location; with neither, the camera does not move.
				if (searchResult.size() > 0 && origin != null) {
					Place nearst = null;
					double distance = 0;
					for (Place p : searchResult) {
						double currmetric = 0;
						// The score is the sum of the absolute latitude and longitude differences
						// in degrees. A place 0.01 north and 0.02 east scores 0.03 and beats one
						// 0.04 north, which scores 0.04.
						currmetric = Math.abs(p.latitude
								- origin.getLatitude())
								+ Math.abs(p.longitude
										- origin.getLongitude());

						// The first place sets the starting minimum. Only a strictly smaller score
						// replaces it, so a tie keeps the earlier place.
						if (nearst == null) {
							nearst = p;
							distance = currmetric;
						} else if (currmetric < distance) {
							distance = currmetric;
							nearst = p;
						}
					}
					// The camera animates to the nearest result at zoom 12 with no tilt.
					CameraPosition camPos = CameraPosition
							.builder()
							.zoom(12)
							.tilt(0)
							.target(new LatLng(nearst.latitude,
									nearst.longitude)).build();

					CameraUpdate camUpd = CameraUpdateFactory
							.newCameraPosition(camPos);

					_map.animateCamera(camUpd);
				}

			} else {
				Toast.makeText(PlacePlannerActivity.this,
						getString(R.string.naviersearchresult_searchfail),
						Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, getString(R.string.naviersearchresult_searchfail),
					Toast.LENGTH_SHORT).show();
		}

	}

	@Override
	public void onGo() {
		// Same path as the go menu item, started from the plan list, with the result ignored.
		startNavigation();

	}

}
