/*
 * Shows a user's profile, given that user's objectId in the "userID" intent extra: name, verified
 * state, bio, avatar and a two-column grid of ads. The user object is fetched first. Only when
 * that fetch succeeds are the header filled, the first ad query run and the tab, follow and
 * options buttons wired, so those stay inert after a failed fetch. The isSelling and isLiked flags
 * pick which ads queryAds loads into the shared adsArray, which the grid adapter and item click
 * listener then read. Follow, block and report actions write back through Parse.
 */
package beldadex.solutions.com.usca;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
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

import com.parse.DeleteCallback;
import com.parse.FindCallback;
import com.parse.FunctionCallback;
import com.parse.GetCallback;
import com.parse.ParseCloud;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;
import com.parse.SaveCallback;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Objects;

public class UserProfile extends AppCompatActivity {

    /**
     * Kept as a field so the anonymous listeners and callbacks below can pass the activity where a
     * Context is needed, because inside them this refers to the listener.
     */
    Context ctx = this;
    TextView fullnameTxt, bioTxt, noResultsTxt, verifiedTxt;
    Button sellingButt, soldButt, likedButt, backButt, followButt, optionsButt;
    GridView adsGridView;
    RelativeLayout blockedLayout;
    CircleImageView avatarImg;

    /**
     * Starts as a reference holding only the objectId and gains its fields once onCreate's fetch
     * completes; showUserInfo, queryAds and the listeners that read its fields are reached only
     * from that callback.
     */
    ParseUser userObj;

