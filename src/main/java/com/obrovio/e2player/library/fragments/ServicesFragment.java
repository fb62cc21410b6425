/*
 * Shows bouquets as ViewPager pages with a title indicator, the pages coming from a
 * BouquetsPagerAdapter in SERVICES mode on the child fragment manager. Tapping the indicator's
 * centre title opens a dialog listing every bouquet name, and picking one jumps the pager to that
 * index. mCurrentPage holds the selected index, updated by swipes and by the dialog, and it is
 * restored when the view is rebuilt. Each view registers the adapter's data-set observer, and
 * onDestroyView unregisters it.
 */
package com.obrovio.e2player.library.fragments;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import au.com.norvovo.player2.R;

import com.obrovio.e2player.library.adapters.BouquetsPagerAdapter;
import com.obrovio.e2player.library.data.Bouquet;
import com.obrovio.e2player.library.data.Bouquets;
import com.obrovio.e2player.library.dialogs.DialogBuilder;
import com.viewpagerindicator.TitlePageIndicator;

import java.util.ArrayList;
import java.util.List;

public class ServicesFragment extends Fragment {

	private View mView = null;
	private BouquetsPagerAdapter mAdapter = null;
	private ViewPager mPager = null;
	private TitlePageIndicator mIndicator = null;
	private int mCurrentPage = 0;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, final Bundle savedInstanceState) {
		
		mView = inflater.inflate(R.layout.services_view, container, false);
		mAdapter = new BouquetsPagerAdapter(getChildFragmentManager(), BouquetsPagerAdapter.SERVICES);
		mAdapter.registerDataSetObserver();
		
		mPager = (ViewPager) mView.findViewById(R.id.pager);
		mIndicator = (TitlePageIndicator) mView.findViewById(R.id.indicator);

		mIndicator.setOnCenterItemClickListener(new TitlePageIndicator.OnCenterItemClickListener() {
			@Override
			public void onCenterItemClick(int position) {
				
				// The name list is rebuilt on every tap, so it reflects the current bouquets. The
				// list position is used directly as the pager index, so this order must match the
				// adapter's page order.
				List<Bouquet> bouquets = Bouquets.getInstance().getBouquets();
				List<String> names = new ArrayList<>();
				for (Bouquet bouquet : bouquets) {
					names.add(bouquet.getName());
				}
				
				DialogBuilder dialogBuilder = new DialogBuilder(ServicesFragment.this.getActivity());
		        ListView bouquetList = new ListView(ServicesFragment.this.getActivity());
				bouquetList.setPadding(0, 0, 0, dp2px(34, getActivity()));
				ArrayAdapter<String> bouquetAdapter = new ArrayAdapter<>(ServicesFragment.this.getActivity(), android.R.layout.simple_list_item_1, names);
				bouquetList.setAdapter(bouquetAdapter);
				
				dialogBuilder.setCustomView(bouquetList);
		        dialogBuilder.setTitle(R.string.services_choose_bouquet);
		        // Cancel has no action of its own; the dialog just closes.
		        dialogBuilder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						
					}
				});

		        // Created before the item listener is attached, so the listener can dismiss this
		        // exact dialog.
		        final AlertDialog alertDialog = dialogBuilder.create();
		        bouquetList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> parent, View view,
											int position, long id) {

						mCurrentPage = position;
						mPager.setCurrentItem(mCurrentPage);

						alertDialog.dismiss();
					}
				});

				alertDialog.show();
			}
		});
		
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
		
		
		
		// Runs once the pager is attached. It rebinds the adapter and indicator and restores
		// mCurrentPage, is skipped while the fragment is being removed, and ignores an
		// IllegalStateException.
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


	/**
	 * Converts dp to pixels, rounding to nearest. At density 1.5, 34 dp is 51.0, plus 0.5
	 * truncates to 51; 35 dp is 52.5, plus 0.5 gives 53.
	 */
	private int dp2px(int dip, Context context) {
		float density = context.getResources().getDisplayMetrics().density;
		return (int) (dip * density + 0.5f);
	}

}
