/*
 * Shows a location's movies as list rows, each with the title and a line giving the start time in
 * the device's time zone, the service name and the length. Items, counts and rows all come from
 * the location's movie list, not from the superclass's own storage, which is never filled here. A
 * listener added in the constructor refreshes the list each time the location reports changed
 * movies, until release removes it.
 */
package com.obrovio.e2player.library.adapters;

import android.content.Context;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import au.com.norvovo.player2.R;

import com.obrovio.e2player.library.data.Location;
import com.obrovio.e2player.library.data.Movie;
import com.obrovio.e2player.library.events.Event;
import com.obrovio.e2player.library.events.EventListener;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class MoviesAdapter extends ArrayAdapter<Movie>{

	/**
	 * Events may be delivered on any thread, so the refresh is posted to a Handler on the main
	 * looper and notifyDataSetChanged runs on the UI thread.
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

	private Location mLocation;
	private Context mContext;


	public MoviesAdapter(Context context, Location location) {
		super(context, R.layout.service_row_view);
		mContext = context;
		mLocation = location;
		// The adapter refreshes on the location's "moviesChanged" event. The same listener
		// instance is removed in release.
		mLocation.addListener("moviesChanged", mEventListener);
	}

	/**
	 * Called by the list's fragment when its view goes: the location would keep the adapter alive.
	 */
	public void release() {
		mLocation.removeListener("moviesChanged", mEventListener);
	}

	/**
	 * Reads the location's list directly, so items line up with getCount and getView and not with
	 * the empty superclass array.
	 */
	@Override
	public Movie getItem(int position) {
	    return mLocation.getMovies().get(position);
	}

	@Override
	public View getView(int position, View rowView, ViewGroup parent) {
		synchronized (mLocation) {
			LayoutInflater inflater = (LayoutInflater) mContext
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// The recycled rowView is ignored, so every call inflates a new row.
			View actualRowView = inflater.inflate(R.layout.recording_row_view, parent, false);
			Movie movie = mLocation.getMovies().get(position);

			TextView titleView = (TextView) actualRowView.findViewById(R.id.recording_row_title);
			titleView.setText(movie.getTitle());
			Calendar cal = Calendar.getInstance();
			TimeZone tz = cal.getTimeZone();
			SimpleDateFormat sdf = new SimpleDateFormat("d MMM HH:mm", Locale.getDefault());
			sdf.setTimeZone(tz);
			TextView detailView = (TextView) actualRowView.findViewById(R.id.recording_row_detail);
			// getTime is taken as seconds and scaled to milliseconds, so 90.5 becomes 90500 before
			// formatting.
			detailView.setText(
					sdf.format(new Date((long)(movie.getTime() * 1000.0)))  + " - " +
					movie.getServiceName() +
					" - " + movie.getLength()
                );

			return actualRowView;
		}
	}

	@Override
	public int getCount() {
		// A null movie list counts as zero rows.
		synchronized (mLocation) {
			return mLocation.getMovies() == null ? 0 : mLocation.getMovies().size();
		}
	}
}
