/*
 * Shows one ad's title and its photos in a horizontal pager, given the ad's object id in the
 * launching intent's "objectID" extra. onCreate builds a reference holding only that id and
 * fetches the ad in the background. On success it sets the title and calls getParseFileBitmap for
 * each of the five image fields. Each photo that downloads and decodes is appended to the shared
 * photosArray, and the pager is set up again, so the pager grows as photos arrive. onDestroy swaps
 * that shared list for an empty one.
 */
package beldadex.solutions.com.usca;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.parse.GetCallback;
import com.parse.GetDataCallback;
import com.parse.ParseException;
import com.parse.ParseFile;
import com.parse.ParseObject;
import com.tmall.ultraviewpager.UltraViewPager;

import java.util.ArrayList;
import java.util.Objects;

import static beldadex.solutions.com.usca.Configurations.*;

public class AdPhotos extends AppCompatActivity {

    /**
     * Holds only the id until the fetch in onCreate succeeds; getParseFileBitmap reads its file
     * fields afterwards.
     */
    ParseObject adObj;

    TextView adTitletxt;
    Button dismissButt;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ad_photos);
        super.setRequestedOrientation (ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        Objects.requireNonNull(getSupportActionBar()).hide();

        adTitletxt = findViewById(R.id.aphAdTitletxt);
        adTitletxt.setTypeface(osSemibold);

        dismissButt = findViewById(R.id.adphDismissButt);

        Intent intent = getIntent();
        Bundle b = intent.getExtras();
        // The caller must supply extras with "objectID"; with no extras, b is null and this line
        // throws.
        String adID = b.getString("objectID");

        // Only the id is set here. The title and image fields become readable after the background
        // fetch below.
        adObj = ParseObject.createWithoutData(ADS_CLASS_NAME, adID);

        // The five downloads start only after this fetch succeeds. On failure the stack trace is
        // printed, and the screen keeps an empty title and no pager.
        adObj.fetchIfNeededInBackground(new GetCallback<ParseObject>() {
            @Override
            public void done(ParseObject object, ParseException e) {
                if (e == null) {
                    adTitletxt.setText(adObj.getString(ADS_TITLE));

                    // These downloads run in parallel, so photos join the list in arrival order,
                    // not field order: if image 3 finishes before image 1, it is added first.
                    getParseFileBitmap(ADS_IMAGE1, 1);
                    getParseFileBitmap(ADS_IMAGE2, 2);
                    getParseFileBitmap(ADS_IMAGE3, 3);
                    getParseFileBitmap(ADS_IMAGE4, 4);
                    getParseFileBitmap(ADS_IMAGE5, 5);
                } else {
                    e.printStackTrace();
                }
            }
        });

        dismissButt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    /**
     * Downloads one image field of adObj; photoNr is used only in the log line. A field with no
     * file is skipped and starts no download, so an ad with two images adds two photos.
     */
    void getParseFileBitmap (String file, final int photoNr) {
        ParseFile parseFile = adObj.getParseFile(file);

        if (parseFile != null) {
            parseFile.getDataInBackground(new GetDataCallback() {
                @Override
                public void done(byte[] data, ParseException e) {
                    if (e == null) {
                        // Bytes that do not decode as an image give null, and that photo is
                        // dropped by the check below.
                        Bitmap bmap = BitmapFactory.decodeByteArray(data, 0, data.length);

                        // A photo that arrives after this screen is destroyed stays out of the
                        // shared list, which the next ad's screen fills.
                        if (bmap != null && !isDestroyed()) {
                            photosArray.add(bmap);
                            // The pager, its adapter and its indicator are set up from scratch
                            // after each added photo, once per arriving image.
                            initializePagerView();

                            Log.i(TAG, "PHOTO "+photoNr);
                        }
                    }
                }
            });
        }
    }

    void initializePagerView () {
        UltraViewPager ultraViewPager = findViewById(R.id.ultra_viewpager);
        ultraViewPager.setScrollMode(UltraViewPager.ScrollMode.HORIZONTAL);

        //initialize UltraPagerAdapter，and add child view to UltraViewPager
        PagerAdapter adapter = new UltraPagerAdapter(false);
        // A new adapter instance replaces the previous one on each call.
        ultraViewPager.setAdapter(adapter);

        //initialize built-in indicator
        ultraViewPager.initIndicator();
        //set style of indicators
        ultraViewPager.getIndicator()
                .setOrientation(UltraViewPager.Orientation.HORIZONTAL)
                .setFocusColor(Color.WHITE)
                .setNormalColor(Color.GRAY)
                .setRadius((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 3, getResources().getDisplayMetrics()))
                .setGravity(Gravity.CENTER | Gravity.BOTTOM)
                .build();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        Log.i(TAG, "ON DESTROY");

        // A fresh empty list, not the old one, is left for the next ad screen, so none of this
        // ad's photos carry over.
        photosArray = new ArrayList<>();
    }
}
