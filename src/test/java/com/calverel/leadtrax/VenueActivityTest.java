/*
 * Tests VenueActivity, the launcher screen, against the ScanService started for each test. Without
 * a stored venue it fetches the venue list and asks for a pick. It then loads the venue's images
 * and reason codes. A stored venue is shown at once, with no fetch. With no network at start it
 * only alerts.
 */
package com.calverel.leadtrax;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ImageView;

import com.calverel.helperclasses.Common;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

/** The app's start: the launcher activity against the scan-service stand-in. */
public class VenueActivityTest extends AppTestBase {

    @Test
    public void startPicksVenueAndShowsIt() throws Exception {
        VenueActivity venue = pickFirstVenue();
        assertEquals("Spring Builders Expo", text(venue, R.id.eventDescTextView));
        assertEquals("North Hall", text(venue, R.id.eventLocationTextView));
        assertEquals("March 3 - 5, 2027", text(venue, R.id.eventTimeTextView));
        // The background and sponsor images load asynchronously, and so does storing the reason
        // codes; all three are awaited together.
        waitFor(() -> ((ImageView) venue.findViewById(R.id.eventbackgroundImageView)).getDrawable() != null
                && ((ImageView) venue.findViewById(R.id.eventSponsorImageView)).getDrawable() != null
                && stored(Common.KEY_REASON_CODE_DATA).contains("Call back"));
        assertEquals(View.VISIBLE, venue.findViewById(R.id.loginButton).getVisibility());

        // Refresh fetches the venue list again and reopens the "Select Venue" dialog.
        shadowOf(venue).clickMenuItem(R.id.menu_refresh);
        waitFor(() -> service.count("ltFetchVenues") == 2);
        waitFor(() -> shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().equals("Select Venue"));
    }

    @Test
    public void storedVenueShowsAtOnceAndOpensLinksAndLogin() throws Exception {
        // Only some venue fields are stored. Gson leaves the rest null, and the screen still
        // opens.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString(Common.KEY_VENUE_DATA,
                "{\"id\":\"12\",\"desc\":\"Coastal Food Show\",\"descshort\":\"CFS27\",\"website\":\"foodshow.example\"}").commit();
        VenueActivity venue = Robolectric.setupActivity(VenueActivity.class);
        assertEquals("Coastal Food Show", text(venue, R.id.eventDescTextView));
        // Showing a stored venue also stores its short code under Common.ID.
        assertEquals("CFS27", stored(Common.ID));
        // A stored venue needs no ltFetchVenues request.
        assertEquals(0, service.count("ltFetchVenues"));

        venue.findViewById(R.id.eventWebsiteTextView).performClick();
        Intent website = shadowOf(venue).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, website.getAction());
        assertEquals("http://foodshow.example", website.getDataString());
        venue.findViewById(R.id.privacy_policy_btn).performClick();
        assertEquals(Intent.ACTION_VIEW, shadowOf(venue).getNextStartedActivity().getAction());

        venue.findViewById(R.id.loginButton).performClick();
        Intent login = shadowOf(venue).getNextStartedActivity();
        assertEquals(ContactActivity.class.getName(), login.getComponent().getClassName());
        // Following login starts ContactActivity and finishes the venue screen.
        assertTrue(venue.isFinishing());
    }

    @Test
    public void noNetworkAsksForInternet() {
        // With no active network, starting the screen only raises the internet alert.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        Robolectric.setupActivity(VenueActivity.class);
        assertEquals("Must have internet to load application", latestAlertMessage());
    }
}
