/*
 * Drives ContactActivity end to end against the ScanService that AppTestBase starts for each test.
 * Most tests reach the screen through openContacts, which picks the first venue, follows login and
 * waits for the contact list. Each test then works the screen through the Menu dialog, buttons,
 * broadcasts or activity results. Results are checked in views, alerts, stored preferences and the
 * requests the service records, which it counts by name and lists in scans. The first venue's
 * scans are stored under KEY_SCANNED_CONTACT_DATA plus "11", and tests that need uploads to
 * succeed call validate before opening the screen.
 */
package com.calverel.leadtrax;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.inputmethod.InputMethodManager;

import androidx.test.platform.app.InstrumentationRegistry;

import com.calverel.helperclasses.Common;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Method;
import java.time.Duration;

/** The contact screen's jobs, each from the venue's login button against the stand-in. */
public class ContactActivityTest extends AppTestBase {

    @Test
    public void contactsAreFetchedThenReadFromCache() throws Exception {
        ContactActivity contacts = openContacts();
        assertTrue(text(contacts, R.id.contact_totalAttendeesTextView).startsWith("Last Refresh: "));
        assertEquals("Total Scans: 0", text(contacts, R.id.contact_totalScansTextView));
        assertEquals("Spring Builders Expo", text(contacts, R.id.contact_venueNameTextView));

        // A second activity built from scratch still finds badge 1003. The final assert then shows
        // that the list came from the first fetch and not from a second FetchContacts request.
        ContactActivity again = Robolectric.setupActivity(ContactActivity.class);
        addScan(again, "1003");
        assertEquals("Name: Maria Gomez", text(again, R.id.contact_contactNameTextView));
        assertEquals(1, service.count("FetchContacts"));
    }

    @Test
    public void addScanShowsStoresAndSendsListedBadge() throws Exception {
        // Marks the account valid before the screen opens. In this test the scan is sent to the
        // service as well as shown.
        validate("EXPO100");
        ContactActivity contacts = openContacts();
        addScan(contacts, "1001");
        // After the Add Scan dialog closes, the soft keyboard is left visible.
        assertTrue(shadowOf(app.getSystemService(InputMethodManager.class)).isSoftInputVisible());
        assertEquals("Name: Ann Lee", text(contacts, R.id.contact_contactNameTextView));
        assertEquals("Badge #: 1001", text(contacts, R.id.contact_contactBadgeTextView));
        assertEquals("Address: 12 Oak St, Dayton OH", text(contacts, R.id.contact_contactAddressTextView));
        assertTrue(text(contacts, R.id.contact_contactScanTimeTextView).startsWith("Scan Time: "));
        assertEquals("Total Scans: 1", text(contacts, R.id.contact_totalScansTextView));
        // The scan is sent asynchronously, so the test waits until the service has recorded it
        // before reading its fields.
        waitFor(() -> !service.scans.isEmpty());
        assertEquals("1001", service.scans.get(0).badge());
        // The venue value is the picked venue's short code, "S&B 27", sent with its ampersand and
        // space. The share test shows the same value URL-encoded.
        assertEquals("S&B 27", service.scans.get(0).venue());
        assertEquals("00000000000000000000", service.scans.get(0).reasons());
    }

    @Test
    public void scannedBadgeRules() throws Exception {
        ContactActivity contacts = openContacts();
        // A five-digit badge that is not in the fetched list is still accepted and shown under the
        // name "Valid Badge".
        addScan(contacts, "54321");
        assertEquals("Name: Valid Badge", text(contacts, R.id.contact_contactNameTextView));
        // Two-digit and ten-digit badges are refused, and the refusal also clears the shown name.
        addScan(contacts, "12");
        assertEquals("Attendee is not in the contact list", latestAlertMessage());
        assertEquals("Name: ", text(contacts, R.id.contact_contactNameTextView));
        addScan(contacts, "1234567890");
        assertEquals("Attendee is not in the contact list", latestAlertMessage());
        // A repeated badge gives "Already On File" and adds no scan, so the total stays at 1.
        addScan(contacts, "54321");
        assertEquals("Already On File", latestAlertMessage());
        assertEquals("Total Scans: 1", text(contacts, R.id.contact_totalScansTextView));
    }

    @Test
    public void scanWithoutContactList() throws Exception {
        VenueActivity venue = pickFirstVenue();
        // The network is cut only after the venue is picked, because the venue screen itself
        // alerts when there is no internet. The contact list is therefore never fetched.
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        venue.findViewById(R.id.loginButton).performClick();
        ContactActivity contacts = next(venue, ContactActivity.class);
        assertEquals("Must have internet to refresh attendee list", latestAlertMessage());
        addScan(contacts, "1001");
        // With no list loaded, even a badge that the fetched list would name is shown as "Valid
        // Badge".
        assertEquals("Name: Valid Badge", text(contacts, R.id.contact_contactNameTextView));
    }

