/*
 * Tests the timers section against the timers held by the receiver at 127.0.0.1. They cover
 * grouping by state, deleting with a confirmation and a progress dialog, deleting when nothing
 * answers, and changing a timer's channel. A direct test checks how TimersAdapter maps list
 * positions to timers. The helpers look for text by building rows through the adapter's getView.
 * They also search whole view trees, so they do not need the list to be laid out on screen.
 */
package com.obrovio.e2player.library;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import au.com.norvovo.player2.R;

import com.obrovio.e2player.library.data.ConnectionManager;
import com.obrovio.e2player.library.data.Timers;
import com.obrovio.e2player.library.fragments.TimersFragment;
import com.obrovio.stubs.AppStart;
import com.obrovio.stubs.ReceiverStub;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import static com.obrovio.e2player.library.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class TimersTest {

    static MainActivity start() throws Exception {
        return TestSupport.startMain(TestSupport.openReceiver()).get();
    }

    /** The first list with this id under root that has a row showing text. */
    static ListView listWith(View root, int id, String text) {
        // Any view carrying the id is cast to ListView, so the id must belong to lists only. If
        // that list has no row with the text, the search goes on into its children.
        if (root.getId() == id && row((ListView) root, text) >= 0) return (ListView) root;
        // The search is depth-first, and the first match in child order wins.
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            ListView list = listWith(((ViewGroup) root).getChildAt(i), id, text);
            if (list != null) return list;
        }
        return null;
    }

    /** The position of the row whose views show text, or -1. */
    static int row(ListView list, String text) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Each row is built fresh with a null convertView. This finds rows even when the list
            // has no laid-out children. Text must match exactly.
            if (shows(list.getAdapter().getView(i, null, list), text)) return i;
        }
        return -1;
    }

    static boolean shows(View view, String text) {
        if (view instanceof TextView && ((TextView) view).getText().toString().equals(text)) return true;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            if (shows(((ViewGroup) view).getChildAt(i), text)) return true;
        }
        return false;
    }

    private static Map<String, String> receiverTimer(String name) {
        // getTimers returns copies of the receiver's timer maps. A null result here means the
        // receiver no longer holds a timer with that name.
        for (Map<String, String> timer : ReceiverStub.get("127.0.0.1").getTimers()) {
            if (timer.get("e2name").equals(name)) return timer;
        }
        return null;
    }

    /** Whether a dialog with this title is showing. */
    private static boolean showing(MainActivity main, int title) {
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            // Every shown dialog is cast to AlertDialog. Dialogs that were shown and later closed
            // are skipped through isShowing.
            if (dialog.isShowing() && main.getString(title).equals(shadowOf((AlertDialog) dialog).getTitle().toString())) return true;
        }
        return false;
    }

    private static ListView timersList(MainActivity main) {
        // The section switch is only carried out once the main looper is idled. Only then does
        // timers_list_view exist.
        assertTrue(shadowOf(main).clickMenuItem(R.id.menu_timers));
        AppStart.idle();
        return (ListView) main.findViewById(R.id.timers_list_view);
    }

    @Test
    public void listsTheReceiversTimersUnderPlannedCompletedAndInProgress() throws Exception {
        ListView list = timersList(start());
        List<String> expected = new ArrayList<>();
        // Builds the expected rows in the order Planned (state 0), Completed (3), In progress (2).
        // Each header is added only before its group's first timer, and timers follow in receiver
        // order. With the receiver's four timers this gives: Planned, Late Movie, Cooking Hour,
        // Completed, Evening News, In progress, Documentary.
        for (String[] group : new String[][] {{"0", "Planned"}, {"3", "Completed"}, {"2", "In progress"}}) {
            for (Map<String, String> timer : ReceiverStub.get("127.0.0.1").getTimers()) {
                if (!timer.get("e2state").equals(group[0])) continue;
                if (!expected.contains(group[1])) expected.add(group[1]);
                expected.add(timer.get("e2name"));
            }
        }
        // containsAll ignores order. It only checks that every group in the fixture has a timer.
        assertTrue(expected.containsAll(List.of("Planned", "Late Movie", "Completed", "Evening News", "In progress", "Documentary")));
        final List<String> shown = new ArrayList<>();
        // The list fills once the receiver answers, so the rows are rebuilt on each poll. Header
        // rows carry timer_section_title and timer rows carry timers_row_title.
        waitFor(() -> {
            shown.clear();
            for (int i = 0; i < list.getAdapter().getCount(); i++) {
                View row = list.getAdapter().getView(i, null, list);
                TextView text = (TextView) row.findViewById(R.id.timer_section_title);
                shown.add((text != null ? text : (TextView) row.findViewById(R.id.timers_row_title)).getText().toString());
            }
            return shown.equals(expected);
        });
    }

    @Test
    public void deleteAsksThenRemovesTheTimerFromReceiverAndList() throws Exception {
        ListView list = timersList(start());
        waitFor(() -> row(list, "Cooking Hour") >= 0);
        list.getAdapter().getView(row(list, "Cooking Hour"), null, list).findViewById(R.id.timers_row_delete).performClick();
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Delete the timer \"Cooking Hour\"?", shadowOf(confirm).getMessage().toString());
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppStart.idle(); // the dialog hands its button click on through the main looper
        AlertDialog progress = ShadowAlertDialog.getLatestAlertDialog();
        assertNotSame(confirm, progress); // the progress dialog came up (the reply may already have closed it)
        // The receiver's timerdelete finds the timer by reference, begin and end. Once the reply
        // has closed the progress dialog, the timer must be gone from both the receiver and the
        // list.
        waitFor(() -> !progress.isShowing());
        assertEquals(null, receiverTimer("Cooking Hour"));
        assertEquals(-1, row(list, "Cooking Hour"));
    }

    @Test
    public void aDeleteTheReceiverDoesNotAnswerStillClosesItsProgressDialog() throws Exception {
        MainActivity main = start();
        ListView list = timersList(main);
        waitFor(() -> row(list, "Late Movie") >= 0);
        // Only the address of ConnectionManager changes, and only after the list has loaded. The
        // delete request therefore goes to port 9, while the rows still come from the earlier
        // load.
        ConnectionManager.getInstance().setAddress(TestSupport.openReceiver("httport", "9")); // nothing answers there
        list.getAdapter().getView(row(list, "Late Movie"), null, list).findViewById(R.id.timers_row_delete).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The connection error must be showing and the dialog titled timer_edit_delete_title must
        // be closed. The timer must stay listed.
        waitFor(() -> showing(main, R.string.connection_error_title));
        assertFalse(showing(main, R.string.timer_edit_delete_title));
        assertTrue(row(list, "Late Movie") >= 0);
    }

    @Test
    public void tappedTimerGetsTheChannelPickedInTheCompactList() throws Exception {
        MainActivity main = start();
        ListView list = timersList(main);
        waitFor(() -> row(list, "Late Movie") >= 0);
        // The click only records the TimerEditActivity intent, so the test builds that activity
        // from the intent itself.
        list.performItemClick(null, row(list, "Late Movie"), 0);
        Intent intent = shadowOf(main).getNextStartedActivity();
        TimerEditActivity edit = Robolectric.buildActivity(TimerEditActivity.class, intent).setup().get();
        AppStart.idle();
        assertEquals("Late Movie", ((TextView) edit.findViewById(R.id.timer_edit_name)).getText().toString());
        // The channel list is found as the services_list_view in the edit window that shows
        // Channel Four.
        ListView channels = listWith(edit.getWindow().getDecorView(), R.id.services_list_view, "Channel Four");
        channels.performItemClick(null, row(channels, "Channel Four"), 0);
        assertEquals("Channel Four", ((TextView) edit.findViewById(R.id.timer_edit_channel)).getText().toString());
        edit.findViewById(R.id.timer_edit_save).performClick();
        // Saving sends the change to the receiver. Finishing marks the reply as handled.
        waitFor(() -> edit.isFinishing());
        // This is Channel Four's reference in the receiver's table. timerchange looks up the old
        // timer by its old channel, begin and end, then overwrites its fields.
        assertEquals("1:0:1:6DCA:44D:1:C00000:0:0:0:", receiverTimer("Late Movie").get("e2servicereference"));
    }

    @Test
    public void adapterMapsPositionsWithoutTheEmptyCompletedGroup() {
        String xml = "<e2timerlist>";
        // The three timers have states 2, 0 and 0, and are timers 0, 1 and 2 in parse order.
        for (int state : new int[] {2, 0, 0}) xml += "<e2timer><e2name>t</e2name><e2state>" + state + "</e2state></e2timer>";
        Timers.getInstance().parseXML(xml + "</e2timerlist>");
        TimersFragment.TimersAdapter adapter = new TimersFragment().new TimersAdapter(RuntimeEnvironment.getApplication());
        // Planned, timer 1, timer 2, In progress, timer 0
        assertEquals(5, adapter.getCount());
        boolean[] sections = {true, false, false, true, false};
        for (int i = 0; i < sections.length; i++) assertEquals(sections[i], adapter.isSection(i));
        // translatePosition turns a list position into a timer index. Positions 1 and 2 follow the
        // Planned header and give timers 1 and 2. Position 4 follows the In progress header at 3
        // and gives timer 0. There is no Completed header, because no timer has state 3.
        assertEquals(1, adapter.translatePosition(1));
        assertEquals(2, adapter.translatePosition(2));
        assertEquals(0, adapter.translatePosition(4));
    }
}
