package com.obrovio.e2player.library.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import au.com.norvovo.player2.R;

import com.obrovio.e2player.library.adapters.BouquetsPagerAdapter;
import com.viewpagerindicator.TitlePageIndicator;

/**
 * Programme guide: one EPGGridFragment page per bouquet. Holds what the pages share, the time the
 * axis starts at.
 */
public class EPGFragment extends Fragment {

	// The current half hour in epoch seconds, fixed at creation so all pages line up.
	private long mStartTime = System.currentTimeMillis() / 1000 / 1800 * 1800;
	private BouquetsPagerAdapter mAdapter = null;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.epg_view, container, false);
		mAdapter = new BouquetsPagerAdapter(getChildFragmentManager(), BouquetsPagerAdapter.EPG);
		mAdapter.registerDataSetObserver();

		ViewPager pager = (ViewPager) view.findViewById(R.id.pager);
		pager.setAdapter(mAdapter);
		((TitlePageIndicator) view.findViewById(R.id.indicator)).setViewPager(pager);
		return view;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		mAdapter.unregisterDataSetObserver();
	}

	public long getStartTime() {
		return mStartTime;
	}
}
