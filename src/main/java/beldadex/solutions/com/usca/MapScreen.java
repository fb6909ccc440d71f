/*
 * Lets the user pick a map point and, unless the screen is opened in selling mode, a search radius
 * of at least 5 km, then stores both in static fields of Configurations. The starting point is the
 * stored choice, else the device's location (a last known fix or one live update), else the
 * default location. Each step that moves the point sets location and coords and calls
 * refreshMapView, whose getMapAsync callback onMapReady does all the drawing: it centres on
 * coords, zooms, draws the radius circle and installs a camera idle listener. That listener keeps
 * coords equal to the map centre, so the set button saves wherever the user left the map.
 */
package beldadex.solutions.com.usca;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.location.Address;
import android.location.Criteria;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;

import java.io.IOException;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

public class MapScreen extends AppCompatActivity implements OnMapReadyCallback, LocationListener {

    Context ctx = this;
    GoogleMap gMap;
    MapView mapView;
    Bundle mBundle;
    Button dismissButt;
    /**
     * Read from the starting Intent; when true, the radius controls are hidden and no circle is
     * drawn.
     */
    boolean isSelling = false;
    /**
     * Radius in km, clamped to at least 5 wherever it is assigned.
     */
    int distance = 0;
    /**
     * Circle radius in metres, always distance * 1000 once onCreate has run.
     */
    double radius = 1000;
    /**
     * Passed to zoomTo in onMapReady; changed only when the slider is released.
     */
    float zoom = 10;
    LocationManager locationManager;
    EditText searchLocationTxt;
    Button setLocationButt, currLocationButt;
    SeekBar distanceSeekBar;
    TextView distanceTxt;
    Location location;
    /**
     * Centre used by onMapReady and setCircle and saved by the set button; replaced on every
     * camera idle.
     */
    LatLng coords;

