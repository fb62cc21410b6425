/*
 * Builds one EPG grid page: it inflates the grid layout, then gives the EPGView the parent
 * EPGFragment and the bouquet found from the "bouquetReference" argument.
 */
package com.obrovio.e2player.library.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import au.com.norvovo.player2.R;

import com.obrovio.e2player.library.data.Bouquet;
import com.obrovio.e2player.library.data.Bouquets;
import com.obrovio.e2player.library.views.EPGView;

public class EPGGridFragment extends Fragment{

	private View mView;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, final Bundle savedInstanceState) {
		
		// The cast requires this fragment to sit inside an EPGFragment; with any other parent it
		// throws ClassCastException.
		EPGFragment epgFragment = (EPGFragment) getParentFragment();
		mView = inflater.inflate(R.layout.epg_grid_view, container, false);
		EPGView epgTable = (EPGView) mView.findViewById(R.id.epg_table);
		epgTable.setEPGFragment(epgFragment);
		Bundle data = getArguments();
		Bouquet bouquet = Bouquets.getInstance().getBouquetFromReference(data.getString("bouquetReference"));
		epgTable.setBouquet(bouquet);
		
		return mView;
	}
	
	
}
