/*
 * Lets a user post a new ad or edit an existing one, stored as a Parse object with up to five
 * photos, a title, price, description, category and location. onCreate reads the "objectID" extra.
 * With an id it fetches the ad and fills the form through showItemDetails; without one it creates
 * an empty ad and opens the camera at once. Each tap on a photo slot stores its index in photoID,
 * the camera or gallery result lands in that slot in onActivityResult, and showPhotosInButtons
 * then turns the following slot into an add button. The location lives in the static
 * Configurations.chosenLocation, which onStart fills from the device or reverse-geocodes for the
 * location button. The sell button checks the form, writes the fields, keywords and photos, saves,
 * and then adds to the ad the object ids of users linked to the seller through the follow class.
 */
package beldadex.solutions.com.usca;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.location.Address;
import android.location.Criteria;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import com.parse.DeleteCallback;
import com.parse.FindCallback;
import com.parse.GetCallback;
import com.parse.ParseException;
import com.parse.ParseGeoPoint;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;
import com.parse.SaveCallback;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

/**
 * Implements LocationListener so getCurrentLocation can register this activity for location
 * updates. onLocationChanged is the only one of its callbacks with a body.
 */
public class SellEditStuff extends AppCompatActivity implements LocationListener {

    /**
     * Kept as a field because inside the anonymous listeners below, this is the listener and not
     * the activity, while dialogs, intents and alerts need the activity as their context.
     */
    Context ctx = this;

    TextView titleTxt, priceTxt;
    LinearLayout photosLayout;
    Button dismissButt, sellButt, locationButt, categoryButt, markAsSoldButt,
            deleteItemButt, featureAdButt;
    EditText adTitleTxt, adPriceTxt, descriptionTxt;
    Switch negotiableSwitch;
    ImageView photo1Butt, photo2Butt, photo3Butt, photo4Butt, photo5Butt;

    /**
     * Read from the "isFirstPhoto" intent extra in onCreate and cleared in onActivityResult when
     * slot 0 receives a photo. Apart from logging, nothing shown here branches on it.
     */
    boolean isFirstPhoto = false;
    /**
     * The five photo slots in screen order. A slot's position in this list, its view tag and the
     * ids kept in photoAttachedIDs are all the same 0..4 index.
     */
    List<ImageView> photoButtons = new ArrayList<>();
    /**
     * Index of the slot that the next camera or gallery result is written into. A tap on a slot
     * sets it, and showItemDetails sets it while loading an ad. It starts at 0, so the camera
     * opened for a new ad fills the first slot.
     */
    int photoID = 0;
    /**
     * Non-null means edit mode. It decides whether onCreate fetches an existing ad and whether the
     * sell button resets the counters and lists of a new ad.
     */
    String objectID;
    /**
     * Empty until a category is picked from the dialog or loaded from the ad. The sell button
     * refuses to save while it is empty.
     */
    String category = "";
    /**
     * isNegotiable starts true and changes only through the switch listener or showItemDetails.
     * isSold and isFeatured start false and are loaded from the ad when editing.
     */
    boolean isNegotiable = true, isSold, isFeatured;
    /**
     * Slot indexes that hold a photo, in the order the photos were attached. This order decides
     * the save key: with [2, 0], slot 2 is saved as "image1" and slot 0 as "image2".
     */
    List<Integer> photoAttachedIDs = new ArrayList<>();
    /**
     * The ad being edited or created. Every button handler puts its changes into this one object
     * before saving it.
     */
    ParseObject adObj;

    /**
     * CAMERA and GALLERY are the request codes that onActivityResult compares against to tell
     * which source sent a result.
     */
    int CAMERA = 0;
    int GALLERY = 1;
    /**
     * The camera writes its full-size photo to file through imageURI, and onActivityResult decodes
     * it again from the file path. Both are set anew by each openCamera call.
     */
    File file;
    Uri imageURI;

    //    LOCATION
    LocationManager locationManager;
    /**
     * The device's own fix. setAdLocation copies it into chosenLocation only while chosenLocation
     * is still null.
     */
    Location adLocation;

    /**
     * Runs after onCreate and again on every return to this screen. The location step and the
     * photo-slot refresh run on each of those passes.
     */
    @Override
    protected void onStart() {
        super.onStart();
        // mustDismiss is a one-shot flag set after an item is marked sold. It is cleared before
        // finish() so that the next instance of this screen does not close at once as well.
        if (Configurations.mustDismiss) {
            Configurations.mustDismiss = false;
            finish();
        }
        // A chosenLocation already set, whether loaded from the ad being edited or set while
        // another screen was open, is only reverse-geocoded. Otherwise the device location is
        // requested.
        if (Configurations.chosenLocation == null) {
            getCurrentLocation();
        } else {
            setAdLocation();
        }

        // Refreshes the slot after photoID so that the next empty slot shows the add-photo button.
        showPhotosInButtons();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // onStart asks again while chosenLocation is still unset.
        if (locationManager != null) locationManager.removeUpdates(this);
    }

