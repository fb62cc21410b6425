/*
 * Covers the embedded player from tap to error. It plays a channel, checks its row highlight and
 * landscape full screen, hits a stream nothing serves, cycles the aspect button's sizing of both
 * video surfaces, and closes full screen by tilting. The static helpers channels, tapVideo and
 * tapChannelOne reach their views through the first pager page or the OSD. State is read from the
 * Player singleton and from ShadowPlayerNative, which records the URL handed to the native player,
 * as well as from the views.
 */
package com.obrovio.e2player.library;

import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.drawable.ColorDrawable;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.WindowManager;
import android.widget.ListView;
import android.widget.TextView;

import au.com.norvovo.player2.R;

import com.obrovio.e2player.library.database.Address;
import com.obrovio.e2player.library.player.Player;
import com.obrovio.ffmpeg.PlayerNative;
import com.obrovio.stubs.ShadowPlayerNative;

import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {

    /** The channel list of the first bouquet's page. */
    static ListView channels(MainActivity main) {
        ViewPager pager = (ViewPager) main.findViewById(R.id.pager);
        // The fragment for page 0 must already have its view, or the lookup below throws.
        Fragment page = (Fragment) pager.getAdapter().instantiateItem(pager, 0);
        return (ListView) page.getView().findViewById(R.id.services_list_view);
    }

    /** Taps the video screen (the VideoFragment's own view) and gives it back. */
    static View tapVideo(Activity activity) {
        // The video screen is taken as the OSD's parent, so the click lands on the screen and not
        // on an OSD control.
        View video = (View) activity.findViewById(R.id.video_osd).getParent();
        video.performClick();
        return video;
    }

    /** Taps "Channel One" (row 1, after the section row) on the first bouquet's page. */
    static void tapChannelOne(MainActivity main) {
        channels(main).performItemClick(null, 1, 1);
    }

    @Test
    public void tappingAChannelPlaysItHighlightsItsRowAndGoesFullScreenInLandscape() throws Exception {
        // The qualifier is set before the activity starts, so MainActivity is created in
        // landscape.
        RuntimeEnvironment.setQualifiers("+land");
        MainActivity main = TestSupport.startMain(TestSupport.openReceiver()).get();
        tapChannelOne(main);
        // In landscape the tap starts FullScreenActivity; Robolectric only records that intent and
        // does not create the activity.
        assertEquals(FullScreenActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        TestSupport.waitFor(new Callable<Boolean>() {
            public Boolean call() { return Player.getInstance().isPlaying(); }
        });
        // The stream URL ends with port 8001 and Channel One's service reference.
        assertTrue(ShadowPlayerNative.getUrl().endsWith(":8001/1:0:19:283D:3FB:1:C00000:0:0:0:"));
        // Playback sets the keep-screen-on window flag.
        assertTrue((main.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);

        ListView channels = channels(main);
        // Asking the adapter for row 1 with no recycled view builds a fresh row, whose background
        // reflects the current selection.
        View row = channels.getAdapter().getView(1, null, channels);
        assertEquals(main.getResources().getColor(R.color.e2player_service_selected), ((ColorDrawable) row.getBackground()).getColor());

        View video = tapVideo(main);
        // Tapping the screen shows the OSD, whose title is the playing channel.
        assertEquals("Channel One", ((TextView) video.findViewById(R.id.video_title_label)).getText().toString());

        // A pause ends with the stream: the next one is not taken for paused.
        video.findViewById(R.id.video_play_pause_button).performClick();
        assertTrue(Player.getInstance().isPaused());
        video.findViewById(R.id.video_stop_button).performClick();
        // Stopping clears paused, which is what keeps the next stream from starting as paused.
        assertFalse(Player.getInstance().isPaused());
    }

    @Test
    public void aStreamNothingServesEndsInThePlayerErrorDialog() throws Exception {
        // Setting "streamingport" to "8009" points streaming at a port where nothing answers, so
        // opening the stream fails.
        Address address = TestSupport.openReceiver("streamingport", "8009");
        MainActivity main = TestSupport.startMain(address).get();
        tapChannelOne(main);
        // The failure arrives asynchronously, so the test polls until any dialog exists.
        TestSupport.waitFor(new Callable<Boolean>() {
            public Boolean call() { return ShadowAlertDialog.getLatestAlertDialog() != null; }
        });
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Player error", shadowOf(dialog).getTitle().toString());
        assertTrue(dialog.isShowing());
        // After the error the player is neither playing nor loading.
        assertFalse(Player.getInstance().isPlaying() || Player.getInstance().isLoading());
    }

    @Test
    public void theAspectButtonCyclesTheModesAndSizesTheSurfaces() {
        // Built with no intent, so nothing is playing and only the sizing logic is exercised.
        FullScreenActivity full = Robolectric.buildActivity(FullScreenActivity.class).setup().get();
        View video = (View) full.findViewById(R.id.video_osd).getParent();
        // Measuring and laying out at 400 × 400 gives the sizing code a square container.
        video.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY));
        video.layout(0, 0, 400, 400);
        // Starting from auto makes the first click land on 16:9.
        Player.getInstance().setVideomode(Player.VIDEOMODE_AUTO);
        // Calls the aspect-ratio callback directly to report a 1.25 (5:4) source.
        ReflectionHelpers.callStaticMethod(PlayerNative.class, "OnAspectRatioChangedInternal", ClassParameter.from(float.class, 1.25F));
        // 16:9, 4:3, crop (the source's 1.25 overflowing the square), back to auto (1.25)
        int[][] sizes = {{400, 225}, {400, 300}, {500, 400}, {400, 320}};
        int[] modes = {Player.VIDEOMODE_16_9, Player.VIDEOMODE_4_3, Player.VIDEOMODE_CROP, Player.VIDEOMODE_AUTO};
        for (int i = 0; i < sizes.length; i++) {
            video.findViewById(R.id.video_aspect).performClick();
            assertEquals(modes[i], Player.getInstance().getVideomode());
            // The software and hardware surfaces must both get the same layout size.
            for (int surface : new int[] {R.id.video_software_surface_view, R.id.video_hardware_surface_view}) {
                assertEquals(sizes[i][0], video.findViewById(surface).getLayoutParams().width);
                assertEquals(sizes[i][1], video.findViewById(surface).getLayoutParams().height);
            }
        }
    }

    @Test
    public void tiltingToLandscapeAndBackClosesFullScreen() {
        SensorManager sensors = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(SensorManager.class);
        // The sensor is added before the activity is set up; events sent later reach whatever
        // listeners were registered by then.
        Sensor rotation = ShadowSensor.newInstance(Sensor.TYPE_ROTATION_VECTOR);
        ShadowSensorManager shadow = shadowOf(sensors);
        shadow.addSensor(rotation);
        FullScreenActivity full = Robolectric.buildActivity(FullScreenActivity.class).setup().get();
        // As a quaternion, h = √0.5 ≈ 0.707 in x and w is a 90° turn about the x axis.
        float h = (float) Math.sqrt(0.5);
        float[] upright = {h, 0, 0, h};        // standing, screen to the user
        float[] landscape = {0.5F, -0.5F, 0.5F, 0.5F}; // standing on its side
        // Six landscape readings followed by five upright ones leave the activity open; only the
        // next upright reading finishes it, so closing needs more than five upright readings after
        // landscape.
        for (float[] values : new float[][] {landscape, landscape, landscape, landscape, landscape, landscape,
                upright, upright, upright, upright, upright}) {
            shadow.sendSensorEventToListeners(SensorEventBuilder.newBuilder(rotation, values).build());
        }
        assertFalse(full.isFinishing());
        shadow.sendSensorEventToListeners(SensorEventBuilder.newBuilder(rotation, upright).build());
        assertTrue(full.isFinishing());
    }
}
