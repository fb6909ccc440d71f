/*
 * Application subclass and static toolbox shared by the app's screens. onCreate connects the Parse
 * SDK, turns on automatic guest users, and loads the preferences and three typefaces into static
 * fields. Activities can therefore read prefs and the fonts only after it has run. The static
 * filter and flag fields are plain mutable globals that screens write and read to pass state to
 * each other. The constant strings name the Parse classes and keys used in queries. The helpers
 * cover a single blocking progress dialog, alerts, image upload and download, relative date and
 * number formatting, push requests and interstitial ads.
 */
package beldadex.solutions.com.usca;

import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.maps.model.LatLng;
import com.parse.FunctionCallback;
import com.parse.GetDataCallback;
import com.parse.Parse;
import com.parse.ParseCloud;
import com.parse.ParseException;
import com.parse.ParseFile;
import com.parse.ParseObject;
import com.parse.ParseUser;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

/**
 * The app's Application and shared class: connects to Parse, loads the fonts and preferences, and
 * holds the Parse keys, the shared filter state and the helpers that every screen uses.
 */
public class Configurations extends Application {

    public static String TAG = "log-";

    // APP SETTINGS
    // --------------------------------------------
    public static String MAIN_COLOR = "#2E7D32";
    public static String LIGHT_GREY = "#EEEEEE";
    public static String CURRENCY_CODE = "$";
    // New York, USA: Home and SellEditStuff show this label for it.
    public static LatLng DEFAULT_LOCATION = new LatLng(40.7128, -74.0060);
    public static String ADMOB_INTERSTITIAL_ID = "ca-app-pub-interstitial";
    public static String[] categoriesArray = {
            "Home & Garden",
            "Home appliances",
            "Pets Stuff",
            "Kids Stuff",
            "Cinema & Books",
            "Sports & Leisure",
            "Real estate",
            "Electronics",
            "Vehicles",
            "Fashion"
    };

    // SHARED STATE
    // --------------------------------------------
    public static String selectedCategory = "";
    public static String sortBy = "Newest";
    public static int priceFrom = 0;
    public static int priceTo = 0;
    /**
     * Distance in kilometres, 50 until a screen changes it.
     */
    public static int distanceInKm = 50;
    /**
     * Null until a location is chosen, so readers must handle null.
     */
    public static android.location.Location chosenLocation = null;
    public static boolean noReload = false;
    public static boolean mustDismiss = false;
    /**
     * Mirrors the "allowPush" preference; Settings updates both at the same time.
     */
    public static boolean allowPush = false;
    /**
     * A static list, so its bitmaps outlive any one activity and stay until a screen clears them.
     */
    public static List<Bitmap> photosArray = new ArrayList<>();
    /**
     * Null until onCreate runs, and set only there.
     */
    public static SharedPreferences prefs;
    /**
     * Loaded once from assets in onCreate and reused by each setTypeface call.
     */
    public static Typeface osRegular, osSemibold, osBold;

    // USER CLASS
    public static String USER_CLASS_NAME = "_User";
    public static String USER_USERNAME = "username";
    public static String USER_FULLNAME = "fullName";
    public static String USER_AVATAR = "avatar";
    public static String USER_BIO = "bio";
    public static String USER_EMAIL_VERIFIED = "emailVerified";
    /**
     * A list of strings, which Intro saves as an empty list at sign-up.
     */
    public static String USER_HAS_BLOCKED = "hasBlocked";

