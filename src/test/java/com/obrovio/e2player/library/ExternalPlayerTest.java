/*
 * Checks that the "Player" menu choice decides where a tapped channel goes. With an outside video
 * app chosen, the tap starts a VIEW intent carrying the channel's streaming URL, and the embedded
 * player stays idle. Switched back, the same tap hands that URL to the native player instead. The
 * test registers an activity for content VIEW intents, waits for the first bouquet's channel list,
 * then flips the setting with choosePlayer and finds the list again with channels before each tap.
 * choosePlayer returns the row the dialog had preselected, so each call also checks the setting
 * the previous step left behind.
 */
package com.obrovio.e2player.library;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.app.Fragment;
import android.widget.ListView;

import au.com.norvovo.player2.R;

import com.obrovio.e2player.library.data.Bouquet;
import com.obrovio.e2player.library.data.Bouquets;
import com.obrovio.e2player.library.data.ConnectionManager;
import com.obrovio.e2player.library.player.Player;
import com.obrovio.stubs.AppStart;
import com.obrovio.stubs.ShadowPlayerNative;

import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPackageManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ExternalPlayerTest {

    @Test
    public void theChosenVideoAppGetsTheChannelAndTheEmbeddedPlayerPlaysItAgain() throws Exception {
        final MainActivity main = TestSupport.startMain(TestSupport.openReceiver()).get();
        ComponentName app = new ComponentName("org.example.video", "org.example.video.PlayActivity");
        ShadowPackageManager packageManager = shadowOf(main.getPackageManager());
        // Registering the activity together with its filter gives the VIEW intent a target; the
        // filter takes content-scheme data in the default category.
        packageManager.addActivityIfNotPresent(app);
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme("content");
        packageManager.addIntentFilterForActivity(app, filter);

        // The reference is kept because pages are later matched by their "bouquetReference"
        // argument.
        final String bouquet = Bouquets.getInstance().getBouquets().get(0).getReference();
        // The page fills in asynchronously; more than one child is needed because the taps below
        // use row 1.
        TestSupport.waitFor(new Callable<Boolean>() {
            public Boolean call() { return channels(main, bouquet) != null && channels(main, bouquet).getChildCount() > 1; }
        });
        // Service 1 of the bouquet is the row the clicks at position 1 hit, and its URL is what
        // both players must receive.
        String url = ConnectionManager.getInstance().getStreamingURL(
                Bouquets.getInstance().getBouquetFromReference(bouquet).getServices().get(1).getReference());

        // Row 0 is preselected at start and is the embedded player; picking row 1 selects the
        // registered app.
        assertEquals(0, choosePlayer(main, 1));
        channels(main, bouquet).performItemClick(null, 1, 1);
        Intent started = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals("video/*", started.getType());
        assertEquals(url, started.getDataString());
        assertEquals(app, started.getComponent());
        // Only the outside app gets the stream, so the embedded player must be neither loading nor
        // playing.
        assertFalse(Player.getInstance().isLoading() || Player.getInstance().isPlaying());

        assertEquals(1, choosePlayer(main, 0));
        channels(main, bouquet).performItemClick(null, 1, 1);
        // This time no activity is started, and the native player shadow has recorded the same
        // URL.
        assertNull(shadowOf(main).getNextStartedActivity());
        assertEquals(url, ShadowPlayerNative.getUrl());
        assertTrue(Player.getInstance().isLoading() || Player.getInstance().isPlaying());
    }

    /** Opens the "Player" menu item's dialog, picks the given row; returns the row it preselected. */
    private static int choosePlayer(MainActivity main, int row) {
        // clickMenuItem reports whether the activity handled the item, so a false here means the
        // menu id was not found.
        assertTrue(shadowOf(main).clickMenuItem(R.id.menu_player));
        // Idling the looper lets the dialog appear before it is read.
        AppStart.idle();
        ListView choices = ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getListView();
        // Two rows: the embedded player and the one registered app.
        assertEquals(2, choices.getCount());
        int preselected = choices.getCheckedItemPosition();
        choices.performItemClick(null, row, row);
        // Idling again lets the choice take effect before the caller taps a channel.
        AppStart.idle();
        return preselected;
    }

    /** The channel list on the page of the bouquet, or null. */
    private static ListView channels(MainActivity main, String bouquet) {
        // The section container holds the channels fragment, whose child fragment manager owns the
        // bouquet pages.
        Fragment channels = main.getSupportFragmentManager().findFragmentById(R.id.main_section_container);
        for (Fragment page : channels.getChildFragmentManager().getFragments()) {
            // Pages whose view is not yet made are skipped, so the waitFor loop keeps retrying
            // until the page is laid out.
            if (page != null && page.getView() != null && bouquet.equals(page.getArguments().getString("bouquetReference")))
                return (ListView) page.getView().findViewById(R.id.services_list_view);
        }
        return null;
    }
}
