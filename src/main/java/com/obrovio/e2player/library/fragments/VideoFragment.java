/*
 * Shows the video screen: two rendering surfaces, one for hardware and one for software decoding,
 * of which at most one is visible while playing, plus a logo, a loading spinner and an on-screen
 * display (OSD) with controls and programme info. All playback state comes from the Player
 * singleton. onCreateView reads that state to set the first visibility, wires the buttons,
 * registers two player listeners and starts a one-second refresh timer; onDestroyView removes the
 * listeners and the timer. The listeners post their work to the root view so it runs on the UI
 * thread. updateLayout sizes both surfaces together, and the audio and subtitle dialogs map list
 * positions back to stream indices.
 */
package com.obrovio.e2player.library.fragments;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.SparseArray;
import android.util.SparseIntArray;
import android.view.LayoutInflater;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import au.com.norvovo.player2.R;

import com.obrovio.e2player.library.FullScreenActivity;
import com.obrovio.e2player.library.MainActivity;
import com.obrovio.e2player.library.data.Movie;
import com.obrovio.e2player.library.data.Service;
import com.obrovio.e2player.library.dialogs.DialogBuilder;
import com.obrovio.e2player.library.events.Event;
import com.obrovio.e2player.library.events.EventListener;
import com.obrovio.e2player.library.player.Player;
import com.obrovio.ffmpeg.HardwarePlayerSurface;
import com.obrovio.ffmpeg.SoftwarePlayerSurface;
import com.obrovio.ffmpeg.StreamInfo;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

public class VideoFragment extends Fragment {

    /**
     * Holds the same object as Player.getInstance() and is assigned in onCreateView; the timer and
     * the seek listener call getInstance directly instead.
     */
    private Player mPlayer = null;

    /**
     * Root of the inflated layout; every findViewById in this class goes through it, so no method
     * here may run before onCreateView has set it.
     */
    private View mView = null;
    private SoftwarePlayerSurface mSoftwareSurfaceView = null;
    private HardwarePlayerSurface mHardwareSurfaceView = null;

    private RelativeLayout mOsdLayout = null;
    private Animation mFadeIn = null;
    private Animation mFadeOut = null;
    private FrameLayout mLogoAreaLayout = null;
    private ProgressBar mProgressBar = null;
    /**
     * These three flags record the state last chosen for the OSD, logo and spinner, so that a fade
     * or visibility change is applied only when the wanted state differs from the recorded one.
     */
    private boolean mBarVisible = false;
    private boolean mLogoVisible = true;
    private boolean mProgressVisible = false;

    /**
     * Posts to mView so that updateLayout runs on the UI thread and reads the view's size at the
     * time the runnable runs.
     */
    private EventListener mEventListenerLayoutUpdate = new EventListener() {
        @Override
        public void onEvent(Event event) {
            mView.post(new Runnable() {
                @Override
                public void run() {
                    updateLayout(mView.getWidth(), mView.getHeight());
                }
            });
        }
    };

    /**
     * Shared by both surfaces, so a size change of either one resizes both through updateLayout.
     */
    private SurfaceHolder.Callback mSurfaceCallback = new SurfaceHolder.Callback() {
        @Override
        public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
            // With a holder, the surface's new size is used; without one, the size falls back to
            // the root view's.
            if (holder != null)
                updateLayout(width, height);
            else
                updateLayout(mView.getWidth(), mView.getHeight());
        }

        @Override
        public void surfaceCreated(SurfaceHolder holder) {

        }

