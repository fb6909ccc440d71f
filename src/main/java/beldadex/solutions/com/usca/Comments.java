/*
 * Shows the comments on one ad and lets the user add one. onCreate builds a pointer to the ad from
 * the "objectID" extra. queryComments then fetches every comment row pointing at that ad, with its
 * author included, oldest first, and showDataInListView puts a fresh adapter over the result.
 * Sending saves a new row holding the ad pointer, the current user and the text, then clears the
 * field and reruns queryComments. After a send the list is rebuilt from the server, not appended
 * to locally.
 */
package beldadex.solutions.com.usca;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.parse.FindCallback;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;
import com.parse.SaveCallback;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * The comments of the ad given by the "objectID" extra, oldest first, and a field to add one.
 */
public class Comments extends AppCompatActivity {

    Context ctx = Comments.this;
    ListView commentsListView;
    EditText commentTxt;
    Button sendButt, backButt;

    ParseObject adObj;
    /**
     * Starts empty and is replaced by each successful query. The adapter built in
     * showDataInListView reads this field directly, so reassigning it and setting a new adapter go
     * together.
     */
    List<ParseObject> commentsArray = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.comments);

        super.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        Objects.requireNonNull(getSupportActionBar()).hide();

        commentsListView = findViewById(R.id.commCommentsListView);
        commentTxt = findViewById(R.id.commCommentTxt);
        commentTxt.setTypeface(Configurations.osRegular);
        sendButt = findViewById(R.id.commSendButt);
        sendButt.setTypeface(Configurations.osBold);
        backButt = findViewById(R.id.commBackButt);

        // getExtras() is not checked, so the activity must be started with the "objectID" extra.
        // createWithoutData makes a pointer holding only that id, which is all the comment query
        // and the new rows need.
        String objectID = getIntent().getExtras().getString("objectID");
        adObj = ParseObject.createWithoutData(Configurations.ADS_CLASS_NAME, objectID);

        // The first load runs before the listeners are set, and its non-cancelable HUD covers the
        // screen until the answer arrives.
        queryComments();

        // SEND BUTTON
        // --------------------------------------------
        sendButt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String text = commentTxt.getText().toString();
                // matches("") rejects only a completely empty field, so a comment made of spaces
                // passes and is saved.
                if (text.matches("")) {
                    Configurations.simpleAlert("Please type a comment.", ctx);
                    return;
                }

                ParseObject cObj = new ParseObject(Configurations.COMMENTS_CLASS_NAME);
                cObj.put(Configurations.COMMENTS_AD_POINTER, adObj);
                cObj.put(Configurations.COMMENTS_USER_POINTER, ParseUser.getCurrentUser());
                cObj.put(Configurations.COMMENTS_COMMENT, text);

                Configurations.showHUD(ctx);
                // The field is cleared only after a successful save, so on failure the typed text
                // stays for another try.
                cObj.saveInBackground(new SaveCallback() {
                    @Override
                    public void done(ParseException e) {
                        Configurations.hideHUD();
                        if (e == null) {
                            commentTxt.setText("");
                            // Reloading gives the new comment its server createdAt and its
                            // included author, which the row needs for the name and avatar.
                            queryComments();
                        } else {
                            Configurations.simpleAlert(e.getMessage(), ctx);
                        }
                    }
                });
            }
        });

        // BACK BUTTON
        // --------------------------------------------
        backButt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    void queryComments() {
        Configurations.showHUD(ctx);
        ParseQuery<ParseObject> query = ParseQuery.getQuery(Configurations.COMMENTS_CLASS_NAME);
        query.whereEqualTo(Configurations.COMMENTS_AD_POINTER, adObj);
        // include returns the user pointer as a full object, so getView can read the name and
        // avatar without a second fetch.
        query.include(Configurations.COMMENTS_USER_POINTER);
        // Ascending createdAt puts the newest comment last in the list.
        query.orderByAscending(Configurations.COMMENTS_CREATED_AT);
        query.findInBackground(new FindCallback<ParseObject>() {
            @Override
            public void done(List<ParseObject> objects, ParseException e) {
                Configurations.hideHUD();
                if (e == null) {
                    // The whole result replaces the list, and an empty result shows an empty list.
                    commentsArray = objects;
                    showDataInListView();
                } else {
                    Configurations.simpleAlert(e.getMessage(), ctx);
                }
            }
        });
    }

    /**
     * Declares a local adapter and sets a new instance on each call, so the list shows whatever
     * commentsArray holds at that moment.
     */
    void showDataInListView() {
        class ListAdapter extends BaseAdapter {
            public View getView(int position, View cell, ViewGroup parent) {
                // Rows are reused: a null cell is inflated once, and a recycled cell is refilled
                // below.
                if (cell == null) {
                    LayoutInflater inflater = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    cell = inflater.inflate(R.layout.cell_comment, null);
                }

                CircleImageView avatarImg = cell.findViewById(R.id.ccomAvatarImg);
                TextView fullnameTxt = cell.findViewById(R.id.ccomFullnameTxt);
                fullnameTxt.setTypeface(Configurations.osBold);
                TextView commentTxt = cell.findViewById(R.id.ccomCommentTxt);
                commentTxt.setTypeface(Configurations.osRegular);
                TextView dateTxt = cell.findViewById(R.id.ccomDateTxt);
                dateTxt.setTypeface(Configurations.osRegular);

                // The author comes with the comment through include().
                ParseObject cObj = commentsArray.get(position);
                ParseObject userObj = cObj.getParseObject(Configurations.COMMENTS_USER_POINTER);
                fullnameTxt.setText(userObj.getString(Configurations.USER_FULLNAME));
                // Loads in the background, and does nothing when the author has no avatar file.
                Configurations.getParseImage(avatarImg, userObj, Configurations.USER_AVATAR);
                commentTxt.setText(cObj.getString(Configurations.COMMENTS_COMMENT));
                // The server sets createdAt, so every fetched row has it; timeAgoSinceDate turns
                // it into text such as "3 days ago".
                dateTxt.setText(Configurations.timeAgoSinceDate(cObj.getCreatedAt()));
                return cell;
            }

            public int getCount() {
                return commentsArray.size();
            }

            public Object getItem(int position) {
                return commentsArray.get(position);
            }

            public long getItemId(int position) {
                // The position is the id, because the rows have no stable id of their own here.
                return position;
            }
        }

        commentsListView.setAdapter(new ListAdapter());
    }
}