    // ADS CLASS
    public static String ADS_CLASS_NAME = "Ads";
    public static String ADS_SELLER_POINTER = "sellerPointer";
    public static String ADS_TITLE = "title";
    public static String ADS_DESCRIPTION = "description";
    public static String ADS_CATEGORY = "category";
    public static String ADS_PRICE = "price";
    public static String ADS_CURRENCY = "currency";
    public static String ADS_IS_NEGOTIABLE = "isNegotiable";
    public static String ADS_LOCATION = "location";
    public static String ADS_KEYWORDS = "keywords";
    public static String ADS_IMAGE1 = "image1";
    public static String ADS_IMAGE2 = "image2";
    public static String ADS_IMAGE3 = "image3";
    public static String ADS_IMAGE4 = "image4";
    public static String ADS_IMAGE5 = "image5";
    public static String ADS_LIKES = "likes";
    /**
     * Holds user objectIds; AccountTest marks an ad as liked by putting one id in it.
     */
    public static String ADS_LIKED_BY = "likedBy";
    public static String ADS_VIEWS = "views";
    public static String ADS_FOLLOWED_BY = "followedBy";
    public static String ADS_IS_SOLD = "isSold";
    public static String ADS_IS_FEATURED = "isFeatured";
    public static String ADS_IS_REPORTED = "isReported";
    /**
     * createdAt is set by Parse itself when a row is first saved, and is used here for ordering.
     */
    public static String ADS_CREATED_AT = "createdAt";

    // CHATS CLASS
    public static String CHATS_CLASS_NAME = "Chats";
    public static String CHATS_ID = "chatID";
    public static String CHATS_SENDER = "sender";
    public static String CHATS_RECEIVER = "receiver";
    public static String CHATS_AD_POINTER = "adPointer";
    public static String CHATS_LAST_MESSAGE = "lastMessage";
    public static String CHATS_CREATED_AT = "createdAt";

    // MESSAGES CLASS
    public static String MESSAGES_CLASS_NAME = "Messages";
    public static String MESSAGES_MESSAGE_ID = "messageID";
    public static String MESSAGES_SENDER = "sender";
    public static String MESSAGES_RECEIVER = "receiver";
    public static String MESSAGES_AD_POINTER = "adPointer";
    public static String MESSAGES_MESSAGE = "message";
    public static String MESSAGES_IMAGE = "image";
    public static String MESSAGES_CREATED_AT = "createdAt";

    // FOLLOW CLASS
    public static String FOLLOW_CLASS_NAME = "Follow";
    public static String FOLLOW_CURRENT_USER = "currentUser";
    public static String FOLLOW_IS_FOLLOWING = "isFollowing";

    // NOTIFICATIONS CLASS
    public static String NOTIFICATIONS_CLASS_NAME = "Notifications";
    public static String NOTIFICATIONS_CURRENT_USER = "currentUser";
    public static String NOTIFICATIONS_OTHER_USER = "otherUser";
    public static String NOTIFICATIONS_TEXT = "text";
    public static String NOTIFICATIONS_CREATED_AT = "createdAt";

    // COMMENTS CLASS
    public static String COMMENTS_CLASS_NAME = "Comments";
    public static String COMMENTS_AD_POINTER = "adPointer";
    public static String COMMENTS_USER_POINTER = "userPointer";
    public static String COMMENTS_COMMENT = "comment";
    public static String COMMENTS_CREATED_AT = "createdAt";


    @Override
    public void onCreate() {
        super.onCreate();

        // The server and its keys are settings in strings.xml that point at this machine.
        Parse.initialize(new Parse.Configuration.Builder(this)
                .applicationId(getString(R.string.parse_app_id))
                .clientKey(getString(R.string.parse_client_key))
                .server(getString(R.string.parse_server_url))
                .build());
        // A guest is an automatic user whose objectId stays null until signup or login.
        ParseUser.enableAutomaticUser();

        // Must be set before any activity starts, because Settings reads it without a null check.
        prefs = PreferenceManager.getDefaultSharedPreferences(this);

        // The font files must exist under assets/fonts, because createFromAsset throws when one is
        // missing.
        osRegular = Typeface.createFromAsset(getAssets(), "fonts/OpenSans-Regular.ttf");
        osSemibold = Typeface.createFromAsset(getAssets(), "fonts/OpenSans-Semibold.ttf");
        osBold = Typeface.createFromAsset(getAssets(), "fonts/OpenSans-Bold.ttf");
    }


