/*
 * Lists the recordings of the location named by the "location" argument, and plays a tapped
 * recording full screen through the shared Player. The MoviesAdapter lives only as long as the
 * view: onCreateView builds it, and onDestroyView releases and clears it.
 */
package com.obrovio.e2player.library.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import au.com.norvovo.player2.R;

import com.obrovio.e2player.library.MainActivity;
import com.obrovio.e2player.library.adapters.MoviesAdapter;
import com.obrovio.e2player.library.data.Location;
import com.obrovio.e2player.library.data.Locations;
import com.obrovio.e2player.library.data.Movie;
import com.obrovio.e2player.library.player.Player;

public class RecordingsListFragment extends Fragment{

	private MoviesAdapter mMoviesAdapter = null;
	private View mView = null;
	private ListView mListView = null;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, final Bundle savedInstanceState) {
		
		mView = inflater.inflate(R.layout.recordings_list_view, container, false);
		Bundle data = getArguments();
		String locationRef = data.getString("location");
		Location location = Locations.getInstance().getLocation(locationRef);
		// An unknown location returns the inflated view with no adapter and no click handling.
		if (location == null)
			return mView;
		
		// The adapter and click listener are set up on each view creation; onDestroyView drops them.
		if (mMoviesAdapter == null){
			mMoviesAdapter = new MoviesAdapter(getActivity(), location);
			mListView = (ListView) mView.findViewById(R.id.recordings_list_view);
			mListView.setAdapter(mMoviesAdapter);
			mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
					Movie movie = mMoviesAdapter.getItem(position);
					// Positions with no Movie are ignored, so the player is never started with
					// null.
					if (movie == null)
						return;
					Player.getInstance().play(movie);
					((MainActivity) getActivity()).showFullScreen();
					
				}
				
			});
		}
		
		return mView;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		if (mMoviesAdapter != null) {
			mMoviesAdapter.release();
			// Clearing the field lets the null check in onCreateView build a fresh adapter and
			// click listener for the next view.
			mMoviesAdapter = null;
		}
	}
	
}