    @SuppressLint("SetTextI18n")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.map_screen);

        // Lock screen orientation
        this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        // Hide default action bar
        Objects.requireNonNull(getSupportActionBar()).hide();

        // The starting Intent must carry an extras bundle; a missing "isSelling" key reads as
        // false.
        isSelling = getIntent().getExtras().getBoolean("isSelling");

        dismissButt = findViewById(R.id.msDismissButt);
        searchLocationTxt = findViewById(R.id.msSearchLocationTxt);
        searchLocationTxt.setTypeface(Configurations.osRegular);
        currLocationButt = findViewById(R.id.msCurrLocationButt);
        distanceTxt = findViewById(R.id.msDistanceTxt);
        distanceTxt.setTypeface(Configurations.osRegular);
        setLocationButt = findViewById(R.id.msSetLocationButt);
        setLocationButt.setTypeface(Configurations.osSemibold);

        distanceSeekBar = findViewById(R.id.msDistanceSeekBar);
        mapView = findViewById(R.id.msMapView);

        // Maps must be initialised before the MapView is created and asked for its map.
        MapsInitializer.initialize(ctx);
        mapView.onCreate(mBundle);

        // In selling mode only a point is chosen, so the radius text and slider are hidden and
        // onMapReady skips setCircle.
        if (isSelling) {
            distanceTxt.setVisibility(View.INVISIBLE);
            distanceSeekBar.setVisibility(View.INVISIBLE);
        }

        distanceTxt.setText(String.valueOf(Configurations.distanceInKm) + " Km");

        // A previous choice takes priority over the device's location.
        if (Configurations.chosenLocation != null) {
            Log.i(Configurations.TAG, "CHOSEN LOCATION: " +
                    Configurations.chosenLocation.getLatitude());
            // The Location only carries latitude and longitude; the provider string is just a
            // label.
            location = new Location("provider");
            location.setLatitude(Configurations.chosenLocation.getLatitude());
            location.setLongitude(Configurations.chosenLocation.getLongitude());
            coords = new LatLng(location.getLatitude(), location.getLongitude());
            refreshMapView();
        } else {
            getCurrentLocation();
        }

        searchLocationTxt.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Only the search action is handled; returning false for other actions leaves them
                // to the default handling.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    String searchStr = searchLocationTxt.getText().toString();

                    // Dismiss keyboard
                    dismissKeyboard();

                    // Perform search
                    Geocoder gc = new Geocoder(ctx, Locale.getDefault());
                    try {
                        // At most one match is requested; an empty result leaves the map
                        // unchanged, and an IOException is only printed.
                        List<Address> listAddresses = gc.getFromLocationName(searchStr, 1);
                        if (listAddresses.size() > 0) {
                            location = new Location("provider");
                            location.setLatitude(listAddresses.get(0).getLatitude());
                            location.setLongitude(listAddresses.get(0).getLongitude());
                            coords = new LatLng(location.getLatitude(), location.getLongitude());
                            refreshMapView();
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    return true;
                }
                return false;
            }
        });

        // Enforces the 5 km minimum and writes the raised value back to Configurations, so the
        // slider, distance and radius all start from it.
        if (Configurations.distanceInKm < 5) {
            Configurations.distanceInKm = 5;
        }
        distanceSeekBar.setProgress(Configurations.distanceInKm);
        distance = Configurations.distanceInKm;
        // For example, a stored 5 km gives 5000 m.
        radius = distance * 1000;

        distanceSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Any progress under 5 is pushed back to 5, so the thumb cannot rest below the
                // minimum.
                if (progress >= 5) {
                    seekBar.setProgress(progress);
                } else {
                    seekBar.setProgress(5);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Removes the old circle; refreshMapView redraws through onMapReady. Without a
                // location the map was never requested, so there is none yet.
                if (gMap != null) gMap.clear();
                // Clamped again because the saved value comes from here, not from
                // onProgressChanged.
                distance = seekBar.getProgress();
                if (distance < 5) {
                    distance = 5;
                }
                distanceTxt.setText(String.valueOf(distance) + " Km");

                // Circle radius in meters
                radius = distance * 1000;

                // Calculate zoom level based on radius
                double radiusScale = radius / 300;
                // For example, 5 km gives 5000 / 300 ≈ 16.67, log2 ≈ 4.06, and 14 - 4.06 = 9.94,
                // truncated to 9.
                zoom = (int) (14 - Math.log(radiusScale) / Math.log(2));
                // Re-centres, re-zooms and redraws the circle with the new radius.
                refreshMapView();
            }
        });

		/** SET BUTTON CLICK LISTENERS */

        // Current location button click
        currLocationButt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getCurrentLocation();
            }
        });

        // Set location button click
        setLocationButt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A latitude of exactly 0 is taken to mean no point has been chosen yet.
                if (coords != null && coords.latitude != 0) {
                    // distance starts at the stored radius, so an untouched slider saves it.
                    if (distance < 5) {
                        distance = 5;
                    }
                    // Written back so onCreate starts from these values the next time the screen
                    // opens.
                    Configurations.distanceInKm = distance;
                    Configurations.chosenLocation = new Location("provider");
                    Configurations.chosenLocation.setLatitude(coords.latitude);
                    Configurations.chosenLocation.setLongitude(coords.longitude);
                    Log.i(Configurations.TAG, "SET LOCATION AT: " + coords);
                    finish();
                } else {
                    Configurations.simpleAlert("You must move the map and choose a " +
                            "location, or simply close this map screen", MapScreen.this);
                }
            }
        });

        // Dismiss map button click
        dismissButt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
    }

    /**
     * Uses the last known fix from a low-power, low-accuracy enabled provider. Without one, it
     * asks for updates every 1000 ms with no minimum distance; with no enabled provider it falls
     * back to the default location. Without location permission it returns silently and the map
     * is not moved.
     */
    protected void getCurrentLocation() {
        Criteria criteria = new Criteria();

        criteria.setAccuracy(Criteria.ACCURACY_LOW);
        criteria.setPowerRequirement(Criteria.POWER_LOW);
        criteria.setAltitudeRequired(false);
        criteria.setBearingRequired(false);

        locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        // With enabledOnly set to true this is null when no provider is enabled.
        String provider = locationManager.getBestProvider(criteria, true);

        if (ActivityCompat.checkSelfPermission(this
                , android.Manifest.permission.ACCESS_FINE_LOCATION) !=
                PackageManager.PERMISSION_GRANTED && ActivityCompat
                .checkSelfPermission(this, android.Manifest.permission.ACCESS_COARSE_LOCATION) !=
                PackageManager.PERMISSION_GRANTED) {
            return;
        }

        // No enabled provider (location services off): the same fallback as a missing fix.
        if (provider == null) {
            onLocationChanged((Location) null);
            return;
        }
        location = locationManager.getLastKnownLocation(provider);
        if (location != null) {
            coords = new LatLng(location.getLatitude(), location.getLongitude());
            refreshMapView();
        } else {
            // Updates are removed on the first call to onLocationChanged, so this waits for one
            // fix only.
            locationManager.requestLocationUpdates(provider, 1000, 0, this);
        }
    }

    /**
     * Reached from the location manager or directly with null from getCurrentLocation; both paths
     * run after locationManager has been set. A null location shows an alert and falls back to the
     * default location.
     */
    @Override
    public void onLocationChanged(Location location) {
        if (ActivityCompat.checkSelfPermission(this, android.Manifest.permission.
                ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat
                .checkSelfPermission(this, android.Manifest.permission.ACCESS_COARSE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        // Stops further updates so later fixes cannot move the map away from a point the user has
        // picked.
        locationManager.removeUpdates(this);
        this.location = location;
        if (this.location != null) {
            coords = new LatLng(this.location.getLatitude(),
                    this.location.getLongitude());
            refreshMapView();
        } else {
            Configurations.simpleAlert("Failed to get your location.\nGo to Settings " +
                    "and make sure that the Location Service is enabled", ctx);
            setDefaultLocation();
        }
    }

    /**
     * getMapAsync calls onMapReady each time, so callers only need to set coords, radius and zoom
     * before calling this.
     */
    void refreshMapView() {
        mapView.getMapAsync(this);
    }

    /**
     * Sets location and coords, on which onMapReady centres.
     */
    void setDefaultLocation() {
        location = new Location("provider");
        location.setLatitude(Configurations.DEFAULT_LOCATION.latitude);
        location.setLongitude(Configurations.DEFAULT_LOCATION.longitude);
        coords = new LatLng(location.getLatitude(), location.getLongitude());
        refreshMapView();
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        // Kept for setCircle, the camera listener and the slider's clear.
        gMap = googleMap;
        Log.i(Configurations.TAG, "COORDS ON MAP READY: " + coords);

        // setMyLocationEnabled below needs location permission; without it the camera is never
        // moved and no circle is drawn.
        if (ActivityCompat.checkSelfPermission(this, android.Manifest.permission.
                ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat
                .checkSelfPermission(this, android.Manifest.permission.ACCESS_COARSE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {
            // Return if error
            return;
        }

        // Show user's location
        gMap.setMyLocationEnabled(true);
        gMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);

        // Center map at current location
        gMap.moveCamera(CameraUpdateFactory.newLatLng(coords));

        // Zoom in the Google Map: 10 until the slider sets a zoom for its radius
        gMap.animateCamera(CameraUpdateFactory.zoomTo(zoom));

        // Selling mode picks a point only, so no radius circle is shown.
        if (!isSelling) {
            // Set circle around location
            setCircle();
        }

        // Set camera change listener to handle movements
        gMap.setOnCameraIdleListener(new GoogleMap.OnCameraIdleListener() {
            @Override
            public void onCameraIdle() {
                // Fires after every pan or zoom, including the camera moves above, so coords
                // follows the map centre and the circle is redrawn around it.
                CameraPosition camera = gMap.getCameraPosition();
                coords = new LatLng(camera.target.latitude, camera.target.longitude);
                Log.i("log-", "NEW COORDS: " + coords);
                if (!isSelling) {
                    setCircle();
                }
            }
        });
    }

    /**
     * Expects gMap and coords to be set; it is only called from onMapReady and its camera
     * listener. Clearing first keeps a single circle on the map.
     */
    void setCircle() {
        // Clear map before putting new circle
        gMap.clear();

        // Draw filled circle in the Google Map
        Circle circle = gMap.addCircle(new CircleOptions()
                .center(coords)
                .radius(radius) // In meters
                .strokeColor(Color.parseColor(Configurations.MAIN_COLOR))
                .strokeWidth(1)
                .fillColor(Color.parseColor("#3260C1F1"))); // Alpha + color
        circle.setCenter(coords);
    }

    // Dismiss keyboard function
    void dismissKeyboard() {
        // Hides the keyboard opened for the search field.
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(searchLocationTxt.getWindowToken(), 0);
    }

    @Override
    public void onResume() {
        super.onResume();
        // The MapView must receive the activity's lifecycle calls to show and update the map.
        mapView.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
        mapView.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Updates requested in getCurrentLocation are cancelled here if no fix arrived first.
        mapView.onDestroy();
        // A fix still pending when the screen closes is no longer wanted.
        if (locationManager != null) locationManager.removeUpdates(this);
    }

    /**
     * Only onLocationChanged is used; provider status changes are ignored.
     */
    @Override
    public void onProviderDisabled(String provider) {

    }

    @Override
    public void onProviderEnabled(String provider) {

    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {

    }
}