    /**
     * Current ad results, replaced on each queryAds run; the grid adapter and the item click
     * listener index into this field, so they follow each new assignment.
     */
    List<ParseObject> adsArray;
    /**
     * Together these choose the tab: isSelling true with isLiked false is Selling (this user's
     * unsold ads), both false is Sold, and isSelling false with isLiked true is Liked; every tab
     * listener sets both flags.
     */
    boolean isSelling = true;
    boolean isLiked = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.user_profile);
        super.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        // HIDE ACTION BAR.
        Objects.requireNonNull(getSupportActionBar()).hide();

        fullnameTxt = findViewById(R.id.upFullnameTxt);
        fullnameTxt.setTypeface(Configurations.osBold);

        avatarImg = findViewById(R.id.upAvatarImg);

        verifiedTxt = findViewById(R.id.upVerifiedTxt);
        verifiedTxt.setTypeface(Configurations.osRegular);

        bioTxt = findViewById(R.id.upBioTxt);
        bioTxt.setTypeface(Configurations.osRegular);

        sellingButt = findViewById(R.id.upSellingButt);
        sellingButt.setTypeface(Configurations.osRegular);

        soldButt = findViewById(R.id.upSoldButt);
        soldButt.setTypeface(Configurations.osRegular);

        likedButt = findViewById(R.id.upLikedButt);
        likedButt.setTypeface(Configurations.osRegular);

        noResultsTxt = findViewById(R.id.upNoResultsTxt);

        adsGridView = findViewById(R.id.upAdsGridView);

        backButt = findViewById(R.id.upBackButt);

        followButt = findViewById(R.id.upFollowButt);
        followButt.setTypeface(Configurations.osRegular);

        blockedLayout = findViewById(R.id.upBlockedLayout);

        optionsButt = findViewById(R.id.upOptionsButt);

        // RETRIEVE THE USER'S INFORMATION FROM OBJECTID.
        String uID = getIntent().getExtras().getString("userID");

        // createWithoutData builds a user reference with only the objectId set;
        // fetchIfNeededInBackground loads its fields in the background and calls done with the
        // result, so userObj fields may only be read from there on.
        userObj = (ParseUser) ParseObject.createWithoutData(Configurations.USER_CLASS_NAME, uID);
        userObj.fetchIfNeededInBackground(new GetCallback<ParseUser>() {
            @Override
            public void done(ParseUser object, ParseException e) {
            // On failure the trace is printed and an alert is shown, and none of the tab, follow
            // or options listeners are attached, so those buttons do nothing; the back button is
            // wired outside this callback and still works.
            if (e == null) {

            // SHOW THE USER'S INFORMATION.
            showUserInfo();
            // The Selling tab loads first, since the flags start as isSelling true and isLiked
            // false.
            queryAds();

            sellingButt.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Each tab listener sets both flags, moves the underline drawable to its own
                    // button, clears the other two and reruns queryAds with the new filter.
                    isSelling = true;
                    isLiked = false;

                    sellingButt.setBackgroundResource(R.drawable.underline);
                    soldButt.setBackgroundResource(R.drawable.null_image);
                    likedButt.setBackgroundResource(R.drawable.null_image);

                    queryAds();
                }
            });

            soldButt.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    isSelling = false;
                    isLiked = false;

                    soldButt.setBackgroundResource(R.drawable.underline);
                    sellingButt.setBackgroundResource(R.drawable.null_image);
                    likedButt.setBackgroundResource(R.drawable.null_image);

                    queryAds();
                }
            });

            likedButt.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    isSelling = false;
                    isLiked = true;

                    likedButt.setBackgroundResource(R.drawable.underline);
                    sellingButt.setBackgroundResource(R.drawable.null_image);
                    soldButt.setBackgroundResource(R.drawable.null_image);

                    queryAds();
                }
            });

            followButt.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    final ParseUser currentUser = ParseUser.getCurrentUser();
                    // The button label is the follow state: showUserInfo and the callbacks below
                    // set it to "Follow" or "Following", and matches needs the whole text to equal
                    // "Follow", so any other label takes the unfollow branch.
                    if (followButt.getText().toString().matches("Follow")) {    // FOLLOW USER.

                        // Following creates one Follow row that links the current user to the
                        // profile user.
                        ParseObject followObj = new ParseObject(Configurations.FOLLOW_CLASS_NAME);
                        followObj.put(Configurations.FOLLOW_CURRENT_USER, currentUser);
                        followObj.put(Configurations.FOLLOW_IS_FOLLOWING, userObj);
                        followObj.saveInBackground(new SaveCallback() {
                            @SuppressLint("SetTextI18n")
                            @Override
                            public void done(ParseException e) {
                                // The button switches to the "Following" style only after the row
                                // is saved, so a failed save leaves "Follow" and the same tap can
                                // be tried again.
                                if (e == null) {
                                    // UPDATE THE BUTTON.
                                    followButt.setBackgroundTintList(ColorStateList.valueOf(Color.WHITE));
                                    followButt.setText("Following");
                                    followButt.setTextColor(Color.parseColor(Configurations.MAIN_COLOR));

                                    // ...and send Push Notification.
                                    Configurations.sendPushNotification(currentUser.getString(Configurations.USER_FULLNAME) + " started to follow you", userObj, ctx);

                                    // Add current User's ID into ads - at FOLLOWED_BY column with all Ads for the user.
                                    ParseQuery<ParseObject> adsQuery = ParseQuery.getQuery(Configurations.ADS_CLASS_NAME);
                                    adsQuery.whereEqualTo(Configurations.ADS_SELLER_POINTER, userObj);
                                    // Appends the current user's objectId to the followed-by list
                                    // of every ad whose seller is this user, saving each ad
                                    // separately without waiting on the saves.
                                    adsQuery.findInBackground(new FindCallback<ParseObject>() {
                                        @Override
                                        public void done(List<ParseObject> adsArray, ParseException e) {
                                            if (e == null) {
                                                for (int i = 0; i < adsArray.size(); i++) {
                                                    ParseObject adObj = adsArray.get(i);
                                                    List<String> follArray = adObj.getList(Configurations.ADS_FOLLOWED_BY);
                                                    follArray.add(currentUser.getObjectId());

                                                    adObj.put(Configurations.ADS_FOLLOWED_BY, follArray);
                                                    adObj.saveInBackground();
                                                }
                                            } else {
                                                Configurations.simpleAlert(e.getMessage(), ctx);
                                            }
                                        }
                                    });
                                } else {
                                    Configurations.simpleAlert(e.getMessage(), ctx);
                                }
                            }
                        });

                    } else {    // UNFOLLOW USER.

                        // Unfollowing matches every Follow row pairing the current user with this
                        // user and deletes them all in one call; the button returns to "Follow"
                        // only after the delete succeeds.
                        ParseQuery<ParseObject> unfollowQuery = ParseQuery.getQuery(Configurations.FOLLOW_CLASS_NAME);
                        unfollowQuery.whereEqualTo(Configurations.FOLLOW_IS_FOLLOWING, userObj);
                        unfollowQuery.whereEqualTo(Configurations.FOLLOW_CURRENT_USER, currentUser);
                        unfollowQuery.findInBackground(new FindCallback<ParseObject>() {
                            @Override
                            public void done(List<ParseObject> objects, ParseException e) {
                                if (e == null) {
                                    // Delete the follow objects in background (none if already gone)...
                                    ParseObject.deleteAllInBackground(objects, new DeleteCallback() {
                                        @SuppressLint("SetTextI18n")
                                        @Override
                                        public void done(ParseException e) {
                                            if (e == null) {
                                                // UPDATE THE BUTTON.
                                                followButt.setBackgroundTintList(ColorStateList.valueOf(Color.parseColor(Configurations.MAIN_COLOR)));
                                                followButt.setText("Follow");
                                                followButt.setTextColor(Color.WHITE);

                                                // Remove current User's ID from ads - at FOLLOWED_BY column with all Ads for the user.
                                                ParseQuery<ParseObject> adsQuery = ParseQuery.getQuery(Configurations.ADS_CLASS_NAME);
                                                adsQuery.whereEqualTo(Configurations.ADS_SELLER_POINTER, userObj);
                                                adsQuery.findInBackground(new FindCallback<ParseObject>() {
                                                    @Override
                                                    public void done(List<ParseObject> adsArray, ParseException e) {
                                                        if (e == null) {
                                                            for (int i = 0; i < adsArray.size(); i++) {
                                                                ParseObject adObj = adsArray.get(i);
                                                                List<String> follArray = adObj.getList(Configurations.ADS_FOLLOWED_BY);
                                                                // With a String argument this is
                                                                // List.remove(Object), which drops only the first
                                                                // equal entry; e.g. removing a from [a, b, a] gives
                                                                // [b, a].
                                                                follArray.remove(currentUser.getObjectId());

                                                                adObj.put(Configurations.ADS_FOLLOWED_BY, follArray);
                                                                adObj.saveInBackground();
                                                            }
                                                        } else {
                                                            Configurations.simpleAlert(e.getMessage(), ctx);
                                                        }
                                                    }
                                                });

                                            } else {
                                                Configurations.simpleAlert(e.getMessage(), ctx);
                                            }
                                        }
                                    });
                                } else {
                                    Configurations.simpleAlert(e.getMessage(), ctx);
                                }
                            }
                        });

                    }
                }
            });

            optionsButt.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // A non-null objectId on the current user marks a signed-in account; a guest
                    // is sent to the Intro screen instead of seeing the options.
                    if (ParseUser.getCurrentUser().getObjectId() != null) {
                        final ParseUser currentUser = ParseUser.getCurrentUser();

                        // GET THE USERS THAT THE CURRENT USER HAS BLOCKED (none yet without a list).
                        final List<String> hasBlocked = currentUser.getList(Configurations.USER_HAS_BLOCKED) != null ? currentUser.<String>getList(Configurations.USER_HAS_BLOCKED) : new ArrayList<String>();

                        String blockTitle;
                        // The title doubles as the action flag: case 0 below tests it to choose
                        // between adding and removing the id.
                        if (hasBlocked.contains(userObj.getObjectId())) {
                            blockTitle = "Unlock User";
                        } else {
                            blockTitle = "Block User";
                        }

                        AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
                        final String finalBlockTitle = blockTitle;
                        builder.setTitle("Select option")
                                .setIcon(R.drawable.logo)
                                .setItems(new CharSequence[]{finalBlockTitle, "Report User"}, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        switch (which) {
                                            case 0:
                                                // Blocking appends the id and saves the whole list
                                                // on the current user; on success the blocked
                                                // overlay becomes visible, the same overlay
                                                // showUserInfo shows for a blocked user.
                                                if (finalBlockTitle.matches("Block User")) {

                                                    // ADD THE OBJECTID OF USER TO THE BLOCK LIST.
                                                    hasBlocked.add(userObj.getObjectId());
                                                    currentUser.put(Configurations.USER_HAS_BLOCKED, hasBlocked);
                                                    currentUser.saveInBackground(new SaveCallback() {
                                                        @Override
                                                        public void done(ParseException e) {
                                                            if (e == null) {
                                                                // SUCCESSFULLY BLOCKED.
                                                                Configurations.simpleAlert("You have blocked " + userObj.getString(Configurations.USER_FULLNAME), ctx);
                                                                blockedLayout.setVisibility(View.VISIBLE);
                                                            } else {
                                                                Configurations.simpleAlert(e.getMessage(), ctx);
                                                            }
                                                        }
                                                    });

                                                } else {

                                                    // REMOVE THE OBJECTID OF USER FROM THE BLOCK LIST.
                                                    hasBlocked.remove(userObj.getObjectId());
                                                    // Unlocking removes the id and saves; on success the
                                                    // overlay goes back to invisible, matching
                                                    // showUserInfo's not-blocked state.
                                                    currentUser.put(Configurations.USER_HAS_BLOCKED, hasBlocked);
                                                    currentUser.saveInBackground(new SaveCallback() {
                                                        @Override
                                                        public void done(ParseException e) {
                                                            if (e == null) {
                                                                // SUCCESSFULLY REMOVED.
                                                                Configurations.simpleAlert("You have unlocked " + userObj.getString(Configurations.USER_FULLNAME), ctx);
                                                                blockedLayout.setVisibility(View.INVISIBLE);
                                                            } else {
                                                                Configurations.simpleAlert(e.getMessage(), ctx);
                                                            }
                                                        }
                                                    });
                                                }
                                                break;

                                            case 1:
                                                // REPORT THIS USER.
                                                Configurations.showHUD(ctx);
                                                // The cloud function receives the profile user's id
                                                // and a fixed message; the progress HUD shown just
                                                // before is hidden on both the success and the error
                                                // reply.
                                                HashMap<String, Object> userParams = new HashMap<String, Object>();
                                                userParams.put("userId", userObj.getObjectId());
                                                userParams.put("reportMessage", "Inappropriate user");
                                                ParseCloud.callFunctionInBackground("reportUser", userParams, new FunctionCallback<Object>() {
                                                    @Override
                                                    public void done(Object object, ParseException e) {
                                                        if (e == null) {
                                                            // REPORTED.
                                                            Configurations.hideHUD();
                                                            Configurations.simpleAlert("Thank you for reporting this User, we will take action in about 24 hours.", ctx);

                                                            // MARK ALL ADS OF THIS USER AS REPORTED.
                                                            ParseQuery<ParseObject> adsQuery = ParseQuery.getQuery(Configurations.ADS_CLASS_NAME);
                                                            adsQuery.whereEqualTo(Configurations.ADS_SELLER_POINTER, userObj);
                                                            // After a successful report, every ad whose seller
                                                            // is this user gets its reported flag set to true,
                                                            // each saved without waiting; a failed lookup only
                                                            // shows an alert.
                                                            adsQuery.findInBackground(new FindCallback<ParseObject>() {
                                                                @Override
                                                                public void done(List<ParseObject> objects, ParseException e) {
                                                                    if (e == null) {
                                                                        for (int i = 0; i < objects.size(); i++) {
                                                                            ParseObject adObj = objects.get(i);
                                                                            adObj.put(Configurations.ADS_IS_REPORTED, true);
                                                                            adObj.saveInBackground();
                                                                        }
                                                                    } else {
                                                                        Configurations.hideHUD();
                                                                        Configurations.simpleAlert(e.getMessage(), ctx);
                                                                    }
                                                                }
                                                            });

                                                        } else {
                                                            Configurations.hideHUD();
                                                            Configurations.simpleAlert(e.getMessage(), ctx);
                                                        }
                                                    }
                                                });
                                                break;
                                        }
                                    }
                                })
                                .setNegativeButton("Cancel", null);
                        builder.create().show();
                    } else {
                        // NOT LOGGED IN. GUEST.
                        startActivity(new Intent(ctx, Intro.class));
                    }
                }
            });

            } else {
                e.printStackTrace();
                Configurations.simpleAlert(e.getMessage(), ctx);
            }
            }
        });

        // Attached outside the fetch callback so the screen can always be left, even when the user
        // could not be loaded.
        backButt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                UserProfile.this.finish();
            }
        });

        // SHOW AD MOB INTERSTITIAL.
        Configurations.showAdMobInterstital(ctx);
    }

    // SHOW USER'S INFORMATION.
    void showUserInfo() {
        // VERIFIED
        if (userObj.getString(Configurations.USER_EMAIL_VERIFIED) != null) {
            // Verification is read as a string field, and any non-null value counts as verified
            // whatever its content.
            verifiedTxt.setText("Verified");
        } else {
            verifiedTxt.setText("Not verified yet");
        }

        // FULLNAME
        fullnameTxt.setText(userObj.getString(Configurations.USER_FULLNAME));

        // AVATAR
        Configurations.getParseImage(avatarImg, userObj, Configurations.USER_AVATAR);

        // BIO
        if (userObj.getString(Configurations.USER_BIO) != null) {
            bioTxt.setText(userObj.getString(Configurations.USER_BIO));
        } else {
            // A missing bio clears the text rather than leaving the layout's default.
            bioTxt.setText("");
        }

        // IF CURRENT USER HAS BLOCKED THE USER...
        if (ParseUser.getCurrentUser().getObjectId() != null) {
            // The overlay follows whether the current user's block list contains this user's
            // objectId, and a missing list counts as not blocked; guests skip this and keep the
            // layout's initial visibility.
            ParseUser currentUser = ParseUser.getCurrentUser();
            if (currentUser.getList(Configurations.USER_HAS_BLOCKED) != null && currentUser.getList(Configurations.USER_HAS_BLOCKED).contains(userObj.getObjectId())) {
                blockedLayout.setVisibility(View.VISIBLE);      // BLOCKED.
            } else {
                blockedLayout.setVisibility(View.INVISIBLE);    // NOT BLOCKED.
            }
        }

        // IF CURRENT USER FOLLOWS THE USER...
        if (ParseUser.getCurrentUser().getObjectId() != null) {
            ParseUser currentUser = ParseUser.getCurrentUser();

            // Any Follow row pairing the two users gives "Following" with a white tint and
            // main-colour text, and no row gives "Follow" with a main-colour tint and white text;
            // the follow listener tests this label, so both must stay in step.
            ParseQuery<ParseObject> followQuery = ParseQuery.getQuery(Configurations.FOLLOW_CLASS_NAME);
            followQuery.whereEqualTo(Configurations.FOLLOW_IS_FOLLOWING, userObj);
            followQuery.whereEqualTo(Configurations.FOLLOW_CURRENT_USER, currentUser);
            followQuery.findInBackground(new FindCallback<ParseObject>() {
                @Override
                public void done(List<ParseObject> objects, ParseException e) {
                    if (e == null) {
                        if (objects.size() != 0) {
                            followButt.setBackgroundTintList(ColorStateList.valueOf(Color.WHITE));
                            followButt.setText("Following");
                            followButt.setTextColor(Color.parseColor(Configurations.MAIN_COLOR));
                        } else {
                            followButt.setBackgroundTintList(ColorStateList.valueOf(Color.parseColor(Configurations.MAIN_COLOR)));
                            followButt.setText("Follow");
                            followButt.setTextColor(Color.WHITE);
                        }
                    } else {
                        Configurations.simpleAlert(e.getMessage(), ctx);
                    }
                }
            });
        } else {
            // Guests cannot follow, so the button is hidden.
            followButt.setVisibility(View.INVISIBLE);
        }
    }

    // QUERY ADS FROM FILTER.
    void queryAds() {
        // Clears the results and redraws the grid before querying, so the adapter, which reads
        // this field, shows no cells from the previous tab while the new query runs.
        adsArray = new ArrayList<>();
        adsGridView.invalidateViews();
        adsGridView.refreshDrawableState();

        // A one-element list holding the profile user's id, used by the Liked filter below.
        List<String> userId = new ArrayList<>();
        userId.add(userObj.getObjectId());

        Configurations.showHUD(ctx);

        ParseQuery<ParseObject> adsQuery = ParseQuery.getQuery(Configurations.ADS_CLASS_NAME);
        // Selling and Sold are limited to ads this user posted and split by the sold flag; Liked
        // drops the seller condition and matches ads whose liked-by array contains this user's id,
        // so it can list other sellers' ads.
        if (!isLiked) adsQuery.whereEqualTo(Configurations.ADS_SELLER_POINTER, userObj);
        if (isSelling && !isLiked) {
            adsQuery.whereEqualTo(Configurations.ADS_IS_SOLD, false);
        } else if (!isSelling && !isLiked) {
            adsQuery.whereEqualTo(Configurations.ADS_IS_SOLD, true);
        }

        // isLiked is only set together with isSelling false, so this branch runs exactly for the
        // Liked tab; results come back newest first.
        if (isLiked && !isSelling) {
            adsQuery.whereContainedIn(Configurations.ADS_LIKED_BY, userId);
        }
        adsQuery.orderByDescending(Configurations.ADS_CREATED_AT);
        adsQuery.findInBackground(new FindCallback<ParseObject>() {
            public void done(List<ParseObject> ads, ParseException e) {
                if (e == null) {
                    adsArray = ads;
                    Configurations.hideHUD();
                    // With no results only the no-results text is shown and no new adapter is
                    // built; an existing adapter reads the now empty adsArray.
                    if (adsArray.size() == 0) {
                        noResultsTxt.setVisibility(View.VISIBLE);
                    } else {
                        noResultsTxt.setVisibility(View.INVISIBLE);

                        // SHOW DATA IN GRID VIEW.
                        showDataInGridView();
                    }
                } else {
                    Configurations.hideHUD();
                    Configurations.simpleAlert(e.getMessage(), ctx);
                }
            }
        });

    }

    // SHOW THE USER'S ADS.
    void showDataInGridView() {
        // Count, items and cells all come from the activity's adsArray field, so the adapter
        // reflects whichever query result was assigned last.
        class GridAdapter extends BaseAdapter {
            private Context context;

            GridAdapter(Context context, List<ParseObject> ads) {
                this.context = context;
            }

            public int getCount() {
                return adsArray.size();
            }

            public Object getItem(int position) {
                return adsArray.get(position);
            }

            public long getItemId(int position) {
                // Item ids are just positions, so they change whenever the list is replaced.
                return position;
            }

            @SuppressLint("SetTextI18n")
            public View getView(int position, View convertView, ViewGroup parent) {
                // A recycled cell is reused as passed in and only a missing one is inflated;
                // image, title, price and sold badge are all set again below, so nothing from an
                // earlier ad remains.
                if (convertView == null) {
                    final LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    convertView = layoutInflater.inflate(R.layout.cell_ad, null);
                }

                final RelativeLayout content = convertView.findViewById(R.id.cadCellLayout);
                content.setClipToOutline(true);

                final ImageView adImageImg = convertView.findViewById(R.id.cadAdImage);
                final ImageView soldImg = convertView.findViewById(R.id.cadSoldBadge);

                final TextView titleTxt = convertView.findViewById(R.id.cadTitleTxt);
                titleTxt.setTypeface(Configurations.osSemibold);

                final TextView priceTxt = convertView.findViewById(R.id.cadPriceTxt);
                priceTxt.setTypeface(Configurations.osRegular);

                DisplayMetrics metrics = new DisplayMetrics();
                ((Activity) ctx).getWindowManager().getDefaultDisplay().getMetrics(metrics);

                // Each cell is set to half the screen width to fill one of the two grid columns;
                // e.g. a display 1080 pixels wide gives 540-pixel cells.
                int width = metrics.widthPixels;
                content.getLayoutParams().width = width / 2;

                // The image comes from the ad's first image field, and the price text is the
                // currency string followed by the whole-number price, e.g. "$" and 25 give "$25".
                ParseObject ad = adsArray.get(position);

                // AD IMAGE
                Configurations.getParseImage(adImageImg, ad, Configurations.ADS_IMAGE1);

                // TITLE
                titleTxt.setText(ad.getString(Configurations.ADS_TITLE));

                // PRICE
                priceTxt.setText(ad.getString(Configurations.ADS_CURRENCY) + String.valueOf(ad.getInt(Configurations.ADS_PRICE)));

                // The sold badge appears only on ads marked sold, which fill the Sold tab and can
                // also appear under Liked.
                if (ad.getBoolean(Configurations.ADS_IS_SOLD)) {
                    soldImg.setVisibility(View.VISIBLE);
                } else {
                    soldImg.setVisibility(View.INVISIBLE);
                }

                return convertView;
            }
        }

        // LET'S SHOW IN GRIDVIEW.
        adsGridView.setAdapter(new GridAdapter(ctx, adsArray));
        // Two columns, matching the half-width cells set in getView.
        adsGridView.setNumColumns(2);
        adsGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Opens AdInfo for the tapped ad by passing its objectId as "objectID"; the
                // position indexes the same adsArray the adapter drew from.
                ParseObject itemObj = adsArray.get(position);

                // GET ITEM INFO.
                Intent intent = new Intent(ctx, AdInfo.class);
                Bundle bundle = new Bundle();
                bundle.putString("objectID", itemObj.getObjectId());
                intent.putExtras(bundle);
                startActivity(intent);
            }
        });
    }
}
