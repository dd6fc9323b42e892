/*
 * Lets the user pick a destination on a tiled map, fetch a driving, cycling or walking route to it
 * from the current GPS fix, and hand that route to RunTimeActivity. Candidate places come from a
 * text or voice search around the map centre, the saved-place dialog, a long press on the map or a
 * destination passed in the launching intent; each source rewrites the shared mSearchResults list,
 * which feeds both the red map markers and the swipeable result cards. A card's Go button opens
 * the plan frame, which asks the direction task for a route and lists it; the row's start button
 * saves the place and launches navigation. Location updates run only between onStart and onStop
 * and keep mCurrentLocation, the green marker and the accuracy circle current. onCreate must call
 * bindMap before bindView because the view listeners and the map listener both use mapView, vPager
 * and the adapters.
 */
package idv.xunqun.navier.v2;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.speech.RecognizerIntent;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.view.ViewPager.OnPageChangeListener;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.EditorInfo;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.bugsense.trace.BugSenseHandler;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.maps.model.LatLng;
import com.nutiteq.MapView;
import com.nutiteq.components.Components;
import com.nutiteq.components.MapPos;
import com.nutiteq.geometry.Line;
import com.nutiteq.geometry.Marker;
import com.nutiteq.geometry.VectorElement;
import com.nutiteq.log.Log;
import com.nutiteq.projections.EPSG3857;
import com.nutiteq.projections.Projection;
import com.nutiteq.rasterdatasources.HTTPRasterDataSource;
import com.nutiteq.rasterdatasources.RasterDataSource;
import com.nutiteq.rasterlayers.RasterLayer;
import com.nutiteq.style.LineStyle;
import com.nutiteq.style.MarkerStyle;
import com.nutiteq.style.PointStyle;
import com.nutiteq.style.StyleSet;
import com.nutiteq.ui.DefaultLabel;
import com.nutiteq.ui.Label;
import com.nutiteq.ui.MapListener;
import com.nutiteq.utils.UnscaledBitmapLoader;
import com.nutiteq.vectorlayers.GeometryLayer;
import com.nutiteq.vectorlayers.MarkerLayer;

import idv.xunqun.navier.MyDBOpenHelper;
import idv.xunqun.navier.PreferencesHandler;
import idv.xunqun.navier.R;
import idv.xunqun.navier.Version;
import idv.xunqun.navier.content.Latlng;
import idv.xunqun.navier.content.LayoutItem;
import idv.xunqun.navier.http.HereMapDirectionTask;
import idv.xunqun.navier.http.HereMapDirectionTask.HereMapDirectionTaskListener;
import idv.xunqun.navier.http.PlaceSearchTask;
import idv.xunqun.navier.http.PlaceSearchTask.OnPlaceSearchListener;
import idv.xunqun.navier.http.SyncPlaceTask;
import idv.xunqun.navier.http.SyncPlaceTask.SyncPlaceHandler;
import idv.xunqun.navier.v2.content.DirectionRoute;
import idv.xunqun.navier.v2.content.MyLocationCircle;
import idv.xunqun.navier.v2.content.Place;
import idv.xunqun.navier.v2.dialog.IntroListDialog;
import idv.xunqun.navier.v2.dialog.PanelChooserDialog;
import idv.xunqun.navier.v2.dialog.PanelChooserDialog.OnPanelChooserListener;
import idv.xunqun.navier.v2.dialog.PlaceChooserDialog;
import idv.xunqun.navier.v2.dialog.PlaceChooserDialog.OnPlaceChoosedListener;
import idv.xunqun.navier.v2.dialog.SimpleNaviConfigDialog;
import idv.xunqun.navier.v2.dialog.SimpleNaviConfigDialog.NaviConfigDialogListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 路線計畫畫面
 * 
 */
@TargetApi(Build.VERSION_CODES.HONEYCOMB_MR2)
public class PlanNutiteqActivity extends FragmentActivity {

    /**
     * Intent extra key for the panel layout that the next screen should use; when it is absent,
     * startNavigation asks the user to choose one first.
     */
    public final static String EXTRA_LAYOUT = "layout";
    /**
     * Intent extra key for a Latlng destination; onCreate turns it into a single search result and
     * centres the map on it.
     */
    public final static String EXTRA_DESTINATION = "destination";

    // Property
    private ImageButton vMyLoc;
    /**
     * Search keyword box; its text is read by doSearch and cleared after a search that finds at
     * least one place.
     */
    private EditText vSearchStr;
    private ImageButton vSearchBtn;
    private ImageButton vMicBtn;
    private ImageButton vPlaceBtn;
    /**
     * Pager of result cards; each page index matches the same index in mSearchResults, and
     * selecting a page recentres the map on that place.
     */
    private ViewPager vPager;
    private SlidePagerAdapter mPagerAdapter;
    private ImageButton vHelpBtn;
    private ScrollView vHelpFrame;
    private ImageButton vMode1, vMode2, vMode3;
    /**
     * Spinner shown in place of vSearchBtn while a place search runs.
     */
    private ProgressBar vSearchProgress;
    /**
     * Route plan panel, hidden while no destination is being planned; onBackPressed closes it
     * before the result pager.
     */
    private LinearLayout vPlanFrame;
    private ImageButton vShowRoute;
    private TextView vFrom, vTo, vFromV, vToV;
    private ListView vRouteList;
    /**
     * Adapter over mRouteList for the plan panel's route rows.
     */
    private RouteListAdapter mRouteListAdapter;

    /**
     * Focus animation length in milliseconds.
     */
    private final int _AnimationTime = 500;
    /**
     * Display width in pixels, set in onStart by getScreenDimension; doSearch halves it to find
     * the horizontal screen centre.
     */
    private int mWidth;
    /**
     * Display height in pixels, set alongside mWidth and halved in doSearch for the vertical
     * centre.
     */
    private int mHeight;
    /**
     * Request code that onActivityResult uses to recognise the speech recognizer's reply.
     */
    private final int VOICE_RECOGNITION_REQUEST_CODE = 0;
    /**
     * Zoom level applied whenever the map jumps to a chosen search result.
     */
    private final int ZOOM_STREET_LEVEL = 14;

    private PreferencesHandler mPref;

    /**
     * Place whose Go button was pressed last; the mode buttons and the config dialog plan again to
     * it, and route summaries fall back to its name.
     */
    protected Place mChoosedPlace;

    /**
     * Current candidate places, shared by the pager adapter, the marker layer and the map
     * listener; every search source clears or replaces it and then notifies mPagerAdapter.
     */
    protected List<Place> mSearchResults = new ArrayList<Place>();

    /**
     * Routes shown in the plan panel; showPlanFrame empties it and the direction callback replaces
     * it with a new list holding one route.
     */
    protected ArrayList<DirectionRoute> mRouteList = new ArrayList<DirectionRoute>();

    /**
     * Latest fix from any enabled provider, or null before the first fix; routing and navigation
     * need it, and onDestroy stores it as the next start position.
     */
    protected Location mCurrentLocation;

    /**
     * Destination of the route being planned; the start button saves it and sends its coordinates
     * to the navigation screen.
     */
    private Place mSelectedDest;

    /**
     * Index of the highlighted route row; it starts at 0, so the first row is marked until the
     * user picks another.
     */
    public int mSelectedRoute;

