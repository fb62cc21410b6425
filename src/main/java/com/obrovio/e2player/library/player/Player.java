/*
 * Holds the single app-wide player built on the native ffmpeg player. It remembers the current
 * source, either a bouquet and service or a movie. Playback goes to the embedded player or to an
 * external app chosen by the "default_player" preference. Each play call stores the source and
 * stops current playback. If at least one activity is registered, it then builds the stream URL
 * through ConnectionManager, zapping the receiver first when the current address asks for it.
 * Native callbacks for errors, status and aspect ratio become retries, error dialogs or events
 * sent to listeners.
 */
package com.obrovio.e2player.library.player;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.provider.MediaStore;

import com.obrovio.e2player.library.data.Bouquet;
import com.obrovio.e2player.library.data.ConnectionManager;
import com.obrovio.e2player.library.data.Movie;
import com.obrovio.e2player.library.data.Service;
import com.obrovio.e2player.library.database.Address;
import com.obrovio.e2player.library.database.Database;
import com.obrovio.e2player.library.dialogs.DialogBuilder;
import com.obrovio.e2player.library.events.EventDispatcher;
import com.obrovio.e2player.library.events.EventListener;
import com.obrovio.e2player.library.events.SimpleEvent;
import com.obrovio.ffmpeg.PlayerNative;

import java.util.ArrayList;
import java.util.List;

public class Player extends PlayerNative {
	
	// Public properties
	static public int VIDEOMODE_AUTO = 0;
	static public int VIDEOMODE_16_9 = 1;
	static public int VIDEOMODE_4_3 = 2;
	static public int VIDEOMODE_CROP = 3;
	// The "default_player" preference value that selects the embedded player
	static public final String EMBEDDED_PLAYER = "com.obrovio.e2player";
	
	// Private properties
	private static Player mInstance = null;
	private EventDispatcher mEventDispatcher = null;
	/**
	 * Guarded by this object's lock in getAddress and setAddress. The play paths read it directly
	 * to check its zap-before-stream flag, so it must be set before a service is played.
	 */
	private Address mCurrentAddress = null;
	private Bouquet mBouquet = null; 
	private Service mService = null;
	private Movie mMovie = null;
	/**
	 * The most recently registered activity sits at index 0. That activity reads preferences,
	 * starts external players and hosts error dialogs.
	 */
	private List<Activity> mActivities = new ArrayList<Activity>();
	/**
	 * Starts at VIDEOMODE_AUTO; this class only stores the value for readers of getVideomode.
	 */
	private int mVideomode = VIDEOMODE_AUTO;
	
	/**
	 * Static event class with standard events
	 */
	public static class PlayerEvent extends SimpleEvent {
		public PlayerEvent(String type) {
			super(type);
		}
		
		// Event registry
		static public final String NEED_LAYOUT_UPDATE = "needLayoutUpdate";
		static public final String PLAY_STATUS_CHANGED = "playStatusChanged";
	}

	protected Player() {
		mEventDispatcher = new EventDispatcher();
	}
	
	/**
	 * Get an instance for player
	 * @return
	 */
	static public Player getInstance() {
		// Created on the first call and reused after that.
		if(mInstance == null) {
			mInstance = new Player();
		} 
		
		return mInstance;
	}
	
	/**
	 * Add event listener
	 * @param type
	 * @param listener
	 */
	public void addListener(String type, EventListener listener) {
		mEventDispatcher.addListener(type, listener);
	}
	
	/**
	 * Remove event listener
	 * @param type
	 * @param listener
	 */
	public void removeListener(String type, EventListener listener) {
		mEventDispatcher.removeListener(type, listener);
	}
	
	/**
	 * Get current bouquet item
	 * @return
	 */
	public Bouquet getCurrentBouquetItem() {
		return mBouquet;
	}
	
	/**
	 * Get current service item
	 * @return
	 */
	public Service getCurrentServiceItem() {
		return mService;
	}
	
	/**
	 * Get current movie item
	 * @return
	 */
	public Movie getCurrentMovieItem() {
		return mMovie;
	}

	/**
	 * Get video mode
	 * @return
	 */
	public int getVideomode() {
		return mVideomode;
	}
	
