package com.nortevia.cineathome;

import android.app.Dialog;
import android.content.Intent;
import android.widget.GridView;

import com.nortevia.cineathome.utils.TinyDB;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class BrowseTest {

    @Test
    public void explore() throws Exception {
        TinyDB db = TestSupport.cleanState();
        db.putBoolean("login", true);
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity a = c.get();
        Dialog d = TestSupport.dialog();
        System.out.println("DIALOG: " + (d == null ? null : TestSupport.texts(d)));
        for (int i = 0; i < 20; i++) {
            TestSupport.idle(1);
            d = TestSupport.dialog();
            System.out.println("STEP " + i + " DIALOG: " + (d == null ? null : TestSupport.texts(d)));
        }
        TestSupport.idle(500);
        System.out.println("SCREEN: " + TestSupport.texts(a));
        GridView g = a.findViewById(R.id.grid_nodes);
        System.out.println("count " + g.getAdapter().getCount());
    }
}