    // Map
    private MapView mapView;
    /**
     * Declared but not assigned here; bindMap uses a local layer of the same name.
     */
    private RasterLayer mapLayer;
    private AdView mAdView;

    // Marker
    private MarkerLayer markerLayer;
    /**
     * Listener created by initGps and removed by deinitGps, so a new one exists for each
     * start/stop cycle.
     */
    private LocationListener locationListener;
    // My location
    private boolean mIsMapSetup = false;
    /**
     * Layer holding the accuracy circle; it is created in onStart and removed in onStop, so it
     * exists only while the screen is visible.
     */
    private GeometryLayer locationLayer;
    /**
     * Layer for the green own-position marker, created lazily on the first fix.
     */
    protected MarkerLayer myLocLayer;
    protected Marker mMyLocationMarker;
    /**
     * Layer for a drawn route line, created on first use by addLineToRoute and cleared before each
     * new line.
     */
    private GeometryLayer mGeomLayer;
    /**
     * Line style built together with mGeomLayer and reused for every later route line.
     */
    private StyleSet<LineStyle> mLineStyleSet;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Sets up the map first and the views second, then handles an optional destination passed
        // in by another screen, and adds the banner ad last.
        super.onCreate(savedInstanceState);
        // Starts the crash-report session that onDestroy closes.
        BugSenseHandler.initAndStartSession(this, "YOUR_BUGSENSE_API_KEY");
        this.setContentView(R.layout.activity_plan_nutiteq);
        mPref = new PreferencesHandler(this);

        // Must run before bindView, whose listeners and the map listener dereference mapView.
        bindMap();
        bindView();

        // transaction from other activity
        try {

            // A launch without extras throws here and falls into the catch below, so the screen
            // simply opens with no preselected place.
            if (getIntent().getExtras().containsKey(EXTRA_DESTINATION)) {
                // Set before any fix arrives so the first GPS update does not pull the map away
                // from the passed destination.
                mIsMapSetup = true;
                Latlng latlng = (Latlng) getIntent().getExtras().getSerializable(
                        EXTRA_DESTINATION);

                Place place = new Place();
                place.name = latlng.getName();
                place.latitude = latlng.getLat();
                place.longitude = latlng.getLng();
                place.address = "";

                // Rebuilds the results as one place with an empty address, the same single-result
                // pattern used by the saved-place dialog and the long-press handler.
                if (mSearchResults != null)
                    mSearchResults.clear();
                else
                    mSearchResults = new ArrayList<Place>();
                mSearchResults.add(place);

                // The adapter must learn of the new list before the pager is shown and moved to
                // page 0.
                mPagerAdapter.notifyDataSetChanged();
                showResultToMap();
                showPager();
                vPager.setCurrentItem(0);
                // Converts WGS84 longitude and latitude into the map's base projection, then
                // animates there over _AnimationTime milliseconds.
                mapView.setFocusPoint(
                        mapView.getLayers().getBaseProjection()
                                .fromWgs84(place.longitude, place.latitude), _AnimationTime);
            }
        } catch (Exception e) {
            // Activity error
            e.printStackTrace();
        }

