/*
 * Drives the recordings section against the receiver stub. It lists movies per storage location,
 * plays one full screen with its time display and seek bar, rebuilds a page and shows an empty
 * location. Locations is an app singleton, so forgetLocations clears it before each test.
 * openRecordings starts the app, opens the section and waits until the HDD page shows three rows
 * and the USB page exists. page and pageFragment find a location's page by its "location" argument
 * among the section's child fragments.
 */
package com.obrovio.e2player.library;

import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Adapter;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import au.com.norvovo.player2.R;

import com.obrovio.e2player.library.data.ConnectionManager;
import com.obrovio.e2player.library.data.Locations;
import com.obrovio.e2player.library.player.Player;
import com.obrovio.ffmpeg.PlayerNative;
import com.obrovio.stubs.ShadowPlayerNative;

import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class RecordingsTest {
    /**
     * Each page's "location" argument, and the first page's title, equal one of these paths.
     */
    private static final String HDD = "/media/hdd/movie/";
    private static final String USB = "/media/usb/";

    @Before
    public void forgetLocations() {
        // The app's singletons outlive a test: start without the locations an earlier test loaded.
        Locations.getInstance().parseXML("<e2locations/>");
    }

    @Test
    public void recordingsListTheMoviesAndATapPlaysOneFullScreenWithTimeAndSeek() throws Exception {
        MainActivity main = openRecordings();
        assertEquals(HDD, ((ViewPager) main.findViewById(R.id.pager)).getAdapter().getPageTitle(0));
        ListView list = page(main, HDD);
        String[][] rows = {{"Evening News", "Channel One - 30:00"}, {"The Long Voyage", "Cinema One - 95:30"},
                {"Cooking Hour", "Channel Three - 45:00"}};
        for (int i = 0; i < rows.length; i++) {
            assertEquals(rows[i][0], text(list.getChildAt(i), R.id.recording_row_title));
            // The detail is a day, a word and hh:mm, then " - ", the channel and the length as
            // minutes:seconds; "30:00" is thirty minutes.
            assertTrue(text(list.getChildAt(i), R.id.recording_row_detail).matches("\\d+ \\S+ \\d\\d:\\d\\d - " + rows[i][1]));
        }

        // Unlike the null views used elsewhere, this click passes the row's real view and id.
        list.performItemClick(list.getChildAt(0), 0, list.getItemIdAtPosition(0));
        // The URL is built from the location path plus the movie's file name, which shows the tap
        // started playback at once.
        assertEquals(ConnectionManager.getInstance().getMovieStreamingURL(HDD + "Channel One - Evening News.ts"), ShadowPlayerNative.getUrl());
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(FullScreenActivity.class.getName(), next.getComponent().getClassName());
        // The activity is built from the recorded intent, so it receives the same extras.
        FullScreenActivity full = Robolectric.buildActivity(FullScreenActivity.class, next).setup().get();
        TestSupport.waitFor(new Callable<Boolean>() {
            public Boolean call() { return Player.getInstance().isPlaying(); }
        });

        // The system bars coming back show the OSD: time played, length and seek bar.
        full.findViewById(android.R.id.content).dispatchSystemUiVisibilityChanged(View.VISIBLE);
        assertEquals(View.VISIBLE, full.findViewById(R.id.video_progress_box).getVisibility());
        // Playback has only just started, so the time played is under ten seconds.
        assertTrue(text(full.getWindow().getDecorView(), R.id.video_current_time).matches("00:0\\d"));
        assertEquals("30:00", text(full.getWindow().getDecorView(), R.id.video_total_time));
        SeekBar bar = (SeekBar) full.findViewById(R.id.video_seek_bar);
        // The bar's maximum is the length in seconds: 30:00 is 1800.
        assertEquals(1800, bar.getMax());

        long now = SystemClock.uptimeMillis();
        // A down and up at the centre with no movement moves the thumb there.
        bar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, bar.getWidth() / 2, bar.getHeight() / 2, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, bar.getWidth() / 2, bar.getHeight() / 2, 0));
        assertTrue(bar.getProgress() > 0);
        // The seek sent is progress / 1800 × 1572864000; for example, progress 900 gives
        // 786432000.
        assertEquals((long) ((double) bar.getProgress() / 1800 * 1572864000L), ShadowPlayerNative.getSeek());
        // Touching the thumb and letting go without a move seeks to where it is, not to the start.
        bar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, bar.getWidth() / 2, bar.getHeight() / 2, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, bar.getWidth() / 2, bar.getHeight() / 2, 0));
        // A second touch at the same spot must send the same position again.
        assertEquals((long) ((double) bar.getProgress() / 1800 * 1572864000L), ShadowPlayerNative.getSeek());

        // The main screen's video, made before any movie played, shows the movie's length too.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals("30:00", text(main.getWindow().getDecorView(), R.id.video_total_time));

        // A player error while the movie plays starts the same movie again.
        ReflectionHelpers.callStaticMethod(PlayerNative.class, "OnErrorInternal", ClassParameter.from(String.class, "Connection reset"));
        // The same movie URL is set again, and the wait below shows it plays.
        assertEquals(ConnectionManager.getInstance().getMovieStreamingURL(HDD + "Channel One - Evening News.ts"), ShadowPlayerNative.getUrl());
        TestSupport.waitFor(new Callable<Boolean>() {
            public Boolean call() { return Player.getInstance().isPlaying(); }
        });
    }

    @Test
    public void aRecordingsPageRebuiltListsItsMoviesAndLeavingItReleasesTheLocation() throws Exception {
        MainActivity main = openRecordings();
        Fragment page = pageFragment(main, HDD);
        // Detach and attach destroy and rebuild the page's view, so the adapter read next belongs
        // to the rebuilt list.
        page.getFragmentManager().beginTransaction().detach(page).commit();
        page.getFragmentManager().executePendingTransactions();
        page.getFragmentManager().beginTransaction().attach(page).commit();
        page.getFragmentManager().executePendingTransactions();
        Adapter adapter = ((ListView) page.getView().findViewById(R.id.recordings_list_view)).getAdapter();
        assertEquals(3, adapter.getCount());

        // Going to the channels section tears down the recordings pages, which must unhook their
        // adapters.
        shadowOf(main).clickMenuItem(R.id.menu_channels);
        main.getSupportFragmentManager().executePendingTransactions();
        // The location's dispatcher keeps listeners per event name in the private fields read here
        // by reflection.
        Map<?, ?> listeners = ReflectionHelpers.getField(ReflectionHelpers.getField(Locations.getInstance().getLocation(HDD), "mEventDispatcher"), "mListeners");
        // The rebuilt adapter's listener must be gone from "moviesChanged", or the location would
        // keep a reference to a page that is no longer shown.
        assertFalse(((List<?>) listeners.get("moviesChanged")).contains(ReflectionHelpers.getField(adapter, "mEventListener")));
    }

    @Test
    public void aLocationWithoutMoviesListsNothing() throws Exception {
        MainActivity main = openRecordings();
        ListView empty = page(main, USB);
        // The adapter has no items, and the list lays out no rows.
        assertEquals(0, empty.getCount());
        assertEquals(0, empty.getChildCount());
    }

    /** Starts the app and opens the recordings section until the first location shows its three movies. */
    private static MainActivity openRecordings() throws Exception {
        final MainActivity main = TestSupport.startMain(TestSupport.openReceiver()).get();
        shadowOf(main).clickMenuItem(R.id.menu_recordings);
        TestSupport.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                // Each poll looks the pages up again, because they only match once their views
                // exist; three children means all three movies are laid out.
                return page(main, HDD) != null && page(main, HDD).getChildCount() == 3 && page(main, USB) != null;
            }
        });
        return main;
    }

    /** The list on the page of the named location, or null. */
    private static ListView page(MainActivity main, String location) {
        Fragment page = pageFragment(main, location);
        // Null while the page has no view yet.
        return page == null ? null : (ListView) page.getView().findViewById(R.id.recordings_list_view);
    }

    /** The page of the named location with its view, or null. */
    private static Fragment pageFragment(MainActivity main, String location) {
        Fragment recordings = main.getSupportFragmentManager().findFragmentById(R.id.main_section_container);
        for (Fragment page : recordings.getChildFragmentManager().getFragments()) {
            // Null entries and pages without a view are skipped.
            if (page != null && page.getView() != null && location.equals(page.getArguments().getString("location")))
                return page;
        }
        return null;
    }

    private static String text(View parent, int id) {
        // Throws if the id is missing under parent or is not a TextView.
        return ((TextView) parent.findViewById(id)).getText().toString();
    }
}
