/*
 * Tests the unit information screen by launching it the way the app does: a plain host activity
 * starts it with a stationary and a movable demo unit, and the intent the host sends is used to
 * build the screen under Robolectric. One test reads both serial numbers from the two info views
 * and from the text of the share intent. The other recreates the screen and checks that the close
 * button still finishes it.
 */
package com.soltador.common.activity;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import com.soltador.common.R;
import com.soltador.common.measuringunit.Demo;
import com.soltador.common.service.DeviceType;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The unit information screen shows both units and shares their details as text.
 */
@RunWith(RobolectricTestRunner.class)
public class ShowInfoActivityTest {

    private static Demo unit(DeviceType type, String serial) {
        Demo unit = new Demo(type);
        unit.setSerialNo(serial);
        return unit;
    }

    private static ActivityController<ShowInfoActivity> start() {
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        ShowInfoActivity.startActivity(host, unit(DeviceType.STATIONARY, "Demo 1"), unit(DeviceType.MOVABLE, "Demo 2"));
        // The host's shadow records the intent it started, so the screen gets exactly the extras
        // that startActivity put in.
        return Robolectric.buildActivity(ShowInfoActivity.class, shadowOf(host).getNextStartedActivity()).setup();
    }

    @Test
    public void showsBothUnitsAndSharesThemAsText() {
        ShowInfoActivity activity = start().get();
        assertTrue(((TextView) activity.findViewById(R.id.info_stationary)).getText().toString().contains("Demo 1"));
        assertTrue(((TextView) activity.findViewById(R.id.info_movable)).getText().toString().contains("Demo 2"));

        activity.findViewById(R.id.share_button).performClick();
        Intent share = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("text/plain", share.getType());
        String text = share.getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(text, text.contains("Demo 1") && text.contains("Demo 2"));
    }

    @Test
    public void closeStillWorksAfterRecreation() {
        ActivityController<ShowInfoActivity> controller = start();
        // Recreation builds a new instance; the click must go to the one that controller.get() now
        // returns.
        controller.recreate();
        ShowInfoActivity activity = controller.get();
        activity.findViewById(R.id.close_button).performClick();
        assertTrue(activity.isFinishing());
    }
}
