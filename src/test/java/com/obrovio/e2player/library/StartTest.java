package com.obrovio.e2player.library;

import android.content.Intent;
import android.os.Build;
import android.widget.TextView;

import au.com.norvovo.player2.R;

import com.obrovio.e2player.library.fragments.EPGFragment;
import com.obrovio.e2player.library.fragments.RecordingsFragment;
import com.obrovio.e2player.library.fragments.RemoteFragment;
import com.obrovio.e2player.library.fragments.ServicesFragment;
import com.obrovio.e2player.library.fragments.TimersFragment;
import com.obrovio.e2player.library.fragments.VideoFragment;
import com.obrovio.stubs.AppStart;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void mainActivityShowsVideoAndSwitchesSectionsFromItsMenu() throws Exception {
        // startMain returns only after every bouquet's last service has its events loaded, so the
        // fragments below work on loaded data.
        MainActivity main = TestSupport.startMain(TestSupport.openReceiver()).get();
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.video_fragment_container) instanceof VideoFragment);
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.main_section_container) instanceof ServicesFragment);

        // The two arrays are paired by index: clicking items[i] must leave an instance of
        // sections[i] in the container. menu_channels comes last, so the loop ends on the section
        // it started from.
        int[] items = {R.id.menu_guide, R.id.menu_recordings, R.id.menu_timers, R.id.menu_remote, R.id.menu_channels};
        Class<?>[] sections = {EPGFragment.class, RecordingsFragment.class, TimersFragment.class, RemoteFragment.class, ServicesFragment.class};
        for (int i = 0; i < items.length; i++) {
            assertTrue(shadowOf(main).clickMenuItem(items[i]));
            // The fragment change only shows after the main looper has run its pending work, so
            // the container is read after idling.
            AppStart.idle();
            assertTrue(sections[i].isInstance(main.getSupportFragmentManager().findFragmentById(R.id.main_section_container)));
        }

        // These two items leave the section alone and start an activity each. The started intents
        // are read back in order from the shadow's queue.
        shadowOf(main).clickMenuItem(R.id.menu_about);
        assertEquals(AboutActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        shadowOf(main).clickMenuItem(R.id.menu_connection);
        assertEquals(ConnectionWizardActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aboutShowsTheDeviceLineAndOpensTheWebsiteAndMail() {
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class).setup().get();
        String device = ((TextView) about.findViewById(R.id.about_device)).getText().toString();
        // Expected form: "<app name> 1.0 - <model> (<board> - <manufacturer>)", with the Build
        // values Robolectric reports.
        assertEquals(about.getString(R.string.app_name) + " 1.0 - " + Build.MODEL + " (" + Build.BOARD + " - " + Build.MANUFACTURER + ")", device);

        about.findViewById(R.id.about_help).performClick();
        Intent web = shadowOf(about).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, web.getAction());
        assertEquals(about.getString(R.string.about_website), web.getDataString());

        about.findViewById(R.id.about_contact).performClick();
        // The contact button starts an intent that wraps the mail intent in its EXTRA_INTENT
        // extra. The test unwraps it and checks that it is an ACTION_SENDTO whose scheme-specific
        // part is the about_email string.
        Intent mail = shadowOf(about).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals(about.getString(R.string.about_email), mail.getData().getSchemeSpecificPart());
    }
}
