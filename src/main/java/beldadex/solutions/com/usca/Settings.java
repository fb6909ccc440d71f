/*
 * Lets the user turn the push preference on or off and log out. The switch is loaded from the
 * "allowPush" preference. Every change writes both the preference and Configurations.allowPush, so
 * the stored and in-memory values stay equal. Log out ends the Parse session and starts Home
 * again.
 */
package beldadex.solutions.com.usca;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.Switch;

import com.parse.ParseUser;

import java.util.Objects;

/**
 * Settings opened from Account: the push preference that Home reads, and log out.
 */
public class Settings extends AppCompatActivity {

    Context ctx = Settings.this;
    Switch pushSwitch;
    Button logoutButt, backButt;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.settings);

        super.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        Objects.requireNonNull(getSupportActionBar()).hide();

        pushSwitch = findViewById(R.id.setPushSwitch);
        pushSwitch.setTypeface(Configurations.osRegular);
        logoutButt = findViewById(R.id.setLogoutButt);
        logoutButt.setTypeface(Configurations.osBold);
        backButt = findViewById(R.id.setBackButt);

        // PUSH PREFERENCE
        // --------------------------------------------
        // Same key and default as Home reads at start.
        pushSwitch.setChecked(Configurations.prefs.getBoolean("allowPush", false));
        // The listener is attached after setChecked, so showing the stored value does not write it
        // back.
        pushSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // apply() writes asynchronously, and the static field is updated next so running
                // screens see the change at once.
                Configurations.prefs.edit().putBoolean("allowPush", isChecked).apply();
                Configurations.allowPush = isChecked;
            }
        });

        // LOG OUT BUTTON
        // --------------------------------------------
        logoutButt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With automatic users enabled, the current user afterwards is a new guest rather
                // than null.
                ParseUser.logOut();
                // No intent flags are set, so screens lower in the back stack stay where they are.
                startActivity(new Intent(ctx, Home.class));
                finish();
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
}
