/*
 * Tests of the photo pager screen, AdPhotos. One test opens it from AdInfo's photos button and
 * checks that each of three saved photos gets its own page. It then checks that the shared
 * Configurations.photosArray is emptied when the screen is destroyed. The other test checks that a
 * screen destroyed before its photos arrive does not add them to the list the next screen uses.
 */
package beldadex.solutions.com.usca;

import static beldadex.solutions.com.usca.Configurations.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.widget.ImageView;

import com.parse.ParseObject;
import com.tmall.ultraviewpager.UltraViewPager;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

public class AdPhotosTest extends AppTestCase {

    // Job 7: AdInfo's photos button opens AdPhotos, which pages every photo of the ad, one dot each.
    @Test
    public void photosButtonShowsEveryPhotoOfTheAd() throws Exception {
        newUser("Seller Seven");
        ParseObject ad = newAd("Camera " + AdInfoTest.token(), 150, "Electronics");
        ad.put(ADS_IMAGE1, AdInfoTest.photo());
        ad.put(ADS_IMAGE2, AdInfoTest.photo());
        ad.put(ADS_IMAGE3, AdInfoTest.photo());
        ad.save();
        AdInfo info = AdInfoTest.open(ad);

        // The intent that AdInfo starts is handed to a new AdPhotos, so the test uses the extras
        // AdInfo really sets.
        info.showPhotosButt.performClick();
        ActivityController<AdPhotos> controller =
                Robolectric.buildActivity(AdPhotos.class, shadowOf(info).getNextStartedActivity()).setup();
        AdPhotos photos = controller.get();
        UltraViewPager pager = photos.findViewById(R.id.ultra_viewpager);
        // The plain ViewPager is read as the UltraViewPager's first child; its adapter count is
        // the number of pages, 3 here.
        ViewPager pages = (ViewPager) pager.getChildAt(0);
        waitFor(() -> pages.getAdapter() != null && pages.getAdapter().getCount() == 3);
        assertEquals(ad.getString(ADS_TITLE), photos.adTitletxt.getText().toString());
        // The indicator dots must be attached as a child of the pager itself.
        assertSame(pager, pager.getIndicator().getParent());
        // Page 0's image must have a drawable, which shows that the first photo was decoded.
        ImageView page = pages.getChildAt(0).findViewById(R.id.cphImage);
        assertNotNull(page.getDrawable());
        controller.destroy(); // AdPhotos clears the shared photos as it closes
        assertEquals(0, photosArray.size());
    }

    // Photos that arrive after AdPhotos closed stay out of the next ad's pager.
    @Test
    public void closedScreenKeepsItsLatePhotosOutOfTheNextAd() throws Exception {
        newUser("Seller Seven");
        ParseObject first = newAd("Vase " + AdInfoTest.token(), 15, "Home & Garden");
        ParseObject next = newAd("Jug " + AdInfoTest.token(), 9, "Home & Garden");
        first.put(ADS_IMAGE1, AdInfoTest.photo());
        first.put(ADS_IMAGE2, AdInfoTest.photo());
        first.save();
        next.put(ADS_IMAGE1, AdInfoTest.photo());
        next.save();
        // create followed at once by destroy starts the first ad's photo load and closes the
        // screen before that load can come back.
        Robolectric.buildActivity(AdPhotos.class, new Intent(app, AdPhotos.class).putExtra("objectID", first.getObjectId())).create().destroy();
        ActivityController<AdPhotos> shown =
                Robolectric.buildActivity(AdPhotos.class, new Intent(app, AdPhotos.class).putExtra("objectID", next.getObjectId())).setup();
        // The test waits for the second screen's photo, then idles two seconds more so that any
        // late results for the first screen have time to arrive.
        waitFor(() -> photosArray.size() > 0);
        idleFor(2000);
        // Only the next ad's single photo may be present; the first ad's two photos arriving late
        // would make the size 3.
        assertEquals(1, photosArray.size());
        // Destroying the screen also empties the shared list again for later tests.
        shown.destroy();
    }
}
