/*
 * Marks the user as logged in, opens the drive's grid and taps two items so that App has a film to
 * stream. It then creates StreamingService and calls its error callback with faults built by
 * CloudFaults. Each fault is checked by the activity the service starts. For a blocked file, the
 * Report dialog built from that intent and the service stopping itself are also checked.
 */
package com.nortevia.cineathome;

import android.app.Notification;
import android.content.Intent;
import android.widget.GridView;

import com.nortevia.cineathome.Services.StreamingService;
import com.nortevia.cineathome.utils.TinyDB;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import nz.mega.sdk.CloudFaults;
import nz.mega.sdk.MegaError;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** StreamingService while a film of the drive streams: its notification and the cloud's errors. */
@RunWith(RobolectricTestRunner.class)
public class StreamingTest {

    @Test
    public void notificationNamesTheFilmAndCloudErrorsOpenTheirScreens() {
        TinyDB db = TestSupport.cleanState();
        db.putBoolean("login", true);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        GridView grid = main.findViewById(R.id.grid_nodes);
        // The two taps, in this order, lead to the node that app.getH() returns below.
        grid.performItemClick(null, 1, 1);
        grid.performItemClick(null, 0, 0);
        App app = (App) main.getApplication();

        StreamingService service = Robolectric.buildService(StreamingService.class).create().get();
        Notification n = shadowOf(service).getLastForegroundNotification();
        assertEquals("CineAtHome: Up  ", n.extras.getString(Notification.EXTRA_TITLE));
        // Nothing has been sent yet, so the speed subtext reads 0 B/s.
        assertEquals("0 B/s", n.extras.getCharSequence(Notification.EXTRA_SUB_TEXT).toString());

        service.onTransferTemporaryError(app.getMegaApi(), CloudFaults.served(app.getH()),
                CloudFaults.error(MegaError.API_EOVERQUOTA));
        // Over quota opens Colapse.
        assertEquals(Colapse.class.getName(), shadowOf(service).getNextStartedActivity().getComponent().getClassName());

        service.onTransferTemporaryError(app.getMegaApi(), CloudFaults.served(app.getH()),
                CloudFaults.error(MegaError.API_EBLOCKED));
        Intent report = shadowOf(service).getNextStartedActivity();
        // The blocked error reaches Report as errorcode -16. The default of 0 makes a missing
        // extra fail the assert.
        assertEquals(-16, report.getIntExtra("errorcode", 0));
        Robolectric.buildActivity(Report.class, report).setup().get();
        // Report shows the streamed file's name and the code in its dialog.
        assertTrue(TestSupport.texts(TestSupport.dialog()).contains("Up animacion id_14160.mp4"));
        assertTrue(TestSupport.texts(TestSupport.dialog()).contains("Código de error: -16"));
        // A blocked error also ends the service.
        assertTrue(shadowOf(service).isStoppedBySelf());
    }
}
