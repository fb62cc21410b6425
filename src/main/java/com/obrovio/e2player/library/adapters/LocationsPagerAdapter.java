package com.obrovio.e2player.library.adapters;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import com.obrovio.e2player.library.data.Location;
import com.obrovio.e2player.library.data.Locations;
import com.obrovio.e2player.library.events.Event;
import com.obrovio.e2player.library.events.EventListener;
import com.obrovio.e2player.library.fragments.RecordingsListFragment;

import java.util.List;

/**
 * One RecordingsListFragment page per recording location, in the order of
 * Locations.getLocations().
 */
public class LocationsPagerAdapter extends FragmentStatePagerAdapter {

    private Handler mHandler = new Handler(Looper.getMainLooper());
    // The pages follow this copy, renewed together with notifyDataSetChanged as ViewPager requires.
    private List<Location> mLocations = Locations.getInstance().getLocations();

    private EventListener mLocationsListener = new EventListener() {
        @Override
        public void onEvent(Event event) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    mLocations = Locations.getInstance().getLocations();
                    notifyDataSetChanged();
                }
            });
        }
    };

    public LocationsPagerAdapter(FragmentManager fm) {
        super(fm);
    }

    @Override
    public Fragment getItem(int position) {
        Bundle args = new Bundle();
        args.putString("location", mLocations.get(position).getName());
        Fragment fragment = new RecordingsListFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public int getCount() {
        return mLocations.size();
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return mLocations.get(position).getName();
    }

    @Override
    public int getItemPosition(Object object) {
        // Rebuild every page when the location list changes.
        return POSITION_NONE;
    }

    public void registerDataSetObserver() {
        Locations.getInstance().addListener("locationsChanged", mLocationsListener);
    }

    public void unregisterDataSetObserver() {
        Locations.getInstance().removeListener("locationsChanged", mLocationsListener);
        mHandler.removeCallbacksAndMessages(null);
    }
}