    /** Another screen removed the stored scan while these screens were paused. */
    @Test
    public void scanDeletedElsewhereIsNoLongerTheContact() throws Exception {
        validate("EXPO100");
        ContactActivity contacts = openContacts();
        addScan(contacts, "1001");
        DetailActivity notes = openNotes(contacts);
        clearStoredScans();
        // Resuming the notes screen after the stored scans were emptied makes its Done find no
        // badge.
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(notes);
        shadowOf(notes).clickMenuItem(R.id.menu_done);
        assertEquals("Could not save notes because no attendee badge displayed", latestAlertMessage());

        // The ltSaveScans count is taken before resuming the contact screen and compared after it.
        // Resuming must not resend the removed scan.
        int sent = service.count("ltSaveScans");
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(contacts);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(sent, service.count("ltSaveScans"));
    }

    @Test
    public void cameraScanAsksForCameraAndReadsTheResult() throws Exception {
        ContactActivity contacts = openContacts();
        // The camera permission is granted up front, so the scan button goes straight to the
        // scanner intent and does not ask first.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        contacts.findViewById(R.id.contact_scanButton).performClick();
        // The scanner intent may be started after a delay, so the test waits for it before taking
        // it.
        waitFor(() -> shadowOf(contacts).peekNextStartedActivity() != null);
        Intent scan = shadowOf(contacts).getNextStartedActivity();
        assertEquals("com.google.zxing.client.android.SCAN", scan.getAction());

        // A RESULT_OK carrying SCAN_RESULT "1002" is handled like a typed badge and shows Raj
        // Patel.
        shadowOf(contacts).receiveResult(scan, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", "1002"));
        assertEquals("Name: Raj Patel", text(contacts, R.id.contact_contactNameTextView));
        // A cancelled result carries no data; it raises an alert and clears the shown contact.
        shadowOf(contacts).receiveResult(scan, Activity.RESULT_CANCELED, null);
        assertEquals("Scanning Canceled", latestAlertMessage());
        assertEquals("Name: ", text(contacts, R.id.contact_contactNameTextView));
    }

    /** IsHardware is a compile-time false here, so the test starts the receiver and timer as onCreate does. */
    @Test
    public void hardwareScanShowsContactAndIdleScreenDims() throws Exception {
        ContactActivity contacts = openContacts();
        for (String start : new String[]{"startListening", "initAutoDimmingCode"}) {
            // getDeclaredMethod needs the exact private method names; renaming either method in
            // ContactActivity makes this test throw NoSuchMethodException.
            Method method = ContactActivity.class.getDeclaredMethod(start);
            method.setAccessible(true);
            method.invoke(contacts);
        }
        byte[] badge = "1002".getBytes();
        // The action string and the "barocode" and "length" extras must match, spelling included,
        // what the registered receiver reads. The bytes "1002" then resolve to Raj Patel.
        app.sendBroadcast(new Intent("scan.rcv.message").putExtra("barocode", badge).putExtra("length", badge.length));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Name: Raj Patel", text(contacts, R.id.contact_contactNameTextView));

        menu(contacts, "Settings");
        next(contacts, ProfileActivity.class).findViewById(R.id.profile_dimmingCheckBox).performClick();
        // Ticking the dimming box in settings turns dimming on. Advancing the looper clock by
        // TOUCH_DELAY_MILLIS with no touch then lowers the window brightness to LOW_BRIGHTNESS.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ContactActivity.TOUCH_DELAY_MILLIS));
        assertEquals(ContactActivity.LOW_BRIGHTNESS, contacts.getWindow().getAttributes().screenBrightness, 0f);
    }

    @Test
    public void reviewScansListsStoredScansAndOpensNotes() throws Exception {
        ContactActivity contacts = openContacts();
        addScan(contacts, "1001");
        addScan(contacts, "54321");
        menu(contacts, "Review Scans");
        ScannedListActivity list = next(contacts, ScannedListActivity.class);
        android.widget.ListView listView = list.findViewById(R.id.scannedlist_listView);
        assertEquals(2, listView.getAdapter().getCount());
        // Row 1 is badge 54321, so the list keeps the order in which scans were added. An unlisted
        // badge shows "Valid Badge" as its heading.
        android.view.View row = listView.getAdapter().getView(1, null, listView);
        assertEquals("Valid Badge", text(row, R.id.scannedList_headingTextView));
        assertEquals("Badge# 54321", text(row, R.id.scannedList_descriptionTextView));

        // Clicking row 0 opens DetailActivity, with that scan's JSON passed in the
        // KEY_SINGLE_SCANNED_CONTACT_DATA extra.
        shadowOf(listView).performItemClick(0);
        Intent notes = shadowOf(list).getNextStartedActivity();
        assertEquals(DetailActivity.class.getName(), notes.getComponent().getClassName());
        assertTrue(notes.getStringExtra(Common.KEY_SINGLE_SCANNED_CONTACT_DATA).contains("\"badge\":\"1001\""));
    }

    @Test
    public void uploadLeadsSendsEachStoredScan() throws Exception {
        validate("EXPO100");
        ContactActivity contacts = openContacts();
        addScan(contacts, "1001");
        addScan(contacts, "1002");
        // Two added scans lead to four ltSaveScans requests before upload. Waiting for all four
        // keeps the later count exact.
        waitFor(() -> service.count("ltSaveScans") == 4);
        menu(contacts, "Upload Leads");
        waitFor(() -> "Upload done with 2 success and 0 failures".equals(latestAlertMessage()));
        // The upload sends one request per stored scan, so 4 + 2 = 6. Because scans also holds 6,
        // every request recorded a scan.
        assertEquals(6, service.count("ltSaveScans"));
        assertEquals(6, service.scans.size());
    }

    @Test
    public void uploadLeadsRules() throws Exception {
        ContactActivity contacts = openContacts();
        menu(contacts, "Upload Leads");
        assertEquals("Please validate your account", latestAlertMessage());

        // Checks run in this order: unvalidated account first, then no stored scan, then per-scan
        // failures. "NOPE" is an account that the service refuses.
        validate("NOPE");
        // A fresh activity is built so that it reads the account just stored by validate.
        contacts = Robolectric.setupActivity(ContactActivity.class);
        menu(contacts, "Upload Leads");
        assertEquals("Scan a badge to upload", latestAlertMessage());

        addScan(contacts, "1001");
        menu(contacts, "Upload Leads");
        waitFor(() -> "Upload done with 0 success and 1 failures".equals(latestAlertMessage()));
        // The negative button of the result dialog offers the data through a chooser.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(contacts).getNextStartedActivity().getAction());
    }

    @Test
    public void shareDataSendsUrlJsonAndSdf() throws Exception {
        validate("EXPO100");
        ContactActivity contacts = openContacts();
        menu(contacts, "Share Data via Email");
        // With no stored scan, sharing only shows a toast and starts no chooser.
        assertEquals("No data to share", ShadowToast.getTextOfLatestToast());

        addScan(contacts, "1001");
        menu(contacts, "Share Data via Email");
        Intent chooser = shadowOf(contacts).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        String body = send.getStringExtra(Intent.EXTRA_TEXT);
        // The mail body carries the upload URL, with the venue "S&B 27" URL-encoded as S%26B%2027.
        assertTrue(body.contains(Common.BASE_URL + "ltSaveScans?accountid=EXPO100&venue=S%26B%2027"));
        assertTrue(body.contains("\"badge\":\"1001\""));
        // The body also carries a pipe-separated line that begins with the account and the raw
        // venue code.
        assertTrue(body.contains("EXPO100|S&B 27|"));
    }

    @Test
    public void changeVenueSendsOldScansAndReopensVenue() throws Exception {
        validate("EXPO100");
        ContactActivity contacts = openContacts();
        addScan(contacts, "1001");
        waitFor(() -> service.scans.size() == 2);
        openVenueList(contacts);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        // Picking venue 1 first sends the old scans, then empties the old venue's stored scans.
        // The test waits for that emptying, because the send is asynchronous.
        waitFor(() -> stored(Common.KEY_SCANNED_CONTACT_DATA + "11").isEmpty());
        // Index 2 is the first record after the two that adding 1001 produced, and it still
        // carries the old venue.
        assertEquals("S&B 27", service.scans.get(2).venue());
        assertEquals("1001", service.scans.get(2).badge());
        // The cached contact list key joins the venue code and the id "11"; switching venues
        // clears it.
        assertEquals("", stored(Common.KEY_CONTACT_DATA + "S&B 27" + "11"));
        Intent next = shadowOf(contacts).getNextStartedActivity();
        assertEquals(VenueActivity.class.getName(), next.getComponent().getClassName());
        // The started VenueActivity opens on the newly picked venue, "Coastal Food Show".
        VenueActivity venue = Robolectric.buildActivity(VenueActivity.class, next).setup().get();
        assertEquals("Coastal Food Show", text(venue, R.id.eventDescTextView));
    }

    private static void openVenueList(ContactActivity contacts) throws InterruptedException {
        menu(contacts, "Change Venue");
        // The venue list is fetched before the dialog appears, so the test waits for the dialog
        // titled "Select Venue".
        waitFor(() -> "Select Venue".equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle()));
    }

    @Test
    public void changeVenueOfflineKeepsOldScans() throws Exception {
        validate("EXPO100");
        ContactActivity contacts = openContacts();
        addScan(contacts, "1001");
        openVenueList(contacts);
        // Cutting the network after the list is shown makes the pick skip the send. The scans stay
        // stored, yet the screen still finishes.
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        assertTrue(stored(Common.KEY_SCANNED_CONTACT_DATA + "11").contains("\"badge\":\"1001\""));
        assertTrue(contacts.isFinishing());
    }
}
