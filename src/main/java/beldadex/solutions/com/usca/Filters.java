/*
 * Lets the user choose a sort order, a price range and a category for ad listings, and writes each
 * choice into shared static fields from Configurations (sortBy, priceFrom, priceTo,
 * selectedCategory) instead of returning a result. Each sort button stores its own label, with
 * spaces removed, as sortBy. resetSortByButtons then repaints all the sort buttons so that only
 * the one whose stripped label matches sortBy is highlighted. A category tap is stored at once,
 * while the two price fields are read only when Done is tapped, and that tap also closes the
 * screen.
 */
package beldadex.solutions.com.usca;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;

import static beldadex.solutions.com.usca.Configurations.*;

public class Filters extends AppCompatActivity {

    /**
     * Holds the activity itself, so the anonymous listeners and the adapter can use it as a
     * Context and cast it back to Activity for display metrics.
     */
    Context ctx = this;
    Button newestButt, closestButt, doneButt, priceLowToHightButton, priceHighToLowButton, mostLikedButt;
    EditText priceFromTxt, priceToTxt;
    TextView categoryTxt;
    GridView categoriesGridView;
    /**
     * Copied into an ArrayList because a list from Arrays.asList is fixed-size, and the add(0,
     * "All") in onCreate would throw UnsupportedOperationException on it.
     */
    List<String> catArray = new ArrayList<>(Arrays.asList(categoriesArray));
    /**
     * Only used for iteration in resetSortByButtons, so the order of the buttons here has no
     * effect on which one is highlighted.
     */
    List<Button> sortByButtons = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.filters);
        super.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        Objects.requireNonNull(getSupportActionBar()).hide();

        // Initialize components of the screen
        doneButt = findViewById(R.id.fDoneButt);
        doneButt.setTypeface(osSemibold);
        categoriesGridView = findViewById(R.id.fCategoriesGridView);
        categoryTxt = findViewById(R.id.fCategoryTxt);
        categoryTxt.setTypeface(osSemibold);
        newestButt = findViewById(R.id.fNewestButt);
        newestButt.setTypeface(osRegular);
        closestButt = findViewById(R.id.fClosestButt);
        closestButt.setTypeface(osRegular);
        priceLowToHightButton = findViewById(R.id.fPriceLowToHighButt);
        priceLowToHightButton.setTypeface(osRegular);
        priceHighToLowButton = findViewById(R.id.fPriceHighToLowButt);
        priceHighToLowButton.setTypeface(osRegular);
        mostLikedButt = findViewById(R.id.fmostLikedButt);
        mostLikedButt.setTypeface(osRegular);
        priceFromTxt = findViewById(R.id.fPriceFromTxt);
        priceFromTxt.setTypeface(osRegular);
        priceToTxt = findViewById(R.id.fPriceToTxt);
        priceToTxt.setTypeface(osRegular);

        // Set up the sort by buttons
        sortByButtons.add(newestButt);
        sortByButtons.add(closestButt);
        sortByButtons.add(priceLowToHightButton);
        sortByButtons.add(priceHighToLowButton);
        sortByButtons.add(mostLikedButt);
        // Run once the list is filled, so the sortBy value left from an earlier visit is
        // highlighted when the screen opens.
        resetSortByButtons();

        newestButt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The label is stored with spaces stripped, so a label such as "Most Liked"
                // becomes "MostLiked". The same stripping in resetSortByButtons makes this value
                // match its own button again.
                sortBy = newestButt.getText().toString().replace(" ", "");
                resetSortByButtons();
            }
        });

        closestButt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sortBy = closestButt.getText().toString().replace(" ", "");
                resetSortByButtons();
            }
        });

        priceLowToHightButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sortBy = priceLowToHightButton.getText().toString().replace(" ", "");
                resetSortByButtons();
            }
        });

        priceHighToLowButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sortBy = priceHighToLowButton.getText().toString().replace(" ", "");
                resetSortByButtons();
            }
        });

        mostLikedButt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sortBy = mostLikedButt.getText().toString().replace(" ", "");
                resetSortByButtons();
            }
        });

        // Show last selected or empty price range values
        if (priceFrom != 0) {
            priceFromTxt.setText(String.valueOf(priceFrom));
        } if (priceTo != 0) {
            priceToTxt.setText(String.valueOf(priceTo));
        }

        // Show categories
        catArray.add(0, "All");
        showDataInGridView();


        // Done button was tapped
        doneButt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismissKeyboard();

                // The regex "" matches only an empty string, so this branch runs for any non-empty
                // text. An empty field stores 0, the "no bound" value that onCreate leaves blank
                // on the next visit.
                if (!priceFromTxt.getText().toString().matches("")) {
                    priceFrom = Integer.parseInt(priceFromTxt.getText().toString());
                } else {
                    priceFrom = 0;
                }

                if (!priceToTxt.getText().toString().matches("")) {
                    priceTo = Integer.parseInt(priceToTxt.getText().toString());
                } else {
                    priceTo = 0;
                }

                // Nothing is passed back to the previous screen. The choices live only in the
                // shared static fields set above and in the category listener.
                finish(); // close this activity
            }
        });
    }

    // Select active "Sort By" button
    @SuppressLint("LogNotTimber")
    void resetSortByButtons () {
        // Every button is first reset to white and black, so the previously highlighted one loses
        // its colours before the match is applied.
        for (int x = 0; x < sortByButtons.size(); x++) {
            Button butt = sortByButtons.get(x);
            butt.setBackgroundColor(Color.WHITE);
            butt.setTextColor(Color.BLACK);

            // matches treats sortBy as a regular expression over the whole stripped label. For
            // plain letters this is an exact equality check, and a sortBy that fits no label
            // leaves every button unhighlighted.
            if (butt.getText().toString().replace(" ", "").matches(sortBy)) {
                butt.setBackgroundColor(Color.parseColor(LIGHT_GREY));
                butt.setTextColor(Color.parseColor(MAIN_COLOR));
            }
        }

        Log.i(TAG, "SORT BY: " + sortBy);
    }

    // Show data in grid view
    void showDataInGridView() {
        // GridAdapter reads catArray directly rather than the list it is given, so the two must
        // stay the same list.
        categoriesGridView.setAdapter(new GridAdapter(ctx, catArray));
        categoriesGridView.setNumColumns(2);

        // Category selected
        categoriesGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                // The grid position indexes catArray directly, so position 0 gives "All". The
                // choice is saved immediately and does not wait for the Done button.
                selectedCategory = catArray.get(position);
                categoryTxt.setText(selectedCategory);

                Toast.makeText(ctx, selectedCategory, Toast.LENGTH_SHORT).show();
            }
        });
    }

    // Grid view adapter class
    class GridAdapter extends BaseAdapter {
        /**
         * Used only to get the layout inflater and the package name for drawable lookup.
         */
        private Context context;

        GridAdapter(Context context, List<String> categories) {
            this.context = context;
        }

        public int getCount() {
            return catArray.size();
        }

        public Object getItem(int position) {
            return catArray.get(position);
        }

        public long getItemId(int position) {
            return position;
        }

        @SuppressLint("InflateParams")
        public View getView(int position, View convertView, ViewGroup parent) {
            // A new cell is inflated only when there is no recycled view. A recycled cell has its
            // image and text overwritten below.
            if (convertView == null) {
                LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = inflater.inflate(R.layout.cell_category, null);
            }

            // Get cell components
            RelativeLayout cellView = convertView.findViewById(R.id.ccatCellLayout);
            ImageView catImage = convertView.findViewById(R.id.ccatCategImg);
            TextView catNameTxt = convertView.findViewById(R.id.ccatCatNameTxt);

            // Category cell size
            DisplayMetrics metrics = new DisplayMetrics();
            ((Activity)ctx).getWindowManager().getDefaultDisplay().getMetrics(metrics);
            // Half the screen width in pixels, for example 540 px on a 1080 px wide screen, to
            // match the two columns set in showDataInGridView.
            int gridViewWidth = (metrics.widthPixels / 2); // to fit two icons in row
            cellView.getLayoutParams().width = gridViewWidth;

            // Draw category images and text
            catImage.setImageResource(getResources().getIdentifier(catArray.get(position).toLowerCase(), "drawable", context.getPackageName()));
            // categories whose names don't match a drawable name
            if (catArray.get(position).matches("Home & Garden")) {
                catImage.setImageResource(R.drawable.hogaryjardin);
            } if (catArray.get(position).matches("Home appliances")) {
                catImage.setImageResource(R.drawable.electrodomesticos);
            } if (catArray.get(position).matches("Pets Stuff")) {
                catImage.setImageResource(R.drawable.paraanimales);
            } if (catArray.get(position).matches("Kids Stuff")) {
                catImage.setImageResource(R.drawable.ninosybebes);
            } if (catArray.get(position).matches("Cinema & Books")) {
                catImage.setImageResource(R.drawable.cineylibros);
            } if (catArray.get(position).matches("Sports & Leisure")) {
                catImage.setImageResource(R.drawable.deporteyocio);
            } if (catArray.get(position).matches("Real estate")) {
                catImage.setImageResource(R.drawable.inmobiliaria);
            }
            catNameTxt.setText(catArray.get(position));

            return convertView;
        }
    }

    //================================================================================
    // Dismiss keyboard
    //================================================================================
    void dismissKeyboard() {
        // Both price fields sit in this activity's window, so either call hides the keyboard
        // whichever field had focus.
        InputMethodManager imm = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(priceFromTxt.getWindowToken(), 0);
        imm.hideSoftInputFromWindow(priceToTxt.getWindowToken(), 0);
    }
}
