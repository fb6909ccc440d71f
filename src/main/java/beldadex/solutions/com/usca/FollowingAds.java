/*
 * Shows, in a two-column grid, the ads whose followed-by field in Parse contains the current
 * user's objectId, and opens AdInfo with the ad's objectId when a cell is tapped.
 * queryFollowingAds runs a background query, stores the result in adsArray, and then rebuilds the
 * adapter through showDataInGridView. The adapter and the click listener both read adsArray, so
 * they work only after a successful query. Pull-to-refresh runs the query again, and the tab
 * buttons open the other main screens.
 */
package beldadex.solutions.com.usca;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AppCompatActivity;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.parse.FindCallback;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import static beldadex.solutions.com.usca.Configurations.*;

public class FollowingAds extends AppCompatActivity implements SwipeRefreshLayout.OnRefreshListener {

    Context ctx = this;
    GridView adsGridView;
    /**
     * Null until the first successful query, then replaced as a whole by each new result list.
     */
    List<ParseObject> adsArray;
    TextView noResultTxt;
    SwipeRefreshLayout refreshControl;

    @Override
    protected void onStart() {
        super.onStart();

        // Go to "Intro" screen if current user is empty
        if (ParseUser.getCurrentUser().getObjectId() == null) {
            startActivity(new Intent(ctx, Intro.class));
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.following_ads);
        super.setRequestedOrientation (ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        Objects.requireNonNull(getSupportActionBar()).hide();

        // Initialize components
        adsGridView = findViewById(R.id.fadsAdsGridView);
        noResultTxt = findViewById(R.id.fadsNoResultsTxt);
        refreshControl = findViewById(R.id.refreshControl);
        refreshControl.setOnRefreshListener(this);

        // Open Home screen
        final Button tab1Button = findViewById(R.id.tab1);
        final Button tab3Button = findViewById(R.id.tab3);
        final Button tab4Button = findViewById(R.id.tab4);
        final Button tab5Button = findViewById(R.id.tab5);

        tab1Button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(ctx, Home.class));
            }
        });

        // Open Notifications screen
        tab3Button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(ctx, NotificationsScreen.class));
            }
        });

        // Open chat screen
        tab4Button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(ctx, Chats.class));
            }
        });

        // Open Account screen
        tab5Button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(ctx, Account.class));
            }
        });

        // Load items
        if (ParseUser.getCurrentUser().getObjectId() != null) {
            queryFollowingAds();
        }
    }

    //================================================================================
    // Query current' user followed ads
    //================================================================================
    void queryFollowingAds() {
        // Hidden while loading, so an earlier "no results" message does not show over a pending
        // query.
        noResultTxt.setVisibility(View.INVISIBLE);
        ParseUser currentUser = ParseUser.getCurrentUser();

        // Get ads where contains current's user objectId
        List<String> followedBy = new ArrayList<>();
        // A one-element list holding only the current user's objectId, which whereContainedIn
        // below matches against the followed-by field.
        followedBy.add(currentUser.getObjectId());

        // Query ads
        Configurations.showHUD(ctx);
        ParseQuery<ParseObject> query = ParseQuery.getQuery(ADS_CLASS_NAME);
        query.whereContainedIn(ADS_FOLLOWED_BY, followedBy); // contains current' user objectId
        query.findInBackground(new FindCallback<ParseObject>() {
            @Override
            public void done(List<ParseObject> adsList, ParseException e) {
                if (e == null) {
                    Configurations.hideHUD();
                    adsArray = adsList;

                    // An empty result shows the message and an empty grid, so no stale cell
                    // stays to be tapped.
                    if (adsArray.size() == 0) {
                        noResultTxt.setVisibility(View.VISIBLE);
                        showDataInGridView();
                    } else {
                        noResultTxt.setVisibility(View.INVISIBLE);

                        // Show ads in grid view
                        showDataInGridView();
                    }
                } else {
                    Configurations.hideHUD();
                    // On error adsArray is left as it was, so the grid keeps whatever the previous
                    // successful query showed.
                    Configurations.simpleAlert(e.getMessage(), ctx);
                }
            }
        });
    }

    //================================================================================
    // Show data in grid view
    //================================================================================
    void showDataInGridView() {
        // A new adapter is set on every result. It reads the outer adsArray directly.
        adsGridView.setAdapter(new GridAdapter(ctx, adsArray));
        adsGridView.setNumColumns(2);

        // Ad selected
        adsGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                // The position maps straight into adsArray because getCount returns its size.
                ParseObject ad = adsArray.get(position);

                // Open AdInfo
                Intent intent = new Intent(ctx, AdInfo.class);
                Bundle bundle = new Bundle();
                // Only the objectId is handed over, under the key "objectID", so AdInfo gets the
                // id rather than the object.
                bundle.putString("objectID", ad.getObjectId());
                intent.putExtras(bundle);
                startActivity(intent);
            }
        });
    }

    // Grid view adapter class
    class GridAdapter extends BaseAdapter {
        private Context context;

        GridAdapter(Context context, List<ParseObject> adsArray) {
            this.context = context;
        }

        public int getCount() {
            return adsArray.size();
        }

        public Object getItem(int position) {
            return adsArray.get(position);
        }

        public long getItemId(int position) {
            return position;
        }

        @SuppressLint({"InflateParams", "SetTextI18n"})
        public View getView(final int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = inflater.inflate(R.layout.cell_ad, null);
            }

            // Prepare card
            RelativeLayout cellView = convertView.findViewById(R.id.cadCellLayout);
            // Clips the cell's children to the outline of its background, so the ad image follows
            // the card's shape.
            cellView.setClipToOutline(true);

            // Get components
            ImageView adImage = convertView.findViewById(R.id.cadAdImage);
            ImageView soldBadge = convertView.findViewById(R.id.cadSoldBadge);
            TextView titleTxt = convertView.findViewById(R.id.cadTitleTxt);
            titleTxt.setTypeface(osSemibold);
            TextView priceTxt = convertView.findViewById(R.id.cadPriceTxt);
            priceTxt.setTypeface(osRegular);

            // Ad cell size
            DisplayMetrics metrics = new DisplayMetrics();
            ((Activity)ctx).getWindowManager().getDefaultDisplay().getMetrics(metrics);
            // Half the screen width in pixels, for example 540 px on a 1080 px wide screen, to
            // match setNumColumns(2).
            int gridViewWidth = (metrics.widthPixels / 2);
            cellView.getLayoutParams().width = gridViewWidth;

            // Get ad
            ParseObject ad = adsArray.get(position);

            // Fill cell data with ad data
            Configurations.getParseImage(adImage, ad, ADS_IMAGE1);
            titleTxt.setText(ad.getString(ADS_TITLE));
            // The currency string is put directly before the integer price with no separator, so
            // "$" and 25 give "$25".
            priceTxt.setText(ad.getString(ADS_CURRENCY) + String.valueOf(ad.getInt(ADS_PRICE)));

            // Show/hide 'sold' badge
            if (ad.getBoolean(ADS_IS_SOLD)) {
                soldBadge.setVisibility(View.VISIBLE);
            } else {
                soldBadge.setVisibility(View.INVISIBLE);
            }

            return convertView;
        }
    }

    // REFRESH DATA
    @Override
    public void onRefresh() {
        // The query runs in the background, so the spinner below is stopped right away, before the
        // results arrive. The HUD shown by queryFollowingAds then shows progress instead.
        queryFollowingAds();

        // Stop refresher
        if (refreshControl.isRefreshing()) {
            refreshControl.setRefreshing(false);
        }
    }
}
