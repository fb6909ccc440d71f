/*
 * Sells promotion of one ad. onCreate builds a pointer to the ad from the "objectID" extra, and
 * the promote button hands PRODUCT_ID to BillingClient.purchase. Only a paid result leads to
 * featureAd, which sets the ad's featured flag on the server and closes the screen once the user
 * confirms. An unpaid result only shows an alert and leaves the ad untouched.
 */
package beldadex.solutions.com.usca;

import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.appstore.billing.BillingClient;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.SaveCallback;

import java.util.Objects;

/**
 * Offers to promote (feature) the ad given by the "objectID" extra. The ad becomes featured only
 * when the app store's billing answers that the purchase was paid.
 */
public class IAPController extends AppCompatActivity {

    Context ctx = IAPController.this;
    TextView offerTxt;
    Button promoteButt, backButt;

    /**
     * The product id passed to the billing client on each purchase.
     */
    String PRODUCT_ID = "promote_ad";
    ParseObject adObj;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.iap_controller);

        super.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        Objects.requireNonNull(getSupportActionBar()).hide();

        offerTxt = findViewById(R.id.iapOfferTxt);
        offerTxt.setTypeface(Configurations.osRegular);
        promoteButt = findViewById(R.id.iapPromoteButt);
        promoteButt.setTypeface(Configurations.osBold);
        backButt = findViewById(R.id.iapBackButt);

        String objectID = getIntent().getExtras().getString("objectID");
        // The pointer holds only the id, so the later save sends just the isFeatured change, not
        // the whole ad.
        adObj = ParseObject.createWithoutData(Configurations.ADS_CLASS_NAME, objectID);

        // PROMOTE AD BUTTON
        // --------------------------------------------
        promoteButt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each tap starts a new purchase, and the listener decides the outcome from the
                // paid flag alone.
                BillingClient.purchase(IAPController.this, PRODUCT_ID, new BillingClient.PurchaseListener() {
                    @Override
                    public void onPurchaseResult(boolean paid) {
                        if (paid) {
                            featureAd();
                        } else {
                            Configurations.simpleAlert("The purchase was not completed, so your ad has not been promoted.", ctx);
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

    /**
     * Marks the paid-for ad as featured, so Home lists it first with the featured badge.
     */
    void featureAd() {
        Configurations.showHUD(ctx);
        // Set locally before the save. On failure only the alert is shown and the screen stays
        // open.
        adObj.put(Configurations.ADS_IS_FEATURED, true);
        adObj.saveInBackground(new SaveCallback() {
            @Override
            public void done(ParseException e) {
                Configurations.hideHUD();
                if (e == null) {
                    // Not cancelable, so the screen closes only through OK, after the user has
                    // seen the confirmation.
                    new AlertDialog.Builder(ctx)
                            .setTitle(R.string.app_name)
                            .setIcon(R.drawable.logo)
                            .setMessage("Your ad has been promoted! It now shows first on Home.")
                            .setCancelable(false)
                            .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    finish();
                                }
                            })
                            .show();
                } else {
                    Configurations.simpleAlert(e.getMessage(), ctx);
                }
            }
        });
    }
}
