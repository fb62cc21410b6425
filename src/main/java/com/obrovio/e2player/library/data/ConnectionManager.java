package com.obrovio.e2player.library.data;

import android.app.Activity;
import android.net.Uri;
import android.util.Base64;

import au.com.norvovo.player2.R;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.StringRequest;
import com.obrovio.e2player.library.E2PlayerApplication;
import com.obrovio.e2player.library.database.Address;
import com.obrovio.e2player.library.dialogs.DialogBuilder;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Talks to the receiver's web API at the current Address. Answers are parsed into the shared data
 * singletons; a failed request shows an error dialog on the newest registered activity and still
 * ends in its callback.
 */
public class ConnectionManager {

	// Remote keys: Linux input key codes (linux/input-event-codes.h)
	public static final int CMD_0 = 11; // KEY_0
	public static final int CMD_1 = 2; // KEY_1
	public static final int CMD_2 = 3; // KEY_2
	public static final int CMD_3 = 4; // KEY_3
	public static final int CMD_4 = 5; // KEY_4
	public static final int CMD_5 = 6; // KEY_5
	public static final int CMD_6 = 7; // KEY_6
	public static final int CMD_7 = 8; // KEY_7
	public static final int CMD_8 = 9; // KEY_8
	public static final int CMD_9 = 10; // KEY_9
	public static final int CMD_UP = 103; // KEY_UP
	public static final int CMD_LEFT = 105; // KEY_LEFT
	public static final int CMD_RIGHT = 106; // KEY_RIGHT
	public static final int CMD_DOWN = 108; // KEY_DOWN
	public static final int CMD_MUTE = 113; // KEY_MUTE
	public static final int CMD_VOLUME_DOWN = 114; // KEY_VOLUMEDOWN
	public static final int CMD_VOLUME_UP = 115; // KEY_VOLUMEUP
	public static final int CMD_POWER = 116; // KEY_POWER
	public static final int CMD_PAUSE = 119; // KEY_PAUSE
	public static final int CMD_STOP = 128; // KEY_STOP
	public static final int CMD_HELP = 138; // KEY_HELP
	public static final int CMD_MENU = 139; // KEY_MENU
	public static final int CMD_SLEEP = 142; // KEY_SLEEP
	public static final int CMD_WEB = 150; // KEY_WWW
	public static final int CMD_BACK = 158; // KEY_BACK
	public static final int CMD_REC = 167; // KEY_RECORD
	public static final int CMD_REW = 168; // KEY_REWIND
	public static final int CMD_EXIT = 174; // KEY_EXIT
	public static final int CMD_PLAY = 207; // KEY_PLAY
	public static final int CMD_FFW = 208; // KEY_FASTFORWARD
	public static final int CMD_MEDIA = 226; // KEY_MEDIA
	public static final int CMD_OK = 352; // KEY_OK
	public static final int CMD_INFO = 358; // KEY_INFO
	public static final int CMD_TIMER = 359; // KEY_TIME
	public static final int CMD_FAV = 364; // KEY_FAVORITES
	public static final int CMD_EPG = 365; // KEY_EPG
	public static final int CMD_SUBTITLES = 370; // KEY_SUBTITLE
	public static final int CMD_PIP = 375; // KEY_SCREEN
	public static final int CMD_TV = 377; // KEY_TV
	public static final int CMD_RADIO = 385; // KEY_RADIO
	public static final int CMD_TEXT = 388; // KEY_TEXT
	public static final int CMD_AUDIO = 392; // KEY_AUDIO
	public static final int CMD_RED = 398; // KEY_RED
	public static final int CMD_GREEN = 399; // KEY_GREEN
	public static final int CMD_YELLOW = 400; // KEY_YELLOW
	public static final int CMD_BLUE = 401; // KEY_BLUE
	public static final int CMD_CH_UP = 402; // KEY_CHANNELUP
	public static final int CMD_CH_DOWN = 403; // KEY_CHANNELDOWN
	public static final int CMD_MAJOR = 407; // KEY_NEXT
	public static final int CMD_MINOR = 412; // KEY_PREVIOUS
	public static final int CMD_PLUGIN = 580; // KEY_APPSELECT

