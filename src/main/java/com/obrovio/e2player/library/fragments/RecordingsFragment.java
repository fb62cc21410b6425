/*
 * Shows recording locations as ViewPager pages with a title indicator, using a
 * LocationsPagerAdapter on the child fragment manager. Each created view registers the adapter as
 * a data-set observer, and onDestroyView unregisters it. The last selected page index is kept in a
 * field, so a rebuilt view opens on it again.
 */
package com.obrovio.e2player.library.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import au.com.norvovo.player2.R;

import com.obrovio.e2player.library.adapters.LocationsPagerAdapter;
import com.viewpagerindicator.TitlePageIndicator;

public class RecordingsFragment extends Fragment{

	private LocationsPagerAdapter mAdapter = null;
	private ViewPager mPager = null;
	private TitlePageIndicator mIndicator = null;
	private int mCurrentPage = 0;
	private View mView;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, final Bundle savedInstanceState) {
		
		mView = inflater.inflate(R.layout.recordings_view, container, false);
		mAdapter = new LocationsPagerAdapter(getChildFragmentManager());
		mAdapter.registerDataSetObserver();
		
		mPager = (ViewPager) mView.findViewById(R.id.pager);
		mIndicator = (TitlePageIndicator) mView.findViewById(R.id.indicator);
		mPager.setAdapter(mAdapter);

		mPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

			@Override
			public void onPageScrollStateChanged(int state) {}

			@Override
			public void onPageScrolled(int position, float positionOffset,
			int positionOffsetPixels) {}

			@Override
			public void onPageSelected(int position) {
				mCurrentPage = position;
			}


		});
		
		// Runs once the pager is attached. It sets the adapter again, binds the indicator and
		// restores the stored page, and it is skipped while the fragment is being removed. An
		// IllegalStateException from these calls is ignored.
		mPager.post(new Runnable() {
		    public void run() {
		        if(!isRemoving()){
		        	try{
		        		mPager.setAdapter(mAdapter);
						mIndicator.setViewPager(mPager);
						mPager.setCurrentItem(mCurrentPage);
		        	} catch (IllegalStateException ex){
		        	}
				}
		    }
		});
		
		return mView;
	}

	
	
	@Override
	public void onDestroyView() {
		super.onDestroyView();
		mAdapter.unregisterDataSetObserver();
	}
}
