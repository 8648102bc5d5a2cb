/*
 * Tests the notes screen, reached through the Notes button of a contact screen opened by
 * AppTestBase. Saving notes sends the scan record to the service. A rejected account and a stopped
 * service both show the same alert. Done with no scanned contact keeps the screen open.
 */
package com.calverel.leadtrax;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.widget.EditText;

import com.calverel.helperclasses.Common;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

/** Notes, from the contact screen's Notes button. */
public class DetailActivityTest extends AppTestBase {

    @Test
    public void doneSavesNotesAndSendsTheRecord() throws Exception {
        validate("EXPO100");
        ContactActivity contacts = openContacts();
        addScan(contacts, "1002");
        DetailActivity notes = openNotes(contacts);
        assertEquals("Name: Raj Patel", text(notes, R.id.detail_contactNameTextView));
        assertEquals("Badge #: 1002", text(notes, R.id.detail_contactBadgeTextView));
        ((EditText) notes.findViewById(R.id.detail_notesEditTextView)).setText("Wants a demo ");
        notes.findViewById(R.id.detail_uploadButton).performClick();
        waitFor(() -> service.scans.stream().anyMatch(scan -> scan.notes().equals("Wants a demo")));

        // The count is taken before Done, so the single extra send that Done makes can be awaited.
        int sent = service.count("ltSaveScans");
        shadowOf(notes).clickMenuItem(R.id.menu_done);
        assertTrue(notes.isFinishing());
        assertTrue(stored(Common.KEY_SCANNED_CONTACT_DATA + "11").contains("\"notes\":\"Wants a demo\""));
        waitFor(() -> service.count("ltSaveScans") == sent + 1);
    }

    @Test
    public void uploadFailuresAreShown() throws Exception {
        validate("NOPE");
        ContactActivity contacts = openContacts();
        addScan(contacts, "1002");
        DetailActivity notes = openNotes(contacts);
        notes.findViewById(R.id.detail_uploadButton).performClick();
        waitFor(() -> "There is some problem in uploading data.".equals(latestAlertMessage()));

        AlertDialog refused = ShadowAlertDialog.getLatestAlertDialog();
        // Stopping the service turns the next upload into a network failure, which gets the same
        // message as the refused account.
        service.stop();
        notes.findViewById(R.id.detail_uploadButton).performClick();
        // Both alerts have the same text, so the test waits for a new dialog object rather than a
        // new message.
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != refused);
        assertEquals("There is some problem in uploading data.", latestAlertMessage());
    }

    @Test
    public void notesWithoutScannedContact() throws Exception {
        DetailActivity notes = openNotes(openContacts());
        shadowOf(notes).clickMenuItem(R.id.menu_done);
        assertEquals("Could not save notes because no attendee badge displayed", latestAlertMessage());
        // Done with no scanned badge alerts and leaves the screen open.
        assertFalse(notes.isFinishing());
    }
}
