/*
 * Shows one classified ad. The screen takes an ad id from its intent extras, fetches that ad in
 * the background and counts the visit. Only then does it fill the views and wire the like, photos,
 * seller profile, options, comments and chat buttons. Most actions fetch the seller pointer and
 * compare its id with the current user's id to choose owner or visitor behaviour. showAdInfo calls
 * setAdLocation, which stores coords before the map is requested, so onMapReady can centre the
 * camera and pin on them. The embedded MapView gets the activity's lifecycle calls forwarded to
 * it, and a shared mustDismiss flag lets another screen close this one when it comes back to the
 * front.
 */
package beldadex.solutions.com.usca;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.BitmapDrawable;
import android.location.Address;
import android.location.Geocoder;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.parse.DeleteCallback;
import com.parse.GetCallback;
import com.parse.ParseException;
import com.parse.ParseGeoPoint;
import com.parse.ParseObject;
import com.parse.ParseUser;

import de.hdodenhof.circleimageview.CircleImageView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

import static beldadex.solutions.com.usca.Configurations.*;

/**
 * Implements OnMapReadyCallback so that getMapAsync(this) in showAdInfo hands the map to
 * onMapReady.
 */
public class AdInfo extends AppCompatActivity implements OnMapReadyCallback {
	
	/**
	 * Kept as a field so the anonymous listeners and callbacks can pass this activity as a Context
	 * to dialogs, intents and the Configurations helpers.
	 */
	Context ctx = this;
	Button backButt, optionsButt, likeButt, showPhotosButt, chatButt;
	/**
	 * Starts as an unfetched pointer holding only the ad id. Its fields can be read only after
	 * fetchIfNeededInBackground succeeds, which is why every button except Back is wired inside
	 * that callback.
	 */
	ParseObject adObj;
	ImageView adImage;
	CircleImageView avatarImg;
	TextView adTitletxt, adPriceTxt, adViewsTxt, likesTxt, adDateTxt, adDescriptionTxt, adLocationTxt, soldTxt;
	Bundle mBundle;
	
	MapView mapView;
	GoogleMap gMap;
	/**
	 * Written by setAdLocation and read by onMapReady and both map click handlers, so it has to be
	 * set before getMapAsync runs.
	 */
	LatLng coords;
	
	@Override
	protected void onStart() {
		super.onStart();
		
		//exit from this activity
		if (Configurations.mustDismiss){
			// onStart runs on first show and again whenever the user returns here, so a flag
			// raised by another screen is seen at that point. Clearing it before finish stops the
			// screen underneath from closing as well.
			Configurations.mustDismiss = false;
			finish();
		}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ad_info);
		
		//block orientation change
		super.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		// requireNonNull throws if the theme supplies no action bar, so this screen needs a theme
		// that has one.
		Objects.requireNonNull(getSupportActionBar()).hide();
		
		//init views
		adImage = findViewById(R.id.adinfoImage);
		optionsButt = findViewById(R.id.adinfoOptionsButt);
		likeButt = findViewById(R.id.adinfoLikeButt);
		likesTxt = findViewById(R.id.adinfoLikesTxt);
		likesTxt.setTypeface(Configurations.osRegular);
		avatarImg = findViewById(R.id.adinfoAvatarImg);
		showPhotosButt = findViewById(R.id.adinfoShowPhotosButt);
		adTitletxt = findViewById(R.id.adinfoAdTitletxt);
		adTitletxt.setTypeface(Configurations.osBold);
		adPriceTxt = findViewById(R.id.adinfoPriceTxt);
		adPriceTxt.setTypeface(Configurations.osBold);
		adDateTxt = findViewById(R.id.adinfoDateTxt);
		adDateTxt.setTypeface(Configurations.osRegular);
		adViewsTxt = findViewById(R.id.adinfoViewsTxt);
		adViewsTxt.setTypeface(Configurations.osRegular);
		adLocationTxt = findViewById(R.id.adinfoLocationTxt);
		adLocationTxt.setTypeface(Configurations.osRegular);
		adDescriptionTxt = findViewById(R.id.adinfoDescriptionTxt);
		adDescriptionTxt.setTypeface(Configurations.osRegular);
		chatButt = findViewById(R.id.adinfoChatButt);
		chatButt.setTypeface(Configurations.osBold);
		soldTxt = findViewById(R.id.adinfoSoldTxt);
		soldTxt.setTypeface(Configurations.osBold);
		backButt = findViewById(R.id.adinfoBackButt);
		mapView = findViewById(R.id.adinfoMapView);