    // HUD
    // --------------------------------------------
    static AlertDialog hud;

    public static void showHUD(Context ctx) {
        // Dismisses any HUD still up first, so overlapping calls leave one dialog instead of
        // stacking them. Each showHUD is paired with a hideHUD in the matching callback.
        hideHUD();
        // Not cancelable, so the back key cannot close it and only hideHUD removes it.
        hud = new AlertDialog.Builder(ctx)
                .setView(new ProgressBar(ctx))
                .setCancelable(false)
                .create();
        hud.show();
    }

    public static void hideHUD() {
        // Does nothing when no HUD is up, so callbacks can call it whatever the outcome.
        if (hud != null && hud.isShowing()) hud.dismiss();
        hud = null;
    }


    // ALERTS
    // --------------------------------------------
    public static void simpleAlert(String mess, Context ctx) {
        // The OK button has a null listener, so it only closes the dialog.
        new AlertDialog.Builder(ctx)
                .setTitle(R.string.app_name)
                .setMessage(mess)
                .setIcon(R.drawable.logo)
                .setPositiveButton("OK", null)
                .show();
    }

    public static void loginAlert(String mess, final Context ctx) {
        new AlertDialog.Builder(ctx)
                .setTitle(R.string.app_name)
                .setMessage(mess)
                .setIcon(R.drawable.logo)
                .setPositiveButton("Login", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Intro finishes itself on success and returns to the screen below, so
                        // nothing here waits for a result.
                        ctx.startActivity(new Intent(ctx, Intro.class));
                    }
                })
                .setNegativeButton("Cancel", null)
                .show();
    }


    // PARSE IMAGES
    // --------------------------------------------
    public static void getParseImage(final ImageView imgView, ParseObject parseObj, String key) {
        // A missing file returns at once, leaving the view with whatever image it already had.
        ParseFile fileObject = parseObj.getParseFile(key);
        if (fileObject == null) return;
        fileObject.getDataInBackground(new GetDataCallback() {
            public void done(byte[] data, ParseException error) {
                // A decoding failure gives a null bitmap, which is ignored; only a ParseException
                // is logged.
                if (error == null && data != null) {
                    Bitmap bmp = BitmapFactory.decodeByteArray(data, 0, data.length);
                    if (bmp != null) imgView.setImageBitmap(bmp);
                } else if (error != null) Log.i(TAG, error.getMessage());
            }
        });
    }

    public static void saveParseImage(ImageView imgView, ParseObject parseObj, String key) {
        // The view must hold a BitmapDrawable. Any other drawable makes the cast throw
        // ClassCastException, and a null drawable throws NullPointerException at getBitmap.
        Bitmap bitmap = ((BitmapDrawable) imgView.getDrawable()).getBitmap();
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 80, stream);
        // Only puts an unsaved JPEG at quality 80 on the object; the upload happens when the
        // caller saves parseObj.
        parseObj.put(key, new ParseFile("image.jpg", stream.toByteArray()));
    }

    public static Bitmap scaleBitmapToMaxSize(int maxSize, Bitmap bm) {
        int width = bm.getWidth();
        int height = bm.getHeight();
        // An image already within the box is returned as the same object, not a copy.
        if (width <= maxSize && height <= maxSize) return bm;
        // Example: 4000x3000 with maxSize 1000 gives ratio 1.333, so width 1000 and height
        // round(750) = 750. A 3000x4000 portrait gives height 1000 and width 750. A square takes
        // the else branch and gets maxSize on both sides.
        float ratio = (float) width / (float) height;
        if (ratio > 1) {
            width = maxSize;
            height = Math.round(maxSize / ratio);
        } else {
            height = maxSize;
            width = Math.round(maxSize * ratio);
        }
        return Bitmap.createScaledBitmap(bm, width, height, true);
    }

    // A content Uri of the bitmap, saved as a JPEG in the cache, that another app can read.
    public static Uri getImageUri(Bitmap inImage, Context ctx) {
        // The name in the cache dir is fixed, so each call overwrites the previous shared image.
        File file = new File(ctx.getCacheDir(), "shared_image.jpg");
        try (FileOutputStream out = new FileOutputStream(file)) {
            inImage.compress(Bitmap.CompressFormat.JPEG, 100, out);
        } catch (IOException e) {
            Log.i(TAG, e.getMessage());
        }
        // The authority, package name plus ".provider", must match a FileProvider declared in the
        // manifest that covers the cache dir, otherwise getUriForFile throws
        // IllegalArgumentException.
        return FileProvider.getUriForFile(ctx, ctx.getPackageName() + ".provider", file);
    }


    // FORMATTING
    // --------------------------------------------
    public static String timeAgoSinceDate(Date date) {
        // Future dates clamp to 0 seconds and end at "just now".
        long seconds = Math.max(0, (new Date().getTime() - date.getTime()) / 1000);
        // Units run largest first, and the first nonzero count wins. 90 seconds gives 90/60 = 1,
        // so "1 minute ago". 259200 seconds is 0 at the year and month units and 3 at the day
        // unit, so "3 days ago". A month counts as 30 days and a year as 365.
        long[] units = {60 * 60 * 24 * 365, 60 * 60 * 24 * 30, 60 * 60 * 24, 60 * 60, 60, 1};
        String[] names = {"year", "month", "day", "hour", "minute", "second"};
        for (int i = 0; i < units.length; i++) {
            long count = seconds / units[i];
            if (count > 0) return count + " " + names[i] + (count == 1 ? "" : "s") + " ago";
        }
        // Reached only when seconds is 0, because the 1-second unit catches every positive value.
        return "just now";
    }

    public static String roundLargeNumber(int number) {
        // Negative numbers also take this branch and print unchanged.
        if (number < 1000) return String.valueOf(number);
        // Locale.ENGLISH keeps a dot as the decimal point: 1500 gives "1.5K", and 2500000 goes on
        // to give "2.5M".
        if (number < 1000000) return String.format(Locale.ENGLISH, "%.1fK", number / 1000.0);
        return String.format(Locale.ENGLISH, "%.1fM", number / 1000000.0);
    }


    // PUSH NOTIFICATIONS
    // --------------------------------------------
    // Pushes the text to the user's installations and keeps it as a row of their notifications.
    public static void sendPushNotification(final String text, ParseUser user, final Context ctx) {
        // The target user goes to the pushAndroid cloud function by objectId, with the text as
        // data.
        HashMap<String, Object> params = new HashMap<>();
        params.put("someKey", user.getObjectId());
        params.put("data", text);
        ParseCloud.callFunctionInBackground("pushAndroid", params, new FunctionCallback<Object>() {
            public void done(Object success, ParseException e) {
                if (e == null) Log.i(TAG, "PUSH SENT: " + text);
                else Log.i(TAG, e.getMessage());
            }
        });

        // The notification row is saved whatever the push result. saveInBackground has no
        // callback, so a failed save is not reported.
        ParseObject nObj = new ParseObject(NOTIFICATIONS_CLASS_NAME);
        nObj.put(NOTIFICATIONS_CURRENT_USER, ParseUser.getCurrentUser());
        nObj.put(NOTIFICATIONS_OTHER_USER, user);
        nObj.put(NOTIFICATIONS_TEXT, text);
        nObj.saveInBackground();
    }


    // ADMOB
    // --------------------------------------------
    public static void showAdMobInterstital(Context ctx) {
        // A new ad object on each call. The final local lets the listener show the same object
        // once it has loaded.
        final InterstitialAd interstitialAd = new InterstitialAd(ctx);
        interstitialAd.setAdUnitId(ADMOB_INTERSTITIAL_ID);
        interstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                // Shows as soon as loading finishes. If loading fails, nothing is shown and
                // nothing is reported.
                interstitialAd.show();
            }
        });
        interstitialAd.loadAd(new AdRequest.Builder().build());
    }
}