	private static ConnectionManager mInstance = null;
	private Address mAddress = null;
	/**
	 * The most recently registered activity is at index 0 and shows the error dialogs.
	 */
	private List<Activity> mActivities = new ArrayList<Activity>();

	public interface RunnableWithResponse {
		void run(String response);
	}

	/**
	 * GET/POST whose body is decoded as UTF-8, with basic authentication when a username is given.
	 * Answers are never cached.
	 */
	public static class UTF8StringRequest extends StringRequest {
		private String mUsername;
		private String mPassword;

		public UTF8StringRequest(int method, String url, String username, String password,
				Response.Listener<String> listener, Response.ErrorListener errorListener) {
			super(method, url, listener, errorListener);
			mUsername = username;
			mPassword = password;
			setShouldCache(false);
		}

		@Override
		public Map<String, String> getHeaders() {
			Map<String, String> headers = new HashMap<String, String>();
			if (mUsername != null) {
				headers.put("Authorization", "Basic " + Base64.encodeToString(
						(mUsername + ":" + mPassword).getBytes(Charset.forName("UTF-8")), Base64.NO_WRAP));
			}
			return headers;
		}

		@Override
		protected Response<String> parseNetworkResponse(NetworkResponse response) {
			return Response.success(new String(response.data, Charset.forName("UTF-8")),
					HttpHeaderParser.parseCacheHeaders(response));
		}
	}

	public static ConnectionManager getInstance() {
		if (mInstance == null) {
			mInstance = new ConnectionManager();
		}
		return mInstance;
	}

	public void setAddress(Address address) {
		mAddress = address;
	}

	public void registerActivity(Activity activity) {
		mActivities.add(0, activity);
	}

	public void unregisterActivity(Activity activity) {
		mActivities.remove(activity);
	}

	public void getBouquets(final Runnable done) {
		get(url("/web/getservices"), new RunnableWithResponse() {
			@Override
			public void run(String response) {
				if (response.isEmpty()) {
					if (done != null) done.run();
					return;
				}
				Bouquets.getInstance().parseXML(response);
				for (final Bouquet bouquet : Bouquets.getInstance().getBouquets()) {
					get(url("/web/getservices", "sRef", bouquet.getReference()), new RunnableWithResponse() {
						@Override
						public void run(String response) {
							if (response.isEmpty()) return;
							bouquet.parseServicesXML(response);
							// The guide is asked for once the services exist to carry it.
							get(url("/web/epgmulti", "bRef", bouquet.getReference()), new RunnableWithResponse() {
								@Override
								public void run(String response) {
									if (!response.isEmpty()) bouquet.parseEventsXML(response);
								}
							});
						}
					});
				}
				if (done != null) done.run();
			}
		});
	}

	public void getLocations(final Runnable done) {
		get(url("/web/getlocations"), new RunnableWithResponse() {
			@Override
			public void run(String response) {
				if (response.isEmpty()) {
					if (done != null) done.run();
					return;
				}
				Locations.getInstance().parseXML(response);
				for (final Location location : Locations.getInstance().getLocations()) {
					get(url("/web/movielist", "dirname", location.getName()), new RunnableWithResponse() {
						@Override
						public void run(String response) {
							if (!response.isEmpty()) location.parseXML(response);
						}
					});
				}
				if (done != null) done.run();
			}
		});
	}

	public void getTimers(final Runnable done) {
		get(url("/web/timerlist"), new RunnableWithResponse() {
			@Override
			public void run(String response) {
				if (!response.isEmpty()) Timers.getInstance().parseXML(response);
				if (done != null) done.run();
			}
		});
	}

	public void addTimer(Timer timer, RunnableWithResponse done) {
		get(url("/web/timeradd", "sRef", timer.getServiceReference(), "begin", "" + timer.getTimeBegin(),
				"end", "" + timer.getTimeEnd(), "name", timer.getName(), "description", timer.getDescription(),
				"disabled", "" + timer.getDisabled(), "justplay", "" + timer.getJustPlay(),
				"afterevent", "" + timer.getAfterEvent(), "repeated", "" + timer.getRepeated()), done);
	}

