/*
 * Shows the current user's notifications from Parse, newest first, with a tab bar to the other
 * main screens. queryNotifications loads them into notificationsArray, and showDataInListView
 * builds an adapter and click handlers that all index into that list. Each row fetches its sender
 * in the background to fill name, avatar, date and text. A tap opens the sender's profile, or the
 * own Account screen when the sender is the current user; a long press deletes the notification on
 * the server and then drops it from the list. Pull to refresh reruns the query.
 */
package beldadex.solutions.com.usca;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.parse.DeleteCallback;
import com.parse.FindCallback;
import com.parse.GetCallback;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.List;
import java.util.Objects;

public class NotificationsScreen extends AppCompatActivity implements SwipeRefreshLayout.OnRefreshListener {

    Context ctx = this;
    ListView notificationsListView;
    SwipeRefreshLayout refreshControl;

    /**
     * Replaced by each successful query; the adapter and both click handlers read it by position,
     * so a position matches a row only while the list is unchanged.
     */
    List<ParseObject> notificationsArray;

    @Override
    protected void onStart() {
        super.onStart();

        // Redirect user to Intro screen if he has logged out
        if (ParseUser.getCurrentUser().getObjectId() == null) {
            // A current user without an object id is treated as logged out.
            Intent loginScreen = new Intent(ctx, Intro.class);
            startActivity(loginScreen);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.notifications_screen);

        // Lock screen orientation
        this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        // Hide default action bar
        Objects.requireNonNull(getSupportActionBar()).hide();

        // SWITCH VIEW TO TAB 3 - NOTIFICATIONS SCREEN
        notificationsListView = findViewById(R.id.notNotificationslistView);

        // Pulling down calls onRefresh.
        refreshControl = findViewById(R.id.refreshControl);
        refreshControl.setOnRefreshListener(this);

        /** CREATE TABS */

        Button tab1Butt = findViewById(R.id.tab1);
        Button tab2Butt = findViewById(R.id.tab2);
        Button tab4Butt = findViewById(R.id.tab4);
        Button tab5Butt = findViewById(R.id.tab5);

        // Go to Home screen
        tab1Butt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(ctx, Home.class));
            }
        });

        // Go to Following screen
        tab2Butt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(ctx, FollowingAds.class));
            }
        });

        // Go to Chats screen
        tab4Butt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(ctx, Chats.class));
            }
        });

        // Go to Account screen
        tab5Butt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(ctx, Account.class));
            }
        });

        // Only a logged-in user is queried; otherwise no adapter is set and the list stays empty.
        if (ParseUser.getCurrentUser().getObjectId() != null) {
            // Get Notifications objects from Parse
            queryNotifications();
        }
    }

    void queryNotifications() {
        ParseUser currentUser = ParseUser.getCurrentUser();

        // Hidden again on both the success and the error branch of the callback.
        Configurations.showHUD(ctx);
        ParseQuery query = ParseQuery.getQuery(Configurations.NOTIFICATIONS_CLASS_NAME);
        // Matches notifications whose other-user field points to the current user, that is, the
        // ones addressed to them.
        query.whereEqualTo(Configurations.NOTIFICATIONS_OTHER_USER, currentUser);
        query.orderByDescending(Configurations.NOTIFICATIONS_CREATED_AT);
        query.findInBackground(new FindCallback<ParseObject>() {
            @Override
            public void done(List<ParseObject> objects, ParseException e) {
                if (e == null) {
                    Configurations.hideHUD();
                    // The new list replaces the old one and a fresh adapter is built around it.
                    notificationsArray = objects;
                    showDataInListView();
                } else {
                    Configurations.hideHUD();
                    Configurations.simpleAlert(e.getMessage(), ctx);
                }
            }
        });
    }

    void showDataInListView() {
        // Create custom ListAdapter
        class ListAdapter extends BaseAdapter {
            private Context context;

            ListAdapter(Context mContext, List<ParseObject> list) {
                context = mContext;
            }

            public View getView(int position, View convertView, ViewGroup parent) {
                View listItem = convertView;
                // A recycled row is reused as is; only a new row is inflated.
                if (convertView == null) {
                    LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    listItem = inflater.inflate(R.layout.cell_notification, null);
                }

                // Referencing cell_notification xml widgets
                final CircleImageView avatarImg = listItem.findViewById(R.id.cnotAvatarimg);
                final TextView fullnameTxt = listItem.findViewById(R.id.cnotFullnameTxt);
                fullnameTxt.setTypeface(Configurations.osBold);
                final TextView dateTxt = listItem.findViewById(R.id.cnotDateTxt);
                dateTxt.setTypeface(Configurations.osRegular);
                final TextView notificationTxt = listItem.findViewById(R.id.cnotNotificationTxt);
                notificationTxt.setTypeface(Configurations.osRegular);

                // GET NOTIFICATION BY POSITION
                final ParseObject nObj = notificationsArray.get(position);
                // The sender may arrive as a bare pointer; its name and avatar are filled only
                // when the fetch completes, and only if the row still shows this notification.
                final View cell = listItem;
                // The tag records which notification this row shows now, so a late fetch can tell
                // whether the row has been reused.
                cell.setTag(nObj);
                ParseObject senderObj = nObj.getParseObject(Configurations.
                        NOTIFICATIONS_CURRENT_USER);
                senderObj.fetchIfNeededInBackground(new GetCallback<ParseObject>() {
                    @Override
                    public void done(ParseObject object, ParseException e) {
                        // If the row was recycled for another position before the fetch returned,
                        // the result is dropped.
                        if (cell.getTag() != nObj) return;
                        if (e == null) {
                            Configurations.getParseImage(avatarImg, object, Configurations.USER_AVATAR);
                            fullnameTxt.setText(object.getString(Configurations.USER_FULLNAME));
                            // Date and text are also set only here, so a failed fetch leaves the
                            // row without them.
                            dateTxt.setText(Configurations.timeAgoSinceDate(nObj.getCreatedAt()));
                            notificationTxt.setText(nObj.getString(Configurations.NOTIFICATIONS_TEXT));
                        } else {
                            Configurations.simpleAlert(e.getMessage(), ctx);
                        }
                    }
                });
                return listItem;
            }

            public int getCount() {
                return notificationsArray.size();
            }

            public Object getItem(int position) {
                return notificationsArray.get(position);
            }

            /**
             * Rows have no stable id; the position is used instead.
             */
            public long getItemId(int position) {
                return position;
            }
        }

        // Initiate custom ListAdapter and set it to the notificationsListView
        ListAdapter listAdapter = new ListAdapter(ctx, notificationsArray);
        notificationsListView.setAdapter(listAdapter);

        // Listview on item click listener
        notificationsListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                ParseObject nObj = notificationsArray.get(position);

                final ParseUser currentUser = ParseUser.getCurrentUser();
                // Fetched again because the tap handler works on the list object, not on the row;
                // fetchIfNeeded skips the network when the sender's data is already loaded.
                ParseObject senderObj = nObj.getParseObject(Configurations.NOTIFICATIONS_CURRENT_USER);
                senderObj.fetchIfNeededInBackground(new GetCallback<ParseObject>() {
                    @Override
                    public void done(ParseObject sender, ParseException error) {
                        if (error == null) {
                            // A sender matching the current user opens the own Account screen with
                            // isCurrentUser set; anyone else opens UserProfile.
                            if (sender.getObjectId().matches(currentUser.getObjectId())) {
                                // The current user is the 'from' user
                                // Go to Account tab
                                Intent theIntent = new Intent(ctx, Account.class);
                                Bundle extras = new Bundle();
                                extras.putBoolean("isCurrentUser", true);
                                theIntent.putExtras(extras);
                                startActivity(theIntent);
                            } else {
                                Intent theIntent = new Intent(ctx, UserProfile.class);
                                Bundle extras = new Bundle();
                                // UserProfile receives the sender's id under the "userID" key.
                                extras.putString("userID", sender.getObjectId());
                                theIntent.putExtras(extras);
                                startActivity(theIntent);
                            }
                        } else {
                            Configurations.simpleAlert(error.getMessage(), ctx);
                        }
                    }
                });
            }
        });

        // Listview item long click listener, so we could delete Notification object
        notificationsListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> adapterView, View view, final int position, long id) {
                // The position is captured now and removed once the delete succeeds;
                // invalidateViews then redraws the rows, and getCount reads the shorter list.
                ParseObject nObj = notificationsArray.get(position);
                Configurations.showHUD(ctx);
                nObj.deleteInBackground(new DeleteCallback() {
                    @Override
                    public void done(ParseException e) {
                        if (e == null) {
                            Configurations.hideHUD();
                            notificationsArray.remove(position);
                            notificationsListView.invalidateViews();
                            notificationsListView.refreshDrawableState();
                        } else {
                            Configurations.hideHUD();
                            Configurations.simpleAlert(e.getMessage(), ctx);
                        }
                    }
                });
                // Returning true consumes the long press, so the tap handler does not also run.
                return true;
            }
        });
    }

    /**
     * The spinner is turned off right after the query starts, not when it returns; the HUD shown
     * by queryNotifications covers the loading.
     */
    @Override
    public void onRefresh() {
        // Get objects from Parse
        queryNotifications();

        // Dismiss refresh control if needed
        if (refreshControl.isRefreshing()) {
            refreshControl.setRefreshing(false);
        }
    }
}
