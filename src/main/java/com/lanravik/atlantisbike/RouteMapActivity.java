package com.lanravik.atlantisbike;
import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.location.Location;
import android.net.Uri;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import androidx.appcompat.app.AppCompatActivity;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;

/**
 * Receives map, location and Play services connection callbacks plus image-loading results. Most
 * of its state lives in package-private fields set up in the constructor.
 */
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
    /**
     * Lower bound on update spacing, half of INTERVAL: 5 s against 10 s. It should not exceed
     * INTERVAL.
     */
    private static final long FASTEST_INTERVAL = 1000 * 5;
    // Location parameters
    LocationRequest mLocationRequest;
    List<DevSettings> listDevSet;
    /**
     * Vars
     */
    int Jsont;
    String textt;
    String msgt;
    Device dev;
    Device devshare;
    Boolean isOnt;
    String issOnt;
    boolean Zona;
    float ZoomSize;
    CommMethod comM;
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
    private CheckBox cEntrada;
    private CheckBox cSalida;

    //Aux image views
    private ImageView btnLayers;
    ImageButton btnRouteOptions;

    // Location vars
    Location mCurrentLocation;
    String mLastUpdateTime;
    int responseChange;
    /**
     * Google Map obj
     */
    private GoogleMap mMap;
    View mapView;
    Circle circle;
    Marker marker;
    Marker marker2;
    Marker markerBike;
    Marker markerPromo;
    String currentDevice_imei;
    /**
     * Timers
     */
    private Timer autoUpdate;
    private Timer autoUpdateRoute;

    /**
     * Layouts
     */
    LinearLayout linearMap;

    AlertDialog menudialog;

    /**
     * Starts at 0. Any index taken from this counter into routeTestPositions or headingsTest must
     * stay below their length (7).
     */
    int countPostitionsTestNav;
    Boolean phoneLocation;
    private LatLng lastBikePos;

    /**
     * Every field is given its starting value here rather than where it is declared. Field
     * initializers such as selectedRouteOptions and routeCharged run before this body, so a value
     * set in both places ends up with the one assigned here.
     */
    public RouteMapActivity() {
        subscribedEvents = new ArrayList<>();
        // Starting value for the route period.
        routePeriod = 3;
        firstLocation = true;
        shareRaceLocation = false;
        eventCompetitors = new ArrayList<>();
        competitorsMarkers = new ArrayList<>();
        friendsMarkers = new ArrayList<>();
        eventCursa = new EventCursa();
        // Three separate LatLng objects start at the same point, so each can later be reassigned
        // without affecting the others.
        ATLANTISITBIKE = new LatLng(41.398938, 2.167771);
        ATLANTISITBIKEAUX = new LatLng(41.398938, 2.167771);
        ATLANTISITBIKE2 = new LatLng(41.398938, 2.167771);
        // The zone and its circle share a starting centre with MAPAACTUAL below.
        LatLongZona = new LatLng(41.4217, 2.1897);
        LatLongZonaCir = new LatLng(41.4217, 2.1897);
        wS = new WebService();
        responseWS = 0;
        sms = new SMSsender();
        promocion = false;
        queryCommMethod = false;
        queryAlert = false;
        First = 0;
        checkShowInMapSecurityZone = false;
        // Default radius; it should stay one of the values in Radis.
        radio = 200;
        // Radius choices as strings, in metres going by the default radio of 200. 200 is the entry
        // at index 2, so changing this list can leave radio without a matching entry.
        Radis = new String[]{"50", "100", "200", "400", "800", "1000"};
        responseConfig = 0;
        refresh = 0;
        Centrar = false;
        casZ = 0;
        MAPAACTUAL = new LatLng(41.4217, 2.1897);
        // Initial coordinates only; they do not match MAPAACTUAL.
        lat = 41.0;
        lon = -1.0;
        Comp = false;
        imgURL = "";
        descPromo = "";
        EnlaceFace = "";
        EnlaceVideo = "";
        EnlaceBlog = "";
        oberta = false;
        primeraV = true;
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
        one = true;
        tipomapa = 2;
        // No listener is attached until one is created later.
        BListener = null;
        trafic = false;
        mapHeight = 0;
        mapWidth = 0;
        // Null until the first bike position is known. Check it before use.
        lastBikePos = null;
        amigos = false;
        streetView = true;
        NoPos = false;
        pvez = true;
        promoInfo = true;
        phoneLocation = false;
        firstLoad = true;
        countPostitionsTestNav = 0;
    }

    /**
     * Vars
     */
    int responseConfig;
    int refresh;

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

    private Spinner sRadio;

    private Uri uriImageMarker;
    private ProgressBar spinner;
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

    private SharedPreferences.Editor editor;
    ArrayList<View> poisViews;

    List<Notice> listNotices;

    Boolean promoInfo;

    List<FriendLocation> listFriends;
    boolean amigos;

    Boolean streetView;

    Boolean NoPos;
    boolean pvez;
    List<PromoLocation> listPromo;
    boolean promo;
    ArrayList<Marker> markersPromo;
    String PromoIconURL;
    String PromoURL;
    boolean one;
    int tipomapa;
    RadioGroup.OnCheckedChangeListener BListener;

    boolean trafic;
    Boolean firstLoad;
    int mapHeight;
    int mapWidth;

    String modeSecZone;

    /**
     * One flag per route option, by index: the first starts unchecked and the other two checked.
     * The array length must match the number of options it is paired with.
     */
    final boolean[] selectedRouteOptions = {false, true, true};
    /**
     * Stays false until a route has been loaded.
     */
    Boolean routeCharged = false;
    File routeImportFile;
    /**
     * Collects route points to fit the camera to them. LatLngBounds.Builder.build() throws
     * IllegalStateException if no point was included, so only build after at least one include().
     */
    LatLngBounds.Builder boundsBuilderRoute = new LatLngBounds.Builder();
    /**
     * Starts at 0 and is compared to nothing shown here.
     */
    int refreshRouteZoom = 0;
    // Sample positions and headings used to test route navigation
    LatLng[] routeTestPositions = new LatLng[]{new LatLng(41.619450, 2.663356), new LatLng(41.619270, 2.663417),
            new LatLng(41.619140, 2.663596), new LatLng(41.618760, 2.663806),
            new LatLng(41.614660, 2.657107), new LatLng(41.614490, 2.656689),
            new LatLng(41.613880, 2.654324)};
    /**
     * Each heading pairs with the position at the same index in routeTestPositions, so both arrays
     * must keep the same length (seven entries now) and the same order.
     */
    float[] headingsTest = new float[]{206, 159, 137, 232, 231, 248, 233};

    List<EventCursa> subscribedEvents;
    int routePeriod;
    Boolean firstLocation;
    Boolean shareRaceLocation;
    ArrayList<EventCompetitor> eventCompetitors;
    ArrayList<Marker> competitorsMarkers;
    ArrayList<Marker> friendsMarkers;
    EventCursa eventCursa;
    LatLng ATLANTISITBIKE;
    LatLng ATLANTISITBIKEAUX;
    LatLng ATLANTISITBIKE2;
    LatLng LatLongZona;
    LatLng LatLongZonaCir;
    WebService wS;
    int responseWS;
    private SMSsender sms;
    boolean promocion;
    private boolean queryCommMethod;
    private boolean queryAlert;
    int First;
    private Boolean checkShowInMapSecurityZone;
    int radio;
    private String[] Radis;
    boolean Centrar;
    int casZ;
    boolean Comp;
}
