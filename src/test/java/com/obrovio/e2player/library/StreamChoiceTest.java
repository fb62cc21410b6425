/*
 * Tests the audio-language and subtitle dialogs of the video view, and how a pick reaches the
 * player singleton. The first test plays Channel One from the receiver at 127.0.0.1. Its audio,
 * DVB subtitle and teletext streams come from the tables in ReceiverStub. The second test skips
 * the receiver and feeds StreamInfo objects straight into the native callback, to check which
 * teletext entries are listed.
 */
package com.obrovio.e2player.library;

import android.app.AlertDialog;
import android.view.View;
import android.widget.ImageView;

import au.com.norvovo.player2.R;

import com.obrovio.e2player.library.player.Player;
import com.obrovio.ffmpeg.PlayerNative;
import com.obrovio.ffmpeg.StreamInfo;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class StreamChoiceTest {

    /** Taps the button and gives back the dialog it opened and its entries. */
    static AlertDialog open(View video, int button, List<String> entries) {
        video.findViewById(button).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Both sides are compared through their toString forms, so entry order and exact labels
        // must match.
        assertEquals(entries.toString(), Arrays.toString(shadowOf(dialog).getItems()));
        return dialog;
    }

    @Test
    public void choosingALanguageAndATeletextPageTellsThePlayer() throws Exception {
        MainActivity main = TestSupport.startMain(TestSupport.openReceiver()).get();
        PlaybackTest.tapChannelOne(main);
        final Player player = Player.getInstance();
        // The channel tap only starts playback. The buttons and dialogs are checked once the
        // player reports that it is playing.
        TestSupport.waitFor(new Callable<Boolean>() {
            public Boolean call() { return player.isPlaying(); }
        });
        View video = PlaybackTest.tapVideo(main);
        // The resource each drawable was created from shows which icon the button carries.
        assertEquals(R.drawable.icon2_language, shadowOf(((ImageView) video.findViewById(R.id.video_language)).getDrawable()).getCreatedFromResId());
        assertEquals(R.drawable.icon2_subtitles, shadowOf(((ImageView) video.findViewById(R.id.video_subtitle)).getDrawable()).getCreatedFromResId());

        // Channel One's audio languages are "deu,eng", which gives German then English. The first
        // entry starts checked.
        AlertDialog languages = open(video, R.id.video_language, Arrays.asList("German", "English"));
        assertEquals(0, languages.getListView().getCheckedItemPosition());
        shadowOf(languages).clickOnItem(1);
        // ReceiverStub writes Channel One's streams in the order video, German, English, DVB
        // subtitle, teletext. So list entry 1 (English) becomes stream index 2.
        assertEquals(2, player.getAudioStream());

        // Channel One's teletext entries are deu:2:150, eng:5:888 and deu:1:100. The type 1 entry
        // for page 100 gets no row.
        AlertDialog subtitles = open(video, R.id.video_subtitle, Arrays.asList("Nothing", "German",
                "German (Teletext page: 150)", "English (Teletext page: 888 - unpaired)"));
        assertEquals(0, subtitles.getListView().getCheckedItemPosition());
        shadowOf(subtitles).clickOnItem(3);
        // The English teletext row selects the teletext stream, index 4 in the order above, and
        // passes its page on as the string "888".
        assertEquals(4, player.getSubtitleStream());
        assertEquals("888", player.getSubtitlePage());
    }

    @Test
    public void theTeletextListingKeepsTypesTwoAndFiveAndSkipsUnequalLists() {
        FullScreenActivity full = Robolectric.buildActivity(FullScreenActivity.class).setup().get();
        // The first stream's three lists line up: eng/5/888, fra/1/100 and deu/2/150. Only the
        // type 5 and type 2 entries are listed. The second stream names two languages and pages
        // but only one type, so none of its entries appear.
        StreamInfo[] streams = {teletext("eng,fra,deu", "5,1,2", "888,100,150"), teletext("eng,deu", "2", "777,778")};
        // The static callback is called by reflection, as if the player had reported these
        // streams.
        ReflectionHelpers.callStaticMethod(PlayerNative.class, "OnStreamInfoInternal", ClassParameter.from(StreamInfo[].class, streams));
        open(full.findViewById(R.id.video_fragment_container), R.id.video_subtitle, Arrays.asList("Nothing",
                "English (Teletext page: 888 - unpaired)", "German (Teletext page: 150)"));
    }

    /**
     * Language, type and page are comma-separated lists whose entries are matched by position.
     */
    private static StreamInfo teletext(String languages, String types, String pages) {
        Map<String, String> metadata = new HashMap<String, String>();
        metadata.put("language", languages);
        metadata.put("type", types);
        metadata.put("page", pages);
        return new StreamInfo(StreamInfo.CodecType.SUBTITLE, metadata);
    }
}
