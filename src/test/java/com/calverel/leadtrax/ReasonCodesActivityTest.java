/*
 * Tests the reason-code screen, opened with the Reason Codes button of a contact screen. The list
 * shows the codes stored from FetchReasons. Done writes the ticked codes into the shown contact's
 * stored scan and sends a reasons string to the service. Without a shown, stored scan, Done alerts
 * and keeps the screen open.
 */
package com.calverel.leadtrax;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.CheckBox;
import android.widget.ListView;

import com.calverel.helperclasses.Common;

import org.junit.Test;

/** Reason codes, from the contact screen's Reason Codes button. */
public class ReasonCodesActivityTest extends AppTestBase {

    private ReasonCodesActivity openReasonCodes(ContactActivity contacts) {
        contacts.findViewById(R.id.contact_reasonCodesButton).performClick();
        return next(contacts, ReasonCodesActivity.class);
    }

    /**
     * Builds the row view at the given position and reads its reason text.
     */
    private static String row(ListView list, int position) {
        return text(list.getAdapter().getView(position, null, list), R.id.reasonCode_reasonTextView);
    }

    @Test
    public void doneStoresTheTickedCodesAndSendsThem() throws Exception {
        validate("EXPO100");
        ContactActivity contacts = openContacts();
        // The screen lists only codes already stored, so the test waits for the fetch to finish
        // before opening it.
        waitFor(() -> stored(Common.KEY_REASON_CODE_DATA).length() > 0);
        addScan(contacts, "1001");
        ReasonCodesActivity codes = openReasonCodes(contacts);
        ListView list = codes.findViewById(R.id.reasonCode_listView);
        // Ten codes are listed, in the fetched order.
        assertEquals(10, list.getAdapter().getCount());
        assertEquals("Send brochure", row(list, 0));
        assertEquals("Call back", row(list, 1));
        assertEquals("Not interested", row(list, 9));

        // An item click toggles that row's checkbox. The adapter's rebuilt view shows the new
        // state.
        shadowOf(list).performItemClick(1);
        assertTrue(((CheckBox) list.getAdapter().getView(1, null, list).findViewById(R.id.reasonCode_reasonCheckBox)).isChecked());
        shadowOf(codes).clickMenuItem(R.id.menu_done);
        assertTrue(codes.isFinishing());
        // The tick is stored inside the scan's reasonCodesList, serialized by Gson as value and
        // isSelected.
        assertTrue(stored(Common.KEY_SCANNED_CONTACT_DATA + "11").contains("\"value\":\"Call back\",\"isSelected\":true"));
        // The reasons string sent has one character per code, and only the second is 1, matching
        // ticked row 1.
        waitFor(() -> service.scans.stream().anyMatch(scan -> scan.reasons().equals("0100000000")));

        // Reopening the screen restores the tick from the stored scan.
        ReasonCodesActivity again = openReasonCodes(contacts);
        ListView restored = again.findViewById(R.id.reasonCode_listView);
        assertTrue(((CheckBox) restored.getAdapter().getView(1, null, restored).findViewById(R.id.reasonCode_reasonCheckBox)).isChecked());
    }

    /** The scan was removed from the stored scans while the contact screen still showed it. */
    @Test
    public void codesForAScanNoLongerStored() throws Exception {
        ContactActivity contacts = openContacts();
        addScan(contacts, "1001");
        clearStoredScans();
        // The scan is still shown on the contact screen but is gone from storage, so Done finds no
        // badge.
        ReasonCodesActivity codes = openReasonCodes(contacts);
        shadowOf(codes).clickMenuItem(R.id.menu_done);
        assertEquals("Could not set reason code because no attendee badge displayed", latestAlertMessage());
    }

    @Test
    public void refreshFetchesCodesAgainAndDoneNeedsAContact() throws Exception {
        ContactActivity contacts = openContacts();
        // Opening the contact screen fetches the reason codes once; refresh must fetch them a
        // second time.
        waitFor(() -> service.count("FetchReasons") == 1);
        ReasonCodesActivity codes = openReasonCodes(contacts);
        shadowOf(codes).clickMenuItem(R.id.menu_refresh);
        waitFor(() -> service.count("FetchReasons") == 2);
        shadowOf(codes).clickMenuItem(R.id.menu_done);
        assertEquals("Could not set reason code because no attendee badge displayed", latestAlertMessage());
        // With no contact scanned, Done alerts and leaves the screen open.
        assertFalse(codes.isFinishing());
    }
}
