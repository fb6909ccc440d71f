/*
 * Shows the logged-in user's profile header and a two-column grid of ads from the Parse backend.
 * The grid has three modes: ads the user is selling, ads the user has sold, and ads the user has
 * liked. The fields isSelling and isLiked hold the active mode; each of the three tab buttons sets
 * them and then calls queryAds. queryAds shows a progress HUD and fills adsArray asynchronously,
 * and its callback hands off to showDataInGridView, which builds the adapter and click handling
 * over that list.
 */
package beldadex.solutions.com.usca;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.DisplayMetrics;
import android.util.Log;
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

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class Account extends AppCompatActivity {
	
	// GUI Objects
	Button  settingsButt, backButt, likedButt, sellingButt, soldButt, sellStuffButt;
	TextView fullnameTxt, verifiedTxt, bioTxt;
	CircleImageView avatarImg;
	GridView adsGridView;
	TextView noResultsTxt;
	
	// Vars
	Context ctx = this;
	/**
	 * Read from the launching intent in onCreate and used there to show the back button; false
	 * when the intent carries no such extra.
	 */
	boolean isCurrentUser = false;
	/**
	 * isSelling and isLiked together select the query in queryAds: true/false means selling,
	 * false/false means sold, and false/true means liked.
	 */
	boolean isSelling     = true;
	boolean isLiked       = false;
	
	/**
	 * Replaced by a new empty list at the start of each queryAds call, then by the server result;
	 * the grid adapter and the click listener read this field directly.
	 */
	List<ParseObject> adsArray;
	
	/**
	 * Runs on every return to the screen, so the profile header is refreshed each time; a user
	 * without an objectId is sent to Intro instead.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		
		// If session is not opened - push to Intro screen
		if (ParseUser.getCurrentUser().getObjectId() == null) {
			ctx.startActivity(new Intent(ctx, Intro.class));
		} else {
			showUserInfo();
		}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.account);
		
		// Locks portrait mode and hides the action bar; requireNonNull throws if the theme
		// provides no support action bar.
		super.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		Objects.requireNonNull(getSupportActionBar()).hide();
		
		// Init GUI objects
		settingsButt = findViewById(R.id.accSettingsButt);
		
		fullnameTxt = findViewById(R.id.accFullnameTxt);
		fullnameTxt.setTypeface(Configurations.osBold);
		
		avatarImg = findViewById(R.id.accAvatarImg);
		
		verifiedTxt = findViewById(R.id.accVerifiedtxt);
		verifiedTxt.setTypeface(Configurations.osRegular);
		
		bioTxt = findViewById(R.id.accBioTxt);
		bioTxt.setTypeface(Configurations.osRegular);
		
		sellingButt = findViewById(R.id.accSellingButt);
		sellingButt.setTypeface(Configurations.osRegular);
		
		soldButt = findViewById(R.id.accSoldButt);
		soldButt.setTypeface(Configurations.osRegular);
		
		likedButt = findViewById(R.id.accLikedButt);
		likedButt.setTypeface(Configurations.osRegular);
		
		noResultsTxt = findViewById(R.id.accNoResultsTxt);
		adsGridView = findViewById(R.id.accAdsGridView);
		backButt = findViewById(R.id.accBackButt);
		sellStuffButt = findViewById(R.id.accSellStuffButt);
		sellStuffButt.setTypeface(Configurations.osSemibold);
		
		// Init tab bar
		Button tab1Butt = findViewById(R.id.tab1);
		Button tab2Butt = findViewById(R.id.tab2);
		Button tab3Butt = findViewById(R.id.tab3);
		Button tab4Butt = findViewById(R.id.tab4);
		
		// Tab bar buttons each start a fresh activity; none of them passes the isCurrentUser
		// extra.
		tab1Butt.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				startActivity(new Intent(ctx, Home.class));
			}
		});
		
		tab2Butt.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				startActivity(new Intent(ctx, FollowingAds.class));
			}
		});
		
		tab3Butt.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				startActivity(new Intent(ctx, NotificationsScreen.class));
			}
		});
		
		tab4Butt.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				startActivity(new Intent(ctx, Chats.class));
			}
		});
		
		// Get isCurrentUser value
		isCurrentUser = getIntent().getBooleanExtra("isCurrentUser", false);
		Log.i(Configurations.TAG, "IS CURRENT USER: " + isCurrentUser);
		
		// isCurrentUser comes from the launching intent; the tab bar passes none, which means false.
		// Ads load only when a user is logged in.
		if (ParseUser.getCurrentUser().getObjectId() != null) {
			// The back button is visible only when the caller passed isCurrentUser=true; otherwise
			// it is INVISIBLE, which still keeps its layout space.
			if (isCurrentUser) {
				backButt.setVisibility(View.VISIBLE);
			} else {
				backButt.setVisibility(View.INVISIBLE);
			}
			
			// Initial load uses the default mode, selling, because isSelling starts true and
			// isLiked starts false.
			queryAds();
		}
		
		// ********************************************************************** BUTTONS **********************************************************************
		
		// Show SELLING ads
		sellingButt.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Each tab underlines its own button, blanks the other two, and reloads the grid
				// for the new mode.
				isSelling = true;
				isLiked = false;
				sellingButt.setBackgroundResource(R.drawable.underline);
				soldButt.setBackgroundResource(R.drawable.null_image);
				likedButt.setBackgroundResource(R.drawable.null_image);
				queryAds();
			}
		});
		
		// Show SOLD products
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
		
		// Show LIKED products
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
		
		// Sell stuff butt click
		sellStuffButt.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Intent intent = new Intent(ctx, SellEditStuff.class);
				Bundle bundle = new Bundle();
				// Tells SellEditStuff to start a new listing with its first photo.
				bundle.putBoolean("isFirstPhoto", true);
				intent.putExtras(bundle);
				startActivity(intent);
			}
		});
		
		// Settings butt click
		settingsButt.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				startActivity(new Intent(ctx, Settings.class));
			}
		});
		
		// Back butt click
		backButt.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Closes this screen and returns to the previous activity on the back stack.
				finish();
			}
		});
		
	}
	
	// ********************************************************************** METHODS **********************************************************************
	
	
	void showUserInfo () {
		// Fills the header from the cached current user; the email counts as verified whenever
		// that field holds any non-null string.
		ParseUser currentUser = ParseUser.getCurrentUser();
		
		// Show verified email
		if (currentUser.getString(Configurations.USER_EMAIL_VERIFIED) != null) {
			verifiedTxt.setText("Verified");
		} else
			verifiedTxt.setText("Not Verified yet");
		fullnameTxt.setText(currentUser.getString(Configurations.USER_FULLNAME));
		Configurations.getParseImage(avatarImg, currentUser, Configurations.USER_AVATAR);
		
		// Set bio
		if (currentUser.getString(Configurations.USER_BIO) != null) {
			// A missing bio is shown as empty text rather than the string "null".
			bioTxt.setText(currentUser.getString(Configurations.USER_BIO));
		} else
			bioTxt.setText("");
	}
	
	
	/**
	 * Builds one of three queries on the ads class for the current user, newest first, then loads
	 * the results into the grid; errors are shown in an alert.
	 */
	void queryAds() {
		ParseUser currentUser = ParseUser.getCurrentUser();
		
		List<String> whereArray = new ArrayList<>();
		// A one-element list holding the user's objectId, used because whereContainedIn takes a
		// collection, so liked ads match when ADS_LIKED_BY contains that id.
		whereArray.add(currentUser.getObjectId());
		adsArray = new ArrayList<>();
		
		// Construct query
		Configurations.showHUD(ctx);
		// The HUD is hidden in both callback branches, so it does not stay on screen after a
		// failed fetch.
		ParseQuery query = ParseQuery.getQuery(Configurations.ADS_CLASS_NAME);
		
		// Selling ads
		if (isSelling && !isLiked) {
			// Selling and sold both filter on the seller pointer and differ only in the
			// ADS_IS_SOLD value they require.
			query.whereEqualTo(Configurations.ADS_SELLER_POINTER, currentUser);
			query.whereEqualTo(Configurations.ADS_IS_SOLD, false);
		} else if (!isSelling && !isLiked) { // Sold ads
			query.whereEqualTo(Configurations.ADS_SELLER_POINTER, currentUser);
			query.whereEqualTo(Configurations.ADS_IS_SOLD, true);
		} else if (!isSelling) { // Liked ads
			// The liked query drops the seller filter and excludes reported ads, so it can return
			// other users' listings.
			query.whereContainedIn(Configurations.ADS_LIKED_BY, whereArray);
			query.whereEqualTo(Configurations.ADS_IS_REPORTED, false);
		}
		
		// Add desc order
		query.orderByDescending(Configurations.ADS_CREATED_AT);
		
		// Fetch data
		query.findInBackground(new FindCallback<ParseObject>() {
			public void done(List<ParseObject> objects, ParseException e) {
				if (e == null) {
					adsArray = objects;
					
					// Hide progress dialog
					Configurations.hideHUD();
					
					// Reload gridview
					showDataInGridView();
					
					// The grid is rebuilt before this check, so an empty result clears old cells
					// and also shows the no-results text.
					if (adsArray.size() == 0) {
						noResultsTxt.setVisibility(View.VISIBLE);
					} else
						noResultsTxt.setVisibility(View.INVISIBLE);
				} else {
					// Hide progress dialog
					Configurations.hideHUD();
					
					Configurations.simpleAlert(e.getMessage(), ctx);
				}
			}
		});
	}
	
	
	/**
	 * Sets a new adapter on every call, so the grid always reflects the current adsArray; the item
	 * click listener also looks up the tapped position in that same field.
	 */
	void showDataInGridView() {
		// Create Adapter
		class GridAdapter extends BaseAdapter {
			private Context c;
			
			/**
			 * The list parameter is not stored; every method reads the activity's adsArray field.
			 */
			GridAdapter(Context c, List<ParseObject> adsArray) {
				this.c = c;
			}
			
			@SuppressLint("SetTextI18n")
			public View getView(int position, View cell, ViewGroup parent) {
				
				// Reuses a recycled cell when the grid supplies one and inflates cell_ad only for
				// a new cell; all child views are reset below, so no stale data carries over.
				if (cell == null) {
					LayoutInflater inflater = (LayoutInflater) c.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
					cell = inflater.inflate(R.layout.cell_ad, null);
				}
				
				
				// Init GUI Objects
				RelativeLayout adCellBackgroundLayout = cell.findViewById(R.id.cadCellLayout);
				adCellBackgroundLayout.setClipToOutline(true);
				ImageView adImageImg = cell.findViewById(R.id.cadAdImage);
				ImageView soldBadgeImg = cell.findViewById(R.id.cadSoldBadge);
				TextView titleTxt = cell.findViewById(R.id.cadTitleTxt);
				titleTxt.setTypeface(Configurations.osSemibold);
				TextView priceTxt = cell.findViewById(R.id.cadPriceTxt);
				priceTxt.setTypeface(Configurations.osBold);
				
				// Get device screen size
				DisplayMetrics displayMetrics = new DisplayMetrics();
				((Activity) ctx).getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
				// Each cell is set to half the screen width to match the two columns, e.g. 1080 px
				// wide gives 540 px.
				int deviceWidth = displayMetrics.widthPixels;
				
				// Set the width for cell
				adCellBackgroundLayout.getLayoutParams().width = deviceWidth / 2;
				
				// Get ad object
				ParseObject adObject = adsArray.get(position);
				Configurations.getParseImage(adImageImg, adObject, Configurations.ADS_IMAGE1);
				titleTxt.setText(adObject.getString(Configurations.ADS_TITLE));
				// The currency string is joined directly to the integer price, e.g. "$" and 25
				// give "$25"; getInt yields 0 when the price is absent.
				priceTxt.setText(adObject.getString(Configurations.ADS_CURRENCY) + String.valueOf(adObject.getInt(Configurations.ADS_PRICE)));
				
				// Show SOLD badge
				if (adObject.getBoolean(Configurations.ADS_IS_SOLD)) {
					soldBadgeImg.setVisibility(View.VISIBLE);
				} else
					soldBadgeImg.setVisibility(View.INVISIBLE);
				
				return cell;
			}
			
			@Override
			public int getCount() {
				return adsArray.size();
			}
			
			@Override
			public Object getItem(int i) {
				return adsArray.get(i);
			}
			
			@Override
			public long getItemId(int i) {
				// The position doubles as the item id, so ids are stable only until the list is
				// replaced.
				return i;
			}
		}
		
		// Execute Adapter
		adsGridView.setAdapter(new GridAdapter(ctx, adsArray));
		// Two columns, matching the half-width cells set in getView.
		adsGridView.setNumColumns(2);
		
		// On cell click
		adsGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Get ad object
				ParseObject adObject = adsArray.get(position);
				
				// Push to ad info
				Intent intent = new Intent(ctx, AdInfo.class);
				Bundle bundle = new Bundle();
				// AdInfo receives only the ad's objectId under "objectID" and must load the ad
				// itself.
				bundle.putString("objectID", adObject.getObjectId());
				intent.putExtras(bundle);
				startActivity(intent);
			}
		});
	}
	
	
	/**
	 * Resets the mode flags and isCurrentUser to the same defaults as their field initializers.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		isCurrentUser = false;
		isLiked = false;
		isSelling = true;
	}
}
