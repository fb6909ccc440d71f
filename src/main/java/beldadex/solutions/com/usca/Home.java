/*
 * Home screen of a classified-ads app: it picks a search location, loads ads near it from Parse
 * and shows them in a two-column grid. The location comes from, in order, the place chosen on the
 * map screen, the device's last or next fix, or a default point. A usable location goes through
 * setCitySate, which labels the city button and runs queryFeaturedAds, which in turn runs
 * queryAds. queryAds merges the two result lists into finalAdsArray and rebuilds the grid. The
 * filters (category, price range, sort order, radius, one-shot noReload flag) are static fields on
 * Configurations, shared with the filter and map screens.
 */
package beldadex.solutions.com.usca;

import static android.Manifest.permission.ACCESS_COARSE_LOCATION;
import static android.Manifest.permission.ACCESS_FINE_LOCATION;
import static android.Manifest.permission.CAMERA;
import static android.Manifest.permission.READ_EXTERNAL_STORAGE;
import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static beldadex.solutions.com.usca.Configurations.ADS_CATEGORY;
import static beldadex.solutions.com.usca.Configurations.ADS_CLASS_NAME;
import static beldadex.solutions.com.usca.Configurations.ADS_CREATED_AT;
import static beldadex.solutions.com.usca.Configurations.ADS_CURRENCY;
import static beldadex.solutions.com.usca.Configurations.ADS_IMAGE1;
import static beldadex.solutions.com.usca.Configurations.ADS_IS_FEATURED;
import static beldadex.solutions.com.usca.Configurations.ADS_IS_REPORTED;
import static beldadex.solutions.com.usca.Configurations.ADS_IS_SOLD;
import static beldadex.solutions.com.usca.Configurations.ADS_KEYWORDS;
import static beldadex.solutions.com.usca.Configurations.ADS_LIKES;
import static beldadex.solutions.com.usca.Configurations.ADS_LOCATION;
import static beldadex.solutions.com.usca.Configurations.ADS_PRICE;
import static beldadex.solutions.com.usca.Configurations.ADS_TITLE;
import static beldadex.solutions.com.usca.Configurations.TAG;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Criteria;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.parse.FindCallback;
import com.parse.ParseException;
import com.parse.ParseGeoPoint;
import com.parse.ParseInstallation;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;
import com.parse.SaveCallback;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

/**
 * Listens for pull-to-refresh, which reloads the ads, and for location fixes, which are handled
 * once and then the updates stop.
 */
public class Home extends AppCompatActivity implements SwipeRefreshLayout.OnRefreshListener, LocationListener {

    /**
     * Kept so the anonymous listeners below can pass the activity as a Context without writing
     * Home.this each time.
     */
    Context ctx = Home.this;

    /**
     * Centre of the geo search. The chosen map location, a device fix or the default point sets
     * it, and queryAds reads its coordinates without a null check.
     */
    Location currentLocation;
    /**
     * Set only by getCurrentLocation; onLocationChanged and onDestroy use it to stop updates.
     */
    LocationManager locationManager;

    /**
     * An empty string means no keyword filter in queryAds. A non-empty value is put back into the
     * search box each time the screen starts.
     */
    String searchTxt = "";

    EditText searchEditText;
    RelativeLayout noresultsLayout;
    Button cityStateButt;

    GridView adsGridView;
    TextView categoryTxt;
    Button sellStuffButt;
    Button filtersButt;
    Button cancelSearchButt;

    /**
     * Result of the featured query. queryAds puts it ahead of the regular ads, so it must be
     * filled before that query returns.
     */
    List<ParseObject> featuredAdsArray;
    List<ParseObject> adsArray;
    /**
     * Featured ads followed by regular ads; the grid adapter and the item click handler both index
     * into this list by position.
     */
    List<ParseObject> finalAdsArray;

    SwipeRefreshLayout refreshControl;

    /**
     * Request code passed to requestPermissions and matched in onRequestPermissionsResult.
     */
    public static final int MULTIPLE_PERMISSIONS = 10;

    /**
     * Every permission the screen asks for up front; checkPermissions requests only those not yet
     * granted.
     */
    String[] permissions = new String[]{
            WRITE_EXTERNAL_STORAGE,
            READ_EXTERNAL_STORAGE,
            CAMERA,
            ACCESS_COARSE_LOCATION,
            ACCESS_FINE_LOCATION};


    // ACTIVITY OVERRIDE METHODS
    // --------------------------------------------

