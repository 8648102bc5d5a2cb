/*
 * Checks that a boot-completed broadcast starts VenueActivity. The main looper is idled so the
 * receiver runs before the next started intent is read.
 */
package com.calverel.leadtrax;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import org.junit.Test;

public class BootRecieverTest extends AppTestBase {

    @Test
    public void bootStartsVenueActivity() {
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(VenueActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }
}