    /**
     * Binds the views, loads the ad or starts a new one, and installs every click and change
     * listener. Listeners are attached after the ad's data is shown, which the negotiable switch
     * depends on.
     */
    @SuppressLint("SetTextI18n")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.sell_edit_stuff);

        // Fixed to portrait, so a rotation never recreates the activity and the field state above
        // is not lost that way.
        super.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        // requireNonNull throws if the theme gives this activity no action bar.
        Objects.requireNonNull(getSupportActionBar()).hide();

        titleTxt = findViewById(R.id.sesTitleTxt);
        photosLayout = findViewById(R.id.sesPhotosLayout);
        dismissButt = findViewById(R.id.sesDismissButt);
        sellButt = findViewById(R.id.sesSellButt);
        sellButt.setTypeface(Configurations.osSemibold);
        photo1Butt = findViewById(R.id.sesPhoto1Butt);
        photo2Butt = findViewById(R.id.sesPhoto2Butt);
        photo3Butt = findViewById(R.id.sesPhoto3Butt);
        photo4Butt = findViewById(R.id.sesPhoto4Butt);
        photo5Butt = findViewById(R.id.sesPhoto5Butt);
        adTitleTxt = findViewById(R.id.sesAdTitleTxt);
        adTitleTxt.setTypeface(Configurations.osRegular);
        priceTxt = findViewById(R.id.sesPriceTxt);
        adPriceTxt = findViewById(R.id.sesAdPriceTxt);
        adPriceTxt.setTypeface(Configurations.osRegular);
        negotiableSwitch = findViewById(R.id.sesNegotiableSwitch);
        descriptionTxt = findViewById(R.id.sesDescriptionTxt);
        descriptionTxt.setTypeface(Configurations.osRegular);
        locationButt = findViewById(R.id.sesLocationButt);
        locationButt.setTypeface(Configurations.osRegular);
        categoryButt = findViewById(R.id.sesCategoryButt);
        categoryButt.setTypeface(Configurations.osRegular);
        markAsSoldButt = findViewById(R.id.sesMarkAsSoldButt);
        markAsSoldButt.setTypeface(Configurations.osBold);
        deleteItemButt = findViewById(R.id.sesdeleteItemButt);
        deleteItemButt.setTypeface(Configurations.osBold);
        featureAdButt = findViewById(R.id.sesFeatureAdButt);
        featureAdButt.setTypeface(Configurations.osBold);

//        GET DATA
        if (isFirstPhoto) {
            isFirstPhoto = false;
        }

        // The launching intent must carry extras. A missing "isFirstPhoto" key reads as false and
        // a missing "objectID" as null, which selects the new-ad path.
        Bundle bundle = getIntent().getExtras();
        isFirstPhoto = bundle.getBoolean("isFirstPhoto");
        objectID = bundle.getString("objectID");
        Log.i(Configurations.TAG, "IS FIRST PHOTO: " + isFirstPhoto);
        Log.i(Configurations.TAG, "AD OBJECT ID: " + objectID);