	/**
	 * Set video mode
	 * @param videomode
	 */
	public void setVideomode(int videomode) {
		mVideomode = videomode;
	}
	
	/**
	 * Register activity
	 * @param activity
	 */
	public void registerActivity(Activity activity) {
		// Inserted at the front so the newest activity becomes mActivities.get(0).
		mActivities.add(0, activity);
	}
	
	/**
	 * Unregister activity
	 * @param activity
	 */
	public void unregisterActivity(Activity activity) {
		// If the removed activity was at the front, the one registered before it is used again.
		mActivities.remove(activity);
	}
	
	/**
	 * Start play with embedded player
	 * @param options
	 */
	private void startEmbeddedPlayer(int options) {
		// Options -1, 0 and 1 pick the default, non-transcoded or transcoded service URL; any
		// other value leaves url null. Services play with timeshift 1 and movies with 0. When no
		// service is set, a movie must be.
		String url = null;
		int timeshift = 0;
		
		if(mService != null) {
			if(options == -1) {
				url = ConnectionManager.getInstance().getStreamingURL(mService.getReference());
			} else if(options == 0) {
				url = ConnectionManager.getInstance().getStreamingURL(mService.getReference(), false);
			} else if(options == 1) {
				url = ConnectionManager.getInstance().getStreamingURL(mService.getReference(), true);
			}
			timeshift = 1;
		} else {
			url = ConnectionManager.getInstance().getMovieStreamingURL(mMovie.getFileName());
			timeshift = 0;
		}
		
		// Final copies are needed so the zap callback can capture them.
		final String url_temp = url;
		final int timeshift_temp = timeshift;
				
		// It is necessary to zap before streaming
		if((mService != null) && mCurrentAddress.getZapBeforeStream()) {
			ConnectionManager.getInstance().zap(mService, new Runnable() {
				@Override
				public void run() {
					play(url_temp, timeshift_temp);
				}
			});
		} else {
			play(url, timeshift);
		}
	}
	
	/**
	 * Start play with external player
	 * @param options
	 */
	private void startExternalPlayer(String player, int options) {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		Uri videoFileUri = Uri.withAppendedPath(MediaStore.Video.Media.INTERNAL_CONTENT_URI, "test.ts");
		intent.setData(videoFileUri);
		List<ResolveInfo> appList = mActivities.get(0).getPackageManager().queryIntentActivities(intent, 0);
		for(int i = 0; i < appList.size(); i++) {
			ActivityInfo app = appList.get(i).activityInfo;
			if(app.applicationInfo.packageName.equals(player)) {
				ComponentName cn = new ComponentName(app.applicationInfo.packageName, app.name);
			
				// Set up external intent
				final Intent exIntent = new Intent(Intent.ACTION_VIEW);
				exIntent.setComponent(cn);

				String url = null;
				
				if(mService != null) {
					if(options == -1) {
						url = ConnectionManager.getInstance().getStreamingURL(mService.getReference());
					} else if(options == 0) {
						url = ConnectionManager.getInstance().getStreamingURL(mService.getReference(), false);
					} else if(options == 1) {
						url = ConnectionManager.getInstance().getStreamingURL(mService.getReference(), true);
					}
				} else {
					url = ConnectionManager.getInstance().getMovieStreamingURL(mMovie.getFileName());
				}
				
				final Uri intentUri = Uri.parse(url);
				exIntent.setDataAndType(intentUri, "video/*");
				
				// Zaps first in the same cases as the embedded path. Launch failures are printed
				// and otherwise ignored.
				if((mService != null) && mCurrentAddress.getZapBeforeStream()) {
					ConnectionManager.getInstance().zap(mService, new Runnable() {
						@Override
						public void run() {
							try {
								mActivities.get(0).startActivity(exIntent);
							} catch(ActivityNotFoundException ex) {
								ex.printStackTrace();
							} catch(Exception ex) {
								ex.printStackTrace();
							}
						}
					});
				} else {
					try {
						mActivities.get(0).startActivity(exIntent);
					} catch(ActivityNotFoundException ex) {
						ex.printStackTrace();
					} catch(Exception ex) {
						ex.printStackTrace();
					}
				}
			}
		}
	}
	