        // Runs after bindView, so the earlier hidePager call found no ad view to show; from here
        // on the pager and the banner toggle each other.
        addAdView();
    }

    @Override
    protected void onDestroy() {

        // Closes the session started in onCreate.
        BugSenseHandler.closeSession(this);

        // Save the map position
        if (mCurrentLocation != null) {
            // Stored as floats so bindMap can centre a fresh map on the last known position.
            mPref.setPREF_LATEST_LAT((float) mCurrentLocation.getLatitude());
            mPref.setPREF_LATEST_LNG((float) mCurrentLocation.getLongitude());
        }

        super.onDestroy();
    }

    /**
     * Looks up every widget of the layout and wires its listener; it also hides the plan frame and
     * the pager so the screen starts with just the map and the search bar.
     */
    private void bindView() {

        // ================ find view ================
        vPlanFrame = (LinearLayout) findViewById(R.id.plan_frame);
        // vPlanFrame has to be assigned before this call, which reads it.
        hidePlanFrame();
        vFrom = (TextView) findViewById(R.id.from);
        vTo = (TextView) findViewById(R.id.to);
        vFromV = (TextView) findViewById(R.id.from_v);
        vToV = (TextView) findViewById(R.id.to_v);
        vRouteList = (ListView) findViewById(R.id.routeList);
        // The adapter reads mRouteList live, so later replacements of that list show up after
        // notifyDataSetChanged.
        mRouteListAdapter = new RouteListAdapter();
        vRouteList.setAdapter(mRouteListAdapter);

        ImageButton vConfig = (ImageButton) findViewById(R.id.config);
        vConfig.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // Once the config dialog is confirmed, the route to the last chosen place is
                // requested again so the new settings apply.
                SimpleNaviConfigDialog configDialog = new SimpleNaviConfigDialog(
                        PlanNutiteqActivity.this, new NaviConfigDialogListener() {
                            @Override
                            public void onOk(int mode) {
                                showPlanFrame(mChoosedPlace);// reload
                            }
                        });
                configDialog.show(getSupportFragmentManager(), "");
            }
        });

        vMode1 = (ImageButton) findViewById(R.id.mode1);
        vMode2 = (ImageButton) findViewById(R.id.mode2);
        vMode3 = (ImageButton) findViewById(R.id.mode3);

        // Normalises the stored route type and highlights the matching button before any listener
        // can fire.
        initMode();

        OnClickListener modeListener = new OnClickListener() {

            @Override
            public void onClick(View v) {
                // Each branch runs only when the tapped mode differs from the stored one, so
                // pressing the active mode does not request the route again.
                if (v.equals(vMode1)
                        && !mPref.getPREF_TRANS_TYPE().equals(
                                PreferencesHandler.VALUE_OF_PREF_ROUTE_TYPE_FASTEST)) {
                    mPref.setPREF_TRANS_TYPE(PreferencesHandler.VALUE_OF_PREF_ROUTE_TYPE_FASTEST);
                    showPlanFrame(mChoosedPlace);
                } else if (v.equals(vMode2)
                        && !mPref.getPREF_TRANS_TYPE().equals(
                                PreferencesHandler.VALUE_OF_PREF_ROUTE_TYPE_BICYCLE)) {
                    mPref.setPREF_TRANS_TYPE(PreferencesHandler.VALUE_OF_PREF_ROUTE_TYPE_BICYCLE);
                    showPlanFrame(mChoosedPlace);
                } else if (v.equals(vMode3)
                        && !mPref.getPREF_TRANS_TYPE().equals(
                                PreferencesHandler.VALUE_OF_PREF_ROUTE_TYPE_PEDESTRIAN)) {
                    mPref.setPREF_TRANS_TYPE(PreferencesHandler.VALUE_OF_PREF_ROUTE_TYPE_PEDESTRIAN);
                    showPlanFrame(mChoosedPlace);
                }
                // Runs for every tap, including one on the active mode, so the highlight always
                // follows the stored preference.
                initMode();
            }
        };
        vMode1.setOnClickListener(modeListener);
        vMode2.setOnClickListener(modeListener);
        vMode3.setOnClickListener(modeListener);
        vShowRoute = (ImageButton) findViewById(R.id.show_route);
        // Kept hidden in this layout; when shown, its listener reopens the plan frame without
        // requesting a new route.
        vShowRoute.setVisibility(View.GONE);
        vShowRoute.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                showPlanFrame();
            }
        });

        vMyLoc = (ImageButton) findViewById(R.id.myloc);
        vMyLoc.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // Does nothing until the first fix has arrived.
                if (mCurrentLocation != null)
                    mapView.setFocusPoint(mapView.getLayers().getBaseProjection()
                            .fromWgs84(mCurrentLocation.getLongitude(),
                                    mCurrentLocation.getLatitude()), _AnimationTime);
            }
        });

        vSearchStr = (EditText) findViewById(R.id.search_text);

        vSearchStr.setOnEditorActionListener(new TextView.OnEditorActionListener() {

            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Accepts every common IME action and IME_NULL, which covers the Enter key on
                // hardware keyboards, so any submit gesture starts a search.
                if (actionId == EditorInfo.IME_ACTION_UNSPECIFIED
                        || actionId == EditorInfo.IME_ACTION_SEARCH
                        || actionId == EditorInfo.IME_ACTION_DONE
                        || actionId == EditorInfo.IME_ACTION_GO
                        || actionId == EditorInfo.IME_ACTION_NEXT
                        || actionId == EditorInfo.IME_ACTION_SEND
                        || actionId == EditorInfo.IME_NULL) {
                    doSearch();
                }
                // Returning false leaves the key event to the default handling as well, for
                // example closing the soft keyboard on Done.
                return false;

            }
        });

        vSearchBtn = (ImageButton) findViewById(R.id.search_btn);
        vSearchBtn.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                doSearch();
            }
        });

        vSearchProgress = (ProgressBar) findViewById(R.id.search_progress);
        vSearchProgress.setVisibility(View.GONE);

        vMicBtn = (ImageButton) findViewById(R.id.mic);
        vMicBtn.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                startVoiceRecognition();
            }
        });

        vPlaceBtn = (ImageButton) findViewById(R.id.places);
        vPlaceBtn.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // A saved place picked from the dialog replaces all results with that single place
                // and centres the map on it.
                PlaceChooserDialog dialog = new PlaceChooserDialog();
                dialog.setOnPlaceChoosedListener(new OnPlaceChoosedListener() {
                    @Override
                    public void OnClick(String name, double lat, double lng, String addr) {
                        Place place = new Place();
                        place.name = name;
                        place.latitude = lat;
                        place.longitude = lng;
                        place.address = addr;

                        if (mSearchResults != null)
                            mSearchResults.clear();
                        else
                            mSearchResults = new ArrayList<Place>();
                        mSearchResults.add(place);

                        mPagerAdapter.notifyDataSetChanged();
                        showResultToMap();
                        showPager();
                        vPager.setCurrentItem(0);
                        mapView.setFocusPoint(
                                mapView.getLayers().getBaseProjection().fromWgs84(lng, lat), _AnimationTime);
                    }
                });
                // Shown with the platform fragment manager, unlike the config dialog, which uses
                // the support one.
                dialog.show(getFragmentManager(), "");
            }
        });

        vPager = (ViewPager) findViewById(R.id.pager);
        mPagerAdapter = new SlidePagerAdapter();
        vPager.setAdapter(mPagerAdapter);
        // Keeps the map in step with the cards: swiping to page n focuses and zooms on
        // mSearchResults[n].
        vPager.setOnPageChangeListener(new OnPageChangeListener() {

            @Override
            public void onPageSelected(int position) {
                moveToMarker(position);
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
        // Called before addAdView, so only the pager is hidden at this point; the marker layer
        // does not exist yet, so the results are not cleared either.
        hidePager();

        vHelpBtn = (ImageButton) findViewById(R.id.help);
        vHelpFrame = (ScrollView) findViewById(R.id.view_help);
        // Toggles the help overlay, which onBackPressed also closes before anything else.
        vHelpBtn.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                if (vHelpFrame.getVisibility() == View.GONE)
                    vHelpFrame.setVisibility(View.VISIBLE);
                else
                    vHelpFrame.setVisibility(View.GONE);
            }
        });
    }

    /**
     * Makes sure the stored route type is one of the three supported values, then highlights only
     * the button that matches it.
     */
    private void initMode() {
        // fall back to the fastest route type if the stored one is unknown
        if (!mPref.getPREF_TRANS_TYPE().equals(
                PreferencesHandler.VALUE_OF_PREF_ROUTE_TYPE_FASTEST)
                && !mPref.getPREF_TRANS_TYPE().equals(
                        PreferencesHandler.VALUE_OF_PREF_ROUTE_TYPE_BICYCLE)
                && !mPref.getPREF_TRANS_TYPE().equals(
                        PreferencesHandler.VALUE_OF_PREF_ROUTE_TYPE_PEDESTRIAN)) {
            // An unknown or missing route type is reset to the fastest route, so the else branch
            // below means pedestrian only after this reset.
            mPref.setPREF_TRANS_TYPE(PreferencesHandler.VALUE_OF_PREF_ROUTE_TYPE_FASTEST);
        }

        // clear past highlight
        vMode1.setBackgroundColor(0xFFFFFFFF);

        vMode2.setBackgroundColor(0xFFFFFFFF);

        vMode3.setBackgroundColor(0xFFFFFFFF);

        // hightlight button
        if (mPref.getPREF_TRANS_TYPE().equals(PreferencesHandler.VALUE_OF_PREF_ROUTE_TYPE_FASTEST)) {

            // Only one button is highlighted because all three were reset just above.
            vMode1.setBackgroundColor(0xFFE0E0E0);
        } else if (mPref.getPREF_TRANS_TYPE().equals(PreferencesHandler.VALUE_OF_PREF_ROUTE_TYPE_BICYCLE)) {

            vMode2.setBackgroundColor(0xFFE0E0E0);
        } else {

            vMode3.setBackgroundColor(0xFFE0E0E0);
        }

    }

    /**
     * Attaches map components to the MapView, reusing retained ones when present; otherwise it
     * builds the base tile layer, the camera and the rendering options from scratch.
     */
    private void bindMap() {

        mapView = (MapView) findViewById(R.id.mapView);

        // 1. Restore component after configuration change, if any
        // 2. Create MapView and MapComponents, if needed

        Components retainObject = (Components) getLastNonConfigurationInstance();
        // With retained components everything below is skipped, including the DPI bias and the map
        // listener, because those settings already live in the restored components.
        if (retainObject != null) {
            // just restore configuration and continue
            mapView.setComponents(retainObject);
        } else {
            // activity is started from scratch

            // create map components
            mapView.setComponents(new Components());

            // Tile source in spherical Mercator with zoom levels 0 to 18; onMapClicked depends on
            // this projection when it converts long-press coordinates.
            RasterDataSource dataSource = new HTTPRasterDataSource(
                    new EPSG3857(), 0, 18, "http://otile1.mqcdn.com/tiles/1.0.0/osm/{zoom}/{x}/{y}.png");
            // Local variable; the mapLayer field is not assigned.
            RasterLayer mapLayer = new RasterLayer(dataSource, 0);

            // NOTE: map layers list must never be empty, add at least base
            // layer!
            mapView.getLayers().setBaseLayer(mapLayer);
            // Must run after the base layer is set, since it changes tile zoom options on the same
            // MapView.
            adjustMapDpi();
            // Starts at the position saved by onDestroy; longitude comes first because fromWgs84
            // takes x, y.
            mapView.setFocusPoint(mapView.getLayers().getBaseLayer().getProjection()
                    .fromWgs84(mPref.getPREF_LATEST_LNG(), mPref.getPREF_LATEST_LAT()));
            mapView.setMapRotation(0.0f);
            mapView.setZoom(16.0f);

            // Opens with a tilted 3D view and the sky and background images below; the draw mode
            // and offset values are passed to the map options as given.
            mapView.setTilt(65.0f);

            // configure mapView
            mapView.getOptions().setPreloading(true);
            mapView.getOptions().setSeamlessHorizontalPan(true);
            mapView.getOptions().setTileFading(true);
            mapView.getOptions().setKineticPanning(true);
            mapView.getOptions().setDoubleClickZoomIn(true);
            mapView.getOptions().setDualClickZoomOut(true);

            // configure default sky bitmap
            mapView.getOptions().setSkyDrawMode(2);
            mapView.getOptions().setSkyOffset(4.86f);
            mapView.getOptions().setSkyBitmap(
                    UnscaledBitmapLoader.decodeResource(getResources(), R.drawable.sky_small));

            // configure background bitmap
            mapView.getOptions().setBackgroundPlaneDrawMode(2);
            mapView.getOptions().setBackgroundPlaneBitmap(
                    UnscaledBitmapLoader.decodeResource(getResources(),
                            R.drawable.background_plane));
            mapView.getOptions().setClearColor(Color.WHITE);

            // configure texture caching
            mapView.getOptions().setTextureMemoryCacheSize(20 * 1024 * 1024);
            mapView.getOptions().setCompressedMemoryCacheSize(2 * 1024 * 1024);

            MyMapEventListener mapListener = new MyMapEventListener(this, mapView);

            // Routes marker clicks and long presses to MyMapEventListener, which edits the
            // activity's results and pager.
            mapView.getOptions().setMapListener(mapListener);
        }
    }

    /**
     * Starting recognition activity
     */
    private void startVoiceRecognition() {
        try {

            // The prompt text, free-form model and up to five candidates are requested;
            // onActivityResult uses only the first candidate.
            Intent it = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
            it.putExtra(RecognizerIntent.EXTRA_CALLING_PACKAGE, getClass().getPackage().getName());
            // Message
            it.putExtra(RecognizerIntent.EXTRA_PROMPT,
                    getString(R.string.naviervrecognition_vc));
            // Speech Model
            it.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL,
                    RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
            // Suggestion results count
            it.putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 5);
            // Any failure to start the recognizer, such as a device without one, is swallowed and
            // the mic button does nothing.
            startActivityForResult(it, VOICE_RECOGNITION_REQUEST_CODE);

        } catch (Exception e) {
            // Device has no speech recognition activity
            // Do nothing
        }
    }

    /**
     * Adds one red pin carrying the given label, with the Place as user data so a marker tap can
     * be matched back to its result page.
     */
    public void addMarker(LatLng location, Label label, Place userdata) {
        // The marker layer is created and added to the map only on the first call and reused after
        // that.
        if (markerLayer == null) {
            markerLayer = new MarkerLayer(mapView.getLayers().getBaseProjection());
            mapView.getLayers().addLayer(markerLayer);
        }

        // The pin bitmap and style are rebuilt on every call.
        Bitmap pointMarker = UnscaledBitmapLoader.decodeResource(getResources(),
                R.drawable.ic_marker_pin_red);

        MarkerStyle markerStyle = MarkerStyle.builder().setBitmap(pointMarker).setSize(0.5f)
                .setColor(Color.WHITE).build();

        // LatLng stores latitude first, but fromWgs84 expects longitude, latitude.
        MapPos markerLocation = mapView.getLayers().getBaseProjection()
                .fromWgs84(location.longitude, location.latitude);

        Marker marker = new Marker(markerLocation, label, markerStyle, userdata);
        markerLayer.add(marker);
    }

    private void clearMarker() {
        // Nothing to clear before the first marker has been added.
        if (markerLayer != null)
            markerLayer.clear();
    }

    /**
     * Action of search
     */
    protected void doSearch() {
        // Searches around the current screen centre and, when results come back, replaces the
        // results, shows the pager and jumps to the first place.
        String name = vSearchStr.getText().toString();
        if (TextUtils.isEmpty(name)) {
            // do not search if keyword is empty
        } else {
            // mWidth and mHeight come from onStart; for example a 1080 x 1920 display gives the
            // centre pixel (540, 960), which is then converted to map coordinates.
            MapPos pos = mapView.screenToWorld(mWidth / 2, mHeight / 2);// center

            // toWgs84 returns x as longitude and y as latitude, so y is passed first to the LatLng
            // constructor.
            LatLng mapLocation = new LatLng(mapView.getLayers().getBaseProjection()
                    .toWgs84(pos.x, pos.y).y, mapView.getLayers().getBaseProjection()
                    .toWgs84(pos.x, pos.y).x);

            // Swaps the search button for the spinner; every branch of the callback swaps them
            // back.
            vSearchProgress.setVisibility(View.VISIBLE);
            vSearchBtn.setVisibility(View.GONE);
            PlaceSearchTask task = new PlaceSearchTask(name, mapLocation,
                    new OnPlaceSearchListener() {

                        @Override
                        public void onPostExecute(List result) {
                            // A null result means the search failed; a non-null but empty list
                            // means no places matched.
                            if (result != null) {
                                // The returned list becomes the shared result list itself, so the
                                // pager, the markers and the map listener all read it from here
                                // on.
                                mSearchResults = result;
                                mPagerAdapter.notifyDataSetChanged();
                                if (result.size() > 0) {
                                    // The box is cleared only when something was found, so an
                                    // empty search leaves the keyword for editing.
                                    vSearchStr.setText("");
                                    showPager();
                                    vPager.setCurrentItem(0, true);
                                    showResultToMap();
                                    // Called directly as well as through the pager, because a
                                    // pager already on page 0 fires no page-selected event.
                                    moveToMarker(0);
                                } else
                                    Toast.makeText(
                                            PlanNutiteqActivity.this,
                                            getString(R.string.naviermap_nplacesfound).replace(
                                                    "{N}", "0"),
                                            Toast.LENGTH_LONG).show();
                                vSearchProgress.setVisibility(View.GONE);
                                vSearchBtn.setVisibility(View.VISIBLE);
                            } else {
                                try {

                                    // Failure also empties the old results so the cards and the
                                    // list stay in step.
                                    mSearchResults.clear();
                                    mPagerAdapter.notifyDataSetChanged();
                                    Toast.makeText(
                                            PlanNutiteqActivity.this,
                                            getString(R.string.naviersearchresult_searchfail),
                                            Toast.LENGTH_LONG).show();
                                } catch (Exception e) {
                                } finally {
                                    vSearchProgress.setVisibility(View.GONE);
                                    vSearchBtn.setVisibility(View.VISIBLE);
                                }
                            }
                        }
                    });
            task.execute();
        }
    }

    /**
     * Redraws the markers from mSearchResults: it clears the layer first, then adds one labelled
     * pin for each place, in list order.
     */
    protected void showResultToMap() {
        clearMarker();
        // Adding path point to map.
        for (Place place : mSearchResults) {
            addMarker(new LatLng(place.latitude, place.longitude), new DefaultLabel(place.name,
                    place.address), place);
        }
    }

    /**
     * Move the map to location
     * 
     * @param lat
     * @param lng
     */
    protected void moveToMarker(double lat, double lng) {
        // Focus animates over _AnimationTime while the zoom is set to street level straight away.
        mapView.setFocusPoint(
                mapView.getLayers().getBaseProjection().fromWgs84(lng, lat),_AnimationTime);
        mapView.setZoom(ZOOM_STREET_LEVEL);
    }

    /**
     * Move the map to location
     * 
     * @param index
     *            the sequence of search result
     */
    protected void moveToMarker(int index) {
        // Index guard: with 3 results, index 3 or more does nothing, so an empty list is safe.
        if (mSearchResults.size() > index) {
            mapView.setFocusPoint(mapView
                    .getLayers().getBaseProjection()
                    .fromWgs84(mSearchResults.get(index).longitude, mSearchResults.get(index).latitude),_AnimationTime);
            mapView.setZoom(ZOOM_STREET_LEVEL);
        }
    }

    /**
     * Reads the full display size in pixels; onStart calls it so that doSearch has a centre point.
     */
    public void getScreenDimension() {
        Display display = getWindowManager().getDefaultDisplay();
        Point size = new Point();

        display.getSize(size);
        mWidth = size.x;
        mHeight = size.y;
    }

    /**
     * Handle the action of recognition. Filling the result in edit text and initialize search.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only successful replies to the voice request are handled; every result is still passed
        // to the superclass.
        if (requestCode == VOICE_RECOGNITION_REQUEST_CODE && resultCode == RESULT_OK) {
            // Initialize received text suggestion to search
            ArrayList<String> matches = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
            if (matches != null && matches.size() > 0) {
                // The best candidate fills the search box and starts a normal text search.
                vSearchStr.setText(matches.get(0));
                doSearch();
            } else {
                Toast.makeText(this, this.getString(R.string.naviermap_destnotset),
                        Toast.LENGTH_SHORT).show();
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Shows the banner again and hides the cards; the results and markers are cleared only once
     * the marker layer exists.
     */
    private void hidePager() {
        showAdView();
        if (markerLayer != null) {
            markerLayer.clear();
            mSearchResults.clear();
        }
        vPager.setVisibility(View.GONE);
    }

    /**
     * The banner and the card pager share screen space, so showing one hides the other.
     */
    private void showPager() {
        hideAdView();
        vPager.setVisibility(View.VISIBLE);
    }

    /**
     * mAdView is null in non-lite builds and before addAdView runs, so both toggles check for
     * null.
     */
    private void showAdView() {
        if (mAdView != null)
            mAdView.setVisibility(View.VISIBLE);
    }

    private void hideAdView() {
        if (mAdView != null)
            mAdView.setVisibility(View.GONE);
    }

    /**
     * Only lite builds create a banner, which is placed into the admob frame and starts loading
     * right away.
     */
    private void addAdView() {
        // Setup MobAdd
        if (Version.isLite(this)) {
            mAdView = new AdView(this);
            mAdView.setBackgroundColor(Color.WHITE);
            mAdView.setAdSize(AdSize.BANNER);
            mAdView.setAdUnitId(getString(R.string.admob_id));
            FrameLayout layout = (FrameLayout) findViewById(R.id.admob);
            layout.addView(mAdView);
            AdRequest adRequest = new AdRequest.Builder().build();
            mAdView.loadAd(adRequest);
        }
    }

    @Override
    protected void onStart() {
        // Sizes the screen, starts map rendering, creates a new location layer and circle, and
        // begins GPS updates; onStop undoes each step.
        super.onStart();

        getScreenDimension();

        mapView.startMapping();

        // create layer for my location marker
        locationLayer = new GeometryLayer(mapView.getLayers().getBaseProjection());
        // A new layer is added on every start and removed again in onStop, so layers do not pile
        // up across restarts.
        mapView.getComponents().layers.addLayer(locationLayer);

        MyLocationCircle myLocationCircle = new MyLocationCircle(locationLayer);

        // Add gps service latistener
        initGps(myLocationCircle);

        EasyTracker.getInstance(this).activityStart(this);
    }

    @Override
    protected void onStop() {
        // remove my location marker
        mapView.getComponents().layers.removeLayer(locationLayer);

        // Stops updates before rendering stops so that no fix arrives for a map that is no longer
        // drawing.
        deinitGps();
        mapView.stopMapping();
        super.onStop();

        EasyTracker.getInstance(this).activityStop(this);
    }

    /**
     * Shifts tile zoom so that tiles keep a similar physical size across screen densities, with
     * 240 dpi as the reference density.
     */
    private void adjustMapDpi() {
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        // Example: 480 dpi gives log2(480/240) = 1, an adjustment of -1 and a bias of -0.5; 160
        // dpi gives about +0.585 and a bias of about +0.29.
        float dpi = metrics.densityDpi;

        // this adjustment formula is just the simplest one, use the one that works best for you
        float adjustment = (float) -(Math.log(dpi / 240.0f) / Math.log(2));

        Log.debug("adjust DPI = " + dpi + " as zoom adjustment = " + adjustment);
        // adjust tile zoom DPI
        mapView.getOptions().setTileZoomLevelBias(adjustment / 2.0f);
    }

    /**
     * Builds a listener that records each fix, moves the accuracy circle and the green marker, and
     * centres the map on the first fix; it then subscribes that listener to every enabled
     * provider.
     */
    protected void initGps(final MyLocationCircle locationCircle) {
        // Captured once, so every fix is projected with the base layer's projection as it was at
        // registration.
        final Projection proj = mapView.getLayers().getBaseLayer().getProjection();
        locationListener = new LocationListener() {

            @Override
            public void onLocationChanged(Location location) {
                // Saved for routing, the my-location button and onDestroy.
                mCurrentLocation = location;
                locationCircle.setLocation(proj, location);
                locationCircle.setVisible(true);

                // Only the first fix recentres the map, and not at all when an intent destination
                // already did so.
                if (mIsMapSetup == false) {
                    mapView.setFocusPoint(mapView.getLayers().getBaseProjection()
                            .fromWgs84(location.getLongitude(), location.getLatitude()), _AnimationTime);
                    mIsMapSetup = true;
                }

                MapPos markerLocation = mapView.getLayers().getBaseProjection()
                        .fromWgs84(location.getLongitude(), location.getLatitude());

                // The green marker and its layer are created on the first fix; later fixes just
                // move the same marker.
                if (myLocLayer == null) {
                    myLocLayer = new MarkerLayer(mapView.getLayers().getBaseProjection());
                    mapView.getLayers().addLayer(myLocLayer);

                    Bitmap pointMarker = UnscaledBitmapLoader.decodeResource(getResources(),
                            R.drawable.ic_place_pin_green);

                    MarkerStyle markerStyle = MarkerStyle.builder().setBitmap(pointMarker)
                            .setSize(0.5f).setColor(Color.WHITE).build();

                    mMyLocationMarker = new Marker(markerLocation, null, markerStyle, null);
                    myLocLayer.add(mMyLocationMarker);
                }
                mMyLocationMarker.setMapPos(markerLocation);

            }

            @Override
            public void onStatusChanged(String provider, int status, Bundle extras) {
                Log.debug("GPS onStatusChanged " + provider + " to " + status);

            }

            @Override
            public void onProviderEnabled(String provider) {
                Log.debug("GPS onProviderEnabled");

            }

            @Override
            public void onProviderDisabled(String provider) {
                Log.debug("GPS onProviderDisabled");

            }
        };

        LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        // Only providers enabled at this moment are registered; a provider switched on later gets
        // no request until the next onStart.
        List<String> providers = locationManager.getProviders(true);

        for (String provider : providers) {
            // Asks for updates at most every 1000 ms and only after a move of 50 m.
            locationManager.requestLocationUpdates(provider, 1000, 50, locationListener);
        }
    }

    protected void deinitGps() {
        LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        // Removes the listener from every provider registered in initGps.
        locationManager.removeUpdates(locationListener);
    }

    private void hidePlanFrame() {
        // INVISIBLE keeps the panel's layout space, while the no-location path in showPlanFrame
        // uses GONE.
        vPlanFrame.setVisibility(View.INVISIBLE);
    }

    /**
     * Show navigation plan widget
     */
    private void showPlanFrame() {
        // Makes the panel visible with the slide-up animation without asking for a new route.
        vPlanFrame.setVisibility(View.VISIBLE);
        Animation anim1 = AnimationUtils.loadAnimation(this, R.anim.push_up_in);
        vPlanFrame.startAnimation(anim1);
    }

    /**
     * Show navigation plan widget
     * 
     * @param dest
     *            destination point
     */
    protected void showPlanFrame(final Place dest) {
        // Opens the plan panel for dest and asks for a route from the current fix; if there is no
        // fix yet, it closes the panel and shows a position error instead.
        if (vPlanFrame.getVisibility() != View.VISIBLE) {
            // The slide-in animation plays only when the panel was not already visible, so
            // planning again while open does not replay it.
            Animation anim1 = AnimationUtils.loadAnimation(this, R.anim.push_up_in);
            vPlanFrame.startAnimation(anim1);
            vPlanFrame.setVisibility(View.VISIBLE);
        }

        // 重置
        if (mRouteList != null) {
            // Old routes are removed before the request, so a failed request leaves the list empty
            // instead of stale.
            mRouteList.clear();
            mRouteListAdapter.notifyDataSetChanged();
        }
        ProgressBar vProgress = (ProgressBar) this.findViewById(R.id.routeProgressBar);
        vProgress.setVisibility(View.VISIBLE);

        mSelectedDest = dest;// 暫存目的地

        vTo.setText(dest.name);
        vToV.setText(dest.address);

        // Copied into a local before the null check so the value used for the request is the one
        // that was checked.
        Location myLocation = mCurrentLocation;
        if (myLocation != null) {
            // here map task
            HereMapDirectionTask task = new HereMapDirectionTask(this,
                    new HereMapDirectionTaskListener() {
                        @Override
                        public void onDirectionTaskComplete(Boolean ok, String jsonResult) {
                            ProgressBar vProgress = (ProgressBar) findViewById(R.id.routeProgressBar);
                            // The spinner is hidden before parsing, so it also disappears on
                            // failure.
                            vProgress.setVisibility(View.GONE);
                            if (ok) {
                                // add to list
                                try {
                                    // Expects response.route to be an array and uses only its
                                    // first element; a missing key or an empty array throws
                                    // JSONException and shows the route-not-found toast.
                                    JSONArray routeArray = new JSONObject(jsonResult)
                                            .getJSONObject("response").getJSONArray("route");
                                    DirectionRoute route = new DirectionRoute();
                                    route.setHereJson(routeArray.getJSONObject(0));
                                    // clear old data
                                    mRouteList = new ArrayList<DirectionRoute>();
                                    mRouteList.add(route);

                                    mRouteListAdapter.notifyDataSetChanged();
                                } catch (JSONException e) {
                                    // check error
                                    Toast.makeText(
                                            PlanNutiteqActivity.this,
                                            getString(R.string.navierdesinfo_routenotfound),
                                            Toast.LENGTH_LONG).show();
                                    e.printStackTrace();
                                }
                            } else {
                                // Task failure
                                Toast.makeText(PlanNutiteqActivity.this,
                                        getString(R.string.navierdesinfo_routenotfound),
                                        Toast.LENGTH_LONG).show();
                            }
                        }
                    }, new Latlng(myLocation.getLatitude(), myLocation.getLongitude()), new Latlng(
                            dest.latitude, dest.longitude));
            task.execute();
        } else {
            // hide view
            Animation anim1 = AnimationUtils.loadAnimation(this, R.anim.push_up_out);
            vPlanFrame.startAnimation(anim1);
            // Hidden with GONE before the position error toast is shown.
            vPlanFrame.setVisibility(View.GONE);
            Toast.makeText(this, getString(R.string.naviersearchresult_positionfail),
                    Toast.LENGTH_LONG).show();
        }

    }

    /**
     * Stores a place as a favourite row, adds a "new" entry to the sync table for it, and starts a
     * background upload when an account is set and sync is on.
     */
    private void setFavorit(HashMap placeMap) {
        SQLiteDatabase db = MyDBOpenHelper.getDb(this);
        ContentValues values = new ContentValues();
        // One timestamp in milliseconds is shared by the fingerprint and the timestamp column so
        // the two stay consistent.
        String time = String.valueOf(System.currentTimeMillis());

        values.put("address", (String) placeMap.get("address"));
        values.put("description", (String) placeMap.get("description"));
        // Fingerprint is the timestamp followed by the latitude and longitude strings; for example
        // time 1234, latitude 25.0 and longitude 121.5 give "123425.0121.5".
        values.put("fingerprint", time + ""
                + String.valueOf(placeMap.get("latitude"))
                + String.valueOf(placeMap.get("longitude")));// FINGERPRINT
        values.put("latitude", (String) placeMap.get("latitude"));
        values.put("longitude", (String) placeMap.get("longitude"));
        values.put("place_name", (String) placeMap.get("place_name"));
        values.put("timestamp", time);
        values.put("isfavorite", 1);

        // SQLiteDatabase.insert returns the new row id, or -1 on failure, and that value is then
        // written to the sync table as the place id.
        long id = db.insert("myplaces", null, values);

        putSyncState(String.valueOf(id), "new", (String) values.get("fingerprint"));

        // send to sync engine
        if (mPref.getPREF_ACCOUNT().equals(getString(R.string.PREF_ACCOUNT_DEFAULT)) == false
                && mPref.getPREF_SYNC()) {
            SyncPlaceTask task = new SyncPlaceTask(this, new SyncPlaceHandler() {
                @Override
                public void onSyncPlaceComplete(boolean ok) {
                }
            }, mPref.getPREF_ACCOUNT());
            task.execute();
        }
    }

    /**
     * Sync state database
     * 
     * @param pid
     *            place id
     * @param action
     *            sync state
     * @param fingerprint
     *            fingerprint
     */
    private void putSyncState(String pid, String action, String fingerprint) {
        // Writes one sync-table row linking the place id, the sync action and the place's
        // fingerprint.
        SQLiteDatabase db = MyDBOpenHelper.getDb(this);
        ContentValues values = new ContentValues();
        values.put("place_id", pid);
        values.put("sync_state", action);
        values.put("fingerprint", fingerprint);
        db.insert("syncstate", null, values);
    }

    /**
     * Save the place, when user choose to go there.
     * 
     * @param place
     */
    private void store2Db(Place place) {
        // Saves a non-favourite history row (isfavorite 0) with a fingerprint built the same way
        // as in setFavorit.
        ContentValues values = new ContentValues();
        Long time = System.currentTimeMillis();
        String fingerprint = String.valueOf(time)
                + String.valueOf(place.latitude)
                + String.valueOf(place.longitude);
        values.put("place_name", place.name);
        values.put("address", place.address);
        values.put("description", place.description);
        // Coordinates are stored as doubles here, while setFavorit passes them as strings.
        values.put("latitude", place.latitude);
        values.put("longitude", place.longitude);
        values.put("isfavorite", 0);
        values.put("timestamp", String.valueOf(time));
        values.put("fingerprint", fingerprint);

        MyDBOpenHelper.getDb(this).insert("myplaces", null, values);
    }

    /**
     * Listener of map events: marker clicks select the matching search result, a long click on the
     * map creates a new place.
     */
    public class MyMapEventListener extends MapListener {
        private Activity activity;

        public MyMapEventListener(Activity context, MapView mapView) {
            // Only the activity is stored; the MapView argument is not kept.
            activity = context;
        }

        @Override
        public void onLabelClicked(VectorElement label, boolean longClick) {
        }

        /*
         * Define marker interaction.
         */
        @Override
        public void onVectorElementClicked(VectorElement vectorElement, double x, double y,
                boolean longClick) {
            try {
                // Only labelled elements are handled; the own-position marker has no label, so
                // tapping it does nothing.
                Label lab = vectorElement.getLabel();
                if (lab != null) {

                    // The result list is searched with equals on the Place stored as marker user
                    // data; the first match moves the pager, which then recentres the map through
                    // onPageSelected.
                    Place place = (Place) vectorElement.userData;
                    for (int i = 0; i < mSearchResults.size(); i++) {
                        if (place.equals(mSearchResults.get(i))) {
                            // show item in search result
                            vPager.setCurrentItem(i, true);
                            return;
                        }
                    }
                }
            } catch (Exception e) {
            }

        }

        /*
         * Create new marker when long click the map.
         */
        @Override
        public void onMapClicked(double x, double y, boolean longClick) {
            // Short taps are ignored; a long press replaces all results with one unnamed place at
            // the pressed point.
            if (longClick) {
                mSearchResults.clear();

                if (markerLayer == null) {
                    markerLayer = new MarkerLayer(mapView.getLayers().getBaseProjection());
                    mapView.getLayers().addLayer(markerLayer);
                }
                markerLayer.clear();

                Place place = new Place();
                // x and y arrive in the base projection, which bindMap builds in spherical
                // Mercator, so a new EPSG3857 can convert them to longitude and latitude.
                EPSG3857 projection = new EPSG3857();
                place.latitude = projection.toWgs84(x, y).y;
                place.longitude = projection.toWgs84(x, y).x;
                place.name = getString(R.string.naviermap_placename);
                place.address = "";
                if (mSearchResults != null)
                    mSearchResults.clear();
                else
                    mSearchResults = new ArrayList<Place>();
                mSearchResults.add(place);
                mPagerAdapter.notifyDataSetChanged();

                Label markerLabel = new DefaultLabel(place.name, "");
                addMarker(new LatLng(place.latitude, place.longitude), markerLabel, place);
                // showResultToMap clears the layer and draws the pins again from mSearchResults,
                // which holds only the new place.
                showResultToMap();
                showPager();
                // With a single page the pager may fire no page change, so the map is not moved to
                // the pressed point.
                vPager.setCurrentItem(0);
            }
        }

        @Override
        public void onMapMoved() {
        }
    }

    /**
     * ViewPager Adapter
     */
    private class SlidePagerAdapter extends PagerAdapter {

        public SlidePagerAdapter() {
        }

        @Override
        public int getCount() {
            // Null-safe count, so an empty or missing list shows no pages.
            return mSearchResults == null ? 0 : mSearchResults.size();
        }

        @Override
        public int getItemPosition(Object object) {
            // POSITION_NONE makes the pager destroy and rebuild every page on
            // notifyDataSetChanged, which is needed because each search swaps in entirely new
            // places.
            return POSITION_NONE;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        @Override
        public Parcelable saveState() {
            // Returning null means the pager keeps no page state across configuration changes.
            return null;
        }

        @Override
        public void destroyItem(View collection, int position, Object view) {
            ((ViewPager) collection).removeView((View) view);
        }

        @Override
        public Object instantiateItem(ViewGroup container, final int index) {
            // Builds one result card for mSearchResults[index] and wires its Go and favourite
            // buttons.
            LayoutInflater inflater = (LayoutInflater) container.getContext().getSystemService(
                    Context.LAYOUT_INFLATER_SERVICE);

            View res = inflater.inflate(R.layout.fragment_seach_result_page, null);

            TextView vName = (TextView) res.findViewById(R.id.name);
            TextView vAddr = (TextView) res.findViewById(R.id.addr);
            ImageButton vGo = (ImageButton) res.findViewById(R.id.go);
            ImageButton vFavor = (ImageButton) res.findViewById(R.id.fav);

            vGo.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    // The list is read again at click time, so it uses whatever place now sits at
                    // this index.
                    mChoosedPlace = mSearchResults.get(index);
                    showPlanFrame(mChoosedPlace);
                }
            });

            // Captured once here, so the favourite button always saves the place this card was
            // built for.
            final Place place = mSearchResults.get(index);

            vFavor.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    HashMap<String, String> map = new HashMap<String, String>();
                    map.put("address", place.address);
                    // The place's address is also sent as the description.
                    map.put("description", place.address);
                    map.put("latitude", String.valueOf(place.latitude));
                    map.put("longitude", String.valueOf(place.longitude));
                    map.put("place_name", place.name);
                    setFavorit(map);
                    // msg
                    Toast.makeText(
                            PlanNutiteqActivity.this,
                            place.name
                                    + getString(R.string.naviersearchresult_setfav),
                            Toast.LENGTH_LONG).show();
                }
            });

            vName.setText(place.name);
            vAddr.setText(place.address);
            ((ViewPager) container).addView(res, 0);

            return res;
        }
    }

    @Override
    public void onBackPressed() {
        // Closes the topmost overlay first, in this order: help, plan panel, result cards; only
        // when none is showing does Back leave the screen.
        if (vHelpFrame.getVisibility() == View.VISIBLE) {
            vHelpFrame.setVisibility(View.GONE);
        } else if (vPlanFrame.getVisibility() == View.VISIBLE)
            hidePlanFrame();
        else if (vPager.getVisibility() == View.VISIBLE)
            hidePager();
        else
            super.onBackPressed();
    }

    /**
     * Start Navigation Run Time.
     * 
     * @param plan
     *            route json
     * @param from
     *            origin
     * @param dst_list
     *            destination list as json
     * @throws JSONException
     */
    private void startNavigation(final String plan, LatLng from, final String dst_list) throws JSONException {

        // Without a preset layout the user picks a panel in a dialog and navigation starts from
        // its callback; with one, navigation starts at once.
        if (getIntent().hasExtra(EXTRA_LAYOUT) == false) {
            // auto pop up config dialog to let user choose layout
            PanelChooserDialog dialog = new PanelChooserDialog();
            dialog.setOnPanelChooserListener(new OnPanelChooserListener() {

                @Override
                public void onPanelChoosed(LayoutItem panelLayout) {
                    try {
                        Intent it = new Intent(PlanNutiteqActivity.this, RunTimeActivity.class);
                        Bundle bundle = new Bundle();
                        // Both branches send the same keys: the layout, "dest" with the
                        // destination JSON, "curr" with the current fix and "route" with the route
                        // JSON.
                        bundle.putSerializable(EXTRA_LAYOUT, panelLayout);
                        bundle.putString("dest", dst_list);
                        bundle.putSerializable(
                                "curr",
                                new Latlng(mCurrentLocation.getLatitude(), mCurrentLocation
                                        .getLongitude()));
                        bundle.putString("route", plan);
                        it.putExtras(bundle);
                        startActivity(it);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
            // Filter value passed to the panel chooser as given.
            dialog.setFilter(2);
            dialog.show(getFragmentManager(), "");
        } else {
            // This branch checks the fix first and shows a toast instead of starting without a
            // position.
            if (mCurrentLocation == null) {
                Toast.makeText(this, getString(R.string.naviersearchresult_positionfail),
                        Toast.LENGTH_LONG).show();
            } else {
                Latlng latlng = new Latlng(mCurrentLocation.getLatitude(),
                        mCurrentLocation.getLongitude());
                try {
                    Intent it = new Intent(this, RunTimeActivity.class);

                    Bundle bundle = new Bundle();
                    bundle.putSerializable(EXTRA_LAYOUT, getIntent().getSerializableExtra(
                            EXTRA_LAYOUT));
                    bundle.putString("dest", dst_list);
                    bundle.putSerializable("curr", latlng);
                    bundle.putString("route", plan);
                    it.putExtras(bundle);
                    startActivity(it);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Draws a route's overview polyline as a red line on its own geometry layer, replacing any
     * earlier line, and closes the plan panel so the map is visible.
     */
    private void addLineToRoute(DirectionRoute directionRoute) {
        hidePlanFrame();
        // The layer and the styles are built on the first call only; later calls reuse
        // mLineStyleSet.
        if (mGeomLayer == null) {

            mGeomLayer = new GeometryLayer(mapView.getLayers().getBaseProjection());
            mapView.getComponents().layers.addLayer(mGeomLayer);

            int minZoom = 10;
            Bitmap lineTrailSurface = UnscaledBitmapLoader.decodeResource(getResources(),
                    R.drawable.ic_action_go);
            Bitmap lineTrailBody = UnscaledBitmapLoader.decodeResource(getResources(),
                    R.drawable.ic_action_go);

            StyleSet<PointStyle> pointStyleSet = new StyleSet<>();
            PointStyle pointStyle = PointStyle.builder().setSize(0.1f).setColor(0xFFFF0000).build();
            // Styles are registered for zoom 10 and above, using the value in minZoom.
            pointStyleSet.setZoomStyle(minZoom, pointStyle);

            mLineStyleSet = new StyleSet<>();
            LineStyle lineStyle = LineStyle.builder().setWidth(0.1f).setColor(0xFFFF0000)
                    .setPointStyle(pointStyle).build();
            mLineStyleSet.setZoomStyle(minZoom, lineStyle);
        }

        // Only one route line is shown at a time.
        mGeomLayer.clear();

        ArrayList<MapPos> lPoses = new ArrayList<MapPos>();
        for (Latlng latlng : directionRoute._overview_polyline) {
            lPoses.add(mapView
                    .getLayers()
                    .getBaseProjection()
                    .fromWgs84((float) latlng.getLng(), (float) latlng.getLat()));
        }

        mGeomLayer.add(new Line(lPoses, new DefaultLabel("Line"), mLineStyleSet, null));
    }

    /**
     * Lists planned routes; each row shows the first leg's duration and distance, a from/to
     * summary, and buttons to draw the line, list the steps or start navigation.
     */
    private class RouteListAdapter extends BaseAdapter {

        private LayoutInflater inflater;

        public RouteListAdapter() {
            inflater = (LayoutInflater) PlanNutiteqActivity.this
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public int getCount() {
            return mRouteList == null ? 0 : mRouteList.size();
        }

        @Override
        public Object getItem(int position) {
            // Items and ids are not used; rows read mRouteList by position directly.
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {

            View view = convertView;
            // A recycled row is reused; every listener and text is set again below, so no state
            // from its earlier position remains.
            if (view == null) {
                view = inflater.inflate(R.layout.view_navi_plan_item, null);
            }
            final TextView duration = (TextView) view.findViewById(R.id.duration);
            final TextView distance = (TextView) view.findViewById(R.id.distance);
            final TextView summary = (TextView) view.findViewById(R.id.summary);
            final ImageButton showlist = (ImageButton) view.findViewById(R.id.showlist);
            final Button start = (Button) view.findViewById(R.id.start_navi);
            final ImageButton vSelected = (ImageButton) view.findViewById(R.id.selected);
            final ImageButton vLine = (ImageButton) view.findViewById(R.id.show_line);

            vLine.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    mSelectedRoute = position;
                    addLineToRoute(mRouteList.get(position));
                }
            });

            // Marks the chosen row; -1 selects the first row, and otherwise only the row whose
            // index equals mSelectedRoute is marked.
            if (mSelectedRoute == -1 && position == 0 || mSelectedRoute == position) {
                vSelected.setVisibility(View.VISIBLE);
            } else {
                vSelected.setVisibility(View.INVISIBLE);
            }

            // click move up
            view.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View listView) {
                    mSelectedRoute = position;
                    // Invalidating redraws all rows so the selection mark moves to the tapped row.
                    notifyDataSetInvalidated();
                }
            });

            start.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    try {
                        // The destination is sent as a JSON array holding one object with lat and
                        // lng keys.
                        JSONArray wayarray = new JSONArray();
                        JSONObject wayobj = new JSONObject();

                        wayobj.put("lat", mSelectedDest.latitude);
                        wayobj.put("lng", mSelectedDest.longitude);
                        wayarray.put(wayobj);
                        // Saves the destination to history before leaving for navigation.
                        store2Db(mSelectedDest);
                        startNavigation(mRouteList.get(position)._oriHereJsonString,
                                new LatLng(mCurrentLocation.getLatitude(), mCurrentLocation
                                        .getLatitude()), wayarray.toString());
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                }
            });

            showlist.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    IntroListDialog dialog = new IntroListDialog(PlanNutiteqActivity.this,
                            mRouteList.get(position));
                    dialog.show(getFragmentManager(), "");
                }
            });

            DirectionRoute route = mRouteList.get(position);
            // Only the first leg is shown; a route without legs would throw here.
            duration.setText(route._legList.get(0)._durationString);
            distance.setText(route._legList.get(0)._distanString);
            // Builds "from ---> to", with the localized my-location label for an empty origin and
            // the chosen place's name for an empty destination; the text is also stored on the
            // route itself.
            route.mSummary = (route._fromString.length() > 0 ? route._fromString
                    : getString(R.string.naviermap_mylocation))
                    + " ---> "
                    + (route._toString.length() > 0 ? route._toString : mChoosedPlace.name);
            summary.setText(route.mSummary);
            return view;
        }

    }

}