    @Override
    protected void onStart() {
        super.onStart();

        // Only a user with a server object id gets the installation linked to their id and
        // username. The save runs in the background and its result is only logged.
        if (ParseUser.getCurrentUser().getObjectId() != null) {
            ParseInstallation installation = ParseInstallation.getCurrentInstallation();
            installation.put("GCMSenderId", "YOUR_GCM_SENDER_ID");
            installation.put("userID", ParseUser.getCurrentUser().getObjectId());
            installation.put("username", ParseUser.getCurrentUser().getUsername());
            installation.saveInBackground(new SaveCallback() {
                @Override
                public void done(ParseException e) {
                    if (e == null) Log.i("log-", "REGISTERED FOR PUSH NOTIFICATIONS!");
                    else Log.e("log-", "PUSH REGISTRATION FAILED: " + e.getMessage());
                }
            });

            // READ THE STORED PUSH PREFERENCE
            // --------------------------------------------------
            Configurations.allowPush = Configurations.prefs.getBoolean("allowPush", false);
            Log.i(TAG, "ALLOW PUSH: " + Configurations.allowPush);
        }

        // One request at a time: a second one would cancel the first and fall back to the default
        // location.
        boolean allGranted = checkPermissions();

        // Restores the last submitted search into the box when coming back from another screen.
        if (!searchTxt.matches("")) searchEditText.setText(searchTxt);

        // Normalises the shared category: "All" is stored back as an empty string so the queries
        // skip the category filter, and the label shows "All". For example, "Cars" shows "Cars"
        // and filters on it, while "All" or "" both show "All" with no filter.
        if (Configurations.selectedCategory.matches("")) categoryTxt.setText("All");
        if (Configurations.selectedCategory.matches("All")) {
            Configurations.selectedCategory = "";
            categoryTxt.setText("All");
        }
        if (!Configurations.selectedCategory.matches("")) categoryTxt.setText(Configurations.selectedCategory);

        // A place picked on the map screen takes precedence over the device location and is
        // geocoded straight away.
        if (Configurations.chosenLocation != null) {
            Log.i(TAG, "CHOSEN LOCATION: " + Configurations.chosenLocation.getLatitude());
            currentLocation = new Location("provider");
            currentLocation.setLatitude(Configurations.chosenLocation.getLatitude());
            currentLocation.setLongitude(Configurations.chosenLocation.getLongitude());
            setCitySate();
        } else {
            // Otherwise the answer to the request above loads the location.
            if (allGranted) getCurrentLocation();
        }
    }

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.home);
        super.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        // requireNonNull throws if the theme gives this activity no action bar, instead of failing
        // later on hide().
        Objects.requireNonNull(getSupportActionBar()).hide();

        searchEditText = findViewById(R.id.hSearchEditText);
        searchEditText.setTypeface(Configurations.osRegular);
        noresultsLayout = findViewById(R.id.hNoResultsLayout);

        cityStateButt = findViewById(R.id.hCityStateButt);
        cityStateButt.setTypeface(Configurations.osRegular);

        adsGridView = findViewById(R.id.hAdsGridView);

        sellStuffButt = findViewById(R.id.hSellStuffButt);
        sellStuffButt.setTypeface(Configurations.osSemibold);

        categoryTxt = findViewById(R.id.hCategorytxt);
        categoryTxt.setTypeface(Configurations.osSemibold);

        filtersButt = findViewById(R.id.hFiltersButt);
        cancelSearchButt = findViewById(R.id.hCancelSearchButt);

        refreshControl = findViewById(R.id.refreshControl);
        refreshControl.setOnRefreshListener(this);

        searchEditText.setHint("Search on " + getString(R.string.app_name));

        // Bottom tab buttons; each opens its screen on top of this one.
        Button tab2 = findViewById(R.id.tab2);
        Button tab3 = findViewById(R.id.tab3);
        Button tab4 = findViewById(R.id.tab4);
        Button tab5 = findViewById(R.id.tab5);

        tab2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(ctx, FollowingAds.class));
            }
        });

        tab3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(ctx, NotificationsScreen.class));
            }
        });

        tab4.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(ctx, Chats.class));
            }
        });

        tab5.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(ctx, Account.class));
            }
        });

        // SEARCH EDITTEXT
        // ------------------------------------------------
        searchEditText.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            // Any edit, including the programmatic setText in onStart, makes the cancel button
            // visible.
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                cancelSearchButt.setVisibility(View.VISIBLE);
            }

            public void afterTextChanged(Editable s) {
            }
        });
        searchEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Only the keyboard's search action is consumed (returns true); other actions
                // return false and keep their default handling. An empty box shows an alert and
                // keeps the previous searchTxt.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    if (!searchEditText.getText().toString().matches("")) {
                        searchTxt = searchEditText.getText().toString();
                        queryFeaturedAds();
                        dismissKeyboard();
                    } else Configurations.simpleAlert("You must write something.", ctx);

                    return true;
                }

                return false;
            }
        });


        // BUTTONS
        // ------------------------------------------------
        cancelSearchButt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Resets every filter this screen owns to its "no filter" value: empty text, empty
                // category, and 0 for both price bounds, which queryAds reads as unbounded. Then
                // it reloads.
                searchTxt = "";
                searchEditText.setText(searchTxt);
                searchEditText.clearFocus();
                dismissKeyboard();
                Configurations.selectedCategory = "";
                categoryTxt.setText("All");
                Configurations.priceFrom = 0;
                Configurations.priceTo = 0;
                cancelSearchButt.setVisibility(View.INVISIBLE);
                queryFeaturedAds();
            }
        });

        filtersButt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(ctx, Filters.class));
            }
        });

        cityStateButt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // When checkPermissions returns false it has just started a permission request, so
                // the map only opens on a later tap once everything is granted.
                if (checkPermissions()) startActivity(new Intent(ctx, MapScreen.class).putExtra("isSelling", false));
            }
        });

        sellStuffButt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A user without a server object id is sent to the intro screen instead of the
                // sell form.
                if (ParseUser.getCurrentUser().getObjectId() != null) {
                    Intent intent = new Intent(ctx, SellEditStuff.class);
                    Bundle bundle = new Bundle();
                    bundle.putBoolean("isFirstPhoto", true);
                    intent.putExtras(bundle);
                    startActivity(intent);
                } else startActivity(new Intent(ctx, Intro.class));
            }
        });

        // SHOW AD FOR ALL USERS
        // ----------------------------------------
        Configurations.showAdMobInterstital(ctx);
    }

    // QUERY FEATURED ADS
    // --------------------------------------------------
    void queryFeaturedAds() {
        // Before the first fix there is no place to search around; the fix's setCitySate queries.
        if (currentLocation == null) return;
        // Featured ads are filtered only by reported flag and category, not by search text, price
        // or distance. On success queryAds runs next, so both lists are ready when they are
        // merged.
        ParseQuery<ParseObject> query = ParseQuery.getQuery(ADS_CLASS_NAME);
        query.whereEqualTo(ADS_IS_REPORTED, false);
        query.whereEqualTo(ADS_IS_FEATURED, true);
        if (!Configurations.selectedCategory.matches("")) query.whereEqualTo(ADS_CATEGORY, Configurations.selectedCategory);
        query.findInBackground(new FindCallback<ParseObject>() {
            public void done(List<ParseObject> objects, ParseException e) {
                if (e == null) {
                    featuredAdsArray = objects;
                    queryAds();
                } else {
                    Configurations.hideHUD();
                    Configurations.simpleAlert(e.getMessage(), ctx);
                }
            }
        });
    }

    // QUERY ADS
    // ---------------------------------------------
    @SuppressLint("LogNotTimber")
    void queryAds() {
        // Shows the HUD, which the query callback hides on both success and failure.
        adsArray = new ArrayList<>();
        noresultsLayout.setVisibility(View.INVISIBLE);
        Configurations.showHUD(ctx);

        // Search text is lowercased and split on single spaces. For example, "Red Bike" becomes
        // ["red", "bike"], and that word list is matched against ADS_KEYWORDS.
        String searchString = searchTxt.toLowerCase();
        String[] searchWords = searchString.split(" ");
        ArrayList<String> keywords = new ArrayList<>(Arrays.asList(searchWords));

        Log.i(Configurations.TAG, "KEYWORDS: " + keywords + " -- SELECTED CATEGORY: " + Configurations.selectedCategory);
        Log.i(Configurations.TAG, "PRICE FROM: " + Configurations.priceFrom + " -- PRICE TO: " + Configurations.priceTo);
        Log.i(Configurations.TAG, "SORT BY: " + Configurations.sortBy);
        Log.i(Configurations.TAG, "CURRENT LOCATION: " + currentLocation.getLatitude());
        if (Configurations.chosenLocation != null) {
            Log.i(Configurations.TAG, "CHOSEN LOCATION: " + Configurations.chosenLocation.getLatitude());
        }

        ParseQuery<ParseObject> query = ParseQuery.getQuery(ADS_CLASS_NAME);
        query.whereEqualTo(ADS_IS_REPORTED, false);
        // Featured ads come from their own query, so they are not listed a second time.
        query.whereNotEqualTo(ADS_IS_FEATURED, true);
        // The keyword filter is applied only when searchTxt is non-empty; otherwise the split
        // would give a list holding one empty word.
        if (!searchTxt.matches("")) query.whereContainedIn(ADS_KEYWORDS, keywords);
        if (!Configurations.selectedCategory.matches("")) query.whereEqualTo(ADS_CATEGORY, Configurations.selectedCategory);
        // A price bound of 0 means no bound. For example, priceFrom 50 and priceTo 0 keep ads
        // priced 50 or more with no upper limit.
        if (Configurations.priceFrom != 0) query.whereGreaterThanOrEqualTo(ADS_PRICE, Configurations.priceFrom);
        if (Configurations.priceTo != 0) query.whereLessThanOrEqualTo(ADS_PRICE, Configurations.priceTo);

        ParseGeoPoint currentGeopoint = new ParseGeoPoint(currentLocation.getLatitude(), currentLocation.getLongitude());
        // Only ads whose ADS_LOCATION lies within Configurations.distanceInKm of currentLocation
        // are returned.
        query.whereWithinKilometers(ADS_LOCATION, currentGeopoint, Configurations.distanceInKm);

        // SORT RESULTS
        // ------------------------------
        switch (Configurations.sortBy) {
            case "Newest":
                query.orderByDescending(ADS_CREATED_AT);
                break;
            case "Closest":
                query.orderByDescending(ADS_LOCATION);
                break;
            case "Price:lowtohigh":
                query.orderByAscending(ADS_PRICE);
                break;
            case "Price:hightolow":
                query.orderByDescending(ADS_PRICE);
                break;
            case "MostLiked":
                query.orderByDescending(ADS_LIKES);
                break;
        }

        query.findInBackground(new FindCallback<ParseObject>() {
            public void done(List<ParseObject> objects, ParseException e) {
                if (e == null) {
                    adsArray = objects;

                    Configurations.hideHUD();

                    // Featured ads come first, so they fill the top cells of the grid. For
                    // example, 2 featured and 5 regular ads give 7 cells, with the featured ones
                    // at positions 0 and 1.
                    finalAdsArray = new ArrayList<>();
                    finalAdsArray.addAll(featuredAdsArray);
                    finalAdsArray.addAll(adsArray);
                    Log.i(Configurations.TAG, "FINAL ADS ARRAY: " + finalAdsArray);

                    showDataInGridView();

                    // The "no results" panel shows only when both queries returned nothing.
                    if (finalAdsArray.size() == 0) noresultsLayout.setVisibility(View.VISIBLE);
                    else noresultsLayout.setVisibility(View.INVISIBLE);
                } else {
                    Configurations.hideHUD();
                    Configurations.simpleAlert(e.getMessage(), ctx);
                }
            }
        });
    }

    // POPULATE GRID WITH OBJECTS
    // ---------------------------------------
    void showDataInGridView() {

        // Adapter built fresh on every reload. getCount, getItem and getView read the
        // finalAdsArray field, so they follow whatever list that field holds.
        class GridAdapter extends BaseAdapter {
            private Context context;

            GridAdapter(Context context, List<ParseObject> objects) {
                super();
                this.context = context;
            }

            @SuppressLint("SetTextI18n")
            public View getView(int position, View convertView, ViewGroup parent) {

                View v = convertView;
                LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

                // A recycled cell is reused and only inflated when the grid has none to give back.
                if (v == null) v = inflater.inflate(R.layout.cell_ad, null);
                RelativeLayout cellLayout     = v.findViewById(R.id.cadCellLayout); cellLayout.setClipToOutline(true);
                ImageView adImage             = v.findViewById(R.id.cadAdImage);
                ImageView soldBadge           = v.findViewById(R.id.cadSoldBadge);
                TextView titleTxt             = v.findViewById(R.id.cadTitleTxt); titleTxt.setTypeface(Configurations.osSemibold);
                TextView priceTxt             = v.findViewById(R.id.cadPriceTxt); priceTxt.setTypeface(Configurations.osBold);
                ImageView featuredBadge       = v.findViewById(R.id.cadFeaturedBadge);

                // SET CELL WIDTH
                DisplayMetrics displaymetrics = new DisplayMetrics();
                ((Activity) ctx).getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
                // Each cell is half the screen width to match the two columns set below. For
                // example, a 1080 px wide display gives 540 px cells.
                int displayWidth              = displaymetrics.widthPixels;
                ViewGroup.LayoutParams params = cellLayout.getLayoutParams();
                params.width                  = displayWidth/2;

                ParseObject object = finalAdsArray.get(position);

                Configurations.getParseImage(adImage, object, ADS_IMAGE1);
                titleTxt.setText(object.getString(ADS_TITLE));
                // Shows the currency string followed directly by the whole-number price. For
                // example, "$" and 25 give "$25".
                priceTxt.setText(object.getString(ADS_CURRENCY) + String.valueOf(object.getInt(ADS_PRICE)));

                // CHECK IF AD IS SOLD OR FEATURED
                if (object.getBoolean(ADS_IS_SOLD)) soldBadge.setVisibility(View.VISIBLE);
                else soldBadge.setVisibility(View.INVISIBLE);

                // Both badges are set in both branches because a recycled cell keeps the
                // visibility left by the ad it showed before.
                if (object.getBoolean(ADS_IS_FEATURED)) featuredBadge.setVisibility(View.VISIBLE);
                else featuredBadge.setVisibility(View.INVISIBLE);

                return v;
            }

            public int getCount() {
                return finalAdsArray.size();
            }

            public Object getItem(int position) {
                return finalAdsArray.get(position);
            }

            /**
             * The position is used as the id; ads are looked up by position, not by this value.
             */
            public long getItemId(int position) {
                return position;
            }
        }

        // Two columns here match the half-width cells set in getView.
        adsGridView.setAdapter(new GridAdapter(ctx, finalAdsArray));
        adsGridView.setNumColumns(2);
        adsGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                // OPEN AD
                ParseObject object = finalAdsArray.get(position);

                Intent intent = new Intent(ctx, AdInfo.class);
                Bundle bundle = new Bundle();
                bundle.putString("objectID", object.getObjectId());
                intent.putExtras(bundle);
                startActivity(intent);
            }
        });
    }

    /**
     * Asks for a fine, low-power provider among the enabled ones. It uses the cached fix if one
     * exists, otherwise it waits for updates every 1000 ms with no minimum distance. If neither
     * location permission is granted it returns silently and leaves currentLocation as it was.
     */
    @SuppressLint("SetTextI18n")
    protected void getCurrentLocation() {
        Criteria criteria = new Criteria();
        criteria.setAccuracy(Criteria.ACCURACY_FINE);
        criteria.setPowerRequirement(Criteria.POWER_LOW);
        criteria.setAltitudeRequired(false);
        criteria.setBearingRequired(false);
        locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        String best = locationManager.getBestProvider(criteria, true);
        if (ActivityCompat.checkSelfPermission(this, ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(this, ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        // No enabled provider (location services off): the same fallback as a missing fix.
        if (best == null) { onLocationChanged((Location) null); return; }
        currentLocation = locationManager.getLastKnownLocation(best);
        if (currentLocation != null) setCitySate();
        else locationManager.requestLocationUpdates(best, 1000, 0, this);
    }
    /**
     * Handles one fix and then stops listening, so a single result drives one geocode and one
     * reload. A null location (no enabled provider) falls back to the default point and tells the
     * user why.
     */
    @SuppressLint("SetTextI18n")
    @Override
    public void onLocationChanged(Location location) {
        if (ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        // locationManager is set in getCurrentLocation, which runs before any path that reaches
        // this method.
        locationManager.removeUpdates(this);

        this.currentLocation = location;
        if (currentLocation != null) setCitySate();
        else {
            setDefaultLocation();
            Configurations.simpleAlert("We can not obtain your location. Go to Settings, search "
                    +getString(R.string.app_name)+" and enable the Location service, so you can see ads near you. Otherwise, the application will " +
                    "display ads from New York, USA", ctx);
        }
    }
    /**
     * Required by LocationListener; provider status changes are ignored.
     */
    @Override public void onStatusChanged(String provider, int status, Bundle extras) {}
    @Override public void onProviderEnabled(String provider) {}
    @Override public void onProviderDisabled(String provider) {}

    /**
     * Uses the fixed default coordinates and label instead of geocoding. Like setCitySate, it
     * skips the reload once when noReload is set and clears the flag, so the flag suppresses
     * exactly one reload.
     */
    @SuppressLint("SetTextI18n")
    void setDefaultLocation() {
        currentLocation = new Location("provider");
        currentLocation.setLatitude(Configurations.DEFAULT_LOCATION.latitude);
        currentLocation.setLongitude(Configurations.DEFAULT_LOCATION.longitude);
        cityStateButt.setText("New York, USA");

        Log.i(TAG, "DEF LOCATION LATITUDE: " + currentLocation.getLatitude());
        if (!Configurations.noReload) queryFeaturedAds();
        else Configurations.noReload = false;
    }

    /**
     * Geocodes currentLocation into a single address and labels the button as "Locality, Country",
     * or just the country name when the locality is null. For example, "Rome" and "Italy" give
     * "Rome, Italy", and a null locality with "Italy" gives "Italy". Only a found address triggers
     * a reload; every failure path shows the same alert and leaves the grid as it was.
     */
    void setCitySate() {
        try {
            Geocoder geocoder = new Geocoder(ctx, Locale.getDefault());
            List<Address> addresses = geocoder.getFromLocation(currentLocation.getLatitude(), currentLocation.getLongitude(), 1);
            if (Geocoder.isPresent()) {
                if (addresses != null && !addresses.isEmpty()) {
                    Address returnedAddress = addresses.get(0);
                    String cityState = (returnedAddress.getLocality() != null ? returnedAddress.getLocality() + ", " : "") + returnedAddress.getCountryName();
                    cityStateButt.setText(cityState);

                    if (!Configurations.noReload) queryFeaturedAds();
                    else Configurations.noReload = false;
                } else {
                    Configurations.simpleAlert("The geocoder for your selected location is not present. Try a new search in the Map screen.", ctx);
                }
            } else {
                Configurations.simpleAlert("The geocoder for your selected location is not present. Try a new search in the Map screen.", ctx);
            }
        } catch (IOException e) {
            Configurations.simpleAlert("The geocoder for your selected location is not present. Try a new search in the Map screen.", ctx);
        }
    }

    /**
     * Collects the permissions not yet granted and requests them in one batch with request code
     * 10. It returns false whenever a request was started, so callers wait for
     * onRequestPermissionsResult before using location.
     */
    private boolean checkPermissions() {
        int result;
        List<String> listPermissionsNeeded = new ArrayList<>();
        for (String p : permissions) {
            result = ContextCompat.checkSelfPermission(this, p);
            if (result != PackageManager.PERMISSION_GRANTED) {
                listPermissionsNeeded.add(p);
            }
        }
        if (!listPermissionsNeeded.isEmpty()) {
            ActivityCompat.requestPermissions(this, listPermissionsNeeded.toArray(new String[listPermissionsNeeded.size()]), MULTIPLE_PERMISSIONS);
            return false;
        } return true;
    }

    /**
     * Reads the current permission state rather than grantResults, and treats fine or coarse
     * location alone as enough to look up the device location.
     */
    @Override
    @SuppressLint("LogNotTimber")
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        switch (requestCode) {
            case MULTIPLE_PERMISSIONS:{
                // The location permission decides the outcome, whatever else was denied. A grant
                // loads the device location; a denial falls back to the default location.
                if (ContextCompat.checkSelfPermission(this, ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED || ContextCompat.checkSelfPermission(this, ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) { Log.i(Configurations.TAG, "LOCATION PERMISSION GRANTED!"); getCurrentLocation();
                } else { Home.this.setDefaultLocation(); } break; }}
    }

    /**
     * Registered updates are tied to this listener, so they are removed here to stop callbacks
     * reaching a destroyed screen.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A fix still pending when the screen closes is no longer wanted.
        if (locationManager != null) locationManager.removeUpdates(this);
    }

    /**
     * The ads load asynchronously, so the refresh spinner is cleared right after the query starts;
     * the HUD shows progress instead.
     */
    public void onRefresh() {
        queryFeaturedAds();
        if (refreshControl.isRefreshing()) refreshControl.setRefreshing(false);
    }

    /**
     * Hides the soft keyboard using the search field's window token, so it works even after the
     * field has lost focus.
     */
    void dismissKeyboard() {
        InputMethodManager imm = (InputMethodManager)getSystemService(Activity.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(searchEditText.getWindowToken(), 0);
    }
}
