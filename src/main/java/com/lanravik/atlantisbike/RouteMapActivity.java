/*
 * Shows the user's tracked device on a Google map and keeps it current. onCreate sends
 * ListDevices, and its reply stores the device locally and picks a promo, open-app or tracker
 * setup. Each setup's callbacks go on to device settings, shared friends, notices, subscribed
 * events and race competitors, drawing markers and framing the camera as each reply lands. A timer
 * started in onResume repeats that cycle through refreshMap, and in route or race navigation a
 * second timer keeps the camera on the bike through zoomRoute. The steps share state in fields
 * (dev, ATLANTISITBIKE, the friend, promo and marker lists, flags such as promocion, oberta, Zona
 * and NoPos), while options and the security zone persist in per-user SharedPreferences keys.
 */
package com.lanravik.atlantisbike;
import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.media.RingtoneManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.Html;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.Projection;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds.Builder;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.maps.android.data.Geometry;
import com.google.maps.android.data.kml.KmlContainer;
import com.google.maps.android.data.kml.KmlLayer;
import com.google.maps.android.data.kml.KmlLineString;
import com.google.maps.android.data.kml.KmlPlacemark;
import com.google.maps.android.data.kml.KmlPoint;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.TextHttpResponseHandler;
import com.squareup.picasso.Picasso;
import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.entity.StringEntity;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.net.URL;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.StringTokenizer;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Receives map, location and Play services connection callbacks plus image-loading results. Most
 * of its state lives in package-private fields set up in the constructor.
 * <p>
 * Map screen for the user's device. Which setup runs is chosen by the device type returned by
 * ListDevices: PROMO, OPENAPP or the regular tracker path, with CONCOX as a variant of the regular
 * path.
 * <p>
 * Map screen that frames the camera around a base point, the device's last known location,
 * friends' last positions and an optional security zone; also counts started activities in
 * GlobalVars so the app can tell when it returns from background.
 */
