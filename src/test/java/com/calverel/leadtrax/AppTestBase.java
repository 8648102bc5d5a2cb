package com.calverel.leadtrax;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.EditText;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.calverel.helperclasses.Common;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Arrays;
import java.util.function.BooleanSupplier;

import scanservice.ScanService;

/** Runs each test against a fresh scan-service stand-in, with Common.BASE_URL pointed at it. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

    protected ScanService service;
    protected Application app;

    @Before
    public void startService() throws Exception {
        service = new ScanService();
        Common.BASE_URL = service.baseUrl();
        app = RuntimeEnvironment.getApplication();
    }

    @After
    public void stopService() {
        Glide.tearDown();
        service.stop();
    }

    /** Idles the main looper until the condition holds, for at most ten seconds. */
    protected static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue("timed out", condition.getAsBoolean());
    }

    protected static String text(android.app.Activity activity, int id) {
        return text(activity.getWindow().getDecorView(), id);
    }

    protected static String text(android.view.View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    protected static String latestAlertMessage() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        return dialog == null ? null : shadowOf(dialog).getMessage().toString();
    }

    /** Creates and resumes the activity that the given one started last. */
    protected static <T extends android.app.Activity> T next(android.app.Activity from, Class<T> type) {
        return Robolectric.buildActivity(type, shadowOf(from).getNextStartedActivity()).setup().get();
    }

    /** Stores a validated account, as ProfileActivity does. */
    protected void validate(String account) {
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString(Common.KEY_ACCOUNT_ID, account)
                .putBoolean(Common.KEY_IS_USER_VALID, true).commit();
    }

    /** Empties the first venue's stored scans, as another screen may do. */
    protected void clearStoredScans() {
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString(Common.KEY_SCANNED_CONTACT_DATA + "11", "").commit();
    }

    protected String stored(String key) {
        return PreferenceManager.getDefaultSharedPreferences(app).getString(key, "");
    }

    /** Picks an option of ContactActivity's Menu button. */
    protected static void menu(ContactActivity contacts, String option) {
        contacts.findViewById(R.id.contact_menuButton).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(Arrays.asList(contacts.menuOptions).indexOf(option));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Follows the contact screen's Notes button. */
    protected static DetailActivity openNotes(ContactActivity contacts) {
        contacts.findViewById(R.id.contact_notesButton).performClick();
        return next(contacts, DetailActivity.class);
    }

    /** Types a badge into the menu's Add Scan dialog and submits it. */
    protected static void addScan(ContactActivity contacts, String badge) {
        menu(contacts, "Add Scan");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(dialog).getView()).setText(badge);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The app's start: VenueActivity with nothing stored, the first venue picked from its list. */
    protected VenueActivity pickFirstVenue() throws InterruptedException {
        VenueActivity venue = Robolectric.setupActivity(VenueActivity.class);
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        return venue;
    }

    /** Follows the login button from a picked venue to ContactActivity, its contacts fetched. */
    protected ContactActivity openContacts() throws InterruptedException {
        VenueActivity venue = pickFirstVenue();
        venue.findViewById(R.id.loginButton).performClick();
        ContactActivity contacts = next(venue, ContactActivity.class);
        waitFor(() -> text(contacts, R.id.contact_totalAttendeesTextView).length() > "Last Refresh: ".length());
        return contacts;
    }
}