	/**
	 * Play some source (server/channel combination)
	 * @param bouquet
	 * @param service
	 * @param options
	 * -1 - default streaming URL;
	 * 1 - play with transcoder;
	 * 0 - play without transcoder;
	 */
	private void play(Bouquet bouquet, Service service, int options) {
		// Clearing the movie makes OnError's retry and the start methods take the service branch.
		// With no registered activity the source is still stored, but nothing starts.
		mBouquet = bouquet;
		mService = service;
		mMovie = null;
		
		stop();
		
		if(this.mActivities.size() > 0) {
			// A missing preference falls back to EMBEDDED_PLAYER; any other value is treated as an
			// external app's package name.
			String player = (new Database(mActivities.get(0))).getPreference("default_player", EMBEDDED_PLAYER);
			if(player.equals(EMBEDDED_PLAYER)) {
				startEmbeddedPlayer(options);
			} else {
				startExternalPlayer(player, options);
			}
		}
	}
	
	/**
	 * Play some source (server/channel combination)
	 * @param bouquet
	 * @param service
	 */
	public void play(Bouquet bouquet, Service service) {
		play(bouquet, service, -1);
	}
	
	/**
	 * Play some source (server/channel combination)
	 * @param bouquet
	 * @param service
	 * @param withTranscoder
	 * true - play with transcoder;
	 * false - play without transcoder
	 */
	public void play(Bouquet bouquet, Service service, boolean withTranscoder) {
		// true maps to option 1 and false to option 0.
		play(bouquet, service, withTranscoder ? 1 : 0);
	}
	
	/**
	 * Play movie
	 * @param movie
	 */
	public void play(Movie movie) {
		mBouquet = null;
		mService = null;
		mMovie = movie;
		
		stop();
		
		if(this.mActivities.size() > 0) {
			String player = (new Database(mActivities.get(0))).getPreference("default_player", EMBEDDED_PLAYER);
			if(player.equals(EMBEDDED_PLAYER)) {
				// Option 0 has no effect for movies, because both start methods build a movie's
				// URL from its file name alone.
				startEmbeddedPlayer(0);
			} else {
				startExternalPlayer(player, 0);
			}
		}
	}
	
	@Override
	protected void OnError(final String error)  {
        // Does nothing when no activity is registered; otherwise all handling runs on that
        // activity's UI thread.
        if(this.mActivities.size() > 0) {
        	final Activity activity = this.mActivities.get(0);
            activity.runOnUiThread(new Runnable() {
                public void run() {
                    // While playback is running, an error leads to a restart of the same movie, or
                    // of the same bouquet and service with the default URL. Otherwise playback is
                    // stopped and a modal error dialog is shown.
                    if(Player.this.isPlaying()) {
                        Player.this.stop();
                        if(Player.this.mMovie != null)
                            Player.this.play(Player.this.mMovie);
                        else
                            Player.this.play(Player.this.mBouquet, Player.this.mService);
                    } else {
                        Player.this.stop();
                        
                        DialogBuilder alertDialogBuilder = new DialogBuilder(activity);
                        alertDialogBuilder.setTitle("Player error");
                        alertDialogBuilder.setMessage(error)
                            .setCancelable(false)
                            .setNegativeButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.cancel();
                                }
                            });

                        AlertDialog alertDialog = alertDialogBuilder.create();
                        alertDialog.show();
                    }
                }
            });
        }
	}
	
	@Override
	protected void OnStatusChanged() {
		// Listeners registered for PLAY_STATUS_CHANGED hear about every status change the native
		// player reports.
		mEventDispatcher.dispatchEvent(new PlayerEvent(PlayerEvent.PLAY_STATUS_CHANGED));
	}
	
	@Override
	protected void OnAspectRatioChanged() {
		// An aspect-ratio change asks listeners to redo their layout.
		mEventDispatcher.dispatchEvent(new PlayerEvent(PlayerEvent.NEED_LAYOUT_UPDATE));
	}
	
	public Address getAddress() {
		Address result = null;
		
		// Both accessors lock on this object, so an address set on one thread is seen by reads on
		// another.
		synchronized(this) {
			result = mCurrentAddress;
		}
		
		return result;
	}
	
	public void setAddress(final Address address) {
		synchronized(this) {
			mCurrentAddress = address;
		}
	}
}
