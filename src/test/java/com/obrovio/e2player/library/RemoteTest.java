/*
 * Opens the remote control and presses OK on its first page. It then moves the pager to the second
 * page, presses "5" and "<" there, and checks that the receiver stub logged those three key codes
 * in that order. Keys the stub logged before the test are counted first and left out of the
 * comparison.
 */
package com.obrovio.e2player.library;

import android.support.v4.view.ViewPager;
import android.widget.Button;

import au.com.norvovo.player2.R;

import com.obrovio.stubs.AppStart;
import com.obrovio.stubs.ReceiverStub;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class RemoteTest {

    @Test
    public void buttonsOnTwoPagesSendTheirKeyCodes() throws Exception {
        MainActivity main = TestSupport.startMain(TestSupport.openReceiver()).get();
        final ReceiverStub receiver = ReceiverStub.get("127.0.0.1");
        // The comparison starts after this count, so presses from app start-up are not included.
        final int before = receiver.getKeys().size();
        shadowOf(main).clickMenuItem(R.id.menu_remote);
        AppStart.idle();

        main.findViewById(R.id.button_ok_1).performClick();
        ((ViewPager) main.findViewById(R.id.video_pager)).setCurrentItem(1);
        AppStart.idle();
        Button five = (Button) main.findViewById(R.id.button_5_2);
        assertEquals("5", five.getText().toString());
        five.performClick();
        main.findViewById(R.id.button_minor_2).performClick();

        // KEY_OK, KEY_5 and KEY_PREVIOUS (the "<" key) of linux/input-event-codes.h.
        final List<Integer> expected = Arrays.asList(352, 6, 412);
        // Key presses reach the receiver asynchronously, so the test polls until three more have
        // arrived.
        TestSupport.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return receiver.getKeys().size() >= before + 3;
            }
        });
        assertEquals(expected, receiver.getKeys().subList(before, receiver.getKeys().size()));
    }
}
