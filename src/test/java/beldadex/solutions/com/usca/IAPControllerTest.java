/*
 * Robolectric tests of IAPController, reached as the seller does through SellEditStuff's Feature
 * Ad button while editing an ad. With billing unpaid, an alert shows and the server ad stays
 * unfeatured. With BillingClient.setPaidForTest(true), the ad becomes featured and Home lists it
 * among the featured ads at the top.
 */
package beldadex.solutions.com.usca;

import static beldadex.solutions.com.usca.Configurations.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.GridView;

import com.appstore.billing.BillingClient;
import com.parse.ParseObject;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

public class IAPControllerTest extends AppTestCase {

    /** IAPController as SellEditStuff's Feature Ad button opens it while the seller edits the ad. */
    static IAPController open(ParseObject ad) {
        // The ad to edit is chosen by its objectId passed as the "objectID" extra.
        Intent edit = new Intent(RuntimeEnvironment.getApplication(), SellEditStuff.class).putExtra("objectID", ad.getObjectId());
        SellEditStuff screen = Robolectric.buildActivity(SellEditStuff.class, edit).setup().get();
        // The Feature Ad button must be visible when the seller edits their own ad.
        assertEquals(View.VISIBLE, screen.featureAdButt.getVisibility());
        screen.featureAdButt.performClick();
        Intent intent = shadowOf(screen).getNextStartedActivity();
        // The promotion screen must receive the same ad's id.
        assertEquals(ad.getObjectId(), intent.getStringExtra("objectID"));
        return Robolectric.buildActivity(IAPController.class, intent).setup().get();
    }

    // Job 14: Feature Ad offers to promote the ad; billing answers unpaid, so an alert shows and the ad stays unfeatured.
    @Test
    public void unpaidPromotionAlertsAndLeavesTheAdUnfeatured() throws Exception {
        newUser("Seller Fourteen");
        ParseObject ad = newAd("Piano " + AdInfoTest.token(), 900, "Home & Garden");
        IAPController iap = open(ad);
        iap.promoteButt.performClick();
        assertEquals("The purchase was not completed, so your ad has not been promoted.", alertMessage());
        // The ad is read back from the server through AdInfoTest.serverAd, so the check does not
        // rely on the local object.
        assertFalse(AdInfoTest.serverAd(ad).getBoolean(ADS_IS_FEATURED));
        // After a failed purchase, the screen stays open.
        assertFalse(iap.isFinishing());
    }

    @Test
    public void paidPromotionFeaturesTheAdFirstOnHome() throws Exception {
        newUser("Seller Paid");
        ParseObject ad = newAd("Organ " + AdInfoTest.token(), 950, "Home & Garden");
        IAPController iap = open(ad);
        // The paid flag is reset in finally, so a failing click cannot leave later tests in paid
        // mode.
        BillingClient.setPaidForTest(true);
        try {
            iap.promoteButt.performClick();
        } finally {
            BillingClient.setPaidForTest(false);
        }
        // The success alert appears only after the ad is saved, so the test waits for it.
        waitFor(() -> "Your ad has been promoted! It now shows first on Home.".equals(alertMessage()));
        assertTrue(AdInfoTest.serverAd(ad).getBoolean(ADS_IS_FEATURED));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The alert's positive button must close the promotion screen.
        waitFor(iap::isFinishing);

        // On Home it comes among the featured ads, before every other ad, with the featured badge
        Home home = Robolectric.buildActivity(Home.class, launcherIntent()).setup().get();
        GridView grid = home.findViewById(R.id.hAdsGridView);
        waitFor(() -> AdInfoTest.position(grid, ad) >= 0);
        // Every item up to and including this ad must be featured, which places it within the
        // featured block at the top.
        for (int i = 0; i <= AdInfoTest.position(grid, ad); i++) {
            assertTrue(((ParseObject) grid.getItemAtPosition(i)).getBoolean(ADS_IS_FEATURED));
        }
        View cell = grid.getAdapter().getView(AdInfoTest.position(grid, ad), null, grid);
        assertEquals(View.VISIBLE, cell.findViewById(R.id.cadFeaturedBadge).getVisibility());
        ad.delete(); // featured ads show first in every test: don't keep this one
    }
}