		//init map
		MapsInitializer.initialize(ctx);
		// MapsInitializer runs first so the map classes are ready. The MapView then needs onCreate
		// before the onResume, onPause and onDestroy calls forwarded at the end of the class.
		mapView.onCreate(mBundle);
		mapView.setClipToOutline(true);
		
		//get intent
		final String objectID = getIntent().getExtras().getString("objectID");
		// createWithoutData only builds a local reference from the id. No network call happens
		// until the fetch below.
		adObj = ParseObject.createWithoutData(ADS_CLASS_NAME, objectID);
		//get Ad object in the background, then update views
		adObj.fetchIfNeededInBackground(new GetCallback<ParseObject>() {
			@Override
			public void done(ParseObject object, ParseException e) {
			if (e == null) {
			// The view count is raised on the local object before showAdInfo reads it, so a stored
			// count of 41 shows as 42 on this visit, while the save completes on its own.
			adObj.increment(ADS_VIEWS, 1);
			adObj.saveInBackground();
			
			//show Ad info
			showAdInfo();
			
			//show ad photos
			showPhotosButt.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					// The photos screen gets only the ad id and loads what it needs itself.
					Intent intent = new Intent(ctx, AdPhotos.class);
					Bundle extras = new Bundle();
					extras.putString("objectID", adObj.getObjectId());
					intent.putExtras(extras);
					startActivity(intent);
				}
			});
			
			//like/unlike this ad
			likeButt.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(final View view) {
					// A current user without an object id is treated as logged out and sent to
					// Intro.
					if (ParseUser.getCurrentUser().getObjectId() != null){
						final ParseUser currentUser = ParseUser.getCurrentUser();
						List<String> likedArray = adObj.getList(ADS_LIKED_BY);
						// If the liked-by list holds the user's id, the like is removed and the
						// count drops by one, for example from 5 to 4. Otherwise the id is
						// appended and the count goes from 5 to 6. The list is changed in place
						// and put back so the save sends it.
						if (likedArray.contains(currentUser.getObjectId())){
							//already liked, unlike this Ad
							likedArray.remove(currentUser.getObjectId());
							adObj.put(ADS_LIKED_BY, likedArray);
							adObj.increment(ADS_LIKES, -1);
							adObj.saveInBackground();
							likeButt.setBackgroundResource(R.drawable.like_butt);
						}else{
							//like this Ad
							likedArray.add(currentUser.getObjectId());
							adObj.put(ADS_LIKED_BY, likedArray);
							adObj.increment(ADS_LIKES, 1);
							adObj.saveInBackground();
							likeButt.setBackgroundResource(R.drawable.liked_butt);
							
							//send push to Ad's owner
							ParseObject user = adObj.getParseObject(ADS_SELLER_POINTER);
							// Only a new like notifies the seller. The pointer is fetched so it
							// can be cast to ParseUser, and the message joins the liker's full
							// name with the ad title.
							user.fetchIfNeededInBackground(new GetCallback<ParseObject>() {
								@Override
								public void done(ParseObject object, ParseException e) {
									if (e == null){
										sendPushNotification(currentUser.getString(USER_FULLNAME) + " liked your ad: '" + adObj.getString(ADS_TITLE) + "'", (ParseUser) object, ctx);
									}else{
										simpleAlert(e.getMessage(), ctx);
									}
								}
							});
						}
					}else{
						startActivity(new Intent(ctx, Intro.class));
					}
				}
			});
			
			//show User info
			avatarImg.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					ParseObject user = adObj.getParseObject(ADS_SELLER_POINTER);
					user.fetchIfNeededInBackground(new GetCallback<ParseObject>() {
						@Override
						public void done(ParseObject object, ParseException e) {
							if (e == null){
								if (ParseUser.getCurrentUser().getObjectId() != null){
									ParseUser currentUser = ParseUser.getCurrentUser();
									// Tapping your own avatar opens Account with isCurrentUser set
									// to true. Any other seller opens UserProfile with that
									// seller's id.
									if (object.getObjectId().matches(currentUser.getObjectId())){ //current user's Profile
										Intent intent = new Intent(ctx, Account.class);
										Bundle extras = new Bundle();
										extras.putBoolean("isCurrentUser", true);
										intent.putExtras(extras);
										startActivity(intent);
									}else{
										//other User's Profile
										Intent intent = new Intent(ctx, UserProfile.class);
										Bundle extras = new Bundle();
										extras.putString("userID", object.getObjectId());
										intent.putExtras(extras);
										startActivity(intent);
									}
								}else{
									//not Logged In Users Profile
									Intent intent = new Intent(ctx, UserProfile.class);
									Bundle extras = new Bundle();
									extras.putString("userID", object.getObjectId());
									intent.putExtras(extras);
									startActivity(intent);
								}
							}else{
								simpleAlert(e.getMessage(), ctx);
							}
						}
					});
				}
			});
			
			//show options
			optionsButt.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					if (ParseUser.getCurrentUser().getObjectId() != null){
						final ParseUser currentUser = ParseUser.getCurrentUser();
						ParseObject user = adObj.getParseObject(ADS_SELLER_POINTER);
						user.fetchIfNeededInBackground(new GetCallback<ParseObject>() {
							@Override
							public void done(final ParseObject userPointer, ParseException e) {
								if (e == null){
									//the Ad's owner will see options Edit, Delete and Share Ad, while other Users will see options Report and Share Ad
									List<String> listOptions = new ArrayList<>();
									// The owner gets Edit and Delete, and a visitor gets Report.
									// Share is appended for both.
									if (!userPointer.getObjectId().matches(currentUser.getObjectId())){
										listOptions.add("Report Ad");
									}else{
										listOptions.add("Edit Ad");
										listOptions.add("Delete Ad");
									}
									listOptions.add("Share Ad");
									// The dialog reports the tapped index into this same array.
									// For a visitor, index 0 is Report and 1 is Share; for the
									// owner, 0, 1 and 2 are Edit, Delete and Share.
									final CharSequence[] options = listOptions.toArray(new CharSequence[listOptions.size()]);

									//show options
									AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
									builder.setTitle("Select option")
											.setIcon(R.drawable.logo)
											.setItems(options, new DialogInterface.OnClickListener() {
												@Override
												public void onClick(DialogInterface dialogInterface, int item) {
													if (options[item] == "Report Ad"){
														//report Ad
														AlertDialog.Builder dialog = new AlertDialog.Builder(ctx);
														dialog.setMessage("Are you sure you want to report this Ad?")
																.setTitle(R.string.app_name)
																.setPositiveButton("Yes",
																		new DialogInterface.OnClickListener() {
																			@Override
																			public void onClick(DialogInterface dialog, int which) {
																				// Reporting only sets the reported flag on the ad
																				// and saves it; nothing is sent to the seller.
																				adObj.put(ADS_IS_REPORTED, true);
																				adObj.saveInBackground();
																				simpleAlert("The Ad has been reported. Thank you", ctx);
																			}
																		})
																.setNegativeButton("No", null)
																.setCancelable(false)
																.setIcon(R.drawable.logo);
														AlertDialog reportAlert = dialog.create();
														reportAlert.show();
													}
													if (options[item] == "Edit Ad"){
														//update Ad
														Intent intent = new Intent(ctx, SellEditStuff.class);
														Bundle extras = new Bundle();
														extras.putString("objectID", adObj.getObjectId());
														intent.putExtras(extras);
														startActivity(intent);
													}
													if (options[item] == "Delete Ad"){
														//delete Ad
														AlertDialog.Builder dialog = new AlertDialog.Builder(ctx);
														dialog.setMessage("Are you sure you want to delete this Ad?")
																.setTitle(R.string.app_name)
																.setPositiveButton("Delete",
																		new DialogInterface.OnClickListener() {
																			public void onClick(DialogInterface dialog, int id) {
																				// The delete result, success or the error message,
																				// is shown in an alert from the callback.
																				adObj.deleteInBackground(new DeleteCallback() {
																					@Override
																					public void done(ParseException e) {
																						if (e == null){
																							simpleAlert("Your Ad has been successfully deleted!", ctx);
																						}else{
																							simpleAlert(e.getMessage(), ctx);
																						}
																					}
																				});
																			}
																		})
																.setNegativeButton("Cancel", null)
																.setCancelable(false)
																.setIcon(R.drawable.logo);
														AlertDialog deleteAlert = dialog.create();
														deleteAlert.show();
													}
													if (options[item] == "Share Ad"){
														//share Ad
														Uri imageUri = getImageUri(((BitmapDrawable) adImage.getDrawable()).getBitmap(), ctx);
														Intent shareIntent = new Intent(Intent.ACTION_SEND);
														shareIntent.setType("image/jpeg");
														shareIntent.putExtra(Intent.EXTRA_STREAM, imageUri); //attach Ad's image
														// The shared text joins the app name, the ad title
														// and the seller's full name, read from the pointer
														// fetched for this dialog.
														shareIntent.putExtra(Intent.EXTRA_TEXT, "Look what I just found in "+getString(R.string.app_name)+" - "+adObj.getString(ADS_TITLE)+" - published by "+userPointer.getString(USER_FULLNAME));
														startActivity(Intent.createChooser(shareIntent, "Share on..."));
													}
												}
											})
											.setNegativeButton("Cancel", null);
								AlertDialog alert = builder.create();
								alert.show();
								}else{
									simpleAlert(e.getMessage(), ctx);
								}
							}
						});
					}else{
						startActivity(new Intent(ctx, Intro.class));
					}
				}
			});
			
			//show comments
			Button commentsButt = findViewById(R.id.adCommentsButt);
			// This button judges login by username rather than object id, and it shows a login
			// prompt instead of opening Intro.
			commentsButt.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					if (ParseUser.getCurrentUser().getUsername() != null){
						//user is Logged In
						Intent intent = new Intent(AdInfo.this, Comments.class);
						Bundle extras = new Bundle();
						extras.putString("objectID", adObj.getObjectId());
						intent.putExtras(extras);
						startActivity(intent);
					}else{
						//show Login alert
						loginAlert("You must be logged in to comment. Want to Login now?", AdInfo.this);
					}
				}
			});
			
			//show this Ad's messages
			chatButt.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					if (ParseUser.getCurrentUser().getObjectId() != null){
						//user is Logged In
						final ParseUser currentUser = ParseUser.getCurrentUser();
						ParseObject user = adObj.getParseObject(ADS_SELLER_POINTER);
						user.fetchIfNeededInBackground(new GetCallback<ParseObject>() {
							@Override
							public void done(ParseObject object, ParseException e) {
								if (e == null){
									// A seller with no blocked list is treated as having blocked
									// no one.
									List<String> blockedArray = object.getList(USER_HAS_BLOCKED);
									//if current User was blocked by the Ad's owner, he can not see this Ad's messages anymore.
									if (blockedArray != null && blockedArray.contains(currentUser.getObjectId())){
										simpleAlert(object.getString(USER_FULLNAME)+" has blocked you, you can not chat with this User anymore.", ctx);
									}else{
										// The messages screen gets both the ad id and the seller
										// id, so a conversation is tied to this ad and this
										// seller.
										Intent intent = new Intent(ctx, Messages.class);
										Bundle extras = new Bundle();
										extras.putString("objectID", adObj.getObjectId());
										extras.putString("userID", object.getObjectId());
										intent.putExtras(extras);
										startActivity(intent);
									}
								}else{
									simpleAlert(e.getMessage(), ctx);
								}
							}
						});
					}else{
						//open Intro screen
						startActivity(new Intent(ctx, Intro.class));
					}
				}
			});
			
			} else {
			// A failed load says why; the back button below still closes the screen.
			simpleAlert(e.getMessage(), ctx);
			}
			}
		});
		
		// Back is wired outside the fetch callback so it can still close the screen when loading
		// the ad fails.
		backButt.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				finish();
			}
		});
	}
	
	/**
	 * Fills the views from the fetched ad, so it must run only after adObj has loaded. The seller
	 * fetch inside finishes later, which means the avatar and the chat button's visibility can
	 * change after the rest is shown.
	 */
	@SuppressLint("SetTextI18n")
	void showAdInfo(){
		//reset likes button color
		if (ParseUser.getCurrentUser().getObjectId() != null) {
			final ParseUser currentUser = ParseUser.getCurrentUser();
			List<String> likedArray = adObj.getList(ADS_LIKED_BY);
			// Only the liked state is set here; when the user has not liked the ad, the layout's
			// default background stays.
			if (likedArray.contains(currentUser.getObjectId())) {
				likeButt.setBackgroundResource(R.drawable.liked_butt);
			}
		}
		
		ParseObject user = adObj.getParseObject(ADS_SELLER_POINTER);
		user.fetchIfNeededInBackground(new GetCallback<ParseObject>() {
			@Override
			public void done(ParseObject object, ParseException e) {
				if (e == null){
					//user (Seller)'s object = object
					getParseImage(avatarImg, object, USER_AVATAR);
					
					if (ParseUser.getCurrentUser().getObjectId() != null){
						// The seller looking at their own ad cannot chat with themselves, so the
						// chat button is hidden.
						if (ParseUser.getCurrentUser().getObjectId().matches(object.getObjectId())){
							//currentUser is the Ad's Seller, hide chatButt
							chatButt.setVisibility(View.INVISIBLE);
						}
					}
				}else{
					simpleAlert(e.getMessage(), ctx);
				}
			}
		});
		
		//show SOLD tag if necessary
		if (adObj.getBoolean(ADS_IS_SOLD)){
			// A sold ad shows the tag and also hides chat. The seller check above can hide chat
			// too, and neither path ever makes it visible again.
			soldTxt.setVisibility(View.VISIBLE);
			//hide chat button if Ad is SOLD
			chatButt.setVisibility(View.INVISIBLE);
		}else{
			soldTxt.setVisibility(View.INVISIBLE);
		}
		
		// The first ad image fills the header, and the Share option later reads its bitmap from
		// this view.
		getParseImage(adImage, adObj, ADS_IMAGE1);
		
		adTitletxt.setText(adObj.getString(ADS_TITLE));
		
		if (adObj.getBoolean(ADS_IS_NEGOTIABLE)){
			// Currency and integer price are joined with no space. A currency of "$" and a price
			// of 250 show as "$250 - Negotiable", or "$250" without the flag.
			adPriceTxt.setText(adObj.getString(ADS_CURRENCY)+ String.valueOf(adObj.getInt(ADS_PRICE))+" - Negotiable");
		}else{
			adPriceTxt.setText(adObj.getString(ADS_CURRENCY)+ String.valueOf(adObj.getInt(ADS_PRICE)));
		}
		
		adDateTxt.setText(timeAgoSinceDate(adObj.getCreatedAt()));
		
		int views = adObj.getInt(ADS_VIEWS);
		// The views value already includes this visit, because the increment was applied to adObj
		// before this method ran.
		adViewsTxt.setText(roundLargeNumber(views));
		
		int likes = adObj.getInt(ADS_LIKES);
		likesTxt.setText(roundLargeNumber(likes));
		
		adDescriptionTxt.setText(adObj.getString(ADS_DESCRIPTION));
		
		//set Ad location
		setAdLocation();
		// setAdLocation has to run first: getMapAsync can call onMapReady, which reads coords
		// straight away.
		mapView.getMapAsync(this);
	}
	
	/**
	 * Turns the ad's stored geo point into coords and shows a place name for it. Any lookup
	 * failure leaves the location text unchanged.
	 */
	void setAdLocation(){
		//get coordinates
		ParseGeoPoint point = adObj.getParseGeoPoint(ADS_LOCATION);
		coords = new LatLng(point.getLatitude(), point.getLongitude());
		
		//show locality and country name info (i.e. Miami, United States)
		List<Address> geocodeMatches;
		try {
			// A maxResults of 1 asks only for the best match, and the call blocks this thread
			// until the geocoder answers or throws.
			geocodeMatches = new Geocoder(ctx, Locale.getDefault()).getFromLocation(coords.latitude, coords.longitude, 1);
			// An empty result, a missing geocoder service and an IOException all end in the same
			// alert.
			if (geocodeMatches != null && !geocodeMatches.isEmpty()) {
				if (Geocoder.isPresent()) {
					Address returnAddress = geocodeMatches.get(0);
					String localityString = returnAddress.getLocality();
					String countryName = returnAddress.getCountryName();
					// An address without a locality shows the country alone.
					String city = (localityString != null ? localityString + ", " : "") + countryName;
					adLocationTxt.setText(city);
				} else {
					simpleAlert("The geocoder for your selected location is not present. Try a new search in the Map screen.", ctx);
				}
			}else{
				simpleAlert("The geocoder for your selected location is not present. Try a new search in the Map screen.", ctx);
			}
		} catch (IOException e) {
			simpleAlert("The geocoder for your selected location is not present. Try a new search in the Map screen.", ctx);
		}
	}
	
	@Override
	public void onMapReady(GoogleMap googleMap) {
		// The map is kept in a field, although only this method uses it.
		gMap = googleMap;
		Log.i(TAG, "COORDS ON MAP READY: " + coords);
		// Only the my-location layer needs a location permission; the camera move, pin and click
		// handlers below need none.
		if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED || ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
			gMap.setMyLocationEnabled(false);
		}
		// Scrolling is turned off so the pin stays in view and the map acts as a fixed preview.
		// Taps open a full maps app instead.
		gMap.getUiSettings().setScrollGesturesEnabled(false);
		gMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
		String uri = "drawable/pin_icon2";
		// getIdentifier looks the pin drawable up by name and returns 0 when there is no such
		// resource.
		int imageResource = getResources().getIdentifier(uri, null, getPackageName());
		gMap.moveCamera(CameraUpdateFactory.newLatLng(coords));
		// The camera jumps to the ad's point first and then animates to zoom level 9, which frames
		// a city-sized area.
		gMap.animateCamera(CameraUpdateFactory.zoomTo(9f));
		gMap.addMarker(new MarkerOptions()
				.position(coords)
				.icon(BitmapDescriptorFactory.fromResource(imageResource)));
		
		gMap.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
			@Override
			public void onMapClick(LatLng latLng) {
				// Locale.ENGLISH keeps a dot as the decimal separator whatever the device locale.
				// With %f's six decimals, 25.7617 and -80.1918 become "geo:25.761700,-80.191800".
				String uri = String.format(Locale.ENGLISH, "geo:%f,%f", coords.latitude, coords.longitude);
				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
				startActivity(intent);
			}
		});
		
		gMap.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
			@Override
			public boolean onMarkerClick(Marker marker) {
				String uri = String.format(Locale.ENGLISH, "geo:%f,%f", coords.latitude, coords.longitude);
				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
				startActivity(intent);
				// Returning true consumes the tap, so the map's default marker handling does not
				// run alongside the geo intent.
				return true;
			}
		});
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// MapView is not tied to the activity lifecycle by itself, so resume, pause and destroy
		// are forwarded here.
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
		mapView.onDestroy();
	}
}
