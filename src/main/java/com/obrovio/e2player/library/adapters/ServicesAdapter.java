/*
 * Shows a bouquet's services as list rows: section entries become titled dividers, and other
 * services get a name and a picon. In full mode a row also gets a highlight when it is the service
 * the player is loading or playing, and its first event's time span, title and elapsed minutes on
 * a progress wheel. Rows are read from the bouquet's list under its monitor. A "servicesChanged"
 * listener refreshes the list on the main thread until release removes it.
 */
package com.obrovio.e2player.library.adapters;

import android.content.Context;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import au.com.norvovo.player2.R;

import com.obrovio.e2player.library.data.Bouquet;
import com.obrovio.e2player.library.data.Picons;
import com.obrovio.e2player.library.data.Service;
import com.obrovio.e2player.library.events.Event;
import com.obrovio.e2player.library.events.EventListener;
import com.obrovio.e2player.library.player.Player;
import com.obrovio.e2player.library.views.ProgressWheel;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class ServicesAdapter extends ArrayAdapter<Service>{

	/**
	 * Posting to the main looper lets an event from any thread refresh the list on the UI thread.
	 */
	private EventListener mEventListener = new EventListener() {
		@Override
		public void onEvent(Event event) {
			new Handler(mContext.getMainLooper()).post(new Runnable() {
				@Override
				public void run() {
					notifyDataSetChanged();
				}
			});
		}
	};

	private Bouquet mBouquet;
	private Context mContext;
	private Player mPlayer;
	private boolean mIsCompact;

	public ServicesAdapter(Context context, Bouquet bouquet, boolean isCompact) {
		super(context, R.layout.service_row_view);
		mContext = context;
		mBouquet = bouquet;
		// The player singleton is taken once and asked about every row to find the current bouquet
		// and service.
		mPlayer = Player.getInstance();
		mIsCompact = isCompact;
		mBouquet.addListener("servicesChanged", mEventListener);
	}

	/**
	 * Called by the list's fragment when its view goes: the bouquet would keep the adapter alive.
	 */
	public void release() {
		mBouquet.removeListener("servicesChanged", mEventListener);
	}

	@SuppressWarnings("SynchronizeOnNonFinalField")
	@Override
	public View getView(int position, View rowView, ViewGroup parent) {
		// Holding the bouquet's monitor keeps the list steady across the several get(position)
		// calls below, against code that also synchronizes on the bouquet.
		synchronized (mBouquet) {
			LayoutInflater inflater = (LayoutInflater) mContext
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View actualRowView;
			if (mBouquet.getServices().get(position).isSection()) {
				actualRowView = inflater.inflate(R.layout.service_section_view, parent, false);
				TextView titleView = (TextView) actualRowView.findViewById(R.id.service_section_title);
				titleView.setText(mBouquet.getServices().get(position).getName());
			} else {
				// The compact and full layouts use different view ids, so each findViewById below
				// picks the id that matches mIsCompact.
				actualRowView = inflater.inflate(mIsCompact ?  R.layout.service_row_compact_view : R.layout.service_row_view, parent, false);
				Service service = mBouquet.getServices().get(position);

				TextView titleView = (TextView) actualRowView.findViewById(mIsCompact ? R.id.service_row_compact_title : R.id.service_row_title);
				titleView.setText(service.getName());
				ImageView piconView = (ImageView) actualRowView.findViewById(mIsCompact ? R.id.service_row_compact_picon : R.id.service_row_picon);
				piconView.setImageDrawable(Picons.getPicon(mContext, service));

				if (!mIsCompact) {
					// The highlight needs this bouquet and this row's service to be the player's
					// current ones, and the player to be loading or playing. Rows are never
					// reused, so every other row keeps the layout's own background.
					if (mBouquet.isEqualTo(mPlayer.getCurrentBouquetItem())) {
						if (mBouquet.getServices().get(position)
								.isEqualTo(mPlayer.getCurrentServiceItem())) {
							if (mPlayer.isLoading() || mPlayer.isPlaying()) {
								actualRowView.setBackgroundResource(
										R.color.e2player_service_selected);
							}
						}
					}

					TextView detailView = (TextView) actualRowView.findViewById(R.id.service_row_time);
					ProgressWheel progressWheel  = (ProgressWheel) actualRowView.findViewById(R.id.service_row_progress);

					// A null event list hides the time line. A list that is empty after
					// cleanOldEvents leaves the views as they were inflated.
					if (service.getEvents() != null) {

						service.cleanOldEvents();

						if (service.getEvents().size() > 0) {

							detailView.setVisibility(View.VISIBLE);

							com.obrovio.e2player.library.data.Event event = service.getEvents().get(0);
							Calendar cal = Calendar.getInstance();
							TimeZone tz = cal.getTimeZone();
							SimpleDateFormat sdf = new SimpleDateFormat("HH:mm", Locale.getDefault());
							sdf.setTimeZone(tz);
							TextView progressDetailView = (TextView) actualRowView.findViewById(R.id.service_row_detail);
							// Start and duration are seconds: a start s with duration 1800 prints
							// s and s + 1800 as HH:mm, e.g. "20:00 - 20:30".
							detailView.setText(sdf.format(new Date(event.getStart() * 1000L)) + " - " + sdf.format(new Date((event.getStart() + event.getDuration()) * 1000L)));
							progressDetailView.setText(event.getTitle());

							long nowTimeStamp = System.currentTimeMillis() / 1000L;
							// Integer division floors, so 754 s since the start gives 12 minutes
							// on the wheel.
							int diff = (int) ((nowTimeStamp - event.getStart()) / 60); // in minutes

							progressWheel.setText(Integer.toString(diff));
							// Progress is in degrees of a full circle: 900 s into a 3600 s event
							// gives 360 / 3600 × 900 = 90.
							progressWheel.setProgress((int)((360f / event.getDuration()) * (nowTimeStamp - event.getStart())));
						}

					} else {
						detailView.setVisibility(View.GONE);
					}
				}
			}
			return actualRowView;
		}
	}

	@Override
	public int getCount() {
		synchronized (mBouquet) {
			return mBouquet.getServices().size();
		}
	}
}
