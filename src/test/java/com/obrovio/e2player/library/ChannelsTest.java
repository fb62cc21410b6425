package com.obrovio.e2player.library;

import android.app.AlertDialog;
import android.graphics.Canvas;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Adapter;
import android.widget.ListView;
import android.widget.TextView;

import au.com.norvovo.player2.R;

import com.obrovio.e2player.library.data.Bouquets;
import com.obrovio.e2player.library.data.ConnectionManager;
import com.obrovio.e2player.library.data.Event;
import com.obrovio.e2player.library.data.Service;
import com.obrovio.e2player.library.fragments.ServicesListFragment;
import com.obrovio.ffmpeg.PlayerNative;
import com.obrovio.stubs.AppStart;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ChannelsTest {

    @Test
    public void firstBouquetRowsShowTheNowShowingEventAndTheChooserMovesThePager() throws Exception {
        MainActivity main = TestSupport.startMain(TestSupport.openReceiver()).get();
        View section = main.findViewById(R.id.main_section_container);
        ViewPager pager = (ViewPager) section.findViewById(R.id.pager);
        Fragment page = (Fragment) pager.getAdapter().instantiateItem(pager, 0);
        ListView list = (ListView) page.getView().findViewById(R.id.services_list_view);

        // Stand-in: section "Main channels", then Channel One whose first event "News" lasts an
        // hour from ten minutes before the current half hour.
        assertEquals("Main channels", text(list.getChildAt(0), R.id.service_section_title));
        View row = list.getChildAt(1);
        assertEquals("Channel One", text(row, R.id.service_row_title));
        Event now = Bouquets.getInstance().getBouquets().get(0).getServices().get(1).getEvents().get(0);
        assertEquals(1200, now.getStart() % 1800);
        SimpleDateFormat hhmm = new SimpleDateFormat("HH:mm", Locale.getDefault());
        assertEquals(hhmm.format(new Date(now.getStart() * 1000)) + " - " + hhmm.format(new Date((now.getStart() + 3600) * 1000)),
                text(row, R.id.service_row_time));
        assertEquals("News", text(row, R.id.service_row_detail));
        Canvas canvas = new Canvas();
        row.findViewById(R.id.service_row_progress).draw(canvas);
        // Elapsed whole minutes as the row was drawn, a moment ago.
        long minutes = (System.currentTimeMillis() / 1000 - now.getStart()) / 60;
        String elapsed = shadowOf(canvas).getDrawnTextEvent(0).text;
        assertTrue(elapsed, elapsed.equals("" + minutes) || elapsed.equals("" + (minutes - 1)));

        View indicator = section.findViewById(R.id.indicator);
        for (int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            indicator.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), action, indicator.getWidth() / 2f, 5, 0));
        }
        AlertDialog chooser = ShadowAlertDialog.getLatestAlertDialog();
        ListView bouquets = (ListView) shadowOf(chooser).getView();
        assertEquals("Movies", bouquets.getAdapter().getItem(1));
        bouquets.performItemClick(null, 1, 1);
        AppStart.idle();
        assertEquals(1, pager.getCurrentItem());
        assertTrue(!chooser.isShowing());
    }

    @Test
    public void aChannelPageRebuiltListsItsChannelsAndLeavingItReleasesTheBouquet() throws Exception {
        MainActivity main = TestSupport.startMain(TestSupport.openReceiver()).get();
        ViewPager pager = (ViewPager) main.findViewById(R.id.pager);
        Fragment page = (Fragment) pager.getAdapter().instantiateItem(pager, 0);
        page.getFragmentManager().beginTransaction().detach(page).commit();
        page.getFragmentManager().executePendingTransactions();
        page.getFragmentManager().beginTransaction().attach(page).commit();
        page.getFragmentManager().executePendingTransactions();
        Adapter adapter = ((ListView) page.getView().findViewById(R.id.services_list_view)).getAdapter();
        assertEquals(Bouquets.getInstance().getBouquets().get(0).getServices().size(), adapter.getCount());

        // A page whose bouquet is unknown takes the section's place; the channel pages are gone.
        Fragment unknown = new ServicesListFragment();
        Bundle args = new Bundle();
        args.putString("bouquetReference", "unknown");
        unknown.setArguments(args);
        main.getSupportFragmentManager().beginTransaction().replace(R.id.main_section_container, unknown).commit();
        main.getSupportFragmentManager().executePendingTransactions();
        Map<?, ?> listeners = ReflectionHelpers.getField(ReflectionHelpers.getField(Bouquets.getInstance().getBouquets().get(0), "mEventDispatcher"), "mListeners");
        assertFalse(((List<?>) listeners.get("servicesChanged")).contains(ReflectionHelpers.getField(adapter, "mEventListener")));
        ReflectionHelpers.callStaticMethod(PlayerNative.class, "OnStatusChangedInternal", ClassParameter.from(int.class, 2));
        AppStart.idle();
    }

    @Test
    public void cleanOldEventsDropsTheEventsEndedByNow() {
        long now = System.currentTimeMillis() / 1000;
        Service service = new Service();
        service.setEvents(new ArrayList<>(Arrays.asList(event(now - 7200, 3600), event(now - 1800, 1800), event(now - 600, 1200))));
        service.cleanOldEvents();
        assertEquals(1, service.getEvents().size());
        assertEquals(now - 600, service.getEvents().get(0).getStart());
    }

    @Test
    public void streamUrlsUseTheStreamingOrTranscoderPortAndTheCredentials() {
        ConnectionManager connection = ConnectionManager.getInstance();
        connection.setAddress(TestSupport.openReceiver());
        String ref = "1:0:19:283D:3FB:1:C00000:0:0:0:";
        assertEquals("http://127.0.0.1:8001/" + ref, connection.getStreamingURL(ref));
        assertEquals("http://127.0.0.1:8002/" + ref, connection.getStreamingURL(ref, true));
        connection.setAddress(TestSupport.openReceiver("transcoderenabled", "True"));
        assertEquals("http://127.0.0.1:8002/" + ref, connection.getStreamingURL(ref));
        assertEquals("http://127.0.0.1:8001/" + ref, connection.getStreamingURL(ref, false));
        connection.setAddress(TestSupport.openReceiver("transcoderenabled", "True", "authentication", "True", "username", "root", "password", "secret"));
        assertEquals("http://root:secret@127.0.0.1:8002/" + ref, connection.getStreamingURL(ref));
        assertEquals("http://root:secret@127.0.0.1:80/file?file=%2Fmedia%2Fhdd%2Fmovie%2FEvening%20News.ts",
                connection.getMovieStreamingURL("/media/hdd/movie/Evening News.ts"));
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    private static Event event(long start, long duration) {
        Event event = new Event();
        event.setStart(start);
        event.setDuration(duration);
        return event;
    }
}
