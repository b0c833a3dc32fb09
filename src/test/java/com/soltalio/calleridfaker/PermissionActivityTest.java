/*
 * Checks that the permission screen shows its request button labelled "Grant permission" and that
 * a click on it finishes the screen.
 */
package com.soltalio.calleridfaker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.Button;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class PermissionActivityTest {

    @Test
    public void requestButtonFinishesTheScreen() {
        ActivityController<PermissionActivity> controller = Robolectric.buildActivity(PermissionActivity.class).setup();
        PermissionActivity activity = controller.get();
        Button button = activity.findViewById(R.id.btnPermissionRequest);
        assertEquals("Grant permission", button.getText().toString());
        assertFalse(activity.isFinishing());
        // The click is run synchronously, so isFinishing changes before the next line.
        button.performClick();
        assertTrue(activity.isFinishing());
    }
}
