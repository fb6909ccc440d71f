/*
 * Logs in or signs up with Parse, then closes itself. Both buttons read the text fields and reject
 * empty required ones with an alert. They show the HUD while the request runs and call finish only
 * on success, so a failure leaves the screen open with the error message. Sign-up also saves the
 * full name and an empty blocked list on the new user. Dismiss closes the screen without changing
 * the current user.
 */
package beldadex.solutions.com.usca;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.parse.LogInCallback;
import com.parse.ParseException;
import com.parse.ParseUser;
import com.parse.SignUpCallback;

import java.util.ArrayList;
import java.util.Objects;

/**
 * Log-in and sign-up screen that every guest gate opens. On success it closes, back on the screen
 * that opened it.
 */
public class Intro extends AppCompatActivity {

    Context ctx = Intro.this;
    EditText usernameTxt, passwordTxt, emailTxt, fullnameTxt;
    Button loginButt, signupButt, dismissButt;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.intro);

        super.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        Objects.requireNonNull(getSupportActionBar()).hide();

        // INIT VIEWS
        // --------------------------------------------
        usernameTxt = findViewById(R.id.introUsernameTxt);
        usernameTxt.setTypeface(Configurations.osRegular);
        passwordTxt = findViewById(R.id.introPasswordTxt);
        passwordTxt.setTypeface(Configurations.osRegular);
        emailTxt = findViewById(R.id.introEmailTxt);
        emailTxt.setTypeface(Configurations.osRegular);
        fullnameTxt = findViewById(R.id.introFullnameTxt);
        fullnameTxt.setTypeface(Configurations.osRegular);
        loginButt = findViewById(R.id.introLoginButt);
        loginButt.setTypeface(Configurations.osBold);
        signupButt = findViewById(R.id.introSignupButt);
        signupButt.setTypeface(Configurations.osBold);
        dismissButt = findViewById(R.id.introDismissButt);

        // LOG IN BUTTON
        // --------------------------------------------
        loginButt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String username = usernameTxt.getText().toString();
                String password = passwordTxt.getText().toString();

                // Only completely empty fields are rejected; spaces count as input.
                if (username.matches("") || password.matches("")) {
                    Configurations.simpleAlert("Please type your username and password.", ctx);
                    return;
                }

                Configurations.showHUD(ctx);
                // On success Parse makes the returned user the current one, in place of the
                // automatic guest.
                ParseUser.logInInBackground(username, password, new LogInCallback() {
                    @Override
                    public void done(ParseUser user, ParseException e) {
                        Configurations.hideHUD();
                        if (e == null) {
                            // Finishing returns to whichever screen opened Intro, and that screen
                            // then sees the new current user.
                            finish();
                        } else {
                            Configurations.simpleAlert(e.getMessage(), ctx);
                        }
                    }
                });
            }
        });

        // SIGN UP BUTTON
        // --------------------------------------------
        signupButt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String username = usernameTxt.getText().toString();
                String password = passwordTxt.getText().toString();
                String email = emailTxt.getText().toString();
                String fullname = fullnameTxt.getText().toString();

                // Sign-up requires all four fields, while log-in needs only two.
                if (username.matches("") || password.matches("") || email.matches("") || fullname.matches("")) {
                    Configurations.simpleAlert("Please fill in all the fields to sign up.", ctx);
                    return;
                }

                // A new ParseUser is signed up, not the automatic guest object.
                ParseUser user = new ParseUser();
                user.setUsername(username);
                user.setPassword(password);
                user.setEmail(email);
                // Later screens read both keys without a null check.
                user.put(Configurations.USER_FULLNAME, fullname);
                user.put(Configurations.USER_HAS_BLOCKED, new ArrayList<String>());

                Configurations.showHUD(ctx);
                // On success the new user becomes the current one. Server errors, such as a
                // username already in use, are shown through e.getMessage().
                user.signUpInBackground(new SignUpCallback() {
                    @Override
                    public void done(ParseException e) {
                        Configurations.hideHUD();
                        if (e == null) {
                            finish();
                        } else {
                            Configurations.simpleAlert(e.getMessage(), ctx);
                        }
                    }
                });
            }
        });

        // DISMISS BUTTON
        // --------------------------------------------
        dismissButt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Leaves the current user as it was, so a guest stays a guest.
                finish();
            }
        });
    }
}
