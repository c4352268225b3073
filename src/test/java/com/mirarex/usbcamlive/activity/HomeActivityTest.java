/*
 * Opens the launcher screen, prints its view tree, then clicks each of five entries in turn,
 * checking that the matching screen class is launched and that the screen built from that intent
 * shows one of its own views.
 */
package com.mirarex.usbcamlive.activity;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.mirarex.usbcamlive.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

/** The launcher opens, and each entry opens its screen with its layout. */
@RunWith(RobolectricTestRunner.class)
public class HomeActivityTest {

    @Test
    public void eachEntryOpensItsScreen() {
        HomeActivity home = Robolectric.setupActivity(HomeActivity.class);
        print((ViewGroup) home.findViewById(android.R.id.content), "");
        // The three arrays are parallel by index: the entry's view id, the screen class it must
        // start, and a view that this screen's layout must contain.
        int[] ids = {R.id.home_live, R.id.home_more, R.id.home_folder, R.id.home_settings, R.id.home_user};
        Class<?>[] screens = {VideoSettingActivity.class, VideoMoreSettingActivity.class,
                VideoFolderSettingActivity.class, SettingsActivity.class, LoginActivity.class};
        int[] views = {R.id.toVideoBtn, R.id.toVideoBtn, R.id.toVideoPlay, R.id.switch_save_file, R.id.et_phone};
        for (int i = 0; i < ids.length; i++) {
            home.findViewById(ids[i]).performClick();
            // The launched intent is read back from the launcher's shadow and its component is
            // compared by class name.
            Intent intent = shadowOf(home).getNextStartedActivity();
            assertEquals(screens[i].getName(), intent.getComponent().getClassName());
            // Building the screen from the captured intent hands it any extras the launcher put
            // in, as a real launch would.
            Activity screen = Robolectric.buildActivity(screens[i].asSubclass(Activity.class), intent).setup().get();
            assertNotNull(screens[i].getName(), screen.findViewById(views[i]));
        }
    }

    /**
     * Walks the tree depth-first, indenting two spaces per level and adding the quoted text of
     * each TextView; it only prints and asserts nothing.
     */
    private static void print(ViewGroup group, String indent) {
        for (int i = 0; i < group.getChildCount(); i++) {
            View v = group.getChildAt(i);
            System.out.println(indent + v.getClass().getSimpleName()
                    + (v instanceof TextView ? " \"" + ((TextView) v).getText() + "\"" : ""));
            if (v instanceof ViewGroup) {
                print((ViewGroup) v, indent + "  ");
            }
        }
    }
}
