/*
 * Opens the programme guide and checks the first page of its EPGView: where one event is placed
 * and which labels the view draws. The event positions depend on the guide's start time. The test
 * therefore first waits out a half-hour boundary that is less than 20 seconds away. It then reads
 * the "Weather" event from the loaded bouquet data and compares its bounds and the x of its drawn
 * title with values worked out from the view's pixel scale.
 */
package com.obrovio.e2player.library;

import android.graphics.Canvas;
import android.graphics.Rect;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;

import au.com.norvovo.player2.R;

import com.obrovio.e2player.library.data.Bouquets;
import com.obrovio.e2player.library.data.Event;
import com.obrovio.e2player.library.fragments.EPGFragment;
import com.obrovio.e2player.library.views.EPGView;
import com.obrovio.stubs.AppStart;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowCanvas;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class GuideTest {

    @Test
    public void firstGuidePageLaysOutTheServicesEventsFromTheAxisStart() throws Exception {
        // The stand-in's guide and the guide's axis both start at the current half hour: keep clear of a boundary.
        long toBoundary = 1800_000 - System.currentTimeMillis() % 1800_000;
        if (toBoundary < 20_000) Thread.sleep(toBoundary + 1000);
        MainActivity main = TestSupport.startMain(TestSupport.openReceiver()).get();
        shadowOf(main).clickMenuItem(R.id.menu_guide);
        AppStart.idle();
        EPGFragment guide = (EPGFragment) main.getSupportFragmentManager().findFragmentById(R.id.main_section_container);
        ViewPager pager = (ViewPager) guide.getView().findViewById(R.id.pager);
        // instantiateItem(pager, 0) yields the first page's fragment, and its view holds the guide
        // table.
        EPGView view = (EPGView) ((Fragment) pager.getAdapter().instantiateItem(pager, 0)).getView().findViewById(R.id.epg_table);

        // Stand-in: row 1 is Channel One; its second event "Weather" starts 50 minutes after the
        // current half hour and lasts 45. At mdpi the names take 120 px, an hour 240 px, a row 48.
        Event weather = Bouquets.getInstance().getBouquets().get(0).getServices().get(1).getEvents().get(1);
        assertEquals("Weather", weather.getTitle());
        // The difference is in seconds: 3000 s is the 50 minutes.
        assertEquals(3000, weather.getStart() - guide.getStartTime());
        // Left = 120 + 50/60 × 240 = 320, right = 320 + 45/60 × 240 = 500; top and bottom are 1 ×
        // 48 and 2 × 48 for row 1.
        assertEquals(new Rect(320, 48, 500, 96), view.getEventBounds(1, weather));

        // A canvas without a bitmap; its Robolectric shadow records each drawn text with its
        // position, which the loop below collects.
        Canvas canvas = new Canvas();
        view.draw(canvas);
        ShadowCanvas drawn = shadowOf(canvas);
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < drawn.getTextHistoryCount(); i++) {
            texts.add(drawn.getDrawnTextEvent(i).text);
        }
        assertTrue(texts.containsAll(Arrays.asList("Main channels", "Channel One", "News", "Channel Four")));
        // The title is drawn 6 px inside the event's left edge at 320.
        assertEquals(326f, drawn.getDrawnTextEvent(texts.indexOf("Weather")).x, 0);
    }
}
