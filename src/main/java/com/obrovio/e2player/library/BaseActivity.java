/*
 * Base for screens that keep the display on only while the shared Player is playing. It reads the
 * state once on create, then follows play-status events until it is destroyed.
 */
package com.obrovio.e2player.library;

import android.os.Bundle;
import android.view.WindowManager;

import com.obrovio.e2player.library.events.Event;
import com.obrovio.e2player.library.events.EventListener;
import com.obrovio.e2player.library.player.Player;

public class BaseActivity extends LogoActivity {

	/**
	 * Held in a field so the same instance can be removed in onDestroy; it re-reads isPlaying
	 * instead of reading the event.
	 */
	private EventListener mPlayStatusListener = new EventListener() {
		@Override
		public void onEvent(Event event) {
			keepScreenAlive(Player.getInstance().isPlaying());
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Player.getInstance().addListener(Player.PlayerEvent.PLAY_STATUS_CHANGED, mPlayStatusListener);
		keepScreenAlive(Player.getInstance().isPlaying());
	}

	@Override
	protected void onDestroy() {
		Player.getInstance().removeListener(Player.PlayerEvent.PLAY_STATUS_CHANGED, mPlayStatusListener);
		super.onDestroy();
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

    /**
     * Goes through runOnUiThread so any thread may call it; true adds FLAG_KEEP_SCREEN_ON, false
     * clears it, and repeating either has no further effect.
     */
    public void keepScreenAlive(final boolean status) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if(status){
                    getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                } else {
                    getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                }
            }
        });
    }
}
