/*
 * Tests the settings screen, opened from the contact screen's action bar. The enter helper fills
 * account, web pin and email and presses Done. Local checks on those fields run before any
 * request, and only a full, well-formed entry reaches ltAccountID. Success closes the screen,
 * stores the account and saves the profile on the service; reset clears the account.
 */
package com.calverel.leadtrax;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.EditText;

import com.calverel.helperclasses.Common;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/** Settings, from the contact screen's action bar. */
public class ProfileActivityTest extends AppTestBase {

    private ProfileActivity openSettings() throws InterruptedException {
        ContactActivity contacts = openContacts();
        shadowOf(contacts).clickMenuItem(R.id.menu_settings);
        return next(contacts, ProfileActivity.class);
    }

    private static void enter(ProfileActivity profile, String account, String pin, String email) {
        ((EditText) profile.findViewById(R.id.profile_accountIdEditText)).setText(account);
        ((EditText) profile.findViewById(R.id.profile_webPinEditText)).setText(pin);
        ((EditText) profile.findViewById(R.id.profile_emailEditText)).setText(email);
        shadowOf(profile).clickMenuItem(R.id.menu_done);
    }

    @Test
    public void doneValidatesAccountSavesProfileAndCloses() throws Exception {
        ProfileActivity profile = openSettings();
        assertEquals("v2.0", text(profile, R.id.versionTextView));
        // The count shown is 3 once the contact list has been fetched by openContacts.
        assertEquals("Count: 3", text(profile, R.id.totalContactsTextView));
        // The terminal code is "A" followed by four digits.
        assertTrue(text(profile, R.id.ucodeTextView).matches("Term #: A\\d{4}"));

        enter(profile, "EXPO100", "4321", "sales@booth.example");
        // Account validation is asynchronous, so the test waits for the screen to finish.
        waitFor(profile::isFinishing);
        assertEquals(View.VISIBLE, profile.findViewById(R.id.profile_tickMarkImage).getVisibility());
        // The profile saved on the service holds the entered email and the current venue's short
        // code.
        assertEquals("sales@booth.example", service.profiles.get("EXPO100").get("email"));
        assertEquals("S&B 27", service.profiles.get("EXPO100").get("venue"));
        assertEquals("EXPO100", stored(Common.KEY_ACCOUNT_ID));
    }

    @Test
    public void wrongOrMissingCredentials() throws Exception {
        ProfileActivity profile = openSettings();
        enter(profile, "EXPO100", "9999", "sales@booth.example");
        waitFor(() -> "Please input correct credentials.".equals(latestAlertMessage()));
        assertEquals(View.INVISIBLE, profile.findViewById(R.id.profile_tickMarkImage).getVisibility());
        // An account of only a space counts as missing.
        enter(profile, " ", "4321", "sales@booth.example");
        assertEquals("Please enter Account ID", latestAlertMessage());
        enter(profile, "EXPO100", "", "sales@booth.example");
        assertEquals("Please enter web pin", latestAlertMessage());
        // An email with no address form is refused locally.
        enter(profile, "EXPO100", "4321", "sales at booth");
        assertEquals("Please enter valid email.", latestAlertMessage());
        // Only the first entry, with its wrong pin, reached ltAccountID; the three refused entries
        // never left the screen.
        assertEquals(1, service.count("ltAccountID"));
        assertFalse(profile.isFinishing());
    }

    @Test
    public void resetClearsTheAccount() throws Exception {
        validate("EXPO100");
        ProfileActivity profile = openSettings();
        // Reset clears the stored account, puts back DEFAULT_EMAIL, shows a toast and closes the
        // screen.
        profile.findViewById(R.id.profile_resetTextView).performClick();
        assertEquals("Account is reset.", ShadowToast.getTextOfLatestToast());
        assertEquals("", stored(Common.KEY_ACCOUNT_ID));
        assertEquals(ProfileActivity.DEFAULT_EMAIL, stored(Common.KEY_EMAIL_ID));
        assertTrue(profile.isFinishing());
    }
}