        @Override
        public void surfaceDestroyed(SurfaceHolder holder) {

        }
    };

    /**
     * Brings the OSD, logo, spinner and surfaces in line with the player after each status change.
     * Each element changes only when its flag disagrees with the player, so a fade is not
     * restarted on every event. For example, loading fades the logo out and shows the spinner;
     * playing then hides the spinner and shows one surface; stopping fades the logo back in and
     * hides both surfaces.
     */
    private EventListener mEventListenerStatusChanged = new EventListener() {
        @Override
        public void onEvent(Event event) {
            mView.post(new Runnable() {
                @Override
                public void run() {
                    // Tapping shows the OSD only while playing, so it is hidden again as soon as
                    // playback stops.
                    if (mBarVisible && !mPlayer.isPlaying()) {
                        hideOSD();
                    }
                    if (mLogoVisible && (mPlayer.isLoading() || mPlayer.isPlaying())) {
                        mLogoAreaLayout.startAnimation(mFadeOut);
                        mLogoVisible = false;
                    } else if (!mLogoVisible && !mPlayer.isLoading() && !mPlayer.isPlaying()) {
                        mLogoAreaLayout.startAnimation(mFadeIn);
                        mLogoVisible = true;
                    }
                    if (mPlayer.isLoading()) {
                        mProgressBar.setVisibility(View.VISIBLE);
                        mProgressVisible = true;
                    } else if (mProgressVisible) {
                        mProgressBar.setVisibility(View.INVISIBLE);
                        mProgressVisible = false;
                    }
                    // A decoder flag of exactly 1 selects the hardware surface; any other value
                    // selects the software one. The same choice is made in onCreateView.
                    if (mPlayer.isPlaying()) {
                        if (mPlayer.isHWDecoder() == 1) {
                            mHardwareSurfaceView.setVisibility(View.VISIBLE);
                            mSoftwareSurfaceView.setVisibility(View.INVISIBLE);
                        } else {
                            mHardwareSurfaceView.setVisibility(View.INVISIBLE);
                            mSoftwareSurfaceView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        mHardwareSurfaceView.setVisibility(View.INVISIBLE);
                        mSoftwareSurfaceView.setVisibility(View.INVISIBLE);
                    }
                }
            });
        }
    };

    /**
     * Keeps the runnable from being started twice for one view, which would double the refresh
     * rate. The Handler is bound to the looper of the thread that constructs the fragment.
     */
    private boolean mTimerStarted = false;
    private Handler mTimerHandler = new Handler();
    /**
     * Refreshes the time labels and the seek bar once a second while a movie item is set. It
     * reschedules itself until onDestroyView removes it, so a movie played later is picked up.
     */
    private Runnable mTimerRunnable = new Runnable() {
        @Override
        public void run() {
            // Labels and seek bar are refreshed only while a movie item is set; otherwise they
            // keep their last text, but the runnable still reschedules itself below.
            if (Player.getInstance().getCurrentMovieItem() != null) {
                TextView videoCurrentTime = (TextView) mView.findViewById(R.id.video_current_time);
                TextView videoTotalTime = (TextView) mView.findViewById(R.id.video_total_time);
                SeekBar videoSeekBar = (SeekBar) mView.findViewById(R.id.video_seek_bar);
                if (videoCurrentTime != null) {
                    int currentTime = Player.getInstance().getCurrentTime();
                    // The current time is in seconds and is shown as minutes and seconds with no
                    // hour part, so 3725 becomes "62:05".
                    videoCurrentTime.setText(String.format("%02d:%02d", currentTime / 60, currentTime % 60));
                }
                if (videoTotalTime != null) {
                    videoTotalTime.setText(Player.getInstance().getCurrentMovieItem().getLength());
                }
                if (videoSeekBar != null) {
                    String length = Player.getInstance().getCurrentMovieItem().getLength();
                    if (length != null && length.length() > 0) {
                        // The length must split into exactly two parts, minutes and seconds:
                        // "95:30" gives a maximum of 5730, while a three-part value or a
                        // non-numeric part leaves the seek bar unchanged.
                        String lengthParts[] = length.split(":");
                        if (lengthParts.length == 2) {
                            try {
                                int minutes = Integer.parseInt(lengthParts[0]);
                                int seconds = Integer.parseInt(lengthParts[1]);
                                videoSeekBar.setMax(minutes * 60 + seconds);
                                // Progress uses seconds, the same unit as the maximum set above.
                                videoSeekBar.setProgress(Player.getInstance().getCurrentTime());
                            } catch (NumberFormatException nfe) {
                            }
                        }
                    }
                }
            }
            // Rescheduling sits outside the movie check so the loop keeps running until
            // onDestroyView removes it.
            mTimerHandler.postDelayed(this, 1000);
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        mView = inflater.inflate(R.layout.video_view, container, false);

        mPlayer = Player.getInstance();

        // The fill flags keep each animation's end state after it finishes, so a faded-out view
        // stays transparent and a faded-in one stays shown until the next animation runs.
        mFadeIn = AnimationUtils.loadAnimation(getActivity(), android.R.anim.fade_in);
        mFadeOut = AnimationUtils.loadAnimation(getActivity(), android.R.anim.fade_out);
        mFadeIn.setFillAfter(true);
        mFadeIn.setFillBefore(true);
        mFadeIn.setFillEnabled(true);
        mFadeOut.setFillAfter(true);
        mFadeOut.setFillBefore(true);
        mFadeOut.setFillEnabled(true);
        mOsdLayout = (RelativeLayout) mView.findViewById(R.id.video_osd);
        mLogoAreaLayout = (FrameLayout) mView.findViewById(R.id.video_logo_area);
        mProgressBar = (ProgressBar) mView.findViewById(R.id.video_progress_bar);
        // The OSD always starts hidden, even when a previous view had it showing.
        mBarVisible = false;
        mOsdLayout.setVisibility(View.INVISIBLE);
        // The starting state is copied from the player without animation, and the flags are set to
        // match, so that the status listener's later comparisons begin from the right state.
        if (mPlayer.isPlaying()) {
            mProgressBar.setVisibility(View.INVISIBLE);
            mLogoAreaLayout.setVisibility(View.INVISIBLE);
            mLogoVisible = false;
            mProgressVisible = false;
        } else if (mPlayer.isLoading()) {
            mProgressBar.setVisibility(View.VISIBLE);
            mLogoAreaLayout.setVisibility(View.INVISIBLE);
            mLogoVisible = false;
            mProgressVisible = true;
        } else {
            mProgressBar.setVisibility(View.INVISIBLE);
            mLogoAreaLayout.setVisibility(View.VISIBLE);
            mLogoVisible = true;
            mProgressVisible = false;
        }

        mSoftwareSurfaceView = (SoftwarePlayerSurface) mView.findViewById(R.id.video_software_surface_view);
        mHardwareSurfaceView = (HardwarePlayerSurface) mView.findViewById(R.id.video_hardware_surface_view);
        // Both surfaces receive the player and the shared callback; which one is shown is decided
        // only by visibility.
        mHardwareSurfaceView.getHolder().addCallback(mSurfaceCallback);
        mHardwareSurfaceView.setPlayer(mPlayer);

        mSoftwareSurfaceView.getHolder().addCallback(mSurfaceCallback);
        mSoftwareSurfaceView.setPlayer(mPlayer);
        if (mPlayer.isPlaying()) {
            if (mPlayer.isHWDecoder() == 1) {
                mHardwareSurfaceView.setVisibility(View.VISIBLE);
                mSoftwareSurfaceView.setVisibility(View.INVISIBLE);
            } else {
                mHardwareSurfaceView.setVisibility(View.INVISIBLE);
                mSoftwareSurfaceView.setVisibility(View.VISIBLE);
            }
        } else {
            mHardwareSurfaceView.setVisibility(View.INVISIBLE);
            mSoftwareSurfaceView.setVisibility(View.INVISIBLE);
        }

        // The null checks let layouts that lack the pagers inflate as well; each adapter hands out
        // child views that already exist in mView.
        ViewPager pager = (ViewPager) mView.findViewById(R.id.video_pager);
        if (pager != null) {
            ButtonsPagerAdapter adapter = new ButtonsPagerAdapter();
            pager.setAdapter(adapter);
        }

        ViewPager eventsPager = (ViewPager) mView.findViewById(R.id.video_events_pager);
        if (eventsPager != null) {
            EventsPagerAdapter adapter = new EventsPagerAdapter();
            eventsPager.setAdapter(adapter);
        }

        // Outside full screen the button asks MainActivity to show full screen and hides the OSD;
        // inside FullScreenActivity it finishes that activity to return. The cast expects every
        // other host to be a MainActivity.
        ImageView fullscreenButton = (ImageView) mView.findViewById(R.id.video_full_screen_button);
        fullscreenButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!FullScreenActivity.class.isInstance(getActivity())) {
                    ((MainActivity) getActivity()).showFullScreen();
                    hideOSD();
                } else {
                    getActivity().finish();
                }
            }
        });
        if (FullScreenActivity.class.isInstance(getActivity())) {
            fullscreenButton.setImageResource(R.drawable.icon2_return_from_fullscreen);
        }

        ImageView playPauseButton = (ImageView) mView.findViewById(R.id.video_play_pause_button);
        playPauseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The icon is refreshed right after toggling instead of waiting for a status
                // event.
                mPlayer.togglePause();
                updatePlayPauseIcon();
            }
        });
        updatePlayPauseIcon();

        ImageView stopButton = (ImageView) mView.findViewById(R.id.video_stop_button);
        stopButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // In full screen there is nothing left to show after stopping, so the activity is
                // closed.
                mPlayer.stop();
                if (FullScreenActivity.class.isInstance(getActivity())) {
                    getActivity().finish();
                }
            }
        });

        ImageView aspectButton = (ImageView) mView.findViewById(R.id.video_aspect);
        aspectButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Steps through the integer mode constants and wraps from VIDEOMODE_CROP to
                // VIDEOMODE_AUTO, so the cycle depends on the constants' numeric order. The layout
                // is redone at once because the surface size depends on the mode.
                int videomode = mPlayer.getVideomode();
                if (++videomode > Player.VIDEOMODE_CROP) {
                    videomode = Player.VIDEOMODE_AUTO;
                }
                mPlayer.setVideomode(videomode);
                updateAspectIcon();
                updateLayout(mView.getWidth(), mView.getHeight());
            }
        });
        updateAspectIcon();

        ImageView languageButton = (ImageView) mView.findViewById(R.id.video_language);
        languageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectLanguage();
            }
        });

        ImageView subtitleButton = (ImageView) mView.findViewById(R.id.video_subtitle);
        subtitleButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectSubtitle();
            }
        });

        // Tapping the video toggles the OSD only outside full screen; the OSD is shown only while
        // playing, and any other tap hides it.
        if (!FullScreenActivity.class.isInstance(getActivity())) {
            mView.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    if (!mBarVisible && mPlayer.isPlaying())
                        showOSD();
                    else
                        hideOSD();
                }
            });
        }

        SeekBar videoSeekBar = (SeekBar) mView.findViewById(R.id.video_seek_bar);
        if (videoSeekBar != null) {
            videoSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                // Last position in seconds chosen by the user's drag; updates that are not from
                // the user are ignored.
                private int mCurrentProgress = 0;

                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    if (fromUser)
                        mCurrentProgress = progress;
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                    // A release without a move seeks to where the thumb already is.
                    mCurrentProgress = seekBar.getProgress();
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                    // Converts the chosen second into a position scaled to the file size: the
                    // fraction of the bar's maximum times the file size. With a maximum of 5730, a
                    // progress of 2865 and a file size of 1,000,000,000, seek receives
                    // 500,000,000.
                    long pos = (long) (((double) mCurrentProgress / (double) videoSeekBar.getMax()) * (double) Player.getInstance().getCurrentMovieItem().getFileSize());
                    Player.getInstance().seek(pos);
                    // Cleared so the next drag starts from the value set in onStartTrackingTouch.
                    mCurrentProgress = 0;
                }
            });
        }

        // Shows the description of the player's address; without an address the label keeps its
        // layout text.
        TextView stbName = (TextView) mView.findViewById(R.id.video_stb_name);
        if (Player.getInstance().getAddress() != null)
            stbName.setText(Player.getInstance().getAddress().getDescription());

        // Registered here and removed in onDestroyView; the two must stay paired so the player
        // does not keep calling into a destroyed view.
        mPlayer.addListener(Player.PlayerEvent.PLAY_STATUS_CHANGED, mEventListenerStatusChanged);
        mPlayer.addListener(Player.PlayerEvent.NEED_LAYOUT_UPDATE, mEventListenerLayoutUpdate);

        // The icons reflect the streams known now; updateOSD refreshes them each time the OSD is
        // shown.
        updateLanguageButton();
        updateSubtitlesButton();

        // The timer is started once per view; onDestroyView stops it.
        if (!mTimerStarted) {
            mTimerStarted = true;
            // Running it directly gives an immediate first refresh; the runnable then reschedules
            // itself every second.
            mTimerRunnable.run();
        }
        return mView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        mPlayer.removeListener(Player.PlayerEvent.PLAY_STATUS_CHANGED, mEventListenerStatusChanged);
        mPlayer.removeListener(Player.PlayerEvent.NEED_LAYOUT_UPDATE, mEventListenerLayoutUpdate);
        // Removing the callback ends the self-rescheduling loop, and clearing the flag lets the
        // next onCreateView start it again.
        mTimerHandler.removeCallbacks(mTimerRunnable);
        mTimerStarted = false;
    }

    /**
     * Each of the four video modes has its own icon; any other value leaves the current icon in
     * place.
     */
    public void updateAspectIcon() {
        ImageView aspectButton = (ImageView) mView.findViewById(R.id.video_aspect);
        int videomode = mPlayer.getVideomode();
        if (videomode == Player.VIDEOMODE_AUTO)
            aspectButton.setImageResource(R.drawable.icon2_videomode_auto);
        else if (videomode == Player.VIDEOMODE_16_9)
            aspectButton.setImageResource(R.drawable.icon2_videomode_16_9);
        else if (videomode == Player.VIDEOMODE_4_3)
            aspectButton.setImageResource(R.drawable.icon2_videomode_4_3);
        else if (videomode == Player.VIDEOMODE_CROP)
            aspectButton.setImageResource(R.drawable.icon2_videomode_crop);
    }

    /**
     * The icon shows the action a tap will take: play while paused, pause otherwise.
     */
    public void updatePlayPauseIcon() {
        ImageView playPauseButton = (ImageView) mView.findViewById(R.id.video_play_pause_button);
        if (mPlayer.isPaused())
            playPauseButton.setImageResource(R.drawable.icon2_play);
        else
            playPauseButton.setImageResource(R.drawable.icon2_pause);
    }

    public void updateLanguageButton() {
        // The button is enabled only when there are at least two audio streams
        StreamInfo[] streamsInfos = mPlayer.getStreamsInfos();
        // The loop stops at the second audio stream, so alone stays true for zero or one. Only the
        // icon changes; a tap still reaches selectLanguage, which makes its own check.
        boolean alone = true;
        int count = 0;

        if (streamsInfos != null) {
            for (int i = 0; i < streamsInfos.length; ++i) {
                if (streamsInfos[i].getMediaType() == StreamInfo.CodecType.AUDIO) {
                    if (count >= 1) {
                        alone = false;
                        break;
                    }
                    count++;
                }
            }
        }

        ImageView languageButton = (ImageView) mView.findViewById(R.id.video_language);
        if (alone)
            languageButton.setImageResource(R.drawable.icon2_language_disabled);
        else
            languageButton.setImageResource(R.drawable.icon2_language);
    }

    public void updateSubtitlesButton() {
        // The button is enabled when there is any subtitle stream
        StreamInfo[] streamsInfos = mPlayer.getStreamsInfos();
        // Stays true only when no stream has the subtitle media type; a null stream array counts
        // as none.
        boolean alone = true;

        if (streamsInfos != null) {
            for (int i = 0; i < streamsInfos.length; ++i) {
                if (streamsInfos[i].getMediaType() == StreamInfo.CodecType.SUBTITLE) {
                    alone = false;
                    break;
                }
            }
        }

        ImageView subtitlesButton = (ImageView) mView.findViewById(R.id.video_subtitle);
        if (alone)
            subtitlesButton.setImageResource(R.drawable.icon2_subtitles_disabled);
        else
            subtitlesButton.setImageResource(R.drawable.icon2_subtitles);
    }

    /**
     * Lists the audio streams by language name and records, for each list position, the stream's
     * index among all streams. For streams [video, audio, audio], positions 0 and 1 map to indices
     * 1 and 2. The current audio stream is preselected, and position 0 is used when none matches.
     */
    public void selectLanguage() {
        StreamInfo[] streamsInfos = mPlayer.getStreamsInfos();
        if (streamsInfos == null)
            return;
        List<String> audioStreams = new ArrayList<String>();
        final SparseIntArray audioStreamsMap = new SparseIntArray();
        int defaultStream = 0;

        for (int i = 0; i < streamsInfos.length; ++i) {
            if (streamsInfos[i].getMediaType() == StreamInfo.CodecType.AUDIO) {
                Locale language = streamsInfos[i].getLanguage();
                String languageName = language == null ? "unknown" : language.getDisplayName();
                // Upper-cases the first character in the default locale, so a display name such as
                // "français" becomes "Français".
                languageName = languageName.substring(0, 1).toUpperCase(Locale.getDefault()) + languageName.substring(1);
                audioStreams.add(languageName);
                audioStreamsMap.put(audioStreams.size() - 1, i);
                if (mPlayer.getAudioStream() == i)
                    defaultStream = audioStreams.size() - 1;
            }
        }

        // With fewer than two audio streams there is nothing to choose, and no dialog is shown.
        if (audioStreams.size() >= 2) {
            CharSequence[] audioStreamsSequences = audioStreams.toArray(new CharSequence[audioStreams.size()]);
            new DialogBuilder(getActivity())
                    .setSingleChoiceItems(audioStreamsSequences, defaultStream, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            // The checked position is read from the list view, the dialog is
                            // closed, and the mapped stream is applied at once, with no confirm
                            // button.
                            int selectedPosition = ((AlertDialog)dialog).getListView().getCheckedItemPosition();
                            dialog.cancel();
                            int streamIndex = audioStreamsMap.get(selectedPosition);
                            mPlayer.setAudioStream(streamIndex);
                        }
                    })
                    .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            dialog.cancel();
                        }
                    }).show();
        }
    }

    /**
     * Builds the subtitle choices, with a "Nothing" entry first that maps to stream -1 and an
     * empty page, which turns subtitles off. Each entry records a stream index and a page, so one
     * teletext stream can give several entries that differ only by page.
     */
    public void selectSubtitle() {
        StreamInfo[] streamsInfos = mPlayer.getStreamsInfos();
        if (streamsInfos == null)
            return;
        List<String> subtitleStreams = new ArrayList<String>();
        final SparseIntArray subtitleStreamsMap = new SparseIntArray();
        final SparseArray<String> subtitlePagesMap = new SparseArray<String>();
        int defaultStream = 0;

        subtitleStreams.add("Nothing");
        subtitleStreamsMap.put(0, -1);
        subtitlePagesMap.put(0, "");

        for (int i = 0; i < streamsInfos.length; ++i) {
            if (streamsInfos[i].getMediaType() == StreamInfo.CodecType.SUBTITLE) {
                Map<String, String> metadata = streamsInfos[i].getMetadata();
                // The three metadata values are parallel comma-separated lists, one item per
                // teletext page. With type "2,5" and page "888,777" two entries are made, the
                // second ending in " (Teletext page: 777 - unpaired)".
                if (metadata.containsKey("language") && metadata.containsKey("page") && metadata.containsKey("type")) {
                    // This is a teletext stream
                    String languages[] = metadata.get("language").split(",");
                    String types[] = metadata.get("type").split(",");
                    String pages[] = metadata.get("page").split(",");
                    // When the list lengths differ, the whole stream is skipped and adds no
                    // entries.
                    if (languages.length == types.length && languages.length == pages.length) {
                        for (int j = 0; j < languages.length; ++j) {
                            if (!types[j].equals("2") && !types[j].equals("5"))
                                continue; // only types 2 and 5 are listed, type 5 is shown as unpaired
                            Locale language = StreamInfo.getLanguage(languages[j]);
                            String languageName = language == null ? "unknown" : language.getDisplayName();
                            languageName = languageName.substring(0, 1).toUpperCase(Locale.getDefault()) + languageName.substring(1);
                            languageName += " (Teletext page: " + pages[j];
                            if (types[j].equals("5"))
                                languageName += " - unpaired";
                            languageName += ")";
                            subtitleStreams.add(languageName);
                            subtitleStreamsMap.put(subtitleStreams.size() - 1, i);
                            subtitlePagesMap.put(subtitleStreams.size() - 1, pages[j]);
                            // For teletext the preselection needs both the stream index and the
                            // page to match the player's current choice.
                            if (mPlayer.getSubtitleStream() == i && mPlayer.getSubtitlePage().equals(pages[j]))
                                defaultStream = subtitleStreams.size() - 1;
                        }
                    }
                } else {
                    // This is a plain subtitle stream
                    Locale language = streamsInfos[i].getLanguage();
                    String languageName = language == null ? "unknown" : language.getDisplayName();
                    languageName = languageName.substring(0, 1).toUpperCase(Locale.getDefault()) + languageName.substring(1);
                    subtitleStreams.add(languageName);
                    subtitleStreamsMap.put(subtitleStreams.size() - 1, i);
                    subtitlePagesMap.put(subtitleStreams.size() - 1, "");
                    if (mPlayer.getSubtitleStream() == i)
                        defaultStream = subtitleStreams.size() - 1;
                }
            }
        }

        // At least one real subtitle entry besides "Nothing" is needed before the dialog is shown.
        if (subtitleStreams.size() >= 2) {
            CharSequence[] subtitleStreamsSequences = subtitleStreams.toArray(new CharSequence[subtitleStreams.size()]);
            new DialogBuilder(getActivity())
                    .setSingleChoiceItems(subtitleStreamsSequences, defaultStream, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            int selectedPosition = ((AlertDialog)dialog).getListView().getCheckedItemPosition();
                            dialog.cancel();
                            // The list position gives both the stream index and the page; choosing
                            // "Nothing" passes -1 and an empty page.
                            int streamIndex = subtitleStreamsMap.get(selectedPosition);
                            String pageName = subtitlePagesMap.get(selectedPosition);
                            mPlayer.setSubtitleStream(streamIndex, pageName);
                        }
                    })
                    .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            dialog.cancel();
                        }
                    }).show();
        }
    }

    /**
     * Pages two views that are already children of the layout: instantiateItem returns the
     * existing child rather than adding a new view to the collection.
     */
    class ButtonsPagerAdapter extends PagerAdapter {

        @Override
        public Object instantiateItem(View collection, int position) {
            int resId = 0;
            // getCount limits the position to 0 or 1; any other position would leave resId at 0.
            switch (position) {
                case 0:
                    resId = R.id.video_page_one;
                    break;
                case 1:
                    resId = R.id.video_page_two;
                    break;
            }
            return mView.findViewById(resId);
        }

        @Override
        public int getCount() {
            return 2;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // The object returned by instantiateItem is the page view itself, so identity is the
            // match.
            return view == object;
        }

    }

    /**
     * Works like ButtonsPagerAdapter, over the two pages of the events area.
     */
    class EventsPagerAdapter extends PagerAdapter {

        @Override
        public Object instantiateItem(View collection, int position) {
            int resId = 0;
            switch (position) {
                case 0:
                    resId = R.id.video_events_page_one;
                    break;
                case 1:
                    resId = R.id.video_events_page_two;
                    break;
            }
            return mView.findViewById(resId);
        }

        @Override
        public int getCount() {
            return 2;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

    }

    /**
     * The flag check keeps repeated calls from replaying the fade-out.
     */
    public void hideOSD() {
        if (mBarVisible) {
            mOsdLayout.startAnimation(mFadeOut);
            mBarVisible = false;
        }
    }

    /**
     * The content is refreshed before the fade-in, and bringToFront places the OSD above the
     * surfaces in its parent.
     */
    public void showOSD() {
        if (!mBarVisible) {
            updateOSD();
            updateAspectIcon();
            mOsdLayout.bringToFront();
            mOsdLayout.startAnimation(mFadeIn);
            mBarVisible = true;
        }
    }

    private void updateLayout(int width, int height) {
        // A zero size occurs before the first layout pass and would make the window ratio
        // undefined, so nothing is changed then.
        if (width == 0 || height == 0)
            return;

        // In auto and crop modes the player's own ratio is used; the 16:9 and 4:3 modes replace it
        // with a fixed ratio.
        float windowAspectRatio = (float) width / (float) height;
        float videoAspectRatio = mPlayer.getAspectRatio();
        if (mPlayer.getVideomode() == Player.VIDEOMODE_16_9)
            videoAspectRatio = 1.77F;
        else if (mPlayer.getVideomode() == Player.VIDEOMODE_4_3)
            videoAspectRatio = 1.33F;
        int newWidth = width;
        int newHeight = height;
        // A window narrower than the video fills the width and shortens the height; otherwise it
        // fills the height and narrows the width. In a 1920x1080 window in 4:3 mode, width becomes
        // 1080 * 1.33 = 1436 at full height, and crop mode instead gives a height of 1920 / 1.33 =
        // 1443 at full width.
        boolean fitWidth = windowAspectRatio < videoAspectRatio;
        // Crop mode keeps the other dimension so the video overflows the view
        if (mPlayer.getVideomode() == Player.VIDEOMODE_CROP)
            fitWidth = !fitWidth;

        if (fitWidth)
            newHeight = (int) ((float) width / videoAspectRatio);
        else
            newWidth = (int) ((float) height * videoAspectRatio);

        // Both surfaces get the same size, so switching decoder needs no new layout pass.
        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) mSoftwareSurfaceView.getLayoutParams();
        lp.width = newWidth;
        lp.height = newHeight;
        mSoftwareSurfaceView.setLayoutParams(lp);

        lp = (FrameLayout.LayoutParams) mHardwareSurfaceView.getLayoutParams();
        lp.width = newWidth;
        lp.height = newHeight;
        mHardwareSurfaceView.setLayoutParams(lp);
    }

    public void updateOSD() {
        TextView videoCurrentEventTimeLabel = (TextView) mView.findViewById(R.id.video_current_event_time);
        TextView videoCurrentEventTitleLabel = (TextView) mView.findViewById(R.id.video_current_event_title);
        TextView videoNextEventTimeLabel = (TextView) mView.findViewById(R.id.video_next_event_time);
        TextView videoNextEventTitleLabel = (TextView) mView.findViewById(R.id.video_next_event_title);
        TextView videoTitleLabel = (TextView) mView.findViewById(R.id.video_title_label);
        LinearLayout progressLayout = (LinearLayout) mView.findViewById(R.id.video_progress_box);
        LinearLayout eventsLayout = (LinearLayout) mView.findViewById(R.id.video_events_box);

        // Labels are reset to placeholders first so nothing from the previous movie or service is
        // left when new info is missing.
        videoTitleLabel.setText("");
        videoCurrentEventTimeLabel.setText("-");
        videoCurrentEventTitleLabel.setText("No info available");
        videoNextEventTimeLabel.setText("-");
        videoNextEventTitleLabel.setText("No info available");
        Movie movie = mPlayer.getCurrentMovieItem();
        Service service = mPlayer.getCurrentServiceItem();

        // A movie shows the progress box; otherwise the events box shows the service name and its
        // current and next events.
        if (movie != null) {
            progressLayout.setVisibility(View.VISIBLE);
            eventsLayout.setVisibility(View.INVISIBLE);
        } else {
            progressLayout.setVisibility(View.INVISIBLE);
            eventsLayout.setVisibility(View.VISIBLE);
            if (service != null) {
                videoTitleLabel.setText(service.getName());
                // Old events are cleaned before reading; the first remaining event is shown as the
                // current one and the second as the next.
                service.cleanOldEvents();
                List<com.obrovio.e2player.library.data.Event> events = service.getEvents();
                if (events != null && events.size() > 0) {
                    com.obrovio.e2player.library.data.Event event = events.get(0);
                    videoCurrentEventTitleLabel.setText(event.getTitle());
                    Calendar calendar = Calendar.getInstance();
                    TimeZone timezone = calendar.getTimeZone();
                    // Event start and duration are in seconds, multiplied by 1000 for Date, and
                    // shown as HH:mm in the device time zone. A start of 3600 and a duration of
                    // 1800 show "01:00 - 01:30" in a UTC zone.
                    SimpleDateFormat simpleDateFormat = new SimpleDateFormat("HH:mm", Locale.getDefault());
                    simpleDateFormat.setTimeZone(timezone);
                    videoCurrentEventTimeLabel.setText(simpleDateFormat.format(new Date(event.getStart() * 1000L)) + " - "
                            + simpleDateFormat.format(new Date((event.getStart() + event.getDuration()) * 1000L)));
                }
                if (events != null && events.size() > 1) {
                    com.obrovio.e2player.library.data.Event event = events.get(1);
                    videoNextEventTitleLabel.setText(event.getTitle());
                    Calendar calendar = Calendar.getInstance();
                    TimeZone timezone = calendar.getTimeZone();
                    SimpleDateFormat simpleDateFormat = new SimpleDateFormat("HH:mm", Locale.getDefault());
                    simpleDateFormat.setTimeZone(timezone);
                    videoNextEventTimeLabel.setText(simpleDateFormat.format(new Date(event.getStart() * 1000L)) + " - "
                            + simpleDateFormat.format(new Date((event.getStart() + event.getDuration()) * 1000L)));
                }
            }
        }

        // The stream buttons are refreshed each time the OSD is shown, because the streams may
        // have changed since the view was created.
        updateLanguageButton();
        updateSubtitlesButton();
    }

}