	public void removeTimer(Timer timer, RunnableWithResponse done) {
		get(url("/web/timerdelete", "sRef", timer.getServiceReference(), "begin", "" + timer.getTimeBegin(),
				"end", "" + timer.getTimeEnd()), done);
	}

	public void changeTimer(Timer timer, String channelOld, long beginOld, long endOld, RunnableWithResponse done) {
		get(url("/web/timerchange", "sRef", timer.getServiceReference(), "begin", "" + timer.getTimeBegin(),
				"end", "" + timer.getTimeEnd(), "name", timer.getName(), "description", timer.getDescription(),
				"disabled", "" + timer.getDisabled(), "justplay", "" + timer.getJustPlay(),
				"afterevent", "" + timer.getAfterEvent(), "repeated", "" + timer.getRepeated(),
				"channelOld", channelOld, "beginOld", "" + beginOld, "endOld", "" + endOld,
				"deleteOldOnSave", "1"), done);
	}

	public void zap(Service service, final Runnable done) {
		get(url("/web/zap", "sRef", service.getReference()), new RunnableWithResponse() {
			@Override
			public void run(String response) {
				if (done != null) done.run();
			}
		});
	}

	public void remote(int cmd, RunnableWithResponse done) {
		get(url("/web/remotecontrol", "command", "" + cmd), done);
	}

	public String getStreamingURL(String ref) {
		return getStreamingURL(ref, mAddress.getTranscoderEnabled());
	}

	/**
	 * The reference goes after the slash as it is, e.g. http://IP:8001/1:0:1:...:
	 */
	public String getStreamingURL(String ref, boolean transcoder) {
		return "http://" + credentials() + mAddress.getIpAddress() + ":"
				+ (transcoder ? mAddress.getTranscoderPort() : mAddress.getStreamingPort()) + "/" + ref;
	}

	public String getMovieStreamingURL(String file) {
		return "http://" + credentials() + mAddress.getIpAddress() + ":" + mAddress.getHttpPort()
				+ "/file?file=" + Uri.encode(file);
	}

	private String credentials() {
		return mAddress.getAuthentication() ? mAddress.getUsername() + ":" + mAddress.getPassword() + "@" : "";
	}

	/**
	 * http://IP:HTTPPORT/path?name=value&... from name, value pairs; values are URL-encoded.
	 */
	private String url(String path, String... params) {
		StringBuilder url = new StringBuilder("http://" + mAddress.getIpAddress() + ":" + mAddress.getHttpPort() + path);
		for (int i = 0; i < params.length; i += 2) {
			url.append(i == 0 ? '?' : '&').append(params[i]).append('=').append(Uri.encode(params[i + 1]));
		}
		return url.toString();
	}

	/**
	 * Sends a GET with the Address's credentials; a failure shows an error dialog on the newest
	 * registered activity and still runs done, with an empty answer: the loads above keep what
	 * they hold, and an answer that does not parse reads as a refusal.
	 */
	private void get(String url, final RunnableWithResponse done) {
		boolean auth = mAddress.getAuthentication();
		E2PlayerApplication.getRequestQueue().add(new UTF8StringRequest(Request.Method.GET, url,
				auth ? mAddress.getUsername() : null, auth ? mAddress.getPassword() : null,
				new Response.Listener<String>() {
					@Override
					public void onResponse(String response) {
						if (done != null) done.run(response);
					}
				},
				new Response.ErrorListener() {
					@Override
					public void onErrorResponse(final VolleyError error) {
						if (done != null) done.run("");
						if (mActivities.isEmpty()) return;
						final Activity activity = mActivities.get(0);
						activity.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								new DialogBuilder(activity)
										.setTitle(R.string.connection_error_title)
										.setMessage(error.getMessage() != null ? error.getMessage() : error.toString())
										.setPositiveButton(android.R.string.ok, null)
										.show();
							}
						});
					}
				}));
	}
}