@SuppressWarnings("deprecation")
public class RouteMapActivity extends AppCompatActivity implements OnMapReadyCallback,
        LocationListener, GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener,
        LoadImageTask.Listener {

    /**
     * Provides the entry point to Google Play services.
     */
    GoogleApiClient mGoogleApiClient;
    /**
     * Tag
     */
    private static final String TAG = "RouteMapActivity";
    // Location updates intervals in milliseconds
    private static final long INTERVAL = 1000 * 10;
    private static final long FASTEST_INTERVAL = 1000 * 5;
    // Location parameters
    LocationRequest mLocationRequest;
    /**
     * Settings returned by GetAppDevSettingByType; loadSavedSettings scans it for entries of type
     * 56 to read the security zone, so it must be filled before that method runs.
     */
    List<DevSettings> listDevSet;
    /**
     * Vars
     */
    int Jsont;
    /**
     * textt, msgt, issOnt, isOnt and Jsont record the last command sent through
     * Missatgeria.Missatge; onActivityResult with request code 100 hands them to
     * Missatgeria.ActualitzaWebS, so every sender sets them just before its call.
     */
    String textt;
    String msgt;
    /**
     * The device shown. It comes from the ListDevices reply and is then replaced by the row read
     * back from the local database; when the request fails it is read from that database alone.
     * Most click handlers and callbacks dereference it, so they expect a reply to have arrived
     * already.
     */
    Device dev;
    /**
     * The device object parsed from the web reply, kept before dev is replaced by the database
     * row; the share button reads its name, brand and model.
     */
    Device devshare;
    Boolean isOnt;
    String issOnt;
    /**
     * True when the type 56 setting is active, as returned by loadSavedSettings; only together
     * with checkShowInMapSecurityZone does it make the zone circle appear and join the camera
     * bounds.
     */
    boolean Zona;
    /**
     * Zoom level saved at the end of each normal-mode Zoom() call; Comprova compares the live zoom
     * with it to notice that the user zoomed.
     */
    float ZoomSize;
    /**
     * Communication options read from the local database for the device's comType and type id;
     * every Missatgeria.Missatge call receives it.
     */
    CommMethod comM;
    /**
     * IMEI taken from GlobalVars in onCreate; the location-permission and competitors requests use
     * it, while the other requests use dev.imei.
     */
    String imeiPrf;
    String passwordPrf;
    String userPrf;

    //Barra menú.
    ImageButton ibtnRefresh;
    ImageButton ibtnCentrar;
    ImageButton ibtnShare;
    ImageButton ibtnAvisos;
    ImageButton ibtnDevice;
    ImageButton ibtnInfo;
    /**
     * Entry and exit boxes of the security-zone dialog; OmpleSecurityZone binds them each time
     * that dialog is built and ReturnModeSec or ReturnModeSecCon read them, so they only hold
     * meaningful state while that dialog exists.
     */
    private CheckBox cEntrada;
    private CheckBox cSalida;

    //Aux image views
    private ImageView btnLayers;
    /**
     * Made visible only in route or race navigation, by setRouteNavigator or readKML; its click
     * opens the options dialog of the active mode.
     */
    ImageButton btnRouteOptions;

    // Location vars
    Location mCurrentLocation;
    /**
     * Local time of the last onLocationChanged call, formatted with the default time format.
     */
    String mLastUpdateTime;
    /**
     * Result code parsed from the AddUserPosition reply; 1 is success, anything else is shown as
     * an error dialog.
     */
    int responseChange;
    /**
     * Google Map obj
     */
    private GoogleMap mMap;
    /**
     * View of the map fragment; while navigating, onResume posts a task that copies its measured
     * size into mapWidth and mapHeight once it has been laid out.
     */
    View mapView;
    /**
     * The latest circle added by drawZone; the zone dialog's update button changes its radius
     * after a command has been handed off.
     */
    Circle circle;
    /**
     * Position marker tagged "bike"; removePositionMarker removes it before every redraw, so this
     * field always refers to the latest one.
     */
    Marker marker;
    /**
     * Zone-centre marker added by setUpMap; it is tagged "pos" only when the centre differs from
     * the bike position.
     */
    Marker marker2;
    Marker markerBike;
    Marker markerPromo;
    String currentDevice_imei;
    /**
     * Timers
     */
    private Timer autoUpdate;
    /**
     * autoUpdate and autoUpdateRoute are cancelled in onPause and built anew in onResume, because
     * a java.util.Timer cannot schedule tasks again after cancel(); setRouteTimer also replaces
     * autoUpdateRoute on its own.
     */
    private Timer autoUpdateRoute;

    /**
     * Layouts
     */
    LinearLayout linearMap;

    /**
     * Dialog built and shown by setSpinnerRoute.
     */
    AlertDialog menudialog;

    int countPostitionsTestNav;
    /**
     * Remembers whether setBikeMarker last switched the map's my-location layer on, so the layer
     * is only toggled when a phone location appears or disappears.
     */
    Boolean phoneLocation;
    /**
     * Last ATLANTISITBIKE object the route timer zoomed to; it is compared by reference, so a
     * fresh LatLng with equal coordinates still counts as a move.
     */
    private LatLng lastBikePos;

    /**
     * Gives every field its starting value before onCreate runs. The bike and zone LatLng fields
     * begin at fixed coordinates, and zoomRoute does nothing while ATLANTISITBIKE still has the
     * latitude set here.
     */
    public RouteMapActivity() {
        subscribedEvents = new ArrayList<>();
        // Seconds between route timer ticks; setRouteTimer schedules every routePeriod * 1000 ms,
        // so 3 means a tick every 3000 ms.
        routePeriod = 3;
        // Lets onLocationChanged start the route timer on the first location only; it is cleared
        // right after.
        firstLocation = true;
        shareRaceLocation = false;
        eventCompetitors = new ArrayList<>();
        competitorsMarkers = new ArrayList<>();
        friendsMarkers = new ArrayList<>();
        eventCursa = new EventCursa();
        ATLANTISITBIKE = new LatLng(41.398938, 2.167771);
        ATLANTISITBIKEAUX = new LatLng(41.398938, 2.167771);
        ATLANTISITBIKE2 = new LatLng(41.398938, 2.167771);
        LatLongZona = new LatLng(41.4217, 2.1897);
        LatLongZonaCir = new LatLng(41.4217, 2.1897);
        wS = new WebService();
        // Result code of the last ListDevices or GetSubscribedEvents reply, where 1 is success.
        // The failure dialog in invokeWS shows the message for whatever value the previous reply
        // left here.
        responseWS = 0;
        sms = new SMSsender();
        promocion = false;
        queryCommMethod = false;
        queryAlert = false;
        First = 0;
        checkShowInMapSecurityZone = false;
        // Zone radius in metres; 200 is Radis[2], so the radius spinner opens at its third entry.
        radio = 200;
        // Radius choices in metres. OmpleSecurityZone selects radio's index here and the update
        // button reads Radis at the spinner position, so the feet list shown in imperial locales
        // must keep the same length and order.
        Radis = new String[]{"50", "100", "200", "400", "800", "1000"};
        responseConfig = 0;
        // 0 until the first normal-mode Zoom() call, which frames everything and sets it to 1;
        // from then on Zoom() only re-frames while Comprova reports no user move.
        refresh = 0;
        // Set by the centre button; Comprova then reports a user move, and Zoom() recentres on the
        // bike once and clears it.
        Centrar = false;
        // Counts Zoom() calls on the later-refresh path; Comprova only compares the camera once it
        // is above 0.
        casZ = 0;
        MAPAACTUAL = new LatLng(41.4217, 2.1897);
        lat = 41.0;
        lon = -1.0;
        // Sticky result of Comprova: once a pan, zoom or centre press makes it true nothing sets
        // it back, so automatic framing stops for the life of this activity.
        Comp = false;
        imgURL = "";
        descPromo = "";
        EnlaceFace = "";
        EnlaceVideo = "";
        EnlaceBlog = "";
        // Set when the ListDevices reply is for an open-app device; from then on the phone's own
        // location stands for the bike in onLocationChanged and the zoom methods.
        oberta = false;
        // True until the first ListDevices reply arrives; refreshMap keeps requesting ListDevices
        // while it is set, before it moves open-app accounts to position uploads.
        primeraV = true;
        // Odometer value from the device reply, also saved as currentDevice_odom for
        // OmpleShowInfo.
        odom = 0;
        Metric = 0;
        poisViews = new ArrayList<>();
        listNotices = new ArrayList<>();
        listFriends = new ArrayList<>();
        listPromo = new ArrayList<>();
        promo = false;
        markersPromo = new ArrayList<>();
        PromoIconURL = "";
        PromoURL = "";
        // Lets checksoundshared run only for the first successful ListDevices reply of this
        // activity instance.
        one = true;
        // Map type code as read by setUpMap2: 0 hybrid, 1 none, 2 normal, 3 satellite, 4 terrain;
        // the layers dialog only stores 0, 2 or 4.
        tipomapa = 2;
        BListener = null;
        trafic = false;
        mapHeight = 0;
        mapWidth = 0;
        lastBikePos = null;
        // Set once pintaAmigos has drawn a friend list.
        amigos = false;
        streetView = true;
        // Set when the location permission is refused; refreshes then frame the camera with
        // ZoomNOPos, which ignores the phone location.
        NoPos = false;
        // Lets zoomRoute frame the whole route once when auto zoom is off; the race options dialog
        // sets it again when auto zoom is unticked.
        pvez = true;
        // Whether the promo dialog should still be offered; its yes and no buttons store it per
        // user under promoInfo.
        promoInfo = true;
        phoneLocation = false;
        // The first successful GetNotices reply loads subscribed events and clears this; later
        // replies refresh competitors during a race.
        firstLoad = true;
        countPostitionsTestNav = 0;
    }

    /**
     * Vars
     */
    int responseConfig;
    int refresh;

    /**
     * Camera target recorded right after invokeConfigs draws the map; Comprova compares the live
     * target with it.
     */
    LatLng MAPAACTUAL;
    double lat;
    double lon;
    /**
     * Vars
     */
    SharedPreferences sharedpreferences;


    public CheckBox dontShowAgain;


    private RadioGroup rg = null;

    private RadioGroup rg2 = null;

    private RadioButton rMoto = null;

    private RadioButton rTelefono = null;

    /**
     * Radius spinner of the zone dialog; the update button maps its selected index into Radis.
     */
    private Spinner sRadio;

    /**
     * Parsed from preferences in onCreate; getBikeIcon reads the same preference again on its own.
     */
    private Uri uriImageMarker;
    /**
     * Progress indicator shown by refreshMap and the promo branch, hidden again by the web-service
     * callbacks.
     */
    private ProgressBar spinner;
    /**
     * Progress bar of the event-zone dialog, handed to DownloadImageTask together with the image
     * view.
     */
    private ProgressBar spinner2;
    String imgURL;
    String descPromo;
    String EnlaceFace;
    String EnlaceVideo;
    String EnlaceBlog;

    boolean oberta;
    boolean primeraV;
    int odom;
    private int Metric;

    /**
     * Editor shared by the dialogs that save map and promo choices; each change is followed by
     * commit(), which writes the preferences before returning.
     */
    private SharedPreferences.Editor editor;
    /**
     * Info-window views built by preLoadPOIsViews in the order of eventCursa.getPOIs(), so the
     * index from getIndexEventSelected picks the view of the same POI.
     */
    ArrayList<View> poisViews;

    /**
     * Notices from GetNotices; a non-empty list makes the alerts button visible.
     */
    List<Notice> listNotices;

    Boolean promoInfo;

    /**
     * Shared devices from GetSharedDevices; pintaAmigos draws them and the zoom methods include
     * each last position in the camera bounds. It stays null until the first successful reply,
     * which the zoom methods check for.
     */
    List<FriendLocation> listFriends;
    boolean amigos;

    Boolean streetView;

    Boolean NoPos;
    boolean pvez;
    /**
     * Promo items from GetPromo; a marker tag "index/Promo" indexes into this list.
     */
    List<PromoLocation> listPromo;
    boolean promo;
    /**
     * Markers parallel to listPromo: marker i shows item i, and onImageLoaded sets the icon at the
     * index handed to LoadImageTask.
     */
    ArrayList<Marker> markersPromo;
    String PromoIconURL;
    /**
     * PromoURL is opened by the alerts button in promo mode and PromoIconURL becomes that button's
     * image; both are replaced by each successful GetPromo reply.
     */
    String PromoURL;
    boolean one;
    int tipomapa;
    RadioGroup.OnCheckedChangeListener BListener;

    /**
     * Traffic layer flag, stored per user under trafic and applied by setUpMap2.
     */
    boolean trafic;
    Boolean firstLoad;
    /**
     * Measured map size in pixels, filled by the task onResume posts while navigating.
     */
    int mapHeight;
    int mapWidth;

    /**
     * For CONCOX devices it holds "IN", "OUT" or an empty string instead, and loadSavedSettings
     * leaves it empty when the stored setting has only three fields.
     */
    String modeSecZone; // "3" salida y entrada, "2" salida, "1" entrada.

    /**
     * One flag per route option, by index: the first starts unchecked and the other two checked.
     * The array length must match the number of options it is paired with.
     * Indexes are 0 = route zoom (saved as "zoomauto"), 1 = keep screen on ("lockscreen") and 2 =
     * exit route. Dialogs read and write this array directly, so it must be created before any
     * dialog is shown.
     */
    final boolean[] selectedRouteOptions = {false, true, true};
    /**
     * Set at the end of setUpMap2, after the map type and any route or track loading have been
     * started.
     */
    Boolean routeCharged = false;
    /**
     * File written by the last KML or GPX export from the options dialogs.
     */
    File routeImportFile;
    /**
     * Collects every route, track and POI point, and zoomRoute frames the whole route from it.
     * Nothing in this class starts it afresh, so points keep adding up for the activity's life.
     */
    LatLngBounds.Builder boundsBuilderRoute = new LatLngBounds.Builder();
    /**
     * Counts auto-zoom camera moves in zoomRoute: at 0 the zoom is forced to 18, later moves keep
     * the current zoom. Zoom() calls zoomRoute only while it is 0, and the options dialogs reset
     * it.
     */
    int refreshRouteZoom = 0;
    // Sample positions and headings used to test route navigation
    LatLng[] routeTestPositions = new LatLng[]{new LatLng(41.619450, 2.663356), new LatLng(41.619270, 2.663417),
            new LatLng(41.619140, 2.663596), new LatLng(41.618760, 2.663806),
            new LatLng(41.614660, 2.657107), new LatLng(41.614490, 2.656689),
            new LatLng(41.613880, 2.654324)};
    /**
     * One heading in degrees per entry of routeTestPositions, seven each, in the same order.
     */
    float[] headingsTest = new float[]{206, 159, 137, 232, 231, 248, 233};

    /**
     * Events the user is subscribed to, from GetSubscribedEvents; the layers dialog lists them
     * with logos from getEventsBitmaps in the same order.
     */
    List<EventCursa> subscribedEvents;
    int routePeriod;
    Boolean firstLocation;
    /**
     * Whether this user shares the race location; onCreate takes it from eventCursa.locationShare,
     * and only a successful SetEventLocationPermission reply flips it.
     */
    Boolean shareRaceLocation;
    /**
     * Competitors and their markers; both are replaced together each time GetEventCompetitors
     * succeeds.
     */
    ArrayList<EventCompetitor> eventCompetitors;
    ArrayList<Marker> competitorsMarkers;
    ArrayList<Marker> friendsMarkers;
    /**
     * Race being navigated; onCreate replaces this empty instance with GlobalVars.eventCursa.
     */
    EventCursa eventCursa;
    /**
     * Position used by the camera and bike marker: the device's last position, or the phone
     * location for open-app and promo accounts and in navigation when one exists. Every update
     * assigns a new LatLng, which the route timer compares by reference.
     */
    LatLng ATLANTISITBIKE;
    LatLng ATLANTISITBIKEAUX;
    /**
     * Phone position that normal-mode framing includes next to the bike.
     */
    LatLng ATLANTISITBIKE2;
    /**
     * Security-zone centre, parsed by loadSavedSettings from the type 56 setting.
     */
    LatLng LatLongZona;
    LatLng LatLongZonaCir;
    /**
     * Builds every request URL and parses every reply used in this activity.
     */
    WebService wS;
    int responseWS;
    private SMSsender sms;
    /**
     * Set by the PROMO branch of the ListDevices reply; the zoom methods then frame only the
     * position and promo points, and marker clicks may show promo coordinates.
     */
    boolean promocion;
    /**
     * queryCommMethod and queryAlert are set only when onCreate was started from the main or
     * legal-notice screen; they let the communication-method prompt and the promo dialog appear
     * once each.
     */
    private boolean queryCommMethod;
    private boolean queryAlert;
    int First;
    /**
     * Read from the local settings table as the text "true" under status_config; the zone is only
     * drawn when this and Zona are both true.
     */
    private Boolean checkShowInMapSecurityZone;
    int radio;
    private String[] Radis;
    boolean Centrar;
    int casZ;
    boolean Comp;

    //****************************************************************************
    // Activity
    //****************************************************************************

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Builds the screen: preferences, location client and map fragment. It then starts the
        // ListDevices request and wires the bottom bar, the layers button and the route-option
        // buttons. Map drawing waits for the request callbacks and for onMapReady.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_maps_show);

        // Race chosen in the layers dialog before this activity restarted itself; its
        // locationShare sets shareRaceLocation at the end of onCreate.
        eventCursa = GlobalVars.eventCursa;

        Log.i("INFO", "onCreate Maps");
        // Per-user keys in this activity start with userPrf, so one preference store serves
        // several accounts.
        sharedpreferences = getSharedPreferences("MyPreferencesBIKE", MODE_PRIVATE);
        ibtnAvisos=(ImageButton) findViewById(R.id.ibtn_avisos);
        // Location client: onStart connects it, onStop disconnects it, and onConnected begins the
        // location updates that feed mCurrentLocation.
        mGoogleApiClient = new GoogleApiClient.Builder(this)
                .addApi(LocationServices.API)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .build();
        MapFragment mapFragment = (MapFragment) getFragmentManager().
                findFragmentById(R.id.map);
        // onMapReady comes later on the main thread; until then mMap is null and nothing can be
        // drawn.
        mapFragment.getMapAsync(this);
        userPrf = GlobalVars.getUserDB();
        passwordPrf = GlobalVars.getPassDB();
        imeiPrf = GlobalVars.getImeiDB();
        uriImageMarker = Uri.parse(sharedpreferences.getString(userPrf + "urlImageMarker",""));
        // Defaults when nothing is saved: map type 2 (normal), traffic off and the promo dialog
        // offered.
        tipomapa = sharedpreferences.getInt(userPrf + "tipoMapa", 2);
        trafic = sharedpreferences.getBoolean(userPrf + "trafic", false);
        promoInfo = sharedpreferences.getBoolean(userPrf + "promoInfo",true);
        editor=sharedpreferences.edit();
        String[] vec={userPrf,passwordPrf};
        // Only a start from the main or legal-notice screen asks the communication-method question
        // and shows the promo dialog; restarts from this screen leave both off.
        int callingActivity = getIntent().getIntExtra("calling-activity", 0);
        if ((callingActivity == GlobalVars.ACTIVITY_MAIN) ||
                (callingActivity == GlobalVars.ACTIVITY_LEGALNOTICE)) {
            queryCommMethod = true;
            queryAlert = true;
        }
        // Load the device list from the web service
        try {
            // The reply is asynchronous, so everything below runs before dev is set; exceptions
            // while building the request are dropped.
            invokeWS("ListDevices", vec);
        } catch (Exception er) {}
        // GlobalVars.getPROMO() still holds the value left by an earlier reply here, because this
        // launch's ListDevices answer has not arrived yet.
        if (GlobalVars.getPROMO() && queryAlert){
            // The promo is shown until the user answers that it should not be.
            if (promoInfo) ShowPROMO();
            queryAlert = false;
        }
        // zoomRoute reads this layout's height to place the bike below the centre.
        linearMap = (LinearLayout) findViewById(R.id.linearMap);
        mapView = mapFragment.getView();
        ibtnDevice=(ImageButton) findViewById(R.id.ibtn_device);
        ibtnShare=(ImageButton) findViewById(R.id.ibtn_share);
        ibtnCentrar=(ImageButton) findViewById(R.id.ibtn_centrar);
        btnRouteOptions = (ImageButton) findViewById(R.id.btnRoute);
        // Promo accounts hide the device, share and centre buttons and turn the alerts button into
        // the promo link.
        if (GlobalVars.getPROMO()){
            ibtnDevice.setVisibility(View.INVISIBLE);
            ibtnShare.setVisibility(View.INVISIBLE);
            ibtnCentrar.setVisibility(View.INVISIBLE);
            ibtnAvisos.setImageResource(R.drawable.roda_ales);
            ibtnAvisos.setVisibility(View.VISIBLE);
        }
        // Asks the tracker for its position by command; dev must already be set by a ListDevices
        // reply.
        ibtnDevice.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Open-app accounts have no tracker to query, so they only get an information
                // alert.
                if(ATLProtocol.getDeviceType(dev.deviceTypeId) == ATLProtocol.DeviceType.OPENAPP){
                    showAlert(R.string.Attention,R.string.InfoOpen);
                } else {
                    // A CONCOX device first gets the second locate command with code 20; the
                    // generic locate command below is sent afterwards as well, since it sits
                    // outside this if.
                    if(ATLProtocol.getDeviceType(dev.deviceTypeId) == ATLProtocol.DeviceType.CONCOX){
                        if (isOnline()) {
                            // These fields record the command so that onActivityResult can report
                            // it once the message screen returns with request code 100.
                            msgt = ATLProtocol.getLocateDeviceCommand2(dev.deviceTypeId);
                            issOnt = "";
                            textt = "";
                            isOnt = true;
                            Jsont = 20;
                            // A result of 2 is shown as the NoconexionSet error; any other result
                            // shows nothing here.
                            int missatge = Missatgeria.Missatge(comM, ATLProtocol.getLocateDeviceCommand2(dev.deviceTypeId), 7, dev.msisdn, RouteMapActivity.this, userPrf, passwordPrf, dev.imei, "", "", true, 20);
                            if (missatge == 2) {
                                showAlert(R.string.Error, R.string.NoconexionSet);
                            }
                        } else {
                            showAlert(R.string.Error, R.string.NoconexionGP);
                        }
                    }
                    if (isOnline()) {
                        msgt = ATLProtocol.getLocateDeviceCommand(dev.deviceTypeId);
                        issOnt = "";
                        textt = "";
                        isOnt = true;
                        Jsont = 7;
                        int missatge = Missatgeria.Missatge(comM, ATLProtocol.getLocateDeviceCommand(dev.deviceTypeId), 7, dev.msisdn, RouteMapActivity.this, userPrf, passwordPrf, dev.imei, "", "", true, 7);
                        if (missatge == 2) {
                            showAlert(R.string.Error, R.string.NoconexionSet);
                        }
                    } else {
                        showAlert(R.string.Error, R.string.NoconexionGP);
                    }
                }
            }
        });
        // Builds a text with the device name, brand, model and a map link at ATLANTISITBIKE and
        // lets the user choose the app to send it; if devshare is still null the exception is
        // swallowed and nothing opens.
        ibtnShare.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    final String appPackageName = getString(R.string.sharelocation) + ":" + '\n' + getString(R.string.contactName) + " " + devshare.getDeviceName() + '\n' + getString(R.string.Brand) + " " + devshare.getMarca() + '\n' + getString(R.string.Model) + " " + devshare.getModel() + "" + '\n' + "http://maps.example/maps/locate.aspx?lat="+ATLANTISITBIKE.latitude+"&lon="+ATLANTISITBIKE.longitude+"&type=1";
                    Intent sendIntent = new Intent();
                    sendIntent.setAction(Intent.ACTION_SEND);
                    sendIntent.putExtra(Intent.EXTRA_TEXT, appPackageName);
                    sendIntent.setType("text/plain");
                    startActivity(Intent.createChooser(sendIntent, "Enviar a:"));
                } catch (Exception er){}
            }
        });
        // Centres on the bike at zoom 15 and sets Centrar, which makes Comprova report a user move
        // and makes the next Zoom() recentre once.
        ibtnCentrar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Without a phone location the my-location layer is turned off and only the bike
                // and, when active, the zone are shown.
                if (mCurrentLocation == null) {
                    if (ActivityCompat.checkSelfPermission(RouteMapActivity.this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                        ActivityCompat.checkSelfPermission(RouteMapActivity.this, Manifest.permission.ACCESS_COARSE_LOCATION);
                    }
                    mMap.setMyLocationEnabled(false);
                    if (checkShowInMapSecurityZone) {
                        if (Zona) {
                            drawZone();
                        }
                    }

                    mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(ATLANTISITBIKE, 15));
                } else {
                    // With a phone location and a network the layer is turned on and the phone
                    // position kept in ATLANTISITBIKE2; the camera still goes to the bike.
                    if (isOnline()) {
                        try {
                            mMap.setMyLocationEnabled(true);
                            double longb = mCurrentLocation.getLongitude();
                            double latb = mCurrentLocation.getLatitude();
                            ATLANTISITBIKE2 = new LatLng(latb, longb);
                            if (checkShowInMapSecurityZone) {
                                if (Zona) {
                                    drawZone();
                                }
                            }

                            mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(ATLANTISITBIKE, 15));
                        } catch (Exception er) {
                            mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(ATLANTISITBIKE, 15));
                        }
                    } else {
                        mMap.setMyLocationEnabled(false);
                        mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(ATLANTISITBIKE, 15));
                    }
                }
                // Set on every press, whichever branch ran.
                Centrar=true;
            }
        });
        spinner = (ProgressBar) findViewById(R.id.progressBar);
        spinner.setVisibility(View.GONE);
        // In promo mode it opens the promo web page when the reply gave one; otherwise it opens
        // the notices screen.
        ibtnAvisos.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (GlobalVars.getPROMO()){
                    if(!PromoURL.equals("")) {
                        Uri uriUrl = Uri.parse(PromoURL);
                        Intent launchBrowser = new Intent(Intent.ACTION_VIEW, uriUrl);
                        startActivity(launchBrowser);
                    }
                }else {
                    Intent startIntent = new Intent(RouteMapActivity.this, NoticesActivity.class);
                    startActivity(startIntent);
                }
            }
        });
        btnLayers = (ImageView) findViewById(R.id.btnLayers);
        // Opens the map-layers dialog, which also lists subscribed events.
        btnLayers.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Nothing opens before onMapReady has set the map.
                if (mMap == null) return;
                // The dialog is prepared on a worker thread because getEventsBitmaps downloads
                // each event logo synchronously; creating and showing the dialog are posted to the
                // UI thread.
                Thread t = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            //Inflate the dialog with custom view
                            final View dialogView = getLayoutInflater().inflate(R.layout.template_capas_mapa, null);
                            LinearLayout relativeNormal = (LinearLayout) dialogView.findViewById(R.id.relativeNormal);
                            LinearLayout relativeTophografic = (LinearLayout) dialogView.findViewById(R.id.relativeTopografico);
                            LinearLayout relativeSatellite = (LinearLayout) dialogView.findViewById(R.id.relativeSatellite);
                            LinearLayout relativeSatellite_spain = (LinearLayout) dialogView.findViewById(R.id.relativeTrafico);
                            LinearLayout linearSubscribedEvents = (LinearLayout) dialogView.findViewById(R.id.linearSubscribedEvents);
                            RecyclerView tableSubscribedEvents = (RecyclerView) dialogView.findViewById(R.id.tableSubscribedEvents);

                            //AlertDialogBuilder
                            final AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(RouteMapActivity.this);
                            // One-element array so the listeners can reach the dialog, which is
                            // only created later on the UI thread.
                            final AlertDialog[] alertDialog = new AlertDialog[1];
                            // Both posts go to the same main-thread queue, so create() runs before
                            // the show() posted further down.
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    dialogBuilder.setCancelable(true);
                                    dialogBuilder.setView(dialogView);
                                    alertDialog[0] = dialogBuilder.create();
                                }
                            });

                            // Check if there are any events that the user has subscribed.
                            if (!GlobalVars.routeNavigator) {
                                // Event logos appear only outside route navigation and when at
                                // least one event is subscribed.
                                if (subscribedEvents != null && subscribedEvents.size() > 0) {
                                    linearSubscribedEvents.setVisibility(View.VISIBLE);
                                    tableSubscribedEvents.setHasFixedSize(true);
                                    List<Bitmap> subscribedEventsBitmaps = getEventsBitmaps();
                                    // Three logos per row.
                                    tableSubscribedEvents.setLayoutManager(new GridLayoutManager(getApplicationContext(), 3));
                                    GalleryEventsAdapter adapter = new GalleryEventsAdapter(getApplicationContext(),
                                            subscribedEvents, subscribedEventsBitmaps,
                                            new GalleryEventsAdapter.OnItemClickListener() {
                                                @Override
                                                public void onItemClick(EventCursa item, int position) {
                                                    // Picking an event switches to race mode and starts
                                                    // a new RouteMapActivity for it; that instance loads
                                                    // the event's track in setUpMap2.
                                                    GlobalVars.raceNavigator = true;
                                                    GlobalVars.eventCursa = item;
                                                    Intent startIntent = new Intent(RouteMapActivity.this, RouteMapActivity.class);
                                                    startActivity(startIntent);
                                                    // The dialog belongs to this instance, which stays
                                                    // underneath the new one.
                                                    alertDialog[0].dismiss();
                                                }
                                            });
                                    tableSubscribedEvents.setAdapter(adapter);
                                }
                            }

                            //Show the dialog
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    alertDialog[0].show();
                                    // Each layer entry applies a map type, stores its code under
                                    // tipoMapa (2 normal, 4 terrain, 0 hybrid) for setUpMap2 to
                                    // restore, and closes the dialog.
                                    relativeNormal.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            mMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
                                            tipomapa = 2;
                                            editor.putInt(userPrf + "tipoMapa", 2);
                                            editor.commit();
                                            alertDialog[0].dismiss();
                                        }
                                    });
                                    relativeTophografic.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            mMap.setMapType(GoogleMap.MAP_TYPE_TERRAIN);
                                            tipomapa = 4;
                                            editor.putInt(userPrf + "tipoMapa", 4);
                                            editor.commit();
                                            alertDialog[0].dismiss();
                                        }
                                    });
                                    relativeSatellite.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            mMap.setMapType(GoogleMap.MAP_TYPE_HYBRID);
                                            tipomapa = 0;
                                            editor.putInt(userPrf + "tipoMapa", 0);
                                            editor.commit();
                                            alertDialog[0].dismiss();
                                        }
                                    });
                                    // This entry toggles the traffic layer instead of choosing a
                                    // map type, and stores the new state.
                                    relativeSatellite_spain.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            if (trafic) {
                                                mMap.setTrafficEnabled(false);
                                                trafic = false;
                                                editor.putBoolean(userPrf + "trafic", false);
                                                editor.commit();
                                            } else {
                                                mMap.setTrafficEnabled(true);
                                                trafic = true;
                                                editor.putBoolean(userPrf + "trafic", true);
                                                editor.commit();
                                            }
                                            alertDialog[0].dismiss();
                                        }
                                    });
                                }
                            });
                        } catch (Exception er) {
                            // Errors while preparing the dialog are only logged, and no dialog
                            // appears.
                            Log.e("INFO", "catch btnLayers: "+er.toString());
                        }
                    }
                });
                t.start();
            }
        });
        // Same promo layout as above, applied again after the listeners are in place.
        if (GlobalVars.getPROMO()){
            ibtnDevice.setVisibility(View.INVISIBLE);
            ibtnShare.setVisibility(View.INVISIBLE);
            ibtnCentrar.setVisibility(View.INVISIBLE);
            ibtnAvisos.setImageResource(R.drawable.roda_ales);
            ibtnAvisos.setVisibility(View.VISIBLE);
        }
        // When the launcher starts the app while this task already holds other activities, this
        // new instance closes so the existing task comes forward.
        if (!isTaskRoot()
                && getIntent().hasCategory(Intent.CATEGORY_LAUNCHER)
                && getIntent().getAction() != null
                && getIntent().getAction().equals(Intent.ACTION_MAIN)) {
            finish();
            return;
        }

        // Route mode opens the route options, race mode the race options; outside navigation the
        // click does nothing.
        btnRouteOptions.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    if (GlobalVars.routeNavigator) {
                        showAlertRouteOptions();
                    } else if (GlobalVars.raceNavigator) {
                        showAlertRaceOptions();
                    }
                } catch (Exception er) {
                    Log.e("INFO", "Catch btnRouteOptions.setOnClickListener " + er.toString());
                }
            }
        });
        // Any non-zero locationShare means the user already shares the race location.
        if (eventCursa.locationShare == 0){
            shareRaceLocation = false;
        }else{shareRaceLocation = true;}
    }
    /**
     * Adds a circle at LatLongZona with radius radio metres, a blue outline and a translucent
     * fill, and keeps it in circle for the zone dialog to resize.
     */
    private void drawZone() {
        CircleOptions circleOptions = new CircleOptions()
                .strokeColor(0xFF0000FF)
                .strokeWidth(2)
                .fillColor(Color.parseColor("#99cfc6f7"))
                .center(new LatLng(LatLongZona.latitude, LatLongZona.longitude))
                .radius(radio);

        circle = mMap.addCircle(circleOptions);
    }

    /**
     * Starts the periodic refresh each time the screen returns; onPause stops it.
     */
    @Override
    protected void onResume() {
        super.onResume();
        Log.i("INFO", "onResume");
        try {
            autoUpdate = new Timer();
            autoUpdateRoute = new Timer();
            // Refresh period: fixed in promo mode, route period while navigating
            int milis;
            if (GlobalVars.getPROMO()) {
                // Promo accounts refresh every 60000 ms, normal mode every refresh time in seconds
                // times 1000 (30 gives 30000 ms), and navigation every route period times 1000.
                milis = 60000;
            } else if(!GlobalVars.routeNavigator && !GlobalVars.raceNavigator) {
                milis = GlobalVars.getRefreshTime() * 1000;
            }else{
                milis = GlobalVars.getRefreshPeriodRoute() * 1000;
                // The map's size is only known after layout, so it is read in a task posted to the
                // view.
                mapView.post(new Runnable() {
                    @Override
                    public void run() {
                        mapWidth = mapView.getMeasuredWidth();
                        mapHeight = mapView.getMeasuredHeight();
                        String data = mapWidth + " " + mapHeight;
                    }
                });
            }
            // The first run is immediate (delay 0). The task runs on the timer thread and posts
            // refreshMap to the UI thread, where the map may be touched.
            autoUpdate.schedule(new TimerTask() {
                @Override
                public void run() {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            refreshMap();
                        }
                    });
                }
            }, 0, milis);
            // Navigation also starts the timer that keeps the camera on the bike.
            if (GlobalVars.routeNavigator || GlobalVars.raceNavigator) {
                setRouteTimer();
            }
        } catch (Exception er) {
            // Timer.schedule rejects a period of 0 or less with IllegalArgumentException, which
            // ends up here, for example when the refresh time is 0.
            Log.e("INFO", "Catch getmarkerview() e: "+er.toString());
        }
    }

    /**
     * Stops both timers and location updates; onResume creates new timers.
     */
    @Override
    protected void onPause(){
        super.onPause();

        try {
            autoUpdate.cancel();
            autoUpdateRoute.cancel();
            Log.i("INFO", "onPause");
            stopLocationUpdates();
        }catch (Exception e){}

    }

    @Override
    protected void onDestroy(){
        super.onDestroy();
        Log.i("INFO", "onDestroy");
    }

    /**
     * Installs the my-location button handler once mMap exists. Returning false from the handler
     * lets the map still perform its own move to the phone location.
     */
    private void setUpMapIfNeeded() {
        Log.i("INFO", "setUpMapIfNeeded");
       try {
        if (mMap != null) {


            Log.i("INFO", "passssa");

            mMap.setOnMyLocationButtonClickListener(new GoogleMap.OnMyLocationButtonClickListener() {


                @Override
                public boolean onMyLocationButtonClick() {

                    Log.i("INFO", "click my location");

                    // In navigation the button re-runs zoomRoute instead.
                    if (GlobalVars.routeNavigator || GlobalVars.raceNavigator) {
                        zoomRoute();
                    } else {

                        View imageDevice = getLayoutInflater().inflate(R.layout.template_mapdev, null);
                        TextView label = (TextView) imageDevice.findViewById(R.id.marker_label);
                        TextView labe2 = (TextView) imageDevice.findViewById(R.id.marker_label2);
                        label.setText("My location");
                        labe2.setText("time");
                        // Outside navigation it only records the phone location in ATLANTISITBIKE2
                        // for the next framing.
                        Location currentLoc = mMap.getMyLocation();
                        if (currentLoc != null) {
                            LatLng latLong = new LatLng(currentLoc.getLatitude(), currentLoc.getLongitude());
                            ATLANTISITBIKE2 = latLong;
                        }

                    }

                    return false;
                }

            });


        }
       }catch (Exception e){}

    }

    /**
     * Inflates the bike marker layout and shows the user's saved marker image when that file
     * exists, otherwise the default icon.
     */
    private View getBikeIcon(){

        LayoutInflater layoutInflater =  (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        View layout;


        String urlImage = "";
        Uri uro;

        layout= layoutInflater.inflate(R.layout.custom_marker_layout, null);

        urlImage = sharedpreferences.getString( userPrf + "urlImageMarker"
                , "");

        ImageView image1=(ImageView)layout.findViewById(R.id.imaegeIn);

        Log.i("UriSetImage",sharedpreferences.getString( userPrf + "urlImageMarker"
                , ""));

        if( new File(urlImage).exists() && !urlImage.equals("")) {
            uro=Uri.parse(urlImage);

            image1.setImageURI(uro);
        }
        else
        {
            image1.setImageResource(R.drawable.iconmarkerdefault);

        }



        return layout;
    }

    /**
     * Loads the image into the view through Picasso on the UI thread, so callers on any thread can
     * use it.
     */
    private void drawPicasso(final String url, final ImageView image) {
        runOnUiThread(new Runnable() {
            public void run() {
                Picasso.with(RouteMapActivity.this).load(url).into(image);
            }
            });
    }

    /**
     * Downloads and decodes the image synchronously, so it must run off the UI thread, as
     * readKML's worker does. Returns null when the download or decoding fails, and callers then
     * add a marker with the default icon.
     */
    private View getMarkerUrlIcon(String urlImage){
        View layout=null;
        try {
            Bitmap bitmap;
            InputStream in = new URL(urlImage).openConnection().getInputStream();
            bitmap = BitmapFactory.decodeStream(in);
            in.close();
            if (bitmap != null) {
                LayoutInflater layoutInflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
                layout = layoutInflater.inflate(R.layout.custom_marker_url_layout, null);
                ImageView markerImage = (ImageView) layout.findViewById(R.id.imageMarkerURL);
                markerImage.setImageBitmap(bitmap);
            }
        }catch (Exception e){
            Log.e("INFO", "Catch getmarkerview() e: " + e.toString());
        }
        return layout;
    }



    /**
     * Downloads on a new thread and posts the bitmap to the view; a failure only logs and leaves
     * the view unchanged.
     */
    private void showEventImage(final String urlImage, final ImageView imageView) {
        try {

            new Thread(new Runnable() {
                @Override
                public void run() {
                    Bitmap bitmap;
                    try {
                        InputStream in = new java.net.URL(urlImage).openConnection().getInputStream();
                        bitmap = BitmapFactory.decodeStream(in);
                        in.close();
                        if (bitmap != null) {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    imageView.setImageBitmap(bitmap);
                                }
                            });
                        }
                    } catch (Exception e) {
                        Log.e("INFO", "Catch showEventImage() e: " + e.toString());
                    }

                }
            }).start();
        }catch (Exception e){
            Log.e("INFO", "Catch showEventImage() e: " + e.toString());
        }

    }

    /**
     * Draws the bike marker and, when the zone is enabled and active, a zone-centre marker. When
     * the centre equals the bike position exactly, the zone marker is rotated 60 degrees and gets
     * no tag, so its info window and click do nothing.
     */
    private void setUpMap() {
        Log.i("INFO","setUpMap");
try {
    Log.i("INFO", "LOG LAT:" + ATLANTISITBIKE);

    View iconBike = getBikeIcon();


    LayoutInflater layoutInflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
    View layout = layoutInflater.inflate(R.layout.custom_marker_layout_zone, null);
    ImageView image = (ImageView) layout.findViewById(R.id.imaegeInZone);

    if (checkShowInMapSecurityZone && Zona) {

        if (LatLongZona.longitude == ATLANTISITBIKE.longitude && LatLongZona.latitude == ATLANTISITBIKE.latitude) {

            marker2 = mMap.addMarker(new MarkerOptions()
                    .position(LatLongZona)
                    .icon(BitmapDescriptorFactory.fromBitmap(createDrawableFromView(this, layout)))
                    .rotation((float) 60));


            setBikeMarker(iconBike);

            marker.setTag("bike");
        } else {
            setBikeMarker(iconBike);
            marker.setTag("bike");
            marker2 = mMap.addMarker(new MarkerOptions()
                    .position(LatLongZona)
                    .icon(BitmapDescriptorFactory.fromBitmap(createDrawableFromView(this, layout))));

            marker2.setTag("pos");
        }
    } else {
        setBikeMarker(iconBike);
    }
}catch (Exception e){
   Log.i("INFO","setUpMap");
    }
    }

    /**
     * Replaces the position marker. In navigation with auto zoom on it shows a 90x90 arrow at
     * ATLANTISITBIKE while there is no phone location; once there is one it removes the marker and
     * lets the map's my-location dot mark the rider. In every other case it draws the user's bike
     * icon.
     */
    private void setBikeMarker(View iconBike) {

        if ( GlobalVars.routeNavigator || GlobalVars.raceNavigator ) {

            if (selectedRouteOptions[0]) {
                if ( mCurrentLocation == null ) {
                    // The layer is only switched when the mode changes, as tracked by
                    // phoneLocation.
                    if ( phoneLocation) {
                                setMyLocationEnabled(false);
                                phoneLocation=false;
                    }
                    // The arrow image is scaled to 90x90 pixels before use.
                    Bitmap b = ((BitmapDrawable)getResources().getDrawable(R.drawable.arrow)).getBitmap();
                    Bitmap smallMarker = Bitmap.createScaledBitmap(b, 90, 90, false);


                    BitmapDescriptorFactory.fromResource(R.drawable.arrow);
                    removePositionMarker();
                    marker = mMap.addMarker(new MarkerOptions()
                            .position(ATLANTISITBIKE)
                                .icon(BitmapDescriptorFactory.fromBitmap(smallMarker))
                    );
                } else {
                    if (!phoneLocation) {
                        setMyLocationEnabled(true);
                        phoneLocation=true;
                    }
                    if( marker!=null)
                        marker.remove();
                }
            }  // icon arrow
            else {
                removePositionMarker();
                marker = mMap.addMarker(new MarkerOptions()
                        .position(ATLANTISITBIKE)
                        .rotation((float) 360)
                        .icon(BitmapDescriptorFactory.fromBitmap(createDrawableFromView(this, iconBike))));
            }


        }
        else {
            removePositionMarker();
            marker = mMap.addMarker(new MarkerOptions()
                    .position(ATLANTISITBIKE)
                    .rotation((float) 360)
                    .icon(BitmapDescriptorFactory.fromBitmap(createDrawableFromView(this, iconBike))));

        }


        // The tag lets the info window adapter and the click listener recognise the bike; marker
        // is null when no marker was ever drawn, hence the catch.
        try {
            marker.setTag("bike");
        }catch (Exception e){}
    }

    /**
     * Changes the my-location layer only when fine or coarse location is granted; otherwise it
     * returns quietly, because the map throws SecurityException without one of them.
     */
    private void setMyLocationEnabled(Boolean enable) {
        try {
            if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                return;
            }
            mMap.setMyLocationEnabled(enable);
        }
        catch (Exception e){}
    }


    /**
     * True when Double.parseDouble accepts the text, e.g. "12" or "3.5"; null and "12/FRIEND" give
     * false. POI markers carry their numeric id as tag, so this tells them apart from "id/type"
     * tags in the click listener.
     */
    public static boolean isNumeric(String str)
    {
        if (str == null)
            return false;
        try
        {
            double d = Double.parseDouble(str);
        }
        catch (NumberFormatException nfe)
        {
            return false;
        }
        return true;
    }

    /**
     * Supplies info-window contents by marker tag: "bike" shows the device name and time, a POI id
     * its preloaded view, and "pos" the zone title. "id/FRIEND" shows the friend's alias and time,
     * and "index/Promo" shows name and time for item type 3 or a full promo dialog otherwise.
     */
    private void setUpMapAdapter() {


        try {
            Log.i("INFO", "setUpMapAdapter");
            mMap.setInfoWindowAdapter(new GoogleMap.InfoWindowAdapter() {

                @Override
                public View getInfoWindow(Marker arg0) {
                    // Returning null keeps the default window frame and asks getInfoContents for
                    // the inner view.
                    return null;
                }

                @Override
                public View getInfoContents(Marker arg0) {
                    // Getting view from the layout file
                    View v = null;


                    try{
                        LatLng position = arg0.getPosition();

                        Object tag = arg0.getTag();

                        // An untagged marker gets null here, so the map falls back to its default
                        // window.
                        if (tag == null)
                            return v;
                        v = null;

                        if (arg0.getTag().equals("bike")) {

                            v = getLayoutInflater().inflate(R.layout.template_mapdev, null);
                            TextView title = (TextView) v.findViewById(R.id.marker_label);
                            TextView fecha = (TextView) v.findViewById(R.id.marker_label2);

                            // The time comes from the device's last GPS time, formatted by
                            // Util.formatDateTime.
                            title.setText(dev.deviceName);
                            fecha.setText(Util.formatDateTime(dev.lastPosGpsTime));

                        } else {
                            // A POI tag is its id as text; the index found here selects the view
                            // built in the same order by preLoadPOIsViews.
                            int indexEvent = getIndexEventSelected((String) tag);
                            if (indexEvent != -1) {
                                v = poisViews.get(indexEvent);

                            } else {
                                if (arg0.getTag().equals("pos")) {


                                    v = getLayoutInflater().inflate(R.layout.template_map_security, null);
                                    TextView titlezone = (TextView) v.findViewById(R.id.marker_labelEve);
                                    titlezone.setText(R.string.securityZone);
                                }else {

                                    Log.i("setUpMapAdapter", "arg0.getTag(): " + arg0.getTag().toString());
                                    StringTokenizer tokensFriendOrPromo = new StringTokenizer(arg0.getTag().toString(), "/");
                                    // Remaining tags are "number/type". A competitor's tag is its
                                    // alias, which fails this integer parse; the catch then
                                    // returns null and the default window shows the marker's
                                    // title.
                                    int index = Integer.valueOf(tokensFriendOrPromo.nextToken());
                                    String isFriendOrPromo = tokensFriendOrPromo.nextToken();

                                    if (isFriendOrPromo.equals("FRIEND")) {

                                        v = getLayoutInflater().inflate(R.layout.template_mapdev, null);
                                        TextView title = (TextView) v.findViewById(R.id.marker_label);
                                        TextView fecha = (TextView) v.findViewById(R.id.marker_label2);
                                        StringTokenizer tokenstrInfoFriend = new StringTokenizer(arg0.getTag().toString(), "/");
                                        int indexFriend = Integer.valueOf(tokenstrInfoFriend.nextToken());

                                        // Custom alias key built from the friend's profile id, the
                                        // first token of the tag.
                                        String alias = sharedpreferences.getString(userPrf + index + "alias", "");


                                        // The tag holds a profile id rather than a list index, so
                                        // the list is searched for that friend; a saved alias wins
                                        // over the server's.
                                        for (int i = 0; i < listFriends.size(); i++) {
                                            if (indexFriend == listFriends.get(i).getfriend().getprofile().getidProfile()) {
                                                title.setText(sharedpreferences.getString(userPrf + index + "alias", listFriends.get(i).getfriend().getprofile().getAlias()));
                                                fecha.setText(Util.formatDateTime(listFriends.get(i).getLastPosGpsTime()));
                                            }
                                        }

                                    } else {
                                        StringTokenizer tokensPromoInfo = new StringTokenizer(arg0.getTag().toString());
                                        String stPromo = tokensPromoInfo.nextToken("/");
                                        // For promo tags the first token is the index into
                                        // listPromo.
                                        if (listPromo.get(Integer.valueOf(stPromo)).getpromoD().getItemType() == 3) {
                                            v = getLayoutInflater().inflate(R.layout.template_mapdev, null);
                                            TextView title = (TextView) v.findViewById(R.id.marker_label);
                                            TextView fecha = (TextView) v.findViewById(R.id.marker_label2);

                                            title.setText(listPromo.get(Integer.valueOf(stPromo)).getpromoD().getName());
                                            fecha.setText(Util.formatDateTime(listPromo.get(Integer.valueOf(stPromo)).getLastPosGpsTime()));

                                        } else {
                                            // Other promo item types open a dialog from here and
                                            // leave v null, so the default window appears as well.
                                            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(RouteMapActivity.this);
                                            LayoutInflater layoutInflater = getLayoutInflater();
                                            final View dialogView = layoutInflater.inflate(R.layout.template_event_zone, null);
                                            String namePromo = listPromo.get(Integer.valueOf(stPromo)).getpromoD().getName();
                                            String imageUrl = listPromo.get(Integer.valueOf(stPromo)).getpromoD().getImageURL();
                                            String infoText = listPromo.get(Integer.valueOf(stPromo)).getpromoD().getInfoTxt();
                                            String videourl = listPromo.get(Integer.valueOf(stPromo)).getpromoD().getVideoURL();
                                            String enlaceVideo = listPromo.get(Integer.valueOf(stPromo)).getpromoD().getVideoURL();
                                            String enlaceBlog = listPromo.get(Integer.valueOf(stPromo)).getpromoD().getBlogURL();
                                            OmpleEventZone(dialogView, imageUrl, infoText, enlaceVideo, enlaceBlog, namePromo);
                                            alertDialogBuilder.setView(dialogView);
                                            AlertDialog alert = alertDialogBuilder.create();
                                            alert.show();

                                        }
                                    }
                                }
                            }
                        }
                    }catch (Exception e){}
            // Returning the view containing InfoWindow contents
                    return v;
            }
                        });
                }catch (Exception e){
            Log.e("INFO", "Catch ClearMap() e: " + e.toString());
        }
            }

  /**
   * Opens detail dialogs when an info window is clicked, using the same tag formats as
   * setUpMapAdapter.
   */
  private void setUpMapListener(){
	  try {
		  mMap.setOnInfoWindowClickListener(new GoogleMap.OnInfoWindowClickListener() {
			  @Override
			  public void onInfoWindowClick(Marker marker) {
                  try {
                      AlertDialog.Builder dialogoAl = new AlertDialog.Builder(RouteMapActivity.this);
				  
                      AlertDialog.Builder varaux = new AlertDialog.Builder(RouteMapActivity.this);
                  
                      new AlertDialog.Builder(RouteMapActivity.this);
                      Log.i("INFO", "setUpMapListener");
                      Object tag = marker.getTag();
                      if (tag != null) {

                          // Device dialog with the last coordinates and the odometer.
                          if (tag.equals("bike")) {
                              // Info Device

                              LayoutInflater inflater = RouteMapActivity.this.getLayoutInflater();

                              View dialoglayout = inflater.inflate(R.layout.template_map_info, null);
                              OmpleShowInfo(dialoglayout);

                              varaux.setView(dialoglayout);

                              varaux.setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
                                  public void onClick(DialogInterface dia, int id) {
                                      dia.cancel();
                                  }
                              });
                              varaux.create().show();
                          } else if (marker.getTag().equals("pos")) {
                              // Info posicio
                              LayoutInflater inflater = RouteMapActivity.this.getLayoutInflater();

                              // Zone dialog; its update button turns the chosen radius, the entry
                              // and exit boxes and the centre into a device command.
                              View dialoglayout = inflater.inflate(R.layout.template_security_zone, null);
                              OmpleSecurityZone(dialoglayout);

                              varaux.setView(dialoglayout);


                              varaux.setPositiveButton(R.string.Actualitza, new DialogInterface.OnClickListener() {
                                  public void onClick(
                                          DialogInterface dia, int id) {
                                      dia.cancel();
                                      // The spinner index maps into Radis, so a feet choice such
                                      // as "656" at index 2 still sends 200 metres.
                                      int count = sRadio.getSelectedItemPosition();
                                      String str = Radis[count];
                                      radio = Integer.parseInt(str);
                                      if (!(dev == null)) {
                                          // ReturnModeSec sets "1", "2" or "3"; when neither box
                                          // is ticked it shows an error and returns false, which
                                          // ends the update.
                                          if (ReturnModeSec()) {
                                              if (ATLProtocol.getDeviceType(dev.deviceTypeId) ==
                                                      ATLProtocol.DeviceType.CONCOX) {
                                                  // CONCOX devices then overwrite the mode with "IN",
                                                  // "OUT" or an empty string.
                                                  ReturnModeSecCon();

                                                  // Each coordinate is converted to float, rounded to
                                                  // six decimals by round() and turned back into text;
                                                  // a longitude of 2.1897 comes out as "2.1897".
                                                  String opcion = ATLProtocol.getSecZoneCommandConcox(dev.deviceTypeId,
                                                          true,
                                                          modeSecZone,
                                                          String.valueOf(round(Float.parseFloat(String.valueOf(LatLongZona.longitude)),6)),
                                                          String.valueOf(round(Float.parseFloat(String.valueOf(LatLongZona.latitude)),6)),
                                                          String.valueOf(radio));
                                                  // An "UNSUPPORTED" answer shows error100 instead of
                                                  // sending.
                                                  if (!opcion.equals("UNSUPPORTED")) {
                                                      GlobalVars.Mapa = true;

                                                    // Text of mode/longitude/latitude/radius, e.g.
                                                    // "1/2.1897/41.4217/200"; it is passed to Missatge
                                                    // and kept in textt for the later web-service
                                                    // update.
                                                    String sms = "";
                                                    sms = modeSecZone + "/" + String.valueOf(round(Float.parseFloat(String.valueOf(LatLongZona.longitude)),6)) + "/"
                                                              + String.valueOf(round(Float.parseFloat(String.valueOf(LatLongZona.latitude)),6)) + "/" + radio;

                                                      // Offline, nothing is sent and the Noconexion error
                                                      // is shown.
                                                      if (isOnline()) {
                                                          RouteMapActivity.this.msgt = opcion;
                                                          RouteMapActivity.this.issOnt = "";
                                                          RouteMapActivity.this.textt = sms;
                                                          RouteMapActivity.this.isOnt = true;
                                                          RouteMapActivity.this.Jsont = 10;

                                                          // Code 11 and Jsont 10 go with this zone command;
                                                          // for any result other than 2 the drawn circle takes
                                                          // the new radius at once.
                                                          if (Missatgeria.Missatge(comM, opcion, 11, dev.msisdn, RouteMapActivity.this, userPrf, passwordPrf, dev.imei, "true", sms, true, 10) == 2) {
                                                              showAlert(R.string.Error, R.string.NoconexionSet);
                                                          } else
                                                              circle.setRadius(radio);
                                                      } else {
                                                          showAlert(R.string.Error, R.string.Noconexion);
                                                      }
                                                  } else
                                                      showAlert(R.string.Error, R.string.error100);

                                              } else {

                                                  // Other device types use the generic zone command
                                                  // with the numeric mode.
                                                  String opcion = ATLProtocol.getSecurityZoneCommand(dev.deviceTypeId,
                                                          modeSecZone,
                                                          String.valueOf(round(Float.parseFloat(String.valueOf(LatLongZona.longitude)),6)),
                                                          String.valueOf(round(Float.parseFloat(String.valueOf(LatLongZona.latitude)),6)),
                                                          String.valueOf(radio));
                                                  if (!opcion.equals("UNSUPPORTED")) {
                                                      GlobalVars.Mapa = true;

                                                      String sms = "";
                                                      sms = modeSecZone + "/" + String.valueOf(round(Float.parseFloat(String.valueOf(LatLongZona.longitude)),6)) + "/"
                                                              + String.valueOf(round(Float.parseFloat(String.valueOf(LatLongZona.latitude)),6)) + "/" + radio;

                                                      if (isOnline()) {
                                                          RouteMapActivity.this.msgt = opcion;
                                                          RouteMapActivity.this.issOnt = " ";
                                                          RouteMapActivity.this.textt = sms;

                                                          RouteMapActivity.this.isOnt = true;
                                                          RouteMapActivity.this.Jsont = 10;

                                                          if (Missatgeria.Missatge(comM, opcion, 11, dev.msisdn, RouteMapActivity.this, userPrf, passwordPrf, dev.imei, "true", sms, true, 10) == 2) {
                                                              showAlert(R.string.Error, R.string.NoconexionSet);
                                                          } else
                                                              circle.setRadius(radio);
                                                      } else {
                                                          showAlert(R.string.Error, R.string.Noconexion);
                                                      }

                                                  } else
                                                      showAlert(R.string.Error, R.string.error100);

                                              }
                                          }
                                      } else
                                          showAlert(R.string.Error, R.string.error100);
                                  }
                              });
                              varaux.create().show();

                          } else {
                              // A purely numeric tag is a POI id and is matched against the
                              // event's POIs.
                              if (isNumeric((String) tag)) {
                                  //POI
                                  POIs pointofInterest = new POIs();
                                  for (int i = 0; i < eventCursa.getPOIs().size(); i++) {

                                      if (String.valueOf(((POIs) eventCursa.getPOIs().get(i)).getIdPoi()).equals(((String) tag))) {
                                          pointofInterest = (POIs) eventCursa.getPOIs().get(i);

                                      }
                                  }
                                  // Without a match pointofInterest stays the newly made POIs
                                  // object, and the dialog opens only when the id is not 0.
                                  if (pointofInterest.getIdPoi() != 0) {


                                      showPOIInfoAlert(pointofInterest);
                                  }

                              } else {
                                  // tag format: id/type
                                  StringTokenizer tagTokens = new StringTokenizer(marker.getTag().toString(), "/");
                                  int eventselected_index = Integer.valueOf(tagTokens.nextToken());
                                  String auxEventName = tagTokens.nextToken();

                                  if (auxEventName.equals("FRIEND")) {

                                      LayoutInflater inflater = RouteMapActivity.this.getLayoutInflater();

                                      View dialoglayout = inflater.inflate(R.layout.template_map_friend, null);

                                      varaux.setTitle(R.string.coordinates);
                                      int friendselected_index = Integer.valueOf(new StringTokenizer(marker.getTag().toString(), "/").nextToken());

                                      TextView xtxt = (TextView) dialoglayout.findViewById(R.id.textView19);
                                      TextView ytxt = (TextView) dialoglayout.findViewById(R.id.textView20);
                                      TextView txt = (TextView) dialoglayout.findViewById(R.id.textView22);
                                      // Coordinates and profile text come from the friend whose
                                      // profile id matches the tag.
                                      for (int i = 0; i < listFriends.size(); i++) {

                                          if (friendselected_index == listFriends.get(i).getfriend().getprofile().getidProfile()) {
                                              ytxt.setText(getResources().getString(R.string.longitude) + listFriends.get(i).getLastPosLongitude());
                                              xtxt.setText(getResources().getString(R.string.latitude) + listFriends.get(i).getLastPosLatitude());
                                              txt.setText(listFriends.get(i).getfriend().getprofile().getShortProfileInfo());

                                              varaux.setView(dialoglayout);

                                              varaux.setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
                                                  public void onClick(DialogInterface dia, int id) {
                                                      dia.cancel();
                                                  }
                                              });
                                              varaux.create().show();
                                          }
                                      }
                                  } else {
                                      // Promo coordinates are shown only when this activity is in
                                      // promo mode and the item's type is 3.
                                      if (promocion) {

                                          StringTokenizer st = new StringTokenizer(marker.getTag().toString());

                                          st.nextToken("/");

                                          st.nextToken("/");
                                          if (listPromo.get(eventselected_index).getpromoD().getItemType() == 3) {

                                              dialogoAl.setTitle(R.string.coordinates);
                                              dialogoAl.setMessage(getResources().getString(R.string.latitude) +
                                                      listPromo.get(eventselected_index).getLastPosLatitude() +
                                                      " \n" + getResources().getString(R.string.longitude) +
                                                      listPromo.get(eventselected_index).getLastPosLongitude());
                                              dialogoAl.setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
                                                  public void onClick(DialogInterface dia, int id) {
                                                      dia.cancel();
                                                  }
                                              });
                                              dialogoAl.create().show();
                                          }
                                      }
                                  }
                              }
                          }
                      }
                  } catch(Exception e) {
                      Log.i("INFO", "catch setuplistener " + e.toString());
                  }
			  }
		});  		
       } catch(Exception e) {
      
       }
  }
  
  /**
   * Fills the device dialog with the last coordinates and the odometer saved as
   * currentDevice_odom.
   */
  private void OmpleShowInfo(View dialoglayout){
	  TextView ytxt = (TextView) dialoglayout.findViewById(R.id.textView19); 
	  ytxt.setText(getResources().getString(R.string.latitude)+ dev.lastPosLatitude);
	  
	  ytxt = (TextView) dialoglayout.findViewById(R.id.textView20); 
	  ytxt.setText(getResources().getString(R.string.longitude)+ dev.lastPosLongitude);
	  
	  ytxt = (TextView) dialoglayout.findViewById(R.id.textView22);

	  if(UnitLocale.getDefault()==UnitLocale.Imperial) {
          // Imperial locales convert km to miles and truncate: 100 km gives 62.1371, shown as 62.
          double odomDouble=Double.parseDouble(sharedpreferences.getString(userPrf + "currentDevice_odom", "0"));
          //pasem de km a milles
		  odomDouble=odomDouble*0.621371 ;
		  int odomfinal = (int)odomDouble;
	 	  ytxt.setText(String.valueOf(odomfinal) + " "+getResources().getString(R.string.Miles));
	  } else {
		  // Integer.valueOf needs a whole number here, while the imperial branch also accepts
		  // decimals.
		  odom = Integer.valueOf(sharedpreferences.getString(userPrf+"currentDevice_odom", "0"));
		  ytxt.setText(String.valueOf(odom) + " "+getResources().getString(R.string.kms));
	  }
  }
  
  /**
   * Removes the bike, friend and promo markers; circles, polylines, POI and competitor markers
   * stay on the map.
   */
  private void clearMap(){
  	  removePositionMarker();
      removeFriendsMarkers();
      removeMarkersPromo();
  }
  
  /**
   * Builds the zone dialog: the radius spinner, the centre coordinates and the entry and exit
   * boxes from modeSecZone.
   */
  private void OmpleSecurityZone(View dialoglayout){
	  ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,android.R.layout.simple_spinner_item, Radis);

	  // The feet values match Radis one to one (50 m is about 164 ft, 1000 m about 3281 ft); only
	  // the labels change, and the update button still reads Radis.
	  if(UnitLocale.getDefault()==UnitLocale.Imperial) {
		  //pasem de m a ft
		  String[] Radis1 = { "164", "328", "656", "1312", "2625", "3281" };
		  //set adapter to spinner
		  adapter = new ArrayAdapter<String>(this,android.R.layout.simple_spinner_item, Radis1);
		  TextView r = (TextView) dialoglayout.findViewById(R.id.textView5);
		  r.setText(R.string.distanceZoneft);
	  } else {
		  adapter = new ArrayAdapter<String>(this,android.R.layout.simple_spinner_item, Radis);
	  }


	  // The centre is shown rounded to six decimals by round().
	  TextView t = (TextView) dialoglayout.findViewById(R.id.latLong);
	  t.setText (getResources().getString(R.string.latitude)+" "
			  + round((float) LatLongZona.latitude,6)
			  + " "+getResources().getString(R.string.longitude) +" "
			  + round((float) LatLongZona.longitude,6));
	  
      sRadio  = (Spinner) dialoglayout.findViewById(R.id.spinnerRadio);
      adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
      sRadio.setAdapter(adapter);
        
      //selection
      int sel=0;
      // A radius outside the list, for instance 250 from a saved setting, leaves the selection at
      // 0, which sends 50 m if the user presses update.
      switch (radio) {
      case 50: sel=0;
      	break;
      case 100: sel=1;
        	break;
      case 200: sel=2;
      	break;
      case 400: sel=3;
      	break;
      case 800: sel=4;
      	break;
      case 1000: sel=5;
      	break;
    }
    sRadio.setSelection(sel);
    
    //checkboxes
    cEntrada = (CheckBox) dialoglayout.findViewById(R.id.cEntrada); 
    cSalida = (CheckBox) dialoglayout.findViewById(R.id.cSalida);    

        // CONCOX modes are "IN", "OUT" or empty, other devices use "1", "2" or "3"; a value of the
        // other family matches no case and leaves both boxes clear.
        if (ATLProtocol.getDeviceType(dev.deviceTypeId)  == ATLProtocol.DeviceType.CONCOX) {

            switch(modeSecZone){

                case "IN":
                    cEntrada.setChecked(true);
                    break;
                case "OUT":
                    cSalida.setChecked(true);
                break;
                case "":
                    cEntrada.setChecked(true);
                    cSalida.setChecked(true);
                    break;

        }

    } else {
        switch(modeSecZone){

            case "1":
                cEntrada.setChecked(true);
                break;
            case "2":
                cSalida.setChecked(true);
                break;
            case "3":
                cEntrada.setChecked(true);
                cSalida.setChecked(true);
                break;
        }
    }		
  }
  
  /**
   * Fills the promo dialog: image downloaded by DownloadImageTask, title, description in a
   * WebView, and video and blog buttons that open their links, hidden when a link is blank.
   */
  private void OmpleEventZone(View dialoglayout, String image, String description, final String EnlaceVideo, final String EnlaceBlog, String title){

	  
	  
	  spinner2 = (ProgressBar)dialoglayout.findViewById(R.id.progressBarE);
	  spinner2.setVisibility(View.VISIBLE);
	  ImageView promoImg = (ImageView) dialoglayout.findViewById(R.id.imgPromo);
	  
	  new DownloadImageTask((ImageView) dialoglayout.findViewById(R.id.imgPromo),
			  spinner2).execute(image);

	  
	  TextView t = (TextView) dialoglayout.findViewById(R.id.txtTitol);
	  t.setText(title);
	  
	  WebView webview = (WebView) dialoglayout.findViewById(R.id.webView1);

	  // The description is wrapped in a justified paragraph of a minimal HTML page.
	  String web = "<html><body><p align=\"justify\">";
      web+= description;
      web+= "</p></body></html>";
	  String mime = "text/html";
	  String encoding = "utf-8";
	  webview.loadData(web, mime, encoding);

	  Button btnVideo = (Button) dialoglayout.findViewById(R.id.btnVideo);
	  Button btnBlog = (Button) dialoglayout.findViewById(R.id.btnBlog);


	  
	  // trim() makes a link of only spaces count as missing; the buttons are made invisible, not
	  // removed, so the layout keeps their space.
	  if (EnlaceVideo.trim().length()==0){
		  btnVideo.setVisibility(View.INVISIBLE);
	  }
	  
	  if (EnlaceBlog.trim().length()==0){
		  btnBlog.setVisibility(View.INVISIBLE);
	  }
	  
	  
	  btnVideo.setOnClickListener(new View.OnClickListener()
			{
			public void onClick(View v)
			{
				Uri uri = Uri.parse(EnlaceVideo);
				Intent intent = new Intent(Intent.ACTION_VIEW, uri);
		      	startActivity(intent);
			}
			});
	  
	  btnBlog.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
		 	{
			Uri uri = Uri.parse(EnlaceBlog);
			Intent intent = new Intent(Intent.ACTION_VIEW, uri);
		    startActivity(intent);
		 	}
		});
  }

    /**
     * Rounds half up using the float's shortest decimal text: round(1.2345678f, 6) gives 1.234568
     * and round(0.0000005f, 6) gives 0.000001. The result is a float again, so it carries only
     * float precision.
     */
    public static float round(float d, int decimalPlace) {
        BigDecimal bd = new BigDecimal(Float.toString(d));
        bd = bd.setScale(decimalPlace, BigDecimal.ROUND_HALF_UP);
        return bd.floatValue();
    }
  
  
  

 
  /**
   * Adds the device, events and settings items to the action bar.
   */
  public boolean onCreateOptionsMenu(Menu menu) {
      // Inflate the menu; this adds items to the action bar if it is present.
      getMenuInflater().inflate(R.menu.menu_maps_show, menu);
      return true;
  }
  
  public boolean onOptionsItemSelected(MenuItem item) {
	  // The menu leads to the other screens as everywhere else; while a route or race is
	  // navigated it answers menuDisabled, and so do the device and events for a promo or open-app
	  // account.
	  if (!GlobalVars.routeNavigator && !GlobalVars.raceNavigator) {
		  boolean tracker = !GlobalVars.getPROMO() && !GlobalVars.getOPENAPP();
		  switch (item.getItemId()) {
		  case R.id.action_device:
			  if (!tracker) break;
			  startActivity(new Intent(this, GlobalVars.getConcox() ? DeviceTableActivityConcox.class : DeviceTableActivity.class));
			  return true;
		  case R.id.action_events:
			  if (!tracker) break;
			  // comType 2 or 3 opens the historical screen, other types the events table, both
			  // with the events extra.
			  int comType = GlobalVars.getdev().getcomType();
			  startActivity(new Intent(this, comType == 2 || comType == 3 ? HistoricalActivtiy.class : EventsTableActivity.class).putExtra("events", true));
			  return true;
		  case R.id.action_settings:
			  startActivity(new Intent(this, SettingsActivity.class));
			  return true;
		  }
	  }
	  // Reached in navigation, or when a tracker item is chosen by a promo or open-app account;
	  // each item then shows menuDisabled. Every path reports the item as handled.
	  switch (item.getItemId()) {
      case R.id.action_device: 
      {

    	  Util.showAlert(getString(R.string.information),
      		      getString(R.string.menuDisabled)
          		, RouteMapActivity.this); 
    	  
      }
      break;
      case R.id.action_events:
      {

				Util.showAlert(getString(R.string.information),
          		getString(R.string.menuDisabled)
              		, RouteMapActivity.this); 
    	  	}
      break;
      case R.id.action_settings:
      {

    	  	Util.showAlert(getString(R.string.information),
    	  			getString(R.string.menuDisabled)
    	            , RouteMapActivity.this); 

      }
      break;
      
	  }
	  return true;
  }
  
  /**
   * Replaces the device button's listener from onCreate; after this call a click only reinstalls
   * the my-location handler, whatever responseWS holds.
   */
  public void addButtonListener() {
	ibtnDevice = (ImageButton) findViewById(R.id.ibtn_device);
	

	ibtnDevice.setOnClickListener(new View.OnClickListener() {
         @Override
         public void onClick(View v) {
           String userPrf = RouteMapActivity.this.userPrf;
           String passwordPrf = RouteMapActivity.this.passwordPrf;
           if (responseWS == 1) {
             setUpMapIfNeeded();
           } else {
               setUpMapIfNeeded();

           }
         }
    });
 }

	/**
	 * For "ListDevices" callers must pass at least two parameters, the user and the password.
	 * URL is only built for "ListDevices"; matches() compares the whole string as a regex.
	 */
	public void invokeWS(final String action, String... parametres) {

		// Each call builds a new AsyncHttpClient whose callbacks run later on the main thread, so
		// callers carry on before dev is set.
		Log.i("INFO", "dins invokeWS");

		String URL = null;

		AsyncHttpClient client= new AsyncHttpClient();

		if (action.matches("ListDevices")  ) {
			URL = wS.createListDevicesURL(parametres[0],parametres[1], action);
			Log.i("INFO", "url built for " + action);
		}

		client.get(URL, new TextHttpResponseHandler() {

			// A failed request falls back to the device saved by the last success in the local
			// database and draws it for tracker accounts; promo and open-app accounts get an error
			// dialog instead.
			@Override
			public void onFailure(int statusCode, Header[] headers,String responseString, Throwable throwable) {

				AlertDialog.Builder bld = new AlertDialog.Builder(RouteMapActivity.this);

				bld.setTitle(R.string.Error);

				if(GlobalVars.getPROMO() || GlobalVars.getOPENAPP())
				{
				// responseWS still holds the previous reply's code, since a failed request does
				// not set it.
				bld.setMessage(wS.getErrorMessage(responseWS));
				}

				bld.setPositiveButton(R.string.OK,new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
					}
				});

				if (GlobalVars.getPROMO() || GlobalVars.getOPENAPP()) {
					bld.create().show();
				}
				Log.e("INFO", "onFailure");
				Log.e("INFO", "i:" + statusCode +" s:"+ responseString);

				// Fall back to the device stored locally
				UsersSQLiteHelper usdbh = new  UsersSQLiteHelper(RouteMapActivity.this,"DBUsers", null, 1);
				// Offline fallback: the device last stored for this user.
				SQLiteDatabase db = usdbh.getWritableDatabase();
				dev=null;

				if (db != null) {

					dev = usdbh.ReturnDevice(db, userPrf);

					if(dev!=null)
					{

				if(!GlobalVars.getPROMO() && !GlobalVars.getOPENAPP())
				{
					Log.i("INFO", "deviceName:" + dev.deviceName+" deviceTypeId:"+ dev.deviceTypeId+" imei:"+dev.imei+" lastPosAltitude:"+dev.lastPosAltitude+" lastPosGpsFix:"+dev.lastPosGpsFix+" lastPosGpsTime:"+dev.lastPosGpsTime+" lastPosHeading:"+dev.lastPosHeading+" lastPosLatitude:"+dev.lastPosLatitude+" lastPosLongitude:"+dev.lastPosLongitude+" lastPosSpeed:"+dev.lastPosSpeed+" msisdn:"+dev.msisdn);

					double lat1 = dev.getLastPosLatitude();
					double lon1 =  dev.getLastPosLongitude();
					LatLng campus1 = new LatLng(lat1, lon1);
					ATLANTISITBIKE = campus1;

					// CONCOX devices skip the communication-method prompt.
					if(ATLProtocol.getDeviceType(dev.deviceTypeId)==ATLProtocol.DeviceType.CONCOX )
			        {
			        	GlobalVars.setConcox(true);
			        	queryCommMethod = false;
			        }
			        else
			        {
			        	GlobalVars.setConcox(false);
			        }
					// The config types table is emptied and refilled before status_config, the
					// flag for drawing the zone, is read.
					String del = "DELETE from TipusConfig";
					db.execSQL(del);
					usdbh.OmplirConfig(db);
					// retornaBool turns the stored text into the flag; only "true" enables the
					// zone.
					checkShowInMapSecurityZone =  retornaBool(usdbh.ComprovaSettings(db, "status_config",dev.imei, 10));
					// Same drawing order as the online path: my-location handler, info windows,
					// markers, click listener, then the camera.
					setUpMapIfNeeded();
					setUpMapAdapter();
					setUpMap();
					setUpMapListener();

					if(NoPos)
					{

				        ZoomNOPos();

					}
					else
					{

						try {
							Zoom();
						} catch (FileNotFoundException e) {
							Log.i("catch zoom5", e.toString());
							e.printStackTrace();
						}

					}

					spinner.setVisibility(View.GONE);

				}
				}

					else
					{
						Log.e("INFO", "onFailure");
						Log.e("INFO", "i:" + statusCode +" s:"+ responseString);
					}
					db.close();

				}

			}

			@Override
			public void onSuccess(int statusCode, Header[] headers,	String responseString) {
				// Any HTTP success, even one carrying an error code, moves refreshMap off the
				// first-load path.
				primeraV = false;

				Log.i("INFO", "onSuccess");

				// Only code 1 is acted on; other codes leave the map and the spinner as they are.
				responseWS = wS.getResponseListDevices(responseString);

				if (responseWS==1){
					try {
						dev = wS.getDevice(responseString);
					} catch (RuntimeException noDevice) {  // a reply without any device: nothing to show
						spinner.setVisibility(View.GONE);
						return;
					}
					// Stored so OmpleShowInfo can read it as currentDevice_odom.
					odom=dev.odom;
					savePreferences(userPrf+"currentDevice_odom", String.valueOf(dev.odom));
					// Kept in GlobalVars as well; the events menu reads its comType from there.
					GlobalVars.setdev(dev);

					Log.i("INFO", "deviceName:" + dev.deviceName+" deviceTypeId:"+ dev.deviceTypeId+" imei:"+dev.imei+" lastPosAltitude:"+dev.lastPosAltitude+" lastPosGpsFix:"+dev.lastPosGpsFix+" lastPosGpsTime:"+dev.lastPosGpsTime+" lastPosHeading:"+dev.lastPosHeading+" lastPosLatitude:"+dev.lastPosLatitude+" lastPosLongitude:"+dev.lastPosLongitude+" lastPosSpeed:"+dev.lastPosSpeed+" msisdn:"+dev.msisdn+"odom"+dev.odom);

				double lat1 = dev.getLastPosLatitude();
				double lon1 =  dev.getLastPosLongitude();
				LatLng campus1 = new LatLng(lat1, lon1);
				Log.i("LastPosition",lat1+" "+lon1);

				UsersSQLiteHelper usdbh = new UsersSQLiteHelper(RouteMapActivity.this,"DBUsers", null, 1);
				SQLiteDatabase db = usdbh.getWritableDatabase();

				devshare = dev;
				// The reply is stored first and dev is re-read from the database, so later code
				// sees the stored row, as the offline path does.
				usdbh.insertDevice(db, userPrf, dev.imei, dev.deviceName, dev.deviceTypeId, dev.lastPosAltitude, dev.lastPosGpsFix, dev.lastPosGpsTime, dev.lastPosHeading, dev.lastPosLatitude, dev.lastPosLongitude, dev.lastPosSpeed, dev.msisdn, dev.comType);

				dev=usdbh.ReturnDevice(db, userPrf);

				// Communication options depend on comType and the device type id.
				comM=usdbh.ReturnCommMethodOpts(db,dev.comType, dev.getDeviceTypeId());

                if(one)
                {

                        checksoundshared();

                	one=false;

                }

				    // Promo accounts: flags switch to promo, the camera frames the current
				    // position, then GetPromo loads the promo markers in the device language. This
				    // branch draws no bike marker and requests no settings.
				    if(ATLProtocol.getDeviceType(dev.deviceTypeId)==ATLProtocol.DeviceType.PROMO )
			        {
					spinner.setVisibility(View.VISIBLE);
					// The flags are global, so other screens and later launches see promo mode
					// too.
					GlobalVars.setPROMO(true);
					GlobalVars.setOPENAPP(false);
					GlobalVars.setConcox(false);
					promocion = true;
					setUpMapIfNeeded();
					setUpMapAdapter();

					if(NoPos)
					{

				        ZoomNOPos();

					}
					else
					{

						try {
							Zoom();
						} catch (FileNotFoundException e) {
							Log.i("catch zoom5", e.toString());
							e.printStackTrace();
						}

					}

					spinner.setVisibility(View.GONE);

					final String language = Locale.getDefault().getLanguage();
					String[] parametres_data = {userPrf,passwordPrf,"1", language};
					invokeWSPROMO("GetPromo",parametres_data);
					setUpMapListener();

				}

				else if (ATLProtocol.getDeviceType(dev.deviceTypeId)==ATLProtocol.DeviceType.OPENAPP){

					// Open-app setup runs after a one-second delay
					CountDownTimer cont = new CountDownTimer(1000, 1000) {

						public void onTick(long millisUntilFinished) {

						}

						// CountDownTimer calls onFinish on the thread that created it, the main
						// thread here, so the map may be used.
						public void onFinish() {
							GlobalVars.setOPENAPP(true);
							GlobalVars.setPROMO(false);
							GlobalVars.setConcox(false);
							oberta=true;

							if(GlobalVars.routeNavigator || GlobalVars.raceNavigator)
							{
								// In navigation the phone location is used when there is one that
								// is not exactly 0,0; otherwise the device's last position.
								if ((mCurrentLocation != null) && (mCurrentLocation.getLatitude() != 0 || mCurrentLocation.getLongitude() != 0)) {
									LatLng ltlng1 = new LatLng(mCurrentLocation.getLatitude(), mCurrentLocation.getLongitude());
									ATLANTISITBIKE = ltlng1;
								}
								else {
									ATLANTISITBIKE = campus1;
								}

							}
							else
							{
								ATLANTISITBIKE = campus1;

							}

							Log.d("compartir open app", "compartir open app");

							String[] parametres_first = {userPrf,passwordPrf};

							// Open-app accounts skip the settings request; the shared-devices
							// reply draws their map.
							invokeWSCompartir("GetSharedDevices",parametres_first);
							spinner.setVisibility(View.GONE);

						}
					};
					cont.start();
				}

				else
                {
                	// Tracker accounts, CONCOX included.
                	GlobalVars.setOPENAPP(false);
					GlobalVars.setPROMO(false);

					if(ATLProtocol.getDeviceType(dev.deviceTypeId)==ATLProtocol.DeviceType.CONCOX )
			        {
			        	GlobalVars.setConcox(true);
			        	queryCommMethod = false;
			        }
			        else
			        {
			        	GlobalVars.setConcox(false);
			        }

					if(GlobalVars.routeNavigator || GlobalVars.raceNavigator)
					{
						if ((mCurrentLocation != null) && (mCurrentLocation.getLatitude() != 0 || mCurrentLocation.getLongitude() != 0)) {

							LatLng ltlng1 = new LatLng(mCurrentLocation.getLatitude(), mCurrentLocation.getLongitude());
							ATLANTISITBIKE = ltlng1;

						}
						else {
							ATLANTISITBIKE = campus1;

						}

					}
					else
					{
						ATLANTISITBIKE = campus1;

					}

					{

    					  // Type 56 settings hold the security zone; their reply draws the map and
    					  // goes on to shared devices.
    					  invokeConfigs("GetAppDevSettingByType", userPrf, passwordPrf, dev.imei, 56, "1");

					// comType 2 or 3 asks once per launch about the communication method, unless
					// not-ask-again is stored for that type.
					if((dev.comType == 2) || dev.comType == 3 ){

						if(queryCommMethod)
						{

							if(!usdbh.ReturnChkNotAskAgainCommMethod(db, dev.comType))
							{
								ShowCommAlert();
							}
								queryCommMethod = false;
							}
						}
					}
				}
				}

			}
		});

	}

	/**
	 * Fetches the device settings of one type. On success it reads the zone, refreshes the local
	 * config flags, draws markers and listeners and records the camera target. It then asks for
	 * notices for open-app devices or for shared devices otherwise.
	 */
	public void invokeConfigs(final String action,String userPrf,String passwordPrf,String imei, int typeconfig, String lang) {

		Log.i("INFO", "dins invokeWS");

		String URL = null;

		AsyncHttpClient client= new AsyncHttpClient();

		if (action.matches("GetAppDevSettingByType")  ) {
			Log.i("INFO", "SI ES GetAppDevSettingByType");
			URL = wS.createDevByTypeURL(userPrf, passwordPrf, imei, lang, typeconfig, action);
		}

		client.get(URL, new TextHttpResponseHandler() {

			@Override
			public void onFailure(int statusCode, Header[] headers,String responseString, Throwable throwable) {

				Log.e("INFO", "onFailure");
				Log.e("INFO", "i:" + statusCode +" s:"+ responseString);

			}

			@Override
			public void onSuccess(int statusCode, Header[] headers,	String responseString) {

				try{
				Log.i("INFO", "onSuccess");
				GlobalVars ap = (GlobalVars) getApplicationContext();
				responseConfig = wS.getResponseConfig(responseString);

				if (responseConfig==1){
					Log.i("INFO", "Resposta");
					// loadSavedSettings, just below, reads this list.
					listDevSet = wS.getListDevSettings(responseString);

					// A malformed setting leaves Zona false instead of stopping the drawing.
					try {
						Zona = loadSavedSettings(dev.imei);
					} catch (Exception settingsEx) {
						Log.e("INFO", "loadSavedSettings: " + settingsEx.toString());
						Zona = false;
					}
					UsersSQLiteHelper usdbh = new  UsersSQLiteHelper(RouteMapActivity.this,"DBUsers", null, 1);
					SQLiteDatabase db = usdbh.getWritableDatabase();

					String del = "DELETE from TipusConfig";
					db.execSQL(del);
					usdbh.OmplirConfig(db);
					checkShowInMapSecurityZone =  retornaBool(usdbh.ComprovaSettings(db, "status_config",dev.imei, 10));
					db.close();

					setUpMapIfNeeded();
					setUpMapAdapter();
					setUpMap();
					setUpMapListener();

					// The target right after drawing is the reference Comprova uses to notice a
					// pan.
					MAPAACTUAL = new LatLng(mMap.getCameraPosition().target.latitude, mMap.getCameraPosition().target.longitude);

							 String[] parametres_data = {userPrf,passwordPrf,dev.getImei(),String.valueOf(30),String.valueOf(false)};

						// Open-app devices jump straight to notices; others load shared devices,
						// whose reply asks for notices itself.
						if(ATLProtocol.getDeviceType(dev.deviceTypeId)==ATLProtocol.DeviceType.OPENAPP)
						{
							invokeWSNotices("GetNotices",parametres_data);
						}
						else
						{
							String[] parametres_first = {userPrf,passwordPrf};
							invokeWSCompartir("GetSharedDevices",parametres_first);

						}

				}

				else{
							// On an error code nothing is drawn and the spinner is hidden.
							Log.i("INFOError ", "getListDevices incorrecte");
							Log.i("INFOError ", "responseWS:" + responseWS);
							wS.getErrorMessage(responseWS);
							spinner.setVisibility(View.GONE);

				}
			}catch(Exception ex){
				Log.e("INFO", "Catch invokeConfigs " + ex.toString());

			}
			}
		});

	}

	/**
	 * PUTs the JSON position built by CreaJson to AddUserPosition. Network failures and result
	 * codes other than 1 appear as alerts; success is silent.
	 */
	public void invokeWSGuardaOpen(final String action, JSONObject arg1) {

		StringEntity entity = null;
		try {
			entity = new StringEntity(arg1.toString(),"UTF-8");
		} catch (Exception e) {

			e.printStackTrace();
		}
		String URL = null;

		if (action.matches("AddUserPosition")  ) {
			Log.i("INFO", "SI ES AddUserPosition");
			URL = wS.createChangeVehicleProfileURL(action);
		}

		AsyncHttpClient client= new AsyncHttpClient();
		client.put(this, URL,entity,"application/json", new TextHttpResponseHandler() {

			@Override
			public void onFailure(int statusCode, Header[] headers,
					String responseString, Throwable throwable) {
				showAlert(R.string.Error, R.string.NoconexionIn);
			}

			@Override
			public void onSuccess(int statusCode, Header[] headers,
					String responseString) {
				Log.i("INFO", "onSuccess");

				responseChange = wS.getResponseLogin(responseString);

					if( responseChange==1){

					}
					else{
						Log.i("INFOError", "responseLogin:" + responseChange);
						int messageID = wS.getErrorMessage(responseChange);
						AlertDialog.Builder builder = new AlertDialog.Builder(RouteMapActivity.this);

						builder.setTitle(R.string.Error);
						builder.setMessage(messageID);
						builder.setPositiveButton(R.string.OK,new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int id) {
								dialog.cancel();
							}
						});
						AlertDialog alDialog = builder.create();
						alDialog.show();
					}

			}
		});
	}

	/**
	 * Chooses the camera framing. In navigation it defers to zoomRoute until that has zoomed once.
	 * In normal mode the first call frames everything (bike, phone, friends and the active zone).
	 * Later calls re-frame only while Comprova reports no user move, and otherwise only keep the
	 * my-location layer and the zone drawn.
	 */
	public void Zoom() throws FileNotFoundException {
		// Without any location permission nothing happens, since the my-location calls below would
		// throw.
		if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
			return;
		}
		
		// Before onConnected the client has no location to give (getLastLocation would throw).
		if (mGoogleApiClient.isConnected()) mCurrentLocation = LocationServices.FusedLocationApi.getLastLocation(mGoogleApiClient);
		
		if(GlobalVars.routeNavigator || GlobalVars.raceNavigator) {
			/* Modo navegador de ruta o carrera */
			/* **************************************************************************************************** */
    		if(refreshRouteZoom < 1) {
     			// Later moves come from the route timer, so Zoom() only triggers the first one.
     			zoomRoute();	
     		}
    		/* **************************************************************************************************** */
		} else{
			/* Modo normal */
			/* **************************************************************************************************** */
		 	if(refresh == 1) {
		 		// Counts later-refresh calls, which lets Comprova start comparing.
		 		casZ++;
	     		boolean ret = Comprova();
				if(!ret) {
					if(mCurrentLocation == null) {
						mMap.setMyLocationEnabled(false);
						/* Zoom general total */
						if(promocion || oberta) {
							// Promo and open-app accounts are just centred at zoom 15.
							mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(ATLANTISITBIKE, 15f));
							Log.i("Zoom()", "move2.1");
						} else {
							// Bike plus every friend with 210 px padding. With no friends the
							// bounds would hold a single point, so zoom 15 on the bike is used
							// instead.
							Builder builder = new LatLngBounds.Builder();
	            			builder.include(ATLANTISITBIKE);
	            			if(listFriends != null && listFriends.size() > 0) {
		            			for(int i=0;i<listFriends.size();i++) {
		            				builder.include(new LatLng(listFriends.get(i).getLastPosLatitude(), listFriends.get(i).getLastPosLongitude()));
		            			}
	            			}
	            			
	            			if(checkShowInMapSecurityZone && Zona) {
	            				builder.include(LatLongZona);
	            				drawZone();
	            				
	            				LatLngBounds bounds = builder.build();
	            				// When the zone centre is exactly the bike position, the bounds
	            				// again hold a single point unless friends exist, so zoom 15 is
	            				// used.
	            				if( ATLANTISITBIKE.longitude == LatLongZona.longitude && ATLANTISITBIKE.latitude == LatLongZona.latitude) {
									if(listFriends == null || listFriends.size() == 0) {
		    		        			mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(ATLANTISITBIKE, 15f));
										Log.i("Zoom()", "move0");
		    		        		}else {
										mMap.moveCamera(CameraUpdateFactory.newLatLngBounds(bounds, 210));
										Log.i("Zoom()", "move1");
									}
	            				}else {
									mMap.moveCamera(CameraUpdateFactory.newLatLngBounds(bounds, 210));
									Log.i("Zoom()", "move1");
								}
	            			} else {
    		            		LatLngBounds bounds = builder.build();
								if(listFriends == null || listFriends.size() == 0) {
									mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(ATLANTISITBIKE, 15f));
									Log.i("Zoom()", "move1.5");
								} else {
									mMap.moveCamera(CameraUpdateFactory.newLatLngBounds(bounds, 210));
									Log.i("Zoom()", "move2");
								}
	            			}
						}
	            	}else{
	            		if (isOnline()) {
							try {
								mMap.setMyLocationEnabled(true);
								
								double longitude = mCurrentLocation.getLongitude();
								double latitude = mCurrentLocation.getLatitude();
	    	        	        
								if(promocion || oberta) {
									ATLANTISITBIKE = new LatLng(latitude, longitude);
									mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(ATLANTISITBIKE, 15f));
									Log.i("Zoom()", "move4");
								}else{
									// Outside promo and open-app the phone joins the bike, friends
									// and zone in the bounds.
									ATLANTISITBIKE2 = new LatLng(latitude, longitude);
									Builder builder = new LatLngBounds.Builder();
		 	            			builder.include(ATLANTISITBIKE);
		 	            			builder.include(ATLANTISITBIKE2);
		 	            			
		 	            			if(listFriends != null && listFriends.size() > 0) {
		 		            			for(int i=0;i<listFriends.size();i++) {
		 		            				builder.include(new LatLng(listFriends.get(i).getLastPosLatitude(), listFriends.get(i).getLastPosLongitude()));
		 		            			}
		 	            			}
		 	            			if(checkShowInMapSecurityZone && Zona) {
		 	            				builder.include(LatLongZona);
		 	            				drawZone();
		 	            			}
		
		    		            	LatLngBounds bounds = builder.build();
									mMap.moveCamera(CameraUpdateFactory.newLatLngBounds(bounds, 210));
		    	        			Log.i("Zoom()", "move3");
		            			}
							} catch(Exception e) {
								// If anything fails, tracker accounts fall back to the bike at
								// zoom 15.
								if(!promocion && !oberta) {
									mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(ATLANTISITBIKE, 15f));
									Log.i("Zoom()", "move5");
								}
							}
	            		} else { 
	            			mMap.setMyLocationEnabled(false);
	            		}
					}
				} else {
					// The user has moved the map: the camera stays put unless Centrar asks to
					// recentre once.
					if(mCurrentLocation == null) {
						mMap.setMyLocationEnabled(false);
	
		    			// Promo and open-app accounts keep the camera where the user left it.
		    			if(promocion || oberta) {
		    				Log.i("Zoom()", "move6.2");
		    			} else {
		    				if(checkShowInMapSecurityZone && Zona) {
			            		drawZone();
			            	}
		    					
			            	if(Centrar) {
			            		mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(ATLANTISITBIKE,15f));
			            		Log.i("Zoom()", "move6");
			            		Centrar = false;
			            	} else {
		            			Log.i("Zoom()", "move6.1");
			            	}			            			
		    			}
					}else if (isOnline()) {
							// With a phone location only the layer, the phone position and the
							// zone are refreshed; the camera stays.
							try {
								mMap.setMyLocationEnabled(true);
							
								double longitude = mCurrentLocation.getLongitude();
								double latitude = mCurrentLocation.getLatitude();
								
								if(promocion || oberta) {
									Log.i("Zoom()", "move7");
								}else {
									ATLANTISITBIKE2 = new LatLng(latitude, longitude);
			    					if(checkShowInMapSecurityZone && Zona) {
			            				drawZone();
			            			}
		    	        	        Log.i("Zoom()", "move6.9");
								}
							} catch (Exception e) {}
	        			} else {
        					mMap.setMyLocationEnabled(false);
	        			}
				}
	 		} else {
	 			// First normal-mode call: it frames everything, after which refresh is 1 and later
	 			// calls go through Comprova.
	 			refresh += 1;
	     		if(mCurrentLocation == null) {
	 				mMap.setMyLocationEnabled(false);
	 				// Zoom general total 
	 				if(promocion || oberta) {
	 					// Here promo and open-app framing includes friends too.
	 					Builder builder = new LatLngBounds.Builder();
    	            	builder.include(ATLANTISITBIKE);
    	            	if(listFriends != null && listFriends.size() > 0) {
	        				for(int i=0;i<listFriends.size();i++) {
	            				builder.include(new LatLng(listFriends.get(i).getLastPosLatitude(), listFriends.get(i).getLastPosLongitude()));
	            			}
	            			LatLngBounds bounds = builder.build();
								mMap.moveCamera(CameraUpdateFactory.newLatLngBounds(bounds, 210));
								Log.i("Zoom() ", "move8.8");
        				}else {
        					mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(ATLANTISITBIKE, 15f));
        					Log.i("Zoom() ", "move8.9");
        				}
	 				}else {
	 					// Zoom general total
	 					Builder builder = new LatLngBounds.Builder();
    	            	// Tracker framing: bike, friends and, when active, the zone, with the same
    	            	// single-point rules as above.
    	            	builder.include(ATLANTISITBIKE);
	 					if(listFriends != null && listFriends.size() > 0) {
	 						for(int i=0;i<listFriends.size();i++) {
	            				builder.include(new LatLng(listFriends.get(i).getLastPosLatitude(), listFriends.get(i).getLastPosLongitude()));
	            			}
	 					}
            			if(checkShowInMapSecurityZone && Zona) {
            				builder.include(LatLongZona);
            				drawZone();
            				
            				LatLngBounds bounds = builder.build();
            				if( ATLANTISITBIKE.longitude == LatLongZona.longitude && ATLANTISITBIKE.latitude == LatLongZona.latitude) {
								if(listFriends == null || listFriends.size() == 0) {
	    		        			mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(ATLANTISITBIKE, 15f));
									Log.i("Zoom() ", "move8");
	    		        		}else {
									mMap.moveCamera(CameraUpdateFactory.newLatLngBounds(bounds, 210));
									Log.i("Zoom() ", "move8.5");
								}
            				}else {
								mMap.moveCamera(CameraUpdateFactory.newLatLngBounds(bounds, 210));
								Log.i("Zoom() ", "move8.5");
							}
            			} else {
		            		LatLngBounds bounds = builder.build();
	    	        		if(listFriends == null || listFriends.size() == 0) {
								mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(ATLANTISITBIKE, 15f));
								Log.i("Zoom() ", "move8.6");
	    		        	}else {
								mMap.moveCamera(CameraUpdateFactory.newLatLngBounds(bounds, 210));
								Log.i("Zoom() ", "move8.7");
							}
            			} 
	 				}
	 			}else if (isOnline()) {
						mMap.setMyLocationEnabled(true);
						double longitude = mCurrentLocation.getLongitude();
						double latitude = mCurrentLocation.getLatitude();
	        	        
        			if(promocion || oberta) {
	        			Builder builder = new LatLngBounds.Builder();
	        			// The phone position replaces ATLANTISITBIKE in the same expression that
	        			// adds it to the bounds.
	        			builder.include(ATLANTISITBIKE= new LatLng(latitude, longitude));
	        			if(listFriends != null && listFriends.size() > 0) {
		        			for(int i=0;i<listFriends.size();i++) {
		        				builder.include(new LatLng(listFriends.get(i).getLastPosLatitude(), listFriends.get(i).getLastPosLongitude()));
		        			}
		        			LatLngBounds bounds = builder.build();
		        			mMap.moveCamera(CameraUpdateFactory.newLatLngBounds(bounds, 210));
		        			Log.i("Zoom() ", "move9.9");
	        			}else {
	        				mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(ATLANTISITBIKE, 15f));
	        				Log.i("Zoom() ", "move10");
	        			}
	        		}else{
			        	// Tracker framing with a phone location: bike, phone, zone and friends.
			        	ATLANTISITBIKE2 = new LatLng(latitude, longitude);
					
						Builder builder = new LatLngBounds.Builder();
	 	            	builder.include(ATLANTISITBIKE);
	 	            	builder.include(ATLANTISITBIKE2);
		 			    	
		 	            if(checkShowInMapSecurityZone && Zona) {
		            		builder.include(LatLongZona);
		            		drawZone();
		            	}
		 	            if(listFriends != null && listFriends.size() > 0) {
		            		for(int i=0;i<listFriends.size();i++) {
		            			builder.include(new LatLng(listFriends.get(i).getLastPosLatitude(), listFriends.get(i).getLastPosLongitude()));
		            		}
		            	}
		            	LatLngBounds bounds = builder.build();
	        			
						mMap.moveCamera(CameraUpdateFactory.newLatLngBounds(bounds, 210));
	        			Log.i("Zoom() ", "move9");
	        		}
				} else {
					// Offline with a phone location: asks for fine location (request 112) when
					// missing and centres on the bike at zoom 15.
					if (ContextCompat.checkSelfPermission(RouteMapActivity.this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
						ActivityCompat.requestPermissions(RouteMapActivity.this,
						new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
						112);
				
					}
					mMap.setMyLocationEnabled(false);
	
	        		if(promocion || oberta) {
	        			mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(ATLANTISITBIKE,15f));
	        		} else {
						mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(ATLANTISITBIKE,15f));
						Log.i("Zoom() ", "move12");
	        		}
	        	}
	 		}
	 		// Stored after every normal-mode call, so Comprova detects a zoom the user makes after
	 		// it.
	 		ZoomSize = mMap.getCameraPosition().zoom;
		}
	}
	
	/**
	 * True while a network is connected or connecting; no active network means offline.
	 */
	public boolean isOnline() {
	    ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
	    NetworkInfo netInfo = cm.getActiveNetworkInfo();
	    if (netInfo != null && netInfo.isConnectedOrConnecting()) {
	        return true;
	    }
	    return false;
	}
	
	public void savePreferences(String key, String value){
		SharedPreferences.Editor editor = sharedpreferences.edit();
		editor.putString(key, value);
		editor.commit();
	}
	
	/**
	 * Not cancellable: only OK closes it.
	 */
	public void showAlert(int Title, int Msg) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
	   	builder.setTitle(Title);
	   	builder.setMessage(Msg);
	   	builder.setCancelable(false);
	   	builder.setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
	           public void onClick(DialogInterface dialog, int id) {
	               dialog.cancel();
	           }
	       });
	
	   	AlertDialog alert11 = builder.create();
	   	alert11.show();
	}

	/**
	 * onRestart comes before onStart, so a count of 0 here means every counted activity had
	 * stopped and the app returns from background.
	 */
	@Override protected void onRestart()
	{
		Log.i("INFO","onRestart RouteMapActivity");
		super.onRestart();
		if(GlobalVars.getActivities() == 0) {
			Log.i("INFO","BACK FROM BACKGROUND");    		
		}    	
	}
	
	/**
	 * Undoes the count added in onStart and disconnects the location client; errors are ignored.
	 */
	@Override protected void onStop()
	{
		Log.i("INFO","onStop RouteMapActivity");
		super.onStop();
		GlobalVars.setActivities(GlobalVars.getActivities()-1);
		Log.i("INFO","act="+GlobalVars.getActivities());
		try {
			mGoogleApiClient.disconnect();
		}catch(Exception e){};		
	}

	/**
	 * Adds this activity to the shared count and connects the client, which leads to onConnected.
	 */
	@Override protected void onStart(){
		Log.i("INFO","onStart RouteMapActivity");
		super.onStart();
		GlobalVars.setActivities(GlobalVars.getActivities()+1);
		Log.i("INFO","act="+GlobalVars.getActivities());
		try{
			mGoogleApiClient.connect();
		} catch (Exception e){}
	}

    /**
     * Timer refresh. Before the first reply, and for every account that is not open-app, markers
     * are cleared and ListDevices runs again. Open-app accounts wait one second, upload the phone
     * location when there is one, and reload shared devices.
     */
    public void refreshMap() {
		Log.i("INFO", "in refreshMap");
		// Stays visible until a web-service callback hides it.
		spinner.setVisibility(View.VISIBLE);
		if (primeraV) {
			String[] args = new String[] {userPrf,passwordPrf};
			// Obtenemos y rellenamos los datos con la información adquirida
			// por el servicio web.
			clearMap();
			try {
				invokeWS("ListDevices", args);
			} catch (Exception e) {
			}
		} else {
			if (GlobalVars.getOPENAPP()) {
				// onFinish runs on the main thread that created this CountDownTimer.
				final CountDownTimer waitFinish = new CountDownTimer(1000, 1000) {
					public void onTick(long millisUntilFinished) {
					}

					public void onFinish() {
                        if(mCurrentLocation != null) {
							CreaJson(mCurrentLocation);
						}
						String[] args = new String[] {userPrf,passwordPrf};
						// Obtenemos y rellenamos los datos con la información
						// adquirida
						// por el servicio web.
						invokeWSCompartir("GetSharedDevices", args);
					}
				};
				waitFinish.start();
			} else {
				String[] args = new String[] {userPrf,passwordPrf};
				// Obtenemos y rellenamos los datos con la información adquirida
				// por el servicio web.
				clearMap();
				try {
					invokeWS("ListDevices", args);
				} catch (Exception e) {
				}
			}
		}
		
	}

	/**
	 * OK stores not-ask-again for this comType; dismissing the dialog stores nothing, so a later
	 * launch from the main screen asks again.
	 */
	public void ShowCommAlert() {
	   	AlertDialog.Builder builder = new AlertDialog.Builder(this);
	   	LayoutInflater inflater = LayoutInflater.from(RouteMapActivity.this);
	   	final View dialoglayout = inflater.inflate(R.layout.checkbox, null);
	   	builder.setTitle(R.string.alertDialog);
	   	builder.setMessage(R.string.commAlert);
	   	builder.setPositiveButton(R.string.okButton,new DialogInterface.OnClickListener() {
			   public void onClick(DialogInterface dialog, int id){
				   UsersSQLiteHelper usdbh = new UsersSQLiteHelper(RouteMapActivity.this, "DBUsers", null, 1);
				   SQLiteDatabase db = usdbh.getWritableDatabase();
				   if (db != null){
					   usdbh.UpdateChkNotAskAgainCommMethod(db, dev.comType, true);
				   }
			   }
		   });
	   	builder.show();
	}

    /**
     * Yes keeps the dialog for later launches, and No stores promoInfo false so onCreate skips it;
     * the link button opens the participation page.
     */
    public void ShowPROMO() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        View dialoglayout = this.getLayoutInflater().inflate(R.layout.template_info_promo, null);
        Button btLink = (Button) dialoglayout.findViewById(R.id.btnLink);

        builder.setTitle(R.string.alertDialog);
        btLink.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                Uri uri = Uri.parse("http://www.bikepromo.example/promo/participa/");
                Intent it = new Intent(Intent.ACTION_VIEW, uri);
                startActivity(it);
            }
        });

        builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                promoInfo = true;
                editor.putBoolean(userPrf+"promoInfo", true);
                editor.commit();
            }
        });
        builder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                promoInfo = false;
                editor.putBoolean(userPrf+"promoInfo", false);
                editor.commit();
            }
        });
        builder.setView(dialoglayout);
        builder.create().show();
    }

	/**
	 * Exact, case-sensitive match: only "true" gives true, "True" gives false, and null throws
	 * NullPointerException.
	 */
	public Boolean retornaBool(String text) {
		Boolean ret = false;
    	if (text.equals("true")) {
    		ret = true;
    	} else {
    		ret = false;
    	}
		return ret;
	}
	
	/**
	 * Both boxes give "3", exit only "2", entry only "1"; with neither an error dialog appears,
	 * modeSecZone keeps its old value and false is returned.
	 */
	public boolean ReturnModeSec() {
		boolean ret = true;
		if (cSalida.isChecked() && cEntrada.isChecked()) {
			modeSecZone = "3";
		} else if (cSalida.isChecked()) {
			modeSecZone = "2";
		} else if (cEntrada.isChecked()) {
			modeSecZone = "1";
		} else {
			AlertDialog.Builder builderE = new AlertDialog.Builder(RouteMapActivity.this);
			builderE.setTitle(R.string.Error);
			builderE.setMessage(R.string.TipoAvisoVacio);
			builderE.setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
               		dialog.cancel();
	            }
	        });
	
			ret = false;
			AlertDialog alertE = builderE.create();
			alertE.show();
		}	
		return ret;
	}

	/**
	 * Both boxes give an empty string, exit only "OUT", entry only "IN"; with neither an error
	 * dialog appears and false is returned.
	 */
	public boolean ReturnModeSecCon() {
		boolean ret = true;
		if (cSalida.isChecked() && cEntrada.isChecked()) {
			modeSecZone = "";
		} else if (cSalida.isChecked()) {
			modeSecZone = "OUT";
		} else if (cEntrada.isChecked()) {
			modeSecZone = "IN";
		} else {
			AlertDialog.Builder builderE = new AlertDialog.Builder(RouteMapActivity.this);
		    builderE.setTitle(R.string.Error);
		    builderE.setMessage(R.string.TipoAvisoVacio);
		    builderE.setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
		    	public void onClick(DialogInterface dialog, int id) {
		    		dialog.cancel();
		        }
		    });
		            
		    ret = false;
		    AlertDialog alertE = builderE.create();
		    alertE.show();
		}	
		return ret;
	}	

    /**
     * Reads the type 56 entries of listDevSet, and the last one's Activo flag becomes the result
     * (true when there is none). Active entries are "|"-separated with longitude first:
     * "2.1897|41.4217|200" sets centre (41.4217, 2.1897), radius 200 and an empty mode, while
     * "1|2.1897|41.4217|200" also sets mode "1". Malformed text throws to the caller.
     */
    public boolean loadSavedSettings(String imei) {
        boolean activo = true;
        for (int i = 0; i < listDevSet.size(); i++) {
            if (listDevSet.get(i).tipoConfiguracio == 56) {
                activo = listDevSet.get(i).Activo;
                if (activo) {
                    StringTokenizer tokenizerWakeup = new StringTokenizer(listDevSet.get(i).parametres, "|");
                    if (tokenizerWakeup.countTokens() == 3) {
                        modeSecZone = "";
                        //Cambiamos Longitud i Latitud
                        float Longitud = Float.parseFloat(tokenizerWakeup.nextElement().toString());
                        float Latitud = Float.parseFloat(tokenizerWakeup.nextElement().toString());
                        LatLongZona = new LatLng(Latitud, Longitud);
                        radio = Integer.parseInt(tokenizerWakeup.nextElement().toString());
                    } else {
                        modeSecZone = tokenizerWakeup.nextToken();
                        float Longitud = Float.parseFloat(tokenizerWakeup.nextElement().toString());
                        float Latitud = Float.parseFloat(tokenizerWakeup.nextElement().toString());
                        LatLongZona = new LatLng(Latitud, Longitud);
                        radio = Integer.parseInt(tokenizerWakeup.nextElement().toString());
                    }
                }
            }
        }

        return activo;
    }

    /**
     * Returns whether the user moved the camera since auto-framing. It compares the target with
     * MAPAACTUAL, counting a move only when both latitude and longitude differ, and the zoom with
     * ZoomSize; a Centrar press counts too. Once true it stays true.
     */
    public boolean Comprova() {

        if (casZ > 0) {
            if (Comp == false) {
                if (mMap.getCameraPosition().target.latitude != MAPAACTUAL.latitude && mMap.getCameraPosition().target.longitude != MAPAACTUAL.longitude) {
                    Comp = true;
                } else {
                    if (ZoomSize != mMap.getCameraPosition().zoom) {
                        Comp = true;
                    } else {
                        Comp = false;
                    }
                }
            }
        }
        if (Centrar) {
            Comp = true;
        }


        return Comp;

    }


    /**
     * Keeps the map and applies the saved layers; markers come later from the web-service replies.
     */
    @Override
    public void onMapReady(GoogleMap googleMap) {
        mMap = googleMap;
        setUpMap2();
    }

    /**
     * Applies the saved map type (codes 0 to 4; any other value keeps the map's default), traffic,
     * indoor maps, and 3D buildings outside navigation. Route navigation then draws the stored
     * route, and race navigation loads the event's KML track.
     */
    public void setUpMap2() {
        switch (tipomapa) {
            case 0:
                mMap.setMapType(GoogleMap.MAP_TYPE_HYBRID);
                break;
            case 1:
                mMap.setMapType(GoogleMap.MAP_TYPE_NONE);
                break;
            case 2:
                mMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
                break;
            case 3:
                mMap.setMapType(GoogleMap.MAP_TYPE_SATELLITE);
                break;
            case 4:
                mMap.setMapType(GoogleMap.MAP_TYPE_TERRAIN);
                break;
        }

        if (trafic) {
            mMap.setTrafficEnabled(true);
        } else {
            mMap.setTrafficEnabled(false);
        }


        mMap.setIndoorEnabled(true);

        if (GlobalVars.routeNavigator || GlobalVars.raceNavigator) {
            mMap.setBuildingsEnabled(false);
        } else {
            mMap.setBuildingsEnabled(true);
        }

        // Route mode draws the stored route; race mode downloads the event track in readKML.
        if (GlobalVars.routeNavigator) {
            setRouteNavigator();
        } else {
            if (GlobalVars.raceNavigator) {
                readKML(eventCursa.track);
            }
        }

        routeCharged = true;
    }


    /**
     * Without fine location it asks for it (request 112) and onRequestPermissionsResult continues;
     * with it the last known location is kept and updates start.
     */
    @Override
    public void onConnected(Bundle arg0) {

        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 112);
        } else {


            // getLastLocation can return null when none is cached; the zoom methods treat null as
            // no phone position.
            mCurrentLocation = LocationServices.FusedLocationApi.getLastLocation(mGoogleApiClient);
            startLocationUpdates();

        }


    }

    /**
     * Runs on each fused-location update. Stores the location; promo accounts get the my-location
     * layer; open-app accounts treat the phone as the bike and redraw its marker and friends. In
     * navigation the first update starts the route timer.
     */
    @Override
    public void onLocationChanged(Location location) {

        try {

            mCurrentLocation = location;

            mLastUpdateTime = DateFormat.getTimeInstance().format(new Date());

            // Until dev is set this throws, and the catch skips the rest of the update.
            if (ATLProtocol.getDeviceType(dev.deviceTypeId) == ATLProtocol.DeviceType.PROMO) {
                if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                    return;
                }

                mMap.setMyLocationEnabled(true);
            }


            if (oberta) {

                ATLANTISITBIKE = new LatLng(mCurrentLocation.getLatitude(),
                        mCurrentLocation.getLongitude());
                if (GlobalVars.routeNavigator || GlobalVars.raceNavigator) {
                    clearMap();
                } else {

                    // mMap.clear() removes every drawn object, including the zone circle, routes
                    // and POIs, not only what clearMap removes.
                    mMap.clear();
                    LayoutInflater layoutInflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
                    View markerView = layoutInflater.inflate(R.layout.custom_marker_layout, null);

                    String urlPrefs = sharedpreferences.getString(userPrf + "urlImageMarker", "");
                    ImageView iv = (ImageView) markerView.findViewById(R.id.imaegeIn);
                    Log.i("UriSetImage", sharedpreferences.getString(userPrf + "urlImageMarker", ""));
                    if (!urlPrefs.equals("")) {
                        iv.setImageURI(Uri.parse(urlPrefs));
                    } else {
                        iv.setImageResource(R.drawable.iconmarkerdefault);
                    }

                    removePositionMarker();
                    //Pinta el marker del vehículo
                    marker = mMap.addMarker(new MarkerOptions()
                            .position(new LatLng(mCurrentLocation.getLatitude(), mCurrentLocation.getLongitude()))
                            .rotation((float) 360.0)
                            .icon(BitmapDescriptorFactory.fromBitmap(createDrawableFromView(this, markerView))));
                    marker.setTag("bike");
                    // Keeps the bike's info window open after each redraw.
                    marker.showInfoWindow();
                }

                // Friends are redrawn because the map was just cleared or reset.
                pintaAmigos();

            }

            updateUI();
            if (GlobalVars.routeNavigator || GlobalVars.raceNavigator) {
                if (firstLocation) {
                    setRouteTimer();
                    firstLocation = false;
                }
            }
        } catch (Exception e) {

        }
    }

    private void cancelRouteTimer() {
        try {
            autoUpdateRoute.cancel();
        } catch (Exception e) {
            Log.e("INFO", "cancelRouteTimer Catch " + e.toString());
        }
    }

    /**
     * When Play services are not ready it shows their own error dialog and returns false.
     */
    private boolean isGooglePlayServicesAvailable() {
        int status = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
        if (ConnectionResult.SUCCESS == status) {
            return true;
        } else {
            GooglePlayServicesUtil.getErrorDialog(status, this, 0).show();
            return false;
        }
    }


    /**
     * Asks for fine location (request 112) when neither location permission is granted; otherwise
     * subscribes this activity to fused updates.
     */
    protected void startLocationUpdates() {

        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 112);
        } else {


            // intervals in milliseconds
            mLocationRequest = LocationRequest.create().setPriority(LocationRequest.PRIORITY_LOW_POWER).setInterval(10000L).setFastestInterval(5000L);
            // Low-power priority asks for coarse, city-level positions, every 10000 ms and no
            // closer than 5000 ms apart.
            LocationServices.FusedLocationApi.requestLocationUpdates(
                    mGoogleApiClient, mLocationRequest, this);

        }
    }


    /**
     * Unsubscribes this activity from fused updates; called from onPause.
     */
    protected void stopLocationUpdates() {
        LocationServices.FusedLocationApi.removeLocationUpdates(
                mGoogleApiClient, this);
        Log.d("RouteMapActivity", "Location update stopped .......................");
    }


    private void updateUI() {
        Log.d("RouteMapActivity", "UI update initiated .............");
        if (null != mCurrentLocation) {
            String lat = String.valueOf(mCurrentLocation.getLatitude());
            String lng = String.valueOf(mCurrentLocation.getLongitude());

        } else {
            Log.d("RouteMapActivity", "location is null ...............");
        }
    }


    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        // The request codes match those passed to requestPermissions: 111 repeats the device
        // button action, and 112 is location. 113 (storage, from creaGPX) needs nothing here.
        switch (requestCode) {
            case 111: {
                if (!(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    showAlert(R.string.Error, R.string.permisionSMS);
                } else {
                    // With the permission granted the device button is clicked again to send its
                    // command.
                    ibtnDevice.callOnClick();
                }
                return;
            }
            case 112: {
                // Exactly one result is expected, matching the single permission asked for.
                if (grantResults.length == 1
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    LocationServices.FusedLocationApi.getLastLocation(mGoogleApiClient);
                    // Granted: refreshes use the phone location again and updates start.
                    NoPos = false;
                    startLocationUpdates();
                    refreshMap();
                } else {
                    // Refused: refreshes frame without the phone position through ZoomNOPos.
                    NoPos = true;
                    refreshMap();
                }
            }
        }
    }

    public void invokeWSNotices(String nameMethod, String... params) {
        // The URL uses params[0] to params[2], so at least three parameters are required.
        Log.i("INFO", "dins invokeWS");
        AsyncHttpClient client = new AsyncHttpClient();
        String urlWebService = null;
        if (nameMethod.matches("GetNotices")) {
            Log.i("INFO", "SI ES GetNotices");
            urlWebService = wS.createListNumNoticesURL(params[0], params[1], params[2], nameMethod);
            Log.i("INFONOTICE", "url built for " + nameMethod);
        }
        client.get(urlWebService, new TextHttpResponseHandler() {
            // A successful reply shows the alerts button when notices exist; the first one loads
            // subscribed events, later ones refresh competitors during a race. Error codes are
            // only logged.
            @Override
            public void onSuccess(int i, Header[] headers, String s) {
                Log.i("INFO", "onSuccess");
                int ResponseListNotices = wS.getResponseListNotices(s);
                if (ResponseListNotices == 1) {
                    listNotices = wS.getListNotices(s);
                    if (listNotices.size() > 0) {
                        ibtnAvisos.setVisibility(View.VISIBLE);
                    }
                    if (firstLoad) {
                        getSubscribedEvents();

                        firstLoad = false;
                    } else {
                        if (GlobalVars.raceNavigator) {
                            invokeWSCompetitors("GetEventCompetitors");
                        }
                    }
                } else {
                    Log.i("INFOError ", "invokeWSNotices");
                    Log.i("INFOError", " Error invokeWSNotices: " + ResponseListNotices);
                    int ErrorResponse = wS.getErrorMessage(ResponseListNotices);
                }
            }

            @Override
            public void onFailure(int i, Header[] headers, String s, Throwable throwable) {
                Log.e("INFO", "onFailure");
                Log.e("INFO", "i:" + i + " s:" + s);
            }
        });

    }

    /**
     * Needs at least nine parameters for the URL. Only an error code does anything, as an alert;
     * code 1 is silent.
     */
    public void invokeWSCampaigns(String nameMethod, String... params) {
        Log.i("INFO", "dins invokeWS");
        AsyncHttpClient client = new AsyncHttpClient();
        String urlWebService = null;
        if (nameMethod.matches("GetResultCampaignsApp")) {
            Log.i("INFO", "SI ES GetNotices");
            urlWebService = wS.createListCampaignsURL(params[0], params[1], params[2], params[3], params[4], params[5], params[6], params[7], params[8], nameMethod);
            Log.i("INFO", "url built for " + nameMethod);
        }
        client.get(urlWebService, new TextHttpResponseHandler() {
            @Override
            public void onSuccess(int i, Header[] headers, String s) {
                Log.i("INFO", "onSuccess");
                int ResponseListNotices = wS.getResponseListNotices(s);
                if (ResponseListNotices != 1) {
                    Log.i("INFO", "login incorrecte");
                    Log.i("INFO", "responseLogin:" + ResponseListNotices);
                    int ErrorResponse = wS.getErrorMessage(ResponseListNotices);
                    AlertDialog.Builder dialog = new AlertDialog.Builder(RouteMapActivity.this);
                    dialog.setTitle(R.string.Error);
                    dialog.setMessage(ErrorResponse);
                    dialog.setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.cancel();
                        }
                    });
                    AlertDialog alert = dialog.create();
                    alert.show();
                }
            }

            @Override
            public void onFailure(int i, Header[] headers, String s, Throwable throwable) {
                Log.e("INFO", "onFailure");
                Log.e("INFO", "i:" + i + " s:" + s);
            }
        });

    }

    /**
     * Builds the AddUserPosition body with user, password, imei and pos {Latitude, Longitude,
     * Speed, Altitude, GpsTime, Accuracy 0}, copies the same values into dev and sends it.
     */
    public void CreaJson(Location location) {
        JSONObject jObject;
        JSONObject jsonpos;
        try {


            jObject = new JSONObject();
            jObject.put("user", userPrf);
            jObject.put("password", passwordPrf);
            jObject.put("imei", dev.imei);
            jsonpos = new JSONObject();
            jsonpos.put("Latitude", location.getLatitude());
            dev.setLastPosLatitude((float) location.getLatitude());
            jsonpos.put("Longitude", location.getLongitude());
            dev.setLastPosLongitude((float) location.getLongitude());
            jsonpos.put("Speed", location.getSpeed());
            dev.setLastPosSpeed(location.getSpeed());
            // Altitude is truncated to whole metres.
            jsonpos.put("Altitude", (int) location.getAltitude());
            dev.setLastPosAltitude((int) location.getAltitude());
            long postTime = location.getTime();
            // One formatter serves twice: first in the device time zone for dev, then switched to
            // UTC for the upload. At 14:00 local in a UTC+2 zone dev gets a time ending 140000 and
            // the server one ending 120000.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
            String dateInFormat = sdf.format(postTime);
            sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
            jsonpos.put("GpsTime", sdf.format(postTime));
            dev.setLastPosGpsTime(dateInFormat);
            jsonpos.put("Accuracy", 0);
            jObject.put("pos", jsonpos);

            // Sent with PUT through invokeWSGuardaOpen.
            invokeWSGuardaOpen("AddUserPosition", jObject);

        } catch (JSONException e) {
            e.printStackTrace();

        }


    }

    /**
     * Needs four parameters: user, password, a third value and the language. On success it
     * replaces the promo markers, loads the button icon and frames all promo points.
     */
    public void invokeWSPROMO(String nameMethod, String... params) {
        Log.i("INFO", "dins invokeWS");
        AsyncHttpClient client = new AsyncHttpClient();
        String urlWebService = null;
        if (nameMethod.matches("GetPromo")) {
            Log.i("INFO", "SI ES GetPromo");
            urlWebService = wS.createListPROMOURL(params[0], params[1], params[2], params[3], nameMethod);
            Log.i("INFO", "url built for " + nameMethod);
        }
        client.get(urlWebService, new TextHttpResponseHandler() {
            @Override
            public void onSuccess(int i, Header[] headers, String s) {
                Log.i("INFO", "onSuccess");
                int ResponseListNotices = wS.getResponseListNotices(s);
                if (ResponseListNotices == 1) {

                    LayoutInflater layoutInflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
                    View markerView = layoutInflater.inflate(R.layout.custom_marker_layout, null);
                    ImageView iv = (ImageView) markerView.findViewById(R.id.imaegeOut);

                    // The promo list and icon URLs are replaced on every successful response; the old
                    // markers go in clearMap() below, which also starts markersPromo afresh.
                    PromoIconURL = wS.getPromoIconURL(s);
                    PromoURL = wS.getPromoURL(s);
                    listPromo = wS.getDevicePromo(s);
                    // Without an icon URL the alerts button is hidden.
                    if (!PromoIconURL.equals("")) {
                        Picasso.with(RouteMapActivity.this).load(PromoIconURL).into(ibtnAvisos);
                    } else {
                        ibtnAvisos.setVisibility(View.INVISIBLE);
                    }
                    // A null list leaves the markers and the camera as they were.
                    if (listPromo != null) {
                        promo = true;
                        LatLngBounds.Builder builder = new LatLngBounds.Builder();
                        clearMap();
                        for (int i1 = 0; i1 < listPromo.size(); i1++) {

                            // Marker i is added at index i, so the tag "i/Promo" and
                            // LoadImageTask's position both refer to listPromo item i; clearMap
                            // above leaves markersPromo empty for this.
                            markersPromo.add(mMap.addMarker(new MarkerOptions().position(new LatLng(listPromo.get(i1).getLastPosLatitude(), listPromo.get(i1).getLastPosLongitude())).rotation((float) 360.0)));
                            markersPromo.get(i1).setTag(i1 + "/Promo");
                            String IconURL = listPromo.get(i1).getpromoD().getIconURL();
                            if (!IconURL.equals("")) {
                                // Icons load asynchronously; onImageLoaded swaps in a 100x100
                                // version later.
                                new LoadImageTask(RouteMapActivity.this).execute(IconURL, String.valueOf(i1));
                            } else {

                                // Without an icon URL the default image is scaled to 100x100
                                // pixels.
                                Bitmap bitmap = BitmapFactory.decodeResource(getResources(), R.mipmap.marker_atlantis_default);

                                markersPromo.get(i1).setIcon(BitmapDescriptorFactory.fromBitmap(Bitmap.createScaledBitmap(bitmap, 100, 100, false)));

                            }

                            builder.include(new LatLng(listPromo.get(i1).getLastPosLatitude(), listPromo.get(i1).getLastPosLongitude()));
                        }

                        // The current position joins the bounds only when there is a phone
                        // location.
                        if (mCurrentLocation != null) {
                            builder.include(ATLANTISITBIKE);
                        }
                        int routePadding = 100;
                        // LatLngBounds.Builder.build() throws IllegalStateException on an empty
                        // builder, so the camera only moves when something was included.
                        if (listPromo.size() > 0 || mCurrentLocation != null) {
                            CameraUpdate cu = CameraUpdateFactory.newLatLngBounds(builder.build(), routePadding);
                            mMap.moveCamera(cu);
                        }
                    }
                    spinner.setVisibility(View.GONE);

                } else {
                    Log.i("INFO", " invokeWSPROMO");
                    Log.i("INFO", " invokeWSPROMO:" + ResponseListNotices);
                    int ErrorResponse = wS.getErrorMessage(ResponseListNotices);
                    AlertDialog.Builder dialog = new AlertDialog.Builder(RouteMapActivity.this);
                    dialog.setTitle(R.string.Error);
                    dialog.setMessage(ErrorResponse);
                    dialog.setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.cancel();
                        }
                    });
                    AlertDialog alert = dialog.create();
                    alert.show();
                }
            }

            @Override
            public void onFailure(int i, Header[] headers, String s, Throwable throwable) {
                Log.e("INFO", "onFailure");
                Log.e("INFO", "i:" + i + " s:" + s);
            }
        });

    }

    /**
     * Renders a view into a bitmap for a marker icon: it is measured with the screen size, laid
     * out, and drawn into an ARGB_8888 bitmap of its measured size. context must be an Activity
     * because of the cast.
     */
    public static Bitmap createDrawableFromView(Context context, View view) {
        DisplayMetrics displayMetrics = new DisplayMetrics();
        ((Activity) context).getWindowManager().getDefaultDisplay()
                .getMetrics(displayMetrics);
        view.setLayoutParams(new ActionBar.LayoutParams(
                ActionBar.LayoutParams.WRAP_CONTENT,
                ActionBar.LayoutParams.WRAP_CONTENT));
        view.measure(displayMetrics.widthPixels, displayMetrics.heightPixels);
        view.layout(0, 0, displayMetrics.widthPixels,
                displayMetrics.heightPixels);
        view.buildDrawingCache();
        Bitmap bitmap = Bitmap.createBitmap(view.getMeasuredWidth(),
                view.getMeasuredHeight(),
                Bitmap.Config.ARGB_8888);

        Canvas canvas = new Canvas(bitmap);
        view.draw(canvas);
        return bitmap;
    }

    /**
     * Fetches the devices shared with the user and draws them on the map. Only "GetSharedDevices"
     * builds a URL. matches() is a full regex match, so the name must be exactly that. For that name
     * args must hold at least two values, the user and the password.
     */
    public void invokeWSCompartir(String tipus1, String...args){
        // Each call uses a new AsyncHttpClient, and its callbacks run on the main thread.
        String urlINVOKE = null;

        Log.i("INFO", "dins invokeWS");
        if(tipus1.matches("GetSharedDevices")) {
            Log.i("INFO", "SI ES GetSharedDevices");
            urlINVOKE = wS.createListCompartirURL(args[0], args[1], tipus1);
            Log.i("INFO", "url built for " + tipus1);
        }


        AsyncHttpClient client = new AsyncHttpClient();
        client.get(urlINVOKE, new TextHttpResponseHandler() {
            // When the response returned by REST has a success Http response code
            @Override
            public void onSuccess(int i, Header[] headers, String s) {
                // Code 1 draws friends and frames the camera; other codes still frame and report
                // the error. Either way GetNotices follows.
                Log.i("INFO", "onSuccess");

                int id = wS.getResponseListNotices(s);

                if (id == 1) {
                    listFriends = wS.getDeviceShare(s);
                    pintaAmigos();
                    spinner.setVisibility(View.GONE);
                    if(NoPos){
                        ZoomNOPos();
                    }else{
                        try {
                            Zoom();
                        } catch (FileNotFoundException e) {
                            Log.i("catch zoom5",e.toString());
                            e.printStackTrace();
                        }
                    }

                    // Open-app devices get their markers and listeners here, since invokeConfigs
                    // is skipped for them.
                    if(ATLProtocol.getDeviceType(dev.deviceTypeId) == ATLProtocol.DeviceType.OPENAPP){
                        setUpMap();
                        setUpMapIfNeeded();
                        setUpMapAdapter();
                        setUpMapListener();
                    }


                } else {

                    spinner.setVisibility(View.GONE);
                    if(NoPos){
                        ZoomNOPos();
                    }else{
                        try {
                            Zoom();
                        } catch (FileNotFoundException e) {
                            Log.i("catch zoom5",e.toString());
                            e.printStackTrace();
                        }
                    }


                    Log.i("INFOError ", "invokwWSCompartir");
                    Log.i("INFOError ", "invokwWSCompartir:" + id);
                    int errMsg = wS.getErrorMessage(id);
                    //se debe informar del error devuelto
                    if (id != 336) {
                        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(RouteMapActivity.this);
                        alertDialogBuilder.setTitle(R.string.Error);
                        alertDialogBuilder.setMessage(errMsg);
                        alertDialogBuilder.setPositiveButton(R.string.OK,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface arg0, int arg1) {

                                        arg0.cancel();
                                    }
                                });
                        AlertDialog alertDialog = alertDialogBuilder.create();
                        alertDialog.show();
                    }

                }

                // -----START Recuperamos mensajes
                boolean primera_vez;
                int anyomes;

                primera_vez = false;
                anyomes = 30;

                // dev must be set; notices are requested with the values 30 and false.
                String[] param = {userPrf, passwordPrf, dev.imei, String.valueOf(anyomes), String.valueOf(primera_vez)};

                invokeWSNotices("GetNotices", param);
            }

            // When the response returned by REST has an error Http response code
            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString,
                                  Throwable throwable) {
                // On failure the camera is still framed, but notices are not requested.
                Log.e("INFO", "onFailure");
                Log.e("INFO", "i:" + statusCode + " s:" + responseString);
                spinner.setVisibility(View.GONE);
                if(NoPos){
                    ZoomNOPos();
                }else{
                    try {
                        Zoom();
                    } catch (FileNotFoundException e) {
                        Log.i("catch zoom5",e.toString());
                        e.printStackTrace();
                    }
                }
            }

        });

    }
    /**
     * Replaces the friend markers, one at each friend's last position. The icon uses the colour
     * saved for that profile or else its list position, so ten colours cover the first ten friends
     * and later ones keep the default marker; a saved colour outside 1 to 10 also keeps the
     * default.
     */
    public void pintaAmigos(){
        int color=1;
        Marker mkr;

        removeFriendsMarkers();
        // A null list only removes the old markers.
        if(listFriends != null){
            amigos=true;
            for(int i=0; i<listFriends.size() ; i++){
                mkr = mMap.addMarker(new MarkerOptions()
                        .position(
                                new LatLng(listFriends.get(i).getLastPosLatitude(), listFriends.get(i)
                                        .getLastPosLongitude())).rotation(360.0f));

                // Colour keys are built from userPrf and the friend's profile id.
                boolean colorUpdated = sharedpreferences.getBoolean(userPrf
                                +listFriends.get(i).getfriend().getprofile().getidProfile()
                                +"colorUpdated",
                        false);
                if(colorUpdated)
                {
                    color = sharedpreferences.getInt(
                            userPrf
                                    +listFriends.get(i).getfriend().getprofile().getidProfile()
                                    +"color",
                            1);
                }else{
                    color = i + 1;
                }

                switch (color) {
                    case 1:	mkr.setIcon(BitmapDescriptorFactory.fromResource(R.mipmap.friends_1));
                        break;
                    case 2:	mkr.setIcon(BitmapDescriptorFactory.fromResource(R.mipmap.friend_2));
                        break;
                    case 3:	mkr.setIcon(BitmapDescriptorFactory.fromResource(R.mipmap.friend_3));
                        break;
                    case 4: mkr.setIcon(BitmapDescriptorFactory.fromResource(R.mipmap.friend_4));
                        break;
                    case 5: mkr.setIcon(BitmapDescriptorFactory.fromResource(R.mipmap.friend_5));
                        break;
                    case 6: mkr.setIcon(BitmapDescriptorFactory.fromResource(R.mipmap.friend_6));
                        break;
                    case 7: mkr.setIcon(BitmapDescriptorFactory.fromResource(R.mipmap.friend_7));
                        break;
                    case 8: mkr.setIcon(BitmapDescriptorFactory.fromResource(R.mipmap.friend_8));
                        break;
                    case 9: mkr.setIcon(BitmapDescriptorFactory.fromResource(R.mipmap.firend_9));
                        break;
                    case 10: mkr.setIcon(BitmapDescriptorFactory.fromResource(R.mipmap.friend_10));
                        break;
                    default:break;
                }

                // "profileId/FRIEND" is the tag the info window adapter and click listener parse.
                mkr.setTag(listFriends.get(i).getfriend().getprofile().getidProfile()+"/"+"FRIEND");

                friendsMarkers.add(mkr);

            }
        }
        spinner.setVisibility(View.INVISIBLE);
    }

    /**
     * Framing when location permission was refused. Outside navigation it frames bike, friends and
     * active zone by the same rules as Zoom(), without the phone. Promo and open-app accounts get
     * zoom 15 on ATLANTISITBIKE, and navigation uses zoomRoute.
     */
    public void ZoomNOPos (){

        if(!GlobalVars.routeNavigator && !GlobalVars.raceNavigator) {
            if(!promocion && !oberta){
                LatLngBounds.Builder builderEvent = new LatLngBounds.Builder();
                builderEvent.include(ATLANTISITBIKE);
                if (listFriends != null && listFriends.size() > 0) {
                    for (int i = 0; i < listFriends.size(); i++) {
                        builderEvent.include(new LatLng(listFriends.get(i).getLastPosLatitude(), listFriends.get(i).getLastPosLongitude()));
                    }
                }
                if(checkShowInMapSecurityZone) {
                    if(Zona) {
                        builderEvent.include(LatLongZona);
                        drawZone();
                        LatLngBounds bounds = builderEvent.build();
                        // A zone centre equal to the bike with no friends would give a
                        // single-point bounds, so zoom 15 is used instead.
                        if (ATLANTISITBIKE.longitude == LatLongZona.longitude && ATLANTISITBIKE.latitude == LatLongZona.latitude) {
                            if(listFriends != null && listFriends.size() != 0){
                                mMap.moveCamera(CameraUpdateFactory.newLatLngBounds(bounds, 210));
                                Log.i("Zoom()", "move1");
                            }else{
                                mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(ATLANTISITBIKE, 15));
                                Log.i("Zoom()", "move0");
                            }

                        } else {
                            mMap.moveCamera(CameraUpdateFactory.newLatLngBounds(bounds, 210));
                            Log.i("Zoom()", "move1");
                        }
                    }else{
                        LatLngBounds bounds = builderEvent.build();
                        if(listFriends != null && listFriends.size() != 0) {
                            mMap.moveCamera(CameraUpdateFactory.newLatLngBounds(bounds, 210));
                            Log.i("Zoom()", "move2");
                        }else{
                            mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(ATLANTISITBIKE, 15));
                            Log.i("Zoom()", "move1.5");
                        }


                    }
                }else{

                    LatLngBounds bounds = builderEvent.build();
                    if(listFriends != null && listFriends.size() != 0) {
                        mMap.moveCamera(CameraUpdateFactory.newLatLngBounds(bounds, 210));
                        Log.i("Zoom()", "move2");

                    }else{
                        mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(ATLANTISITBIKE, 15));
                        Log.i("Zoom()", "move1.5");
                    }
                }
            }else{
                mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(ATLANTISITBIKE, 15));
                Log.i("Zoom()", "move2.1");
            }
        }else{
            zoomRoute();
        }

    }

    /**
     * Callback from LoadImageTask with the index it was given; scales the icon to 100x100 for that
     * promo marker. A null bitmap or an index outside markersPromo is caught and only logged.
     */
    @Override
    public void onImageLoaded(Bitmap bitmap, int position) {
        try{
            Bitmap bitmapup = Bitmap.createScaledBitmap(bitmap, 100, 100, false);
            markersPromo.get(position).setIcon(BitmapDescriptorFactory.fromBitmap(bitmapup));
        }catch(Exception e){
            Log.i("catch setIcon marker", "onSuccessAdv");
        }
    }

    /**
     * Request code 100 returns from the message screen; the command fields stored before the last
     * Missatge call go to Missatgeria.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 100) {
            Missatgeria.processSMSresponse(true, this, Jsont);
            Missatgeria.ActualitzaWebS(userPrf, passwordPrf, dev.imei,msgt,this,issOnt,textt,isOnt,Jsont);
        }
    }

    /**
     * Sets up notification sounds while the global Revisarsound flag is unset. If this user's Pvez
     * flag is unset, every event slot from aEv0 up, and aEvAll, gets the default notification
     * sound as "title|uri"; otherwise each per-user slot is moved to its global key. The number of
     * slots depends on the device type.
     */
    public void checksoundshared() {
        String sound;
        String soundurl;

        // Title and URI of the system's default notification sound, the fallback for every slot.
        Uri uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        soundurl = uri.toString();
        sound = RingtoneManager.getRingtone(this, uri).getTitle(this);

        boolean property = sharedpreferences.getBoolean
                ("Revisarsound", true);

        if (property) {
            int num_eventos;

            // Only committed by the branches below.
            editor.putBoolean("Revisarsound", false);

            // GMT200 devices have 13 slots, others 12.
            if(ATLProtocol.getDeviceType(dev.deviceTypeId) != ATLProtocol.DeviceType.GMT200){
                num_eventos=12;
            }else{
                num_eventos=13;
            }

            property = sharedpreferences.getBoolean
                    (userPrf + "Pvez",
                            true);

            if (property) {
                for (int i = 0; i < num_eventos; i++) {
                    editor.putString("aEv" + i,
                            sound + "|" +
                                    soundurl);
                    // aEvAll gets the same value on every pass.
                    editor.putString("aEvAll", sound + "|" + soundurl);
                }
                editor.putBoolean(userPrf + "Pvez", false);
                editor.commit();

            } else {
                // Move each per-user event sound to its global key
                for (int i = 0; i < num_eventos; i++) {
                    // Every case does the same thing; the cases only cover indexes 0 to 12.
                    switch (i) {
                        case 0:
                            try {
                                String all0 = sharedpreferences.getString
                                        (userPrf + "aEv" + i,
                                                sound + "|" +
                                                        soundurl);

                                // A stored value without "|" makes the second nextToken throw, and
                                // that slot is skipped without being moved.
                                StringTokenizer toks0 = new StringTokenizer(all0, "|");
                                String tok1_0 = toks0.nextToken();
                                String tok2_0 = toks0.nextToken();

                                editor.putString("aEv" + i,
                                        tok1_0 + "|" +
                                                tok2_0);
                                // Removing the per-user key completes the move to the global key.
                                editor.remove(userPrf + "aEv" + i);
                                editor.commit();

                            } catch (Exception e) {
                            }

                            break;
                        case 1:
                            try {
                                String all1 = sharedpreferences.getString
                                        (userPrf + "aEv" + i,
                                                sound + "|" +
                                                        soundurl);

                                StringTokenizer toks1 = new StringTokenizer(all1, "|");
                                String tok1_1 = toks1.nextToken();
                                String tok2_1 = toks1.nextToken();

                                editor.putString("aEv" + i,
                                        tok1_1 + "|" +
                                                tok2_1);
                                editor.remove(userPrf + "aEv" + i);
                                editor.commit();

                            } catch (Exception e) {
                            }

                            break;
                        case 2:
                            try {
                                String all2 = sharedpreferences.getString
                                        (userPrf + "aEv" + i,
                                                sound + "|" +
                                                        soundurl);

                                StringTokenizer toks2 = new StringTokenizer(all2, "|");
                                String tok1_2 = toks2.nextToken();
                                String tok2_2 = toks2.nextToken();

                                editor.putString("aEv" + i,
                                        tok1_2 + "|" +
                                                tok2_2);
                                editor.remove(userPrf + "aEv" + i);
                                editor.commit();

                            } catch (Exception e) {
                            }

                            break;
                        case 3:
                            try {
                                String all3 = sharedpreferences.getString
                                        (userPrf + "aEv" + i,
                                                sound + "|" +
                                                        soundurl);

                                StringTokenizer toks3 = new StringTokenizer(all3, "|");
                                String tok1_3 = toks3.nextToken();
                                String tok2_3 = toks3.nextToken();

                                editor.putString("aEv" + i,
                                        tok1_3 + "|" +
                                                tok2_3);
                                editor.remove(userPrf + "aEv" + i);
                                editor.commit();

                            } catch (Exception e) {
                            }

                            break;
                        case 4:
                            try {
                                String all4 = sharedpreferences.getString
                                        (userPrf + "aEv" + i,
                                                sound + "|" +
                                                        soundurl);

                                StringTokenizer toks4 = new StringTokenizer(all4, "|");
                                String tok1_4 = toks4.nextToken();
                                String tok2_4 = toks4.nextToken();

                                editor.putString("aEv" + i,
                                        tok1_4 + "|" +
                                                tok2_4);
                                editor.remove(userPrf + "aEv" + i);
                                editor.commit();
                            } catch (Exception e) {
                            }

                            break;
                        case 5:
                            try {
                                String all5 = sharedpreferences.getString
                                        (userPrf + "aEv" + i,
                                                sound + "|" +
                                                        soundurl);

                                StringTokenizer toks5 = new StringTokenizer(all5, "|");
                                String tok1_5 = toks5.nextToken();
                                String tok2_5 = toks5.nextToken();

                                editor.putString("aEv" + i,
                                        tok1_5 + "|" +
                                                tok2_5);
                                editor.remove(userPrf + "aEv" + i);
                                editor.commit();
                            } catch (Exception e) {
                            }

                            break;
                        case 6:
                            try {
                                String all6 = sharedpreferences.getString
                                        (userPrf + "aEv" + i,
                                                sound + "|" +
                                                        soundurl);

                                StringTokenizer toks6 = new StringTokenizer(all6, "|");
                                String tok1_6 = toks6.nextToken();
                                String tok2_6 = toks6.nextToken();

                                editor.putString("aEv" + i,
                                        tok1_6 + "|" +
                                                tok2_6);
                                editor.remove(userPrf + "aEv" + i);
                                editor.commit();
                            } catch (Exception e) {
                            }

                            break;
                        case 7:
                            try {
                                String all7 = sharedpreferences.getString
                                        (userPrf + "aEv" + i,
                                                sound + "|" +
                                                        soundurl);

                                StringTokenizer toks7 = new StringTokenizer(all7, "|");
                                String tok1_7 = toks7.nextToken();
                                String tok2_7 = toks7.nextToken();

                                editor.putString("aEv" + i,
                                        tok1_7 + "|" +
                                                tok2_7);
                                editor.remove(userPrf + "aEv" + i);
                                editor.commit();
                            } catch (Exception e) {
                            }

                            break;
                        case 8:
                            try {
                                String all8 = sharedpreferences.getString
                                        (userPrf + "aEv" + i,
                                                sound + "|" +
                                                        soundurl);

                                StringTokenizer toks8 = new StringTokenizer(all8, "|");
                                String tok1_8 = toks8.nextToken();
                                String tok2_8 = toks8.nextToken();

                                editor.putString("aEv" + i,
                                        tok1_8 + "|" +
                                                tok2_8);
                                editor.remove(userPrf + "aEv" + i);
                                editor.commit();
                            } catch (Exception e) {
                            }

                            break;
                        case 9:
                            try {
                                String all9 = sharedpreferences.getString
                                        (userPrf + "aEv" + i,
                                                sound + "|" +
                                                        soundurl);

                                StringTokenizer toks9 = new StringTokenizer(all9, "|");
                                String tok1_9 = toks9.nextToken();
                                String tok2_9 = toks9.nextToken();

                                editor.putString("aEv" + i,
                                        tok1_9 + "|" +
                                                tok2_9);
                                editor.remove(userPrf + "aEv" + i);
                                editor.commit();
                            } catch (Exception e) {
                            }

                            break;
                        case 10:
                            try {
                                String all10 = sharedpreferences.getString
                                        (userPrf + "aEv" + i,
                                                sound + "|" +
                                                        soundurl);

                                StringTokenizer toks10 = new StringTokenizer(all10, "|");
                                String tok1_10 = toks10.nextToken();
                                String tok2_10 = toks10.nextToken();

                                editor.putString("aEv" + i,
                                        tok1_10 + "|" +
                                                tok2_10);
                                editor.remove(userPrf + "aEv" + i);
                                editor.commit();
                            } catch (Exception e) {
                            }

                            break;
                        case 11:
                            try {
                                String all11 = sharedpreferences.getString
                                        (userPrf + "aEv" + i,
                                                sound + "|" +
                                                        soundurl);

                                StringTokenizer toks11 = new StringTokenizer(all11, "|");
                                String tok1_11 = toks11.nextToken();
                                String tok2_11 = toks11.nextToken();

                                editor.putString("aEv" + i,
                                        tok1_11 + "|" +
                                                tok2_11);
                                editor.remove(userPrf + "aEv" + i);
                                editor.commit();
                            } catch (Exception e) {
                            }

                            break;
                        case 12:
                            try {
                                String all12 = sharedpreferences.getString
                                        (userPrf + "aEv" + i,
                                                sound + "|" +
                                                        soundurl);

                                StringTokenizer toks12 = new StringTokenizer(all12, "|");
                                String tok1_12 = toks12.nextToken();
                                String tok2_12 = toks12.nextToken();

                                editor.putString("aEv" + i,
                                        tok1_12 + "|" +
                                                tok2_12);
                                editor.remove(userPrf + "aEv" + i);
                                editor.commit();
                            } catch (Exception e) {
                            }

                            break;

                        default:
                            break;
                    }
                }
            }

        }
    }

    /**
     * Multi-choice variant of the route options, bound directly to selectedRouteOptions. OK saves
     * auto zoom and screen lock, then either leaves route mode and reloads when exit is ticked, or
     * applies the screen lock.
     */
    private void setSpinnerRoute() {
        // The first label is fixed text; the other two come from string resources.
        String[] itemsRoute = new String[] { " Road Map ", " " + getString(R.string.screenlock) + " ", " " + getString(R.string.exitRoute) + " " };
        menudialog = new AlertDialog.Builder(this)
                .setTitle(getString(R.string.routeOptions))
                .setMultiChoiceItems(itemsRoute, selectedRouteOptions,
                        new DialogInterface.OnMultiChoiceClickListener() {

                            @Override
                            public void onClick (DialogInterface dialog, int which, boolean isChecked){
                                if (isChecked) {
                                    selectedRouteOptions[which] = true;
                                } else {
                                    selectedRouteOptions[which] = false;
                                }
                            }

                        }).setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        SharedPreferences.Editor editor = sharedpreferences.edit();
                        editor.putBoolean("zoomauto", selectedRouteOptions[0]);
                        editor.putBoolean("lockscreen", selectedRouteOptions[1]);
                        editor.commit();

                        if (selectedRouteOptions[2]) {
                            GlobalVars.routeNavigator = false;
                            // Clearing the stored positions means the reloaded activity draws no
                            // route.
                            GlobalVars.routeNavigationsPostions = new ArrayList<Events>();
                            reloadActivity();

                        } else {
                            setWakeLock(selectedRouteOptions[1]);
                        }
                    }
                }).create();

        menudialog.show();
    }

    /**
     * Keeps the screen on through a window flag while this window shows; no wake-lock permission
     * is needed for that.
     */
    private void setWakeLock(Boolean wakeup) {
        try {
            if (wakeup) {
                getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            } else {
                getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            }
        } catch (Exception e) {
        }
    }
    /**
     * Navigation lets the screen rotate with the sensor, restores auto zoom (default off) and
     * screen lock (default on), shows the options button and draws the stored route. Otherwise the
     * screen is held in portrait.
     */
    private void setRouteNavigator() {
        if (GlobalVars.routeNavigator || GlobalVars.raceNavigator) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
            selectedRouteOptions[0] = sharedpreferences.getBoolean("zoomauto", false);
            selectedRouteOptions[1] = sharedpreferences.getBoolean("lockscreen", true);
            selectedRouteOptions[2] = false;//Siempre se empieza en false para que no se borre la ruta
            btnRouteOptions.setVisibility(View.VISIBLE);
            showRouteMap();
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
    }

    /**
     * Route options dialog: KML and GPX export, a stop button, and auto zoom and screen lock boxes
     * applied on OK.
     */
    private void showAlertRouteOptions() {
        final androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.routeOptions));

        final View view = getLayoutInflater().inflate(R.layout.route_options_alert, null);

        Button btnImportKml = (Button) view.findViewById(R.id.btnImportRouteKML);
        Button btnImportGpx = (Button) view.findViewById(R.id.btnImportRouteGPX);
        Button btnStopNavigation =  (Button) view.findViewById(R.id.btnStopNavigation);

        btnImportKml.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    creaKML();
                } catch (Exception e) {

                }
            }
        });
        btnImportGpx.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    creaGPX();
                } catch (Exception e) {
                }
            }
        });
        // Stopping clears the route and starts a fresh RouteMapActivity outside route mode; both
        // options are reset first.
        btnStopNavigation.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    GlobalVars.routeNavigator = false;
                    GlobalVars.routeNavigationsPostions = new ArrayList<Events>();
                    Intent myIntent = new Intent(RouteMapActivity.this,   RouteMapActivity.class);
                    selectedRouteOptions[0] = false;
                    selectedRouteOptions[1] = false;
                    startActivity(myIntent);
                } catch (Exception e) {

                }
            }
        });

        final CheckBox cbRouteMap = (CheckBox) view.findViewById(R.id.cbRouteMap);
        final CheckBox cbScreenLock = (CheckBox) view.findViewById(R.id.cbScreenLock);

        cbRouteMap.setChecked(selectedRouteOptions[0]);
        cbScreenLock.setChecked(selectedRouteOptions[1]);
        builder.setView(view);

        builder.setPositiveButton(getString(R.string.OK), new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Resetting makes the next zoomRoute use zoom 18 again.
                refreshRouteZoom = 0;
                selectedRouteOptions[0]=cbRouteMap.isChecked();
                selectedRouteOptions[1]=cbScreenLock.isChecked();

                SharedPreferences.Editor editor = sharedpreferences.edit();
                editor.putBoolean("zoomauto", selectedRouteOptions[0]);
                editor.putBoolean("lockscreen", selectedRouteOptions[1]);
                editor.commit();

                setWakeLock(selectedRouteOptions[1]);
                View bike = getBikeIcon();
                if (marker != null) {marker.remove();}
                // The bike marker is redrawn for the new auto zoom choice, then the camera
                // follows.
                setBikeMarker(bike);

                zoomRoute();

            }
        });


        builder.create().show();

    }
    /**
     * Race options dialog: like the route dialog, plus a box for sharing the race location, whose
     * change needs the server's confirmation.
     */
    private void showAlertRaceOptions() {
        final androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.routeOptions));

        final View view = getLayoutInflater().inflate(R.layout.race_options_alert, null);

        Button btnImportKml = (Button) view.findViewById(R.id.btnImportRouteKML);
        Button btnImportGpx = (Button) view.findViewById(R.id.btnImportRouteGPX);
        Button btnStopNavigation =  (Button) view.findViewById(R.id.btnStopNavigation);

        btnImportKml.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    creaKML();
                } catch (Exception e) {

                }
            }
        });
        btnImportGpx.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    creaGPX();
                } catch (Exception e) {
                }
            }
        });
        btnStopNavigation.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // Stopping a race leaves the route options as they are.
                    GlobalVars.raceNavigator = false;
                    GlobalVars.routeNavigationsPostions = new ArrayList<Events>();
                    Intent myIntent = new Intent(RouteMapActivity.this,   RouteMapActivity.class);
                    startActivity(myIntent);
                } catch (Exception e) {

                }
            }
        });

        final CheckBox cbSharePosition = (CheckBox) view.findViewById(R.id.cbSharePosition);
        final CheckBox cbRouteMap = (CheckBox) view.findViewById(R.id.cbRouteMap);
        final CheckBox cbScreenLock = (CheckBox) view.findViewById(R.id.cbScreenLock);

        cbRouteMap.setChecked(selectedRouteOptions[0]);
        cbScreenLock.setChecked(selectedRouteOptions[1]);
        cbSharePosition.setChecked(shareRaceLocation);
        cbSharePosition.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                                                       @Override
                                                       public void onCheckedChanged(CompoundButton buttonView,boolean isChecked) {

                                                       }
                                                   });
                builder.setView(view);

        builder.setPositiveButton(getString(R.string.OK), new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                refreshRouteZoom = 0;
                selectedRouteOptions[0]=cbRouteMap.isChecked();
                selectedRouteOptions[1]=cbScreenLock.isChecked();

                SharedPreferences.Editor editor = sharedpreferences.edit();
                editor.putBoolean("zoomauto", selectedRouteOptions[0]);
                editor.putBoolean("lockscreen", selectedRouteOptions[1]);
                editor.commit();
                // With auto zoom off, pvez lets zoomRoute frame the whole track once more.
                if (!cbRouteMap.isChecked()){pvez = true;}
                setWakeLock(selectedRouteOptions[1]);
                View bike = getBikeIcon();
                if (marker != null) {marker.remove();}

                // The share dialog opens only when the box differs from the current state; the
                // server reply then settles both.
                if (cbSharePosition.isChecked() && !shareRaceLocation) {
                        showShareLocationAlert(RouteMapActivity.this,cbSharePosition, eventCursa.idEvent);
                } else if (!cbSharePosition.isChecked() && shareRaceLocation) {
                    showShareLocationAlert(RouteMapActivity.this,cbSharePosition, eventCursa.idEvent);
                }

                setBikeMarker(bike);
                zoomRoute();

            }
        });


        builder.create().show();

    }
    /**
     * Draws the stored route: green start and red finish markers and a green line through every
     * position, each also added to boundsBuilderRoute. An empty list draws nothing.
     */
    private void showRouteMap() {
        try {
            Log.i("INFO","showRuteMap");
            if (GlobalVars.routeNavigationsPostions.size() > 0) {
                Events posStart = GlobalVars.routeNavigationsPostions.get(0);
                Events posFinish = GlobalVars.routeNavigationsPostions.get(GlobalVars.routeNavigationsPostions.size() -1);
                LatLng latStart = new LatLng(posStart.latitude, posStart.longitude);
                LatLng latFinish = new LatLng(posFinish.latitude, posFinish.longitude);

                Marker markerStart = mMap.addMarker(new MarkerOptions()
                        .position(latStart)
                        .icon(BitmapDescriptorFactory.fromBitmap(BitmapFactory.decodeResource(getResources(), R.mipmap.icon_marker_green))));

                Marker markerFinish = mMap.addMarker(new MarkerOptions()
                        .position(latFinish)
                        .icon(BitmapDescriptorFactory.fromBitmap(BitmapFactory.decodeResource(getResources(), R.mipmap.icon_marker_red))));

                LatLngBounds.Builder builder = new LatLngBounds.Builder();

                builder.include(markerStart.getPosition());
                builder.include(markerFinish.getPosition());

                LatLngBounds bounds = builder.build();

                int padding = 150; // offset from edges of the map in pixels
                CameraUpdateFactory.newLatLngBounds(bounds, padding);


                PolylineOptions rectOptionsNavigation = new PolylineOptions();
                rectOptionsNavigation.color(Color.rgb(0, 153, 1));

                for(int i = 0 ; i < GlobalVars.routeNavigationsPostions.size(); i++) {
                    LatLng posNavigation = new LatLng(GlobalVars.routeNavigationsPostions.get(i).latitude, GlobalVars.routeNavigationsPostions.get(i).longitude);
                    boundsBuilderRoute.include(posNavigation);
                    rectOptionsNavigation.add(posNavigation);
                }

                mMap.addPolyline(rectOptionsNavigation);

            }
        } catch (Exception e) {
            Log.i("STATEATLANTIS", "Catch ShowRuteMap " + e.toString());
        }
    }

    /**
     * Camera for navigation. With auto zoom it centres a tilted view on ATLANTISITBIKE, turned to
     * the travel bearing (the phone's, or the device heading without a phone location), at zoom 18
     * the first time and the current zoom after. Without auto zoom it frames the whole route plus
     * the bike once, while pvez is set.
     */
    private void zoomRoute() {
        LatLngBounds.Builder builder = new LatLngBounds.Builder();
        Log.i("STATEATLANTIS", "Esta en zoom rute");
        try {
            // nothing to do while the bike is still at this fixed latitude
            if (ATLANTISITBIKE.latitude != 41.398938) {
                if (selectedRouteOptions[0]) {
                    Log.i("STATEATLANTIS", "Esta en if zoom rute");
                    builder.include(ATLANTISITBIKE);
                    CameraPosition cPos = mMap.getCameraPosition();
                    float zoom = cPos.zoom;
                    if (refreshRouteZoom < 1) {
                        zoom = 18;
                    }
                    CameraUpdateFactory.newLatLngZoom(ATLANTISITBIKE, zoom);
                    float bearing = 0;
                    if (mCurrentLocation != null) {
                        bearing = mCurrentLocation.getBearing();
                        // Missing permission stops before the camera moves.
                        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                            return;
                        }
                        mMap.setMyLocationEnabled(true);
                    } else {
                        if (dev != null) {
                            bearing = dev.getLastPosHeading();
                        }
                    }
                    CameraPosition myPos = new CameraPosition.Builder()
                            .zoom(zoom)
                            .target(ATLANTISITBIKE)
                            .bearing(bearing)
                            .tilt(65.5f)
                            .build();
                    mMap.moveCamera(CameraUpdateFactory.newCameraPosition(myPos));

                    // shift the camera so the bike sits below the centre of the map
                    int height = linearMap.getHeight();
                    Projection projection = mMap.getProjection();
                    Point myPoint = projection.toScreenLocation(ATLANTISITBIKE);
                    // Moving the target up by a sixth of the layout height puts the bike that far
                    // below centre; with a 1200 px layout the target ends 200 px above the bike.
                    Point centerPoint = new Point(myPoint.x, myPoint.y - height / 6);
                    LatLng centerLatLng = projection.fromScreenLocation(centerPoint);
                    mMap.moveCamera(CameraUpdateFactory.newLatLng(centerLatLng));
                    refreshRouteZoom = refreshRouteZoom + 1;
                } else {
                    Log.i("STATEATLANTIS", "Esta en else zoom rute");
                    if (pvez) {
                        // The shared builder is used directly, so the bike position stays in it
                        // for later framings.
                        builder = boundsBuilderRoute;
                        builder.include(ATLANTISITBIKE);
                        LatLngBounds bounds = builder.build();
                        mMap.moveCamera(CameraUpdateFactory.newLatLngBounds(bounds, 100));
                        pvez = false;
                    }
                }
            }
        } catch (Exception e) {
            Log.i("STATEATLANTIS", "Catch zoomRoute " + e.toString());
        }
    }

    /**
     * Exports the stored route positions as a GPX file named Ruta plus a yyyyMMddkkmmss time in
     * the app's external files folder, once both storage permissions are granted. Otherwise it
     * asks for them with request 113 and writes nothing.
     */
    public void creaGPX() {

        Calendar timeck = Calendar.getInstance();


        String newFileName = "Ruta";
        // kk counts hours 1 to 24, so a time just after midnight shows hour 24.
        newFileName = newFileName + new SimpleDateFormat("yyyyMMddkkmmss").format(timeck.getTime());
        String fileName = newFileName + ".gpx";

        try {
            if (ActivityCompat.checkSelfPermission(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE) ==
                    PackageManager.PERMISSION_GRANTED &&

                    ActivityCompat.checkSelfPermission(this,
                            Manifest.permission.READ_EXTERNAL_STORAGE) ==
                            PackageManager.PERMISSION_GRANTED)

            {

                // The folder is created on the first export.
                String routePath = Objects.requireNonNull(getExternalFilesDir(null)).getAbsolutePath()+"/atlantisMOTORutas";
                File f = new File(routePath);
                if (!f.exists()) {
                    f.mkdirs();
                }

                routeImportFile = new File(Objects.requireNonNull(getExternalFilesDir(null)).getAbsolutePath()+"/atlantisMOTORutas/"+fileName);
                List<LatLonKML> lokalKMLIntersections = new ArrayList<>();


                ArrayList<String> globalCoordinateslist = new ArrayList<>();
                ArrayList<String> globalTimelist = new ArrayList<>();

                // coordinates are stored as "longitude,latitude"
                for (int l = 0; l < GlobalVars.routeNavigationsPostions.size(); l++) {
                    globalCoordinateslist.add(GlobalVars.routeNavigationsPostions.get(l).longitude + "," + GlobalVars.routeNavigationsPostions.get(l).latitude);
                    globalTimelist.add(GlobalVars.routeNavigationsPostions.get(l).getGpsTime());
                }
                // With no stored positions get(0) throws and the catch ends the export.
                String startTime = GlobalVars.routeNavigationsPostions.get(0).getGpsTime();
                String endTime = GlobalVars.routeNavigationsPostions.get(GlobalVars.routeNavigationsPostions.size()-1).getGpsTime();

                lokalKMLIntersections.add(new LatLonKML(1, globalCoordinateslist, globalTimelist, startTime, endTime,"21","0", "0","0","0",0,0));

                XMLGenerator.generateGpx(routeImportFile, fileName, lokalKMLIntersections, true, this, new ArrayList<>());

            } else {

                ActivityCompat.requestPermissions(this, new String[]
                        {Manifest.permission.WRITE_EXTERNAL_STORAGE,
                                Manifest.permission.READ_EXTERNAL_STORAGE}, 113);

            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    /**
     * Writes the same data as creaGPX as KML through XMLGenerator.generate, without a storage
     * permission check; the returned file is kept in routeImportFile.
     */
    public void creaKML() {

        Calendar timeck = Calendar.getInstance();

        String newFileName = "Ruta";
        newFileName = newFileName + new SimpleDateFormat("yyyyMMddkkmmss").format(timeck.getTime());
        String fileName = newFileName + ".kml";

        try {


                List<LatLonKML> lokalKMLIntersections = new ArrayList<>();


                ArrayList<String> globalCoordinateslist = new ArrayList<>();
                ArrayList<String> globalTimelist = new ArrayList<>();

                // coordinates are stored as "longitude,latitude"
                for (int l = 0; l < GlobalVars.routeNavigationsPostions.size(); l++) {
                    globalCoordinateslist.add(GlobalVars.routeNavigationsPostions.get(l).longitude + "," + GlobalVars.routeNavigationsPostions.get(l).latitude);
                    globalTimelist.add(GlobalVars.routeNavigationsPostions.get(l).getGpsTime());
                }
            String startTime = GlobalVars.routeNavigationsPostions.get(0).getGpsTime();
            String endTime = GlobalVars.routeNavigationsPostions.get(GlobalVars.routeNavigationsPostions.size()-1).getGpsTime();

            lokalKMLIntersections.add(new LatLonKML(1, globalCoordinateslist, globalTimelist, startTime, endTime,"0","0", "0","0","0",0,0));

                ArrayList<String> locationsSelectedArrayList = new ArrayList<>();

                locationsSelectedArrayList.add("coordinate");

                routeImportFile = XMLGenerator.generate("kml", locationsSelectedArrayList, lokalKMLIntersections, fileName,true, this, new ArrayList<>());


        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    /**
     * Requests the events this device is subscribed to, passing the current local time as
     * yyyyMMddHHmmss.
     */
    private void getSubscribedEvents() {
        String urlGetSubscribedEvents = wS.createGetSubscribedEventsURL("GetSubscribedEvents", userPrf, passwordPrf, dev.imei, getCurrentDate());
        invokeWSsubscribedEvents("GetSubscribedEvents", urlGetSubscribedEvents);

    }

    /**
     * Restarts this activity with its original intent; the zero transitions around finish and
     * start hide the switch.
     */
    public void reloadActivity() {
        Intent intent = getIntent();
        overridePendingTransition(0, 0);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        finish();

        overridePendingTransition(0, 0);
        startActivity(intent);
    }

    /**
     * On code 1 it stores the subscribed events for the layers dialog and, in race mode, loads
     * competitors; a network failure shows error100.
     */
    public void invokeWSsubscribedEvents(String route, String URL) {
        Log.i("INFO", "GetSubscribedEvents request " + route);
        AsyncHttpClient client = new AsyncHttpClient();
        client.get(URL, new TextHttpResponseHandler() {
            @Override
            public void onSuccess(int i, Header[] headers, String s) {
                Log.i("INFO", "GetSubscribedEvents onSuccess " + s);
                // The reply is checked with the same result parser as ListDevices.
                responseWS = wS.getResponseListDevices(s);

                if (responseWS == 1) { // response correct
                    subscribedEvents = wS.getEventsCurses(s);
                    /**
                     * Just if there is any race to cover
                     */
                    if (GlobalVars.raceNavigator) {
                        invokeWSCompetitors("GetEventCompetitors");
                    }
                } else { // response incorrect
                    Log.i("INFO", "GetSubscribedEvents incorrecte");
                    Log.i("INFO", "responseWS:" + responseWS);
                    wS.getErrorMessage(responseWS);
                }
            }

            @Override
            public void onFailure(int i, Header[] headers, String s, Throwable throwable) {
                Log.e("INFO", "GetSubscribedEvents onFailure");
                Log.e("INFO", "i:" + i + " s:" + s);
                showAlert(R.string.Error, R.string.error100);
            }
        });
    }

    private String getCurrentDate() {
        Date c = new Date();
        // Device time zone; HH gives hours 00 to 23.
        SimpleDateFormat df = new SimpleDateFormat("yyyyMMddHHmmss");
        return df.format(c);
    }

    /**
     * Only switches GlobalVars into race mode.
     */
    private void startSubscribedEvent(EventCursa event) {
        GlobalVars.raceNavigator = true;
        String urlKML = event.track;
    }

    private void setRouteTimer() {
        // Each call cancels the previous Timer and keeps only the new one in autoUpdateRoute.
        cancelRouteTimer();
        autoUpdateRoute = new Timer();
        autoUpdateRoute.schedule(new TimerTask() {
            @Override
            public void run() {
                runOnUiThread(new Runnable() {
                    public void run() {
                        // Skips unless ATLANTISITBIKE is another object than last time; every
                        // position update assigns a new LatLng, so any reassignment counts, even
                        // with equal coordinates.
                        if (ATLANTISITBIKE != null && ATLANTISITBIKE != lastBikePos) {
                            zoomRoute();
                            lastBikePos = ATLANTISITBIKE;
                        }
                    }
                });
            }
        }, 0, routePeriod * 1000);
    }

    /**
     * Race setup: restores route options, then on a worker thread preloads POI views and downloads
     * and parses the event's KML track. On the UI thread it adds the layer, copies LineString
     * points into the stored positions and boundsBuilderRoute and draws them as a blue line. POI
     * markers follow, each icon downloaded on the worker and added on the UI thread.
     */
    private void readKML(final String kmlURL) {
        btnRouteOptions.setVisibility(View.VISIBLE);
        /*
         * Route and lock screen options
         */
        selectedRouteOptions[0] = sharedpreferences.getBoolean("zoomauto", false);
        // Same keys and defaults as setRouteNavigator.
        selectedRouteOptions[1] = sharedpreferences.getBoolean("lockscreen", true);

        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    /*
                     * Load POIs views to show on map
                     */
                    preLoadPOIsViews();
                    // Reset before reading, so the stored positions belong to this track alone.
                    GlobalVars.routeNavigationsPostions = new ArrayList<>();
                    InputStream stream = new URL(kmlURL).openStream();
                    getResources();
                    // Parsing happens here on the worker thread; adding to the map is posted to
                    // the UI thread.
                    final KmlLayer kmlLayer = new KmlLayer(mMap, stream, getApplicationContext());
                    stream.close();
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                kmlLayer.addLayerToMap();
                                if (kmlLayer != null && kmlLayer.getContainers() != null) {
                                    for (KmlContainer kmlContainer : kmlLayer.getContainers()) {
                                        if (kmlContainer.hasPlacemarks()) {
                                            for (KmlPlacemark kmlPlacemark : kmlContainer.getPlacemarks()) {
                                                Geometry geometry = kmlPlacemark.getGeometry();
                                                // Point placemarks are not added to the stored
                                                // positions; only LineString points are.
                                                if (geometry.getGeometryType().equals("Point")) {
                                                    KmlPoint point = ((KmlPoint) kmlPlacemark.getGeometry());
                                                    LatLng latLng = new LatLng(point.getGeometryObject().latitude, point.getGeometryObject().longitude);
                                                    Events event = new Events();
                                                    event.latitude = (float) latLng.latitude;
                                                    event.longitude = (float) latLng.longitude;
                                                } else if (geometry.getGeometryType().equals("LineString")) {
                                                    KmlLineString kmlLineString = (KmlLineString) geometry;
                                                    /* Get coordinates and put them in global array positions, include at boundsBuilder */
                                                    for (LatLng latLng : kmlLineString.getGeometryObject()) {
                                                        Events event = new Events();
                                                        event.latitude = (float) latLng.latitude;
                                                        event.longitude = (float) latLng.longitude;
                                                        GlobalVars.routeNavigationsPostions.add(event);
                                                        boundsBuilderRoute.include(latLng);
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }

                                PolylineOptions route = new PolylineOptions();
                                route.color(Color.rgb(0, 0, 153));
                                for (int events = 0; events < GlobalVars.routeNavigationsPostions.size(); events++) {
                                    route.add(new LatLng(GlobalVars.routeNavigationsPostions.get(events).latitude, GlobalVars.routeNavigationsPostions.get(events).longitude));
                                }
                                mMap.addPolyline(route);
                            } catch (Exception e) {
                                Log.e("INFO", "Catch kmlLayer.addLayerToMap() " + e.toString());
                            }
                        }
                    });

                    // POI markers are queued after the track task, one UI task each.
                    for (int i = 0; i < eventCursa.getPOIs().size(); i++) {
                        try {
                            final int index = i;
                            View markerView = getMarkerUrlIcon(((POIs) eventCursa.getPOIs().get(index)).getUrlIcon());
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        // Each POI task also sets race mode and clears route mode.
                                        GlobalVars.raceNavigator = true;
                                        GlobalVars.routeNavigator = false;
                                        POIs poi = (POIs) eventCursa.getPOIs().get(index);
                                        LatLng latLngPOI = new LatLng(poi.getLatitude(), poi.getLongitude());
                                        if (markerView != null) {
                                            ((POIs) eventCursa.getPOIs().get(index)).marker = mMap.addMarker(new MarkerOptions().position(latLngPOI).title(poi.getNameIcon())
                                                    .rotation(360.0f).icon(BitmapDescriptorFactory.fromBitmap(createDrawableFromView(RouteMapActivity.this, markerView))));
                                        } else {
                                            ((POIs) eventCursa.getPOIs().get(index)).marker = mMap.addMarker(new MarkerOptions().position(latLngPOI).title(poi.getNameIcon()).rotation(360.0f));
                                        }
                                        ((POIs) eventCursa.getPOIs().get(index)).marker.setTag(String.valueOf(((POIs) eventCursa.getPOIs().get(index)).getIdPoi()));
                                        // The tag set above is the POI id as text, which isNumeric
                                        // and getIndexEventSelected recognise; the POI also joins
                                        // the route bounds.
                                        boundsBuilderRoute.include(latLngPOI);
                                    } catch (Exception e) {
                                        Log.e("INFO", "Catch set poi marker " + e.toString());
                                    }
                                }
                            });
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                } catch (final Exception exception) {
                    // A failure such as an unreachable track URL is shown as an alert on the UI
                    // thread.
                    try {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Util.showAlert("Catch readKML ", exception.toString(), RouteMapActivity.this);
                            }
                        });
                    } catch (final Exception exception2) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Util.showAlert("Catch readKML2 ", exception2.toString(), RouteMapActivity.this);
                            }
                        });
                    }
                }
            }
        }).start();
    }

    /**
     * Confirms a change of race location sharing, with texts that depend on the current state.
     * Cancel unticks the box; OK asks the server for 1 to start sharing or 0 to stop.
     */
    public void showShareLocationAlert(final Context context, final CheckBox cbSharePostition, final int idEvent) {
        String textTitle, textMessage;
        if (shareRaceLocation) {// deactivation = stop sharing
            textTitle = getString(R.string.stopSharePositionTitle);
            textMessage = getString(R.string.stopSharePositionMessage);
        } else {// activation = start sharing
            textTitle = getString(R.string.important_warning);
            textMessage = getString(R.string.sharePositionMessage);
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(textTitle);
        builder.setMessage(textMessage);
        builder.setCancelable(false);
        builder.setNegativeButton(R.string.cancelar, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                cbSharePostition.setChecked(false);
                dialog.cancel();
            }
        });
        builder.setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                int valuePermission = 0;
                if (!shareRaceLocation) {
                    valuePermission = 1;
                }
                invokeWSsharePosition("SetEventLocationPermission", cbSharePostition, idEvent, valuePermission);
                dialog.cancel();
            }
        });
        builder.create().show();
    }

    /**
     * Metodo comunicacion con WS SetEventLocationPermission
     *
     * @param method in JSON object (method)
     */
    public void invokeWSsharePosition(String method, final CheckBox cbShareLocation, int idEvent, int valuePermission) {
        // Sends the permission change with a 50000 ms timeout.
        String urlWS = null;
        try {
            if (method.matches("SetEventLocationPermission")) {
                Log.i("INFO", "SI ES SetEventLocationPermission");
                urlWS = wS.createSetLocationPermissionURL(method, userPrf, passwordPrf, imeiPrf, idEvent, valuePermission);
            }

            AsyncHttpClient client = new AsyncHttpClient();
            int timeOut = 50000;
            client.setTimeout(timeOut);
            client.put(urlWS, new TextHttpResponseHandler() {

                @Override
                public void onSuccess(int arg0, Header[] arg1, String arg2) {
                    try {
                        Log.i("INFO", "invokeWSsharePosition onSuccess " + arg2);
                        int responseSharePosition = wS.getResult3(arg2);
                        if (responseSharePosition == 1) {
                            // On result 1 the box and shareRaceLocation take the new state, which
                            // is saved; any other result or a failure puts the box back to the
                            // current state.
                            cbShareLocation.setChecked(!shareRaceLocation);
                            shareRaceLocation = shareRaceLocation ? false : true;
                            // Saved under the key shareRaceLocation.
                            Util.savePreferencesBoolean("shareRaceLocation", shareRaceLocation, sharedpreferences);
                        } else {
                            cbShareLocation.setChecked(shareRaceLocation);
                        }
                    } catch (Exception e) {
                        Log.e("INFO", "Catch invokeWSsharePosition " + e.toString());
                    }
                }

                @Override
                public void onFailure(int arg0, Header[] arg1, String arg2, Throwable arg3) {
                    Log.e("INFO", " invokeWSsharePosition onFailure");
                    cbShareLocation.setChecked(shareRaceLocation);
                }
            });
        } catch (Exception e) {
            Log.e("INFO", "Catch2 invokeWSsharePosition" + e.toString());
        }
    }

    /**
     * Metodo comunicacion con WS GetCompetitors
     *
     * @param method in JSON object (method)
     */
    public void invokeWSCompetitors(String method) {
        // Replaces the competitor markers with those from GetEventCompetitors for the current
        // event; only result 1 changes anything.
        String urlWS = null;
        try {
            if (method.matches("GetEventCompetitors")) {
                Log.i("INFO", "SI ES GetEventCompetitors");
                urlWS = wS.createGetCompetitors(method, userPrf, passwordPrf, imeiPrf, eventCursa.idEvent);
            }

            AsyncHttpClient client = new AsyncHttpClient();
            int timeOut = 50000;
            client.setTimeout(timeOut);
            client.get(RouteMapActivity.this, urlWS, new TextHttpResponseHandler() {

                @Override
                public void onSuccess(int arg0, Header[] arg1, String arg2) {
                    try {
                        Log.i("INFO", "invokeWSCompetitors onSuccess " + arg2);
                        int responseSharePosition = wS.getResult1(arg2);
                        if (responseSharePosition == 1) {
                            removeCompetitorsMarkers();
                            eventCompetitors = wS.getCompetitorsResponse(arg2);
                            showCompetitors();
                        }
                    } catch (Exception e) {
                        Log.e("INFO", "Catch invokeWSCompetitors " + e.toString());
                    }
                }

                @Override
                public void onFailure(int arg0, Header[] arg1, String arg2, Throwable arg3) {
                    Log.e("INFO", "onFailure");
                }
            });
        } catch (Exception e) {
            Log.e("INFO", "Catch " + e.toString());
        }
    }

    /**
     * Removes each marker and starts a new list, so removed markers are not kept.
     */
    private void removeCompetitorsMarkers() {
        try {
            for (int i = 0; i < competitorsMarkers.size(); i++) {
                competitorsMarkers.get(i).remove();
            }
            competitorsMarkers = new ArrayList<>();
        } catch (Exception e) {
        }
    }

    /**
     * marker is null before the first draw; the catch covers that.
     */
    private void removePositionMarker() {
        try {
            marker.remove();
        } catch (Exception e) {
        }
    }

    /**
     * Removes the friend markers and starts a new list before pintaAmigos redraws.
     */
    private void removeFriendsMarkers() {
        try {
            for (int i = 0; i < friendsMarkers.size(); i++) {
                friendsMarkers.get(i).remove();
            }
            friendsMarkers = new ArrayList<>();
        } catch (Exception e) {
        }
    }

    /**
     * Removes the promo markers and starts a new list, which invokeWSPROMO needs so that marker i
     * matches listPromo item i.
     */
    private void removeMarkersPromo() {
        try {
            for (int i = 0; i < markersPromo.size(); i++) {
                markersPromo.get(i).remove();
            }
            markersPromo = new ArrayList<>();
        } catch (Exception e) {
        }
    }

    /**
     * One 100x125 logo marker per competitor at its reported position, titled and tagged with its
     * alias.
     */
    private void showCompetitors() {
        for (int i = 0; i < eventCompetitors.size(); i++) {
            double latitude = eventCompetitors.get(i).getPosition().getLatitude();
            double longitude = eventCompetitors.get(i).getPosition().getLongitude();
            eventCompetitors.get(i).getPosition().getGpsTime();
            String alias = eventCompetitors.get(i).getAlias();
            LatLng competitorLocation = new LatLng(latitude, longitude);
            BitmapDrawable bitmapdraw = (BitmapDrawable) getResources().getDrawable(R.drawable.competitor_logo);
            Bitmap bitmap = bitmapdraw.getBitmap();
            Bitmap smallMarker = Bitmap.createScaledBitmap(bitmap, 100, 125, false);
            BitmapDescriptor smallMarkerIcon = BitmapDescriptorFactory.fromBitmap(smallMarker);
            Marker marker = mMap.addMarker(new MarkerOptions().position(competitorLocation).title(alias).rotation(360.0f).icon(smallMarkerIcon));
            marker.setTag(eventCompetitors.get(i).getAlias());
            competitorsMarkers.add(marker);
        }
    }

    /**
     * Index of the POI whose id text equals idEvent, the last match if several, or -1; with POI
     * ids 5 and 12, "12" gives 1 and "7" gives -1.
     */
    private int getIndexEventSelected(String idEvent) {
        int indexEventSelected = -1;
        for (int i = 0; i < eventCursa.getPOIs().size(); i++) {
            if (String.valueOf(((POIs) eventCursa.getPOIs().get(i)).getIdPoi()).equals(idEvent))
                indexEventSelected = i;
        }
        return indexEventSelected;
    }

    /**
     * Builds one info view per POI (HTML name, image downloaded synchronously, 300 px wide) and
     * appends it to poisViews, so it must run off the UI thread, as readKML does.
     */
    private void preLoadPOIsViews() {
        try {
            for (int i = 0; i < eventCursa.getPOIs().size(); i++) {
                POIs poi = (POIs) eventCursa.getPOIs().get(i);
                View markerInfoLayout = RouteMapActivity.this.getLayoutInflater().inflate(R.layout.marker_info_layout, null);
                TextView markerTitle = (TextView) markerInfoLayout.findViewById(R.id.markertitle);
                markerTitle.setText(Html.fromHtml(poi.getNamePOI()));
                final ImageView image = (ImageView)
                        markerInfoLayout.findViewById(R.id.markerimage);
                try {
                    final URL url = new URL(poi.getImageURL());
                    InputStream in = url.openConnection().getInputStream();
                    final Bitmap bmp = BitmapFactory.decodeStream(in);
                    in.close();
                    if (bmp != null) {
                        RouteMapActivity.this.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                image.setImageBitmap(bmp);
                            }
                        });
                    }
                } catch (Exception e) {
                    Log.e("INFO", "catch preload image: " + e.toString());
                }
                markerInfoLayout.setLayoutParams(new RelativeLayout.LayoutParams(300, RelativeLayout.LayoutParams.WRAP_CONTENT));
                poisViews.add(markerInfoLayout);
            }
        } catch (Exception e) {
            Log.e("INFO", "catch preload: " + e.toString());
        }
    }

    // Shows the POI details dialog once its image has been loaded from its URL
    private void showPOIInfoAlert(final POIs poi) {
        // The dialog only appears once the image has downloaded and decoded; otherwise nothing is
        // shown.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(poi.getNamePOI());
        View v = getLayoutInflater().inflate(R.layout.poi_info_alert, null);
        final ImageView ivPOI = (ImageView) v.findViewById(R.id.ivPOI);
        TextView tvName = (TextView) v.findViewById(R.id.tvName);
        TextView tvDesc = (TextView) v.findViewById(R.id.tvDesc);
        TextView tvUrl = (TextView) v.findViewById(R.id.tvUrl);
        tvName.setText(poi.getNameIcon());
        tvDesc.setText(poi.getInfoTxt());
        tvUrl.setText(poi.getBlogURL());
        // The link first targets one browser package and, if starting it fails, retries with any
        // app that handles the URL.
        tvUrl.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    final String url = poi.getBlogURL();
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.setPackage("com.android.chrome");
                    try {
                        RouteMapActivity.this.startActivity(intent);
                    } catch (Exception ex) {
                        // Chrome browser presumably not installed so allow user to choose instead
                        intent.setPackage(null);
                        RouteMapActivity.this.startActivity(intent);
                    }
                } catch (Exception e) {
                }
            }
        });
        builder.setView(v);
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });
        final AlertDialog dialog = builder.create();
        new Thread(new Runnable() {
            public void run() {
                try {
                    final URL url = new URL(poi.getImageURL());
                    InputStream in = url.openConnection().getInputStream();
                    final Bitmap bmp = BitmapFactory.decodeStream(in);
                    in.close();
                    if (bmp != null) {
                        RouteMapActivity.this.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                ivPOI.setImageBitmap(bmp);
                                dialog.show();
                            }
                        });
                    }
                } catch (Exception e) {
                }
            }
        }).start();
    }

    /**
     * One bitmap per subscribed event, in list order, downloaded synchronously; a failed download
     * adds the app logo, and a download that decodes to null adds null.
     */
    private List<Bitmap> getEventsBitmaps() {
        List<Bitmap> bitmapList = new ArrayList<>();
        for (int i = 0; i < subscribedEvents.size(); i++) {
            try {
                final URL url = new URL(subscribedEvents.get(i).getlogoEvent());
                InputStream in = url.openConnection().getInputStream();
                final Bitmap bmp = BitmapFactory.decodeStream(in);
                in.close();
                bitmapList.add(bmp);
            } catch (Exception ex) {
                bitmapList.add(BitmapFactory.decodeResource(this.getResources(), R.drawable.logo_app));
            }
        }
        return bitmapList;
    }

    /**
     * Connection failures, suspensions and image load errors are ignored.
     */
    @Override
    public void onConnectionFailed(ConnectionResult arg0) {
    }

    @Override
    public void onConnectionSuspended(int arg0) {
    }

    @Override
    public void onError() {
    }
}