//        SHOW AD INFO IF EDITING
        if (objectID != null) {
            // fetchIfNeeded blocks until the ad's fields are loaded. On a ParseException, the
            // screen keeps its layout defaults.
            adObj = ParseObject.createWithoutData(Configurations.ADS_CLASS_NAME, objectID);
            try {
                adObj.fetchIfNeeded();
                titleTxt.setText("Edit Item");
                sellButt.setText("Update");
                markAsSoldButt.setVisibility(View.VISIBLE);
                deleteItemButt.setVisibility(View.VISIBLE);
                // isFeatured decides both whether the feature button shows and which dialog
                // follows a successful save.
                isFeatured = adObj.getBoolean(Configurations.ADS_IS_FEATURED);
                if (!isFeatured) {
                    featureAdButt.setVisibility(View.VISIBLE);
                } else {
                    featureAdButt.setVisibility(View.INVISIBLE);
                }
                // Fills the form from the fetched ad. This must run before the listeners below are
                // attached.
                showItemDetails();
            } catch (ParseException e) {
                e.printStackTrace();
            }
        } else {
            // A new, unsaved ad has no object id yet. The camera opens straight away, and since
            // photoID is 0 its photo goes into the first slot.
            adObj = new ParseObject(Configurations.ADS_CLASS_NAME);
            titleTxt.setText("Sell Item");
            sellButt.setText("Sell");
            isFeatured = false;
            openCamera();
        }

        // Labels the price field with the currency code that the sell button also stores on the
        // ad.
        priceTxt.setText("PRICE - " + Configurations.CURRENCY_CODE);

        photoButtons.add(photo1Butt);
        photoButtons.add(photo2Butt);
        photoButtons.add(photo3Butt);
        photoButtons.add(photo4Butt);
        photoButtons.add(photo5Butt);

        // Each slot's tag is its index, read back as photoID when the slot is tapped.
        // setClipToOutline clips the picture to the view's outline, so a rounded background also
        // rounds the photo.
        for (int i = 0; i < photoButtons.size(); i++) {
            ImageView button = photoButtons.get(i);
            button.setTag(i);
            button.setClipToOutline(true);

            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The tag was set to an Integer just above, so this cast cannot fail for these
                    // five views.
                    photoID = (int) v.getTag();
                    Log.i(Configurations.TAG, "SELECTED PHOTO ID: " + photoID);

                    fireAlertForPhotos();
                }
            });
        }

        negotiableSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // The flag follows the switch. This listener is attached after showItemDetails
                // sets the switch, so that initial setChecked does not reach it; showItemDetails
                // sets the flag from the ad.
                isNegotiable = isChecked;
                Log.i(Configurations.TAG, "IS NEGOTIABLE: " + isNegotiable);
            }
        });

        // Opens the map screen with isSelling set to true. On return, onStart shows whatever
        // chosenLocation then holds.
        locationButt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismissKeyboard();

                Intent intent = new Intent(ctx, MapScreen.class);
                Bundle bundle = new Bundle();
                bundle.putBoolean("isSelling", true);
                intent.putExtras(bundle);
                startActivity(intent);
            }
        });

        categoryButt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismissKeyboard();

                // The dialog lists Configurations.categoriesArray in its own order, so the index
                // which points straight at the chosen entry.
                List<String> categoriesList = Arrays.asList(Configurations.categoriesArray);

                final CharSequence[] categories = categoriesList.toArray(new CharSequence[categoriesList.size()]);

                AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
                builder .setTitle("Choose a category")
                        .setItems(categories, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                category = String.valueOf(categories[which]);
                                categoryButt.setText(category);
                            }
                        })
                        .setNegativeButton("Cancel", null)
                        .setIcon(R.drawable.logo);

                AlertDialog alert = builder.create();
                alert.show();
            }
        });

        // Hands the ad's object id to IAPController. This is null until the ad has been saved at
        // least once.
        featureAdButt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(ctx, IAPController.class);
                Bundle bundle = new Bundle();
                bundle.putString("objectID", adObj.getObjectId());
                intent.putExtras(bundle);
                startActivity(intent);
            }
        });

        // Saves the sold flag right away, apart from the sell button. Once it succeeds, the button
        // is hidden and mustDismiss makes onStart close this screen the next time it starts.
        markAsSoldButt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
                builder.setMessage("Are you sure you want to mark this item as Sold? You will not" +
                        " be able to change it later.")
                        .setTitle(R.string.app_name)
                        .setPositiveButton("Mark as Sold", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                Configurations.showHUD(ctx);
                                adObj.put(Configurations.ADS_IS_SOLD, true);
                                adObj.saveInBackground(new SaveCallback() {
                                    @Override
                                    public void done(ParseException e) {
                                        if (e == null) {
                                            // Kept so that a later Update from the sell button
                                            // writes isSold as true and does not clear it.
                                            isSold = true;
                                            Configurations.hideHUD();
                                            Configurations.simpleAlert("Your item has been marked " +
                                                            "as Sold! People can still find this " +
                                                            "article in the application until you delete it.",
                                                    ctx);
                                            markAsSoldButt.setVisibility(View.INVISIBLE);
                                            Configurations.mustDismiss = true;
                                        } else {
                                            Configurations.hideHUD();
                                            Configurations.simpleAlert(e.getMessage(), ctx);
                                        }
                                    }
                                });
                            }
                        })
                        .setNegativeButton("Cancel", null)
                        .setCancelable(false)
                        .setIcon(R.drawable.logo);

                AlertDialog dialog = builder.create();
                dialog.show();
            }
        });

        deleteItemButt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
                builder.setMessage("Are you sure you want to delete this article?")
                        .setTitle(R.string.app_name)
                        .setPositiveButton("Delete", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                Configurations.showHUD(ctx);
                                // Deletes the ad on the server and reports the result in an alert.
                                // The screen itself stays open.
                                adObj.deleteInBackground(new DeleteCallback() {
                                    @Override
                                    public void done(ParseException e) {
                                        if (e == null) {
                                            Configurations.hideHUD();
                                            Configurations.simpleAlert("Your item has been successfully deleted!", ctx);
                                        } else {
                                            Configurations.hideHUD();
                                            Configurations.simpleAlert(e.getMessage(), ctx);
                                        }
                                    }
                                });
                            }
                        })
                        .setNegativeButton("Cancel", null)
                        .setCancelable(false)
                        .setIcon(R.drawable.logo);

                AlertDialog dialog = builder.create();
                dialog.show();
            }
        });

        // Checks the required fields and builds every field of the ad. It saves once, then starts
        // the follower lookup and shows the success dialog at the same time.
        sellButt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //        GET CURRENT USER
                final ParseUser currentUser = ParseUser.getCurrentUser();

                // matches("") is true only for an empty string, so whitespace-only text passes.
                // category starts as "", so a category must be picked from the dialog. chosenLocation
                // is null without location permission or before the first fix.
                if (!adTitleTxt.getText().toString().matches("") && !adPriceTxt.getText().toString().matches("") &&
                        !descriptionTxt.getText().toString().matches("") && !category.matches("")
                        && Configurations.chosenLocation != null) {
                    Configurations.showHUD(ctx);
                    dismissKeyboard();

                    // A fresh empty list, used as the starting value of both the liked-by and the
                    // followed-by fields of a new ad.
                    List<Object> likedBy = new ArrayList<>();

                    // Only a new ad gets zeroed counters and flags. An edit keeps the stored
                    // likes, views, reported and featured values.
                    if (objectID == null) {
                        adObj.put(Configurations.ADS_LIKED_BY, likedBy);
                        adObj.put(Configurations.ADS_FOLLOWED_BY, likedBy);
                        adObj.put(Configurations.ADS_LIKES, 0);
                        adObj.put(Configurations.ADS_VIEWS, 0);
                        adObj.put(Configurations.ADS_IS_REPORTED, false);
                        adObj.put(Configurations.ADS_IS_FEATURED, false);
                    }
                    // The seller pointer is rewritten with the current user on every save, edits
                    // included.
                    adObj.put(Configurations.ADS_SELLER_POINTER, currentUser);
                    adObj.put(Configurations.ADS_TITLE, adTitleTxt.getText().toString());
                    adObj.put(Configurations.ADS_CATEGORY, category);
                    // The price field must hold a decimal int. For example, "12.5" or "3000000000"
                    // makes parseInt throw, and the user is asked for a whole number.
                    try {
                        adObj.put(Configurations.ADS_PRICE, Integer.parseInt(adPriceTxt.getText().toString()));
                    } catch (NumberFormatException e) {
                        Configurations.hideHUD();
                        Configurations.simpleAlert("Please insert the Price as a whole number.", ctx);
                        return;
                    }
                    adObj.put(Configurations.ADS_CURRENCY, Configurations.CURRENCY_CODE);
                    // chosenLocation is non-null here: the check above asks for a location.
                    adObj.put(Configurations.ADS_LOCATION, new ParseGeoPoint(Configurations.chosenLocation.getLatitude(),
                            Configurations.chosenLocation.getLongitude()));
                    adObj.put(Configurations.ADS_DESCRIPTION, descriptionTxt.getText().toString());
                    adObj.put(Configurations.ADS_IS_NEGOTIABLE, isNegotiable);
                    // Writes the flag loaded from the ad or set by Mark as Sold, so an update
                    // never sets a sold ad back to unsold.
                    adObj.put(Configurations.ADS_IS_SOLD, isSold);

//            KEYWORDS
                    String title = adTitleTxt.getText().toString().toLowerCase().replace(",", " ");
                    String description = descriptionTxt.getText().toString().toLowerCase().replace(",", " ");
                    List<String> keywords = new ArrayList<>();
                    String[] titleArray = title.split(" ");
                    String[] descriptionArray = description.split(" ");
                    // Appends the seller's full name split the same way, so searching a seller's
                    // name matches their ads.
                    String[] sellerArray = currentUser.getString(Configurations.USER_FULLNAME).toLowerCase().split(" ");
                    keywords.addAll(Arrays.asList(titleArray));
                    keywords.addAll(Arrays.asList(descriptionArray));
                    keywords.addAll(Arrays.asList(sellerArray));
                    Log.d("KEYWORDS", "\n" + keywords + "\n");
                    adObj.put(Configurations.ADS_KEYWORDS, keywords);

//                    SAVE PHOTOs IF ATTACHED
                    for (int i = 0; i < photoAttachedIDs.size(); i++) {
                        ImageView photo = photoButtons.get(photoAttachedIDs.get(i));
                        Configurations.saveParseImage(photo, adObj, "image" + (i+1));
                    }

                    // After the first save succeeds, the follower lookup and the success dialog
                    // start together. The HUD is hidden only by the lookup's callbacks.
                    adObj.saveInBackground(new SaveCallback() {
                        @Override
                        public void done(ParseException e) {
                            if (e == null) {
//                        ADD FOLLOWED BY
                                ParseQuery<ParseObject> query = ParseQuery.getQuery(Configurations.FOLLOW_CLASS_NAME);
                                query.whereEqualTo(Configurations.FOLLOW_IS_FOLLOWING, currentUser);
                                query.findInBackground(new FindCallback<ParseObject>() {
                                    @Override
                                    public void done(final List<ParseObject> objects, ParseException e) {
                                        if (e == null) {
                                            // With no matching rows there is nothing to add, so
                                            // the HUD is hidden and the first save stands as it
                                            // is.
                                            if (objects.size() != 0) {
                                                final List<Object> followedBy = adObj.getList(Configurations.ADS_FOLLOWED_BY);
                                                // A one-element array serves as a counter that the
                                                // anonymous callbacks can increase, since Java
                                                // captures only effectively final locals.
                                                final int[] fetched = {0};

                                                for (int i = 0; i < objects.size(); i++) {
                                                    objects.get(i).getParseObject(Configurations.FOLLOW_CURRENT_USER).fetchIfNeededInBackground(new GetCallback<ParseObject>() {
                                                        @Override
                                                        public void done(ParseObject object, ParseException e) {
                                                            if (e == null) {
                                                                // This local shadows the objectID field. It holds
                                                                // the id of the fetched user from the follow row,
                                                                // not the ad's id.
                                                                String objectID = object.getObjectId();
                                                                followedBy.add(objectID);

                                                                // Callbacks arrive in completion order, so the
                                                                // final save waits for the count of finished
                                                                // fetches to reach the number of rows.
                                                                if (++fetched[0] == objects.size()) {
//                                                        SAVE FOLLOWERS
                                                                    Configurations.hideHUD();

                                                                    adObj.put(Configurations.ADS_FOLLOWED_BY, followedBy);
                                                                    // A second save that stores only the collected ids.
                                                                    // It has no callback, so a failure here is not
                                                                    // reported.
                                                                    adObj.saveInBackground();
                                                                    Log.i(Configurations.TAG, "FOLLOWED BY: " + followedBy);
                                                                }
                                                            } else {
                                                                // A failed fetch shows its message and does not add
                                                                // to the fetched counter.
                                                                Configurations.hideHUD();
                                                                Configurations.simpleAlert(e.getMessage(), ctx);
                                                            }
                                                        }
                                                    });
                                                }
                                            } else {
                                                Configurations.hideHUD();
                                            }
                                        } else {
                                            Configurations.hideHUD();
                                            Configurations.simpleAlert(e.getMessage(), ctx);
                                        }
                                    }
                                });

                                // An ad that is not featured gets an offer to promote it, which
                                // opens IAPController. "No, Thanks" closes the screen. A featured
                                // ad gets a plain OK that closes it.
                                if (!isFeatured) {
                                    AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
                                    builder.setMessage("Congratulations, your article has been" +
                                            " published successfully!\nDo you want to Promote it to" +
                                            " increase the visibility of your Ad and sell it faster?")
                                            .setTitle(R.string.app_name)
                                            .setPositiveButton("Promote Ad", new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog, int id) {
                                                    Intent intent = new Intent(ctx, IAPController.class);
                                                    Bundle bundle = new Bundle();
                                                    bundle.putString("objectID", adObj.getObjectId());
                                                    intent.putExtras(bundle);
                                                    startActivity(intent);
                                                }
                                            })
                                            .setNegativeButton("No, Thanks", new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog, int id) {
                                                    finish();
                                                }
                                            })
                                            .setCancelable(false)
                                            .setIcon(R.drawable.logo);

                                    AlertDialog dialog = builder.create();
                                    dialog.show();
                                } else {
                                    AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
                                    builder.setMessage("Congratulations, your article has been" +
                                            " published successfully!")
                                            .setTitle(R.string.app_name)
                                            .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog, int id) {
                                                    finish();
                                                }
                                            })
                                            .setCancelable(false)
                                            .setIcon(R.drawable.logo);

                                    AlertDialog dialog = builder.create();
                                    dialog.show();
                                }
                            } else {
                                Configurations.hideHUD();
                                Configurations.simpleAlert(e.getMessage(), ctx);
                            }
                        }
                    });
                } else {
                    // Reached when the title, price, description or category is empty, or when
                    // chosenLocation is null.
                    Configurations.simpleAlert("Please make sure you have inserted the following" +
                            " information:\n• Title\n• Price\n• Description\n• Category\n• Location", ctx);
                }
            }
        });

        // Closes the screen without saving. Edits made to adObj but not yet saved are left unsent.
        dismissButt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    /**
     * Lets the user pick a source for the slot stored in photoID. Cancel leaves photoID as it is,
     * so the next result still goes to the last tapped slot.
     */
    void fireAlertForPhotos() {
        AlertDialog.Builder builder = new AlertDialog.Builder(ctx);

        CharSequence[] items = {
                "Take Photo",
                "Choose from gallery"
        };

        builder .setTitle("Select source")
                .setIcon(R.drawable.logo)
                .setItems(items, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case 0:
                                openCamera();
                                break;
                            case 1:
                                openGallery();
                                break;
                            default:
                                break;
                        }
                    }
                }).setNegativeButton("Cancel", null);
        AlertDialog alerta = builder.create();
        alerta.show();
    }

    /**
     * Loads image1 into slot 0 without checking, then each of image2 to image5 that exists into
     * its own slot. After each one it sets photoID and calls showPhotosInButtons. For an ad with
     * image1 and image2 the list ends as [0, 1], photoID is 1, and the third slot shows the add
     * button.
     */
    void showItemDetails() {
//        GET PHOTOS
        Configurations.getParseImage(photo1Butt, adObj, Configurations.ADS_IMAGE1);
        photoAttachedIDs.add(0);
        photoID = 0;
        showPhotosInButtons();
        if (adObj.getParseFile(Configurations.ADS_IMAGE2) != null) {
            Configurations.getParseImage(photo2Butt, adObj, Configurations.ADS_IMAGE2);
            photoAttachedIDs.add(1);
            photoID = 1;
            photo2Butt.setEnabled(true);
            showPhotosInButtons();
        }
        if (adObj.getParseFile(Configurations.ADS_IMAGE3) != null) {
            Configurations.getParseImage(photo3Butt, adObj, Configurations.ADS_IMAGE3);
            photoAttachedIDs.add(2);
            photoID = 2;
            photo3Butt.setEnabled(true);
            Log.i(Configurations.TAG, "photoID: " + photoID);
            showPhotosInButtons();
        }
        if (adObj.getParseFile(Configurations.ADS_IMAGE4) != null) {
            Configurations.getParseImage(photo4Butt, adObj, Configurations.ADS_IMAGE4);
            photoAttachedIDs.add(3);
            photoID = 3;
            photo4Butt.setEnabled(true);
            showPhotosInButtons();
        }
        if (adObj.getParseFile(Configurations.ADS_IMAGE5) != null) {
            Configurations.getParseImage(photo5Butt, adObj, Configurations.ADS_IMAGE5);
            photoAttachedIDs.add(4);
            photoID = 4;
            photo5Butt.setEnabled(true);
            showPhotosInButtons();
        }
        Log.i(Configurations.TAG, "PHOTO ATTACHED IDs - ON SHOW ITEM'S DETAILS: " + photoAttachedIDs);

//        GET TITLE
        adTitleTxt.setText(adObj.getString(Configurations.ADS_TITLE));

//        GET PRICE
        int price = adObj.getInt(Configurations.ADS_PRICE);
        adPriceTxt.setText(String.valueOf(price));

//        GET NEGOTIABLE
        isNegotiable = adObj.getBoolean(Configurations.ADS_IS_NEGOTIABLE);
        if (adObj.getBoolean(Configurations.ADS_IS_NEGOTIABLE)) {
            negotiableSwitch.setChecked(true);
        } else {
            negotiableSwitch.setChecked(false);
        }

//        GET DESCRIPTION
        descriptionTxt.setText(adObj.getString(Configurations.ADS_DESCRIPTION));

//        GET LOCATION
        ParseGeoPoint geoPoint = adObj.getParseGeoPoint(Configurations.ADS_LOCATION);
        Configurations.chosenLocation = new Location("provider");
        Configurations.chosenLocation.setLatitude(geoPoint.getLatitude());
        Configurations.chosenLocation.setLongitude(geoPoint.getLongitude());
        Log.i(Configurations.TAG, "CHOSEN LOCATION - ON SHOW AD INFO: " + Configurations.chosenLocation.getLatitude());
        // Shows the ad's stored place on the location button.
        setAdLocation();

//        GET CATEGORY
        category = adObj.getString(Configurations.ADS_CATEGORY);
        categoryButt.setText(category);

//        GET MARK AS SOLD
        isSold = adObj.getBoolean(Configurations.ADS_IS_SOLD);
        if (adObj.getBoolean(Configurations.ADS_IS_SOLD)) {
            markAsSoldButt.setVisibility(View.INVISIBLE);
        } else {
            markAsSoldButt.setVisibility(View.VISIBLE);
        }

//        GET FEATURED
        if (adObj.getBoolean(Configurations.ADS_IS_FEATURED)) {
            featureAdButt.setVisibility(View.INVISIBLE);
        } else {
            featureAdButt.setVisibility(View.VISIBLE);
        }

        deleteItemButt.setVisibility(View.VISIBLE);
    }

    /**
     * For photoID k from 0 to 3, if slot k + 1 has no photo yet, that slot gets the add-photo
     * image and white rounded background, and the slots from the second up to k + 1 are enabled.
     * With photoID 2 and [0, 1, 2], the fourth slot shows the add button. photoID 4 has no
     * following slot, and the first slot is never changed here.
     */
    void showPhotosInButtons() {
        Log.i(Configurations.TAG, "LAST PHOTO ID: " + photoID);

        switch (photoID) {
            case 0:
                if (!photoAttachedIDs.contains(photoID+1)) {
                    photo2Butt.setImageResource(R.drawable.add_photo_butt);
                    photo2Butt.setBackgroundResource(R.drawable.rounded_photo_butt_white);
                    photo2Butt.setEnabled(true);
                }
                break;
            case 1:
                if (!photoAttachedIDs.contains(photoID+1)) {
                    photo3Butt.setImageResource(R.drawable.add_photo_butt);
                    photo3Butt.setBackgroundResource(R.drawable.rounded_photo_butt_white);
                    photo2Butt.setEnabled(true);
                    photo3Butt.setEnabled(true);
                }
                break;
            case 2:
                if (!photoAttachedIDs.contains(photoID+1)) {
                    photo4Butt.setImageResource(R.drawable.add_photo_butt);
                    photo4Butt.setBackgroundResource(R.drawable.rounded_photo_butt_white);
                    photo2Butt.setEnabled(true);
                    photo3Butt.setEnabled(true);
                    photo4Butt.setEnabled(true);
                }
                break;
            case 3:
                if (!photoAttachedIDs.contains(photoID+1)) {
                    photo5Butt.setImageResource(R.drawable.add_photo_butt);
                    photo5Butt.setBackgroundResource(R.drawable.rounded_photo_butt_white);
                    photo2Butt.setEnabled(true);
                    photo3Butt.setEnabled(true);
                    photo4Butt.setEnabled(true);
                    photo5Butt.setEnabled(true);
                }
                break;
            default:
                break;
        }
    }

    //    GET CURRENT LOCATION
    @SuppressLint("SetTextI18n")
    protected void getCurrentLocation() {
//        create class object
        Criteria criteria = new Criteria();

//        get the best provider Network or GPS or All in one
        criteria.setAccuracy(Criteria.ACCURACY_LOW);
        // Low accuracy and low power let getBestProvider choose a cheaper provider when one is
        // enabled. Altitude and bearing are not needed.
        criteria.setPowerRequirement(Criteria.POWER_LOW);
        criteria.setAltitudeRequired(false);
        criteria.setBearingRequired(false);
        locationManager = (LocationManager) this.getSystemService(Context.LOCATION_SERVICE);
        // Because enabledOnly is true, only enabled providers are considered, and the result is
        // null when none is enabled.
        String provider = locationManager.getBestProvider(criteria, true);

        // Without location permission this returns silently. This screen never requests the
        // permission, and chosenLocation stays null, so the sell check fails until a location is
        // set.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                && ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {

            return;
        }
        // No enabled provider (location services off): the same fallback as a missing fix.
        if (provider == null) {
            onLocationChanged((Location) null);
            return;
        }
        // The last known fix may be stale. When it is null, a live update is requested instead.
        adLocation = locationManager.getLastKnownLocation(provider);

        if (adLocation != null) {
            setAdLocation();
        } else {
            // Asks for updates every 1000 ms with no minimum distance. onLocationChanged removes
            // them after the first fix, so this works as a one-shot request.
            locationManager.requestLocationUpdates(provider, 1000, 0, this);
        }
    }

    /**
     * Called by the location manager and also directly with null when no provider is enabled.
     * locationManager is always set by getCurrentLocation before either call.
     */
    @SuppressLint("SetTextI18n")
    @Override
    public void onLocationChanged(Location location) {
//        stop if no location permission is granted
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                && ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        // Stops further updates, so only the first fix is used.
        locationManager.removeUpdates(this);
        adLocation = location;

        if (this.adLocation != null) {
            setAdLocation();
        } else {
            // With no fix the ad falls back to the default coordinates, and an alert tells the
            // user how to enable location.
            setDefaultLocation();
            Configurations.simpleAlert("We can not obtain your location. Go to Settings, search " +
                    "Beldadex and enable the Location service, so you can see ads near you. " +
                    "Otherwise, the application will display advertisements for New York, USA", ctx);
        }
    }

    //    LOCATION SERVICES
    @Override
    public void onProviderEnabled(String provider) {
    }

    /**
     * These callbacks are required by LocationListener and do nothing here.
     */
    @Override
    public void onProviderDisabled(String provider) {
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    /**
     * Sets chosenLocation to Configurations.DEFAULT_LOCATION. The button's label is a fixed
     * string, not one derived from those coordinates.
     */
    @SuppressLint("SetTextI18n")
    void setDefaultLocation() {
//        SET DEFAULT LOCATION TO NEW YORK
        Configurations.chosenLocation = new Location("provider");
        Configurations.chosenLocation.setLatitude(Configurations.DEFAULT_LOCATION.latitude);
        Configurations.chosenLocation.setLongitude(Configurations.DEFAULT_LOCATION.longitude);

        locationButt.setText("New York, USA");
        Log.i(Configurations.TAG, "DEF LOCATION LATITUDE: " + Configurations.chosenLocation.getLatitude());
    }

    /**
     * When chosenLocation is null it is first filled from adLocation, which must then be non-null;
     * every caller shown here makes sure of that. The shared point is reverse-geocoded to one
     * address and shown as "locality, country". No geocoder, no address or an IOException all show
     * the same alert and leave the button text as it was.
     */
    void setAdLocation() {
        if (Configurations.chosenLocation == null) {
            Configurations.chosenLocation = new Location("provider");
            Configurations.chosenLocation.setLatitude(adLocation.getLatitude());
            Configurations.chosenLocation.setLongitude(adLocation.getLongitude());
        }
        Log.i(Configurations.TAG, "CHOSEN LOCATION - on set ad location: " + Configurations.chosenLocation.getLatitude());

        try {
            Geocoder geocoder = new Geocoder(ctx, Locale.getDefault());
            List<Address> addresses = geocoder.getFromLocation(Configurations.chosenLocation.getLatitude(),
                    Configurations.chosenLocation.getLongitude(), 1);
            if (Geocoder.isPresent()) {
                if (addresses != null && !addresses.isEmpty()) {
                    Address returnedAdress = addresses.get(0);

                    String locationName = returnedAdress.getLocality() + ", " + returnedAdress.getCountryName();

                    locationButt.setText(locationName);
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

//    CAMERA
    public void openCamera() {
        // The camera writes the full-size image to a fixed external-storage file exposed through a
        // FileProvider URI with authority package name + ".provider". Each capture overwrites the
        // previous file.
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

        file = new File(Environment.getExternalStorageDirectory(), "image.jpg");
        imageURI = FileProvider.getUriForFile(getApplicationContext(), getPackageName() + ".provider", file);

        intent.putExtra(MediaStore.EXTRA_OUTPUT, imageURI);
        startActivityForResult(intent, CAMERA);
    }

//    GALLERY
    public void openGallery() {
        Intent i = new Intent();
        i.setType("image/*");
        i.setAction(Intent.ACTION_GET_CONTENT);

        startActivityForResult(Intent.createChooser(i, "Select image"), GALLERY);
    }

    /**
     * Ignores cancelled results. A camera photo is decoded from file and rotated by its EXIF
     * orientation: ORIENTATION_ROTATE_90 gives rotate 90, which swaps width and height. A gallery
     * pick is read from its Uri. Either bitmap is passed through
     * Configurations.scaleBitmapToMaxSize with 600 and placed in slot photoID.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (resultCode == RESULT_OK) {
            Bitmap bitmap = null;

            if (requestCode == CAMERA) {
                try {
                    ExifInterface exif = new ExifInterface(file.getPath());
                    int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
                    int rotate = 0;

                    if (orientation == ExifInterface.ORIENTATION_ROTATE_90) {
                        rotate = 90;
                    } else if (orientation == ExifInterface.ORIENTATION_ROTATE_180) {
                        rotate = 180;
                    } else if (orientation == ExifInterface.ORIENTATION_ROTATE_270) {
                        rotate = 270;
                    }

                    Log.i("log-", "ORIENTATION: " + orientation);

                    Matrix matrix = new Matrix();
                    matrix.postRotate(rotate);

                    Bitmap bitmapAux = BitmapFactory.decodeFile(file.getPath());
                    // decodeFile returns null rather than throwing, so this turns a failed decode
                    // into the catch below. bitmap then stays null and the method returns.
                    if (bitmapAux == null) throw new IOException("The photo can not be decoded");
                    bitmap = Bitmap.createBitmap(bitmapAux, 0, 0, bitmapAux.getWidth(), bitmapAux.getHeight(), matrix, true);
                } catch (IOException | OutOfMemoryError e) {
                    Log.i("log-", e.getMessage());
                }
            } else if (requestCode == GALLERY) {
                try {
                    bitmap = MediaStore.Images.Media.getBitmap(getApplicationContext().getContentResolver(), data.getData());
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            // Any failed decode or read ends here, leaving the slots and photoAttachedIDs
            // unchanged.
            if (bitmap == null) return;
            bitmap = Configurations.scaleBitmapToMaxSize(600, bitmap);

            if (photoID == 0) {
                isFirstPhoto = false;
            }
            Log.i(Configurations.TAG, "IS FIRST PHOTO 2: " + isFirstPhoto);
            // showPhotosInButtons runs before photoID is recorded below. It only checks whether
            // slot photoID + 1 is attached, so the order makes no difference.
            switch (photoID) {
                case 0:
                    photo1Butt.setImageBitmap(bitmap);
                    showPhotosInButtons();
                    break;
                case 1:
                    photo2Butt.setImageBitmap(bitmap);
                    showPhotosInButtons();
                    break;
                case 2:
                    photo3Butt.setImageBitmap(bitmap);
                    showPhotosInButtons();
                    break;
                case 3:
                    photo4Butt.setImageBitmap(bitmap);
                    showPhotosInButtons();
                    break;
                case 4:
                    photo5Butt.setImageBitmap(bitmap);
                    showPhotosInButtons();
                    break;
                default:
                    break;
            }

            // A slot that already holds a photo keeps its position in the list: with [1, 0] and
            // photoID 0, the entry at position 1 is removed and inserted again there.
            if (photoAttachedIDs.contains(photoID)) {
                int position = photoAttachedIDs.indexOf(photoID);
                photoAttachedIDs.remove(position);
                photoAttachedIDs.add(position, photoID);
            } else {
                photoAttachedIDs.add(photoID);
            }
            Log.i(Configurations.TAG, "PHOTO ATTACHED ID's: " + photoAttachedIDs);
        }
    }

    /**
     * Hides the soft keyboard for each of the three text fields before a dialog, another screen or
     * the save HUD appears.
     */
    void dismissKeyboard() {
        InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        inputManager.hideSoftInputFromWindow(adTitleTxt.getWindowToken(), 0);
        inputManager.hideSoftInputFromWindow(adPriceTxt.getWindowToken(), 0);
        inputManager.hideSoftInputFromWindow(descriptionTxt.getWindowToken(), 0);
    }
}
