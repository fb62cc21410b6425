/*
 * Exercises the action menu that a long press on a channel row opens, against the ReceiverStub at
 * 127.0.0.1. menu finds the row through TimersTest helpers, calls the long-click listener directly
 * and returns the dialog's list. answer waits until a different dialog has replaced that menu,
 * then joins its title and message. The tests pick row 1 to record, once accepted and once refused
 * by the receiver, and row 2 to zap. They then check the shown text or the receiver's state.
 */
package com.obrovio.e2player.library;

import android.app.AlertDialog;
import android.widget.ListAdapter;
import android.widget.ListView;

import au.com.norvovo.player2.R;

import com.obrovio.stubs.ReceiverStub;

import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import static com.obrovio.e2player.library.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LongPressTest {

    /** Long-presses the channel's row and returns the action menu's list. */
    private static ListView menu(MainActivity main, String channel) {
        ListView list = TimersTest.listWith(main.getWindow().getDecorView(), R.id.services_list_view, channel);
        int row = TimersTest.row(list, channel);
        // The listener must return true, meaning it consumed the press; the null view mirrors how
        // other tests click rows.
        assertTrue(list.getOnItemLongClickListener().onItemLongClick(list, null, row, row));
        // At this point the latest dialog is the action menu, and its shadow's view is its item
        // list.
        return (ListView) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView();
    }

    /** Waits for the dialog that follows the menu and returns its title and message. */
    private static String answer(AlertDialog menu) throws Exception {
        // The menu stays the latest dialog until the reply is shown, so comparing identity with it
        // tells when the reply has come; the reply needs a round trip to the receiver, hence the
        // polling.
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != menu);
        ShadowAlertDialog dialog = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
        return dialog.getTitle() + ": " + dialog.getMessage();
    }

    @Test
    public void recordAddsTheCurrentEventOnTheReceiverAndConfirms() throws Exception {
        MainActivity main = TimersTest.start();
        ListView items = menu(main, "Channel One");
        AlertDialog shown = ShadowAlertDialog.getLatestAlertDialog();
        items.performItemClick(null, 1, 1);
        String answer = answer(shown);
        String title = null;
        // The loop keeps the name of the last matching timer whose e2state is not "3".
        for (Map<String, String> timer : ReceiverStub.get("127.0.0.1").getTimers()) {
            if (timer.get("e2servicereference").equals("1:0:19:283D:3FB:1:C00000:0:0:0:") && !timer.get("e2state").equals("3")) {
                title = timer.get("e2name");
            }
        }
        // If no timer matched, title stays null, the expected text holds "null", and the check
        // fails.
        assertEquals("Timer added: \"" + title + "\" will be recorded.", answer);
    }

    @Test
    public void refusedTimerShowsTheReceiversText() throws Exception {
        MainActivity main = TimersTest.start();
        ListView items = menu(main, "Channel Two");
        AlertDialog shown = ShadowAlertDialog.getLatestAlertDialog();
        items.performItemClick(null, 1, 1);
        // The receiver's refusal text appears as the message, under the title "Error".
        assertEquals("Error: Conflicting timer: Documentary on Channel Two", answer(shown));
    }

    @Test
    public void withoutTranscoderTheMenuHasThreeItemsAndTheThirdZaps() throws Exception {
        MainActivity main = TimersTest.start();
        ListView menu = menu(main, "Channel Three");
        ListAdapter items = menu.getAdapter();
        // Without a transcoder there are three items; item 1 is the record entry and item 2 zaps.
        assertEquals(3, items.getCount());
        assertEquals(main.getString(R.string.services_record), items.getItem(1));
        menu.performItemClick(null, 2, 2);
        // The zap is checked on the receiver side, by polling until its last zapped reference
        // becomes the expected one.
        waitFor(() -> "1:0:19:EF10:421:1:C00000:0:0:0:".equals(ReceiverStub.get("127.0.0.1").getZapped()));
    }
}
