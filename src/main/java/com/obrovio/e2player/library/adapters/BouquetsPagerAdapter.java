package com.obrovio.e2player.library.adapters;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import com.obrovio.e2player.library.data.Bouquet;
import com.obrovio.e2player.library.data.Bouquets;
import com.obrovio.e2player.library.events.Event;
import com.obrovio.e2player.library.events.EventListener;
import com.obrovio.e2player.library.fragments.EPGGridFragment;
import com.obrovio.e2player.library.fragments.ServicesListFragment;

import java.util.List;

/**
 * One page per bouquet, in the order of Bouquets.getBouquets(): channel lists (SERVICES), compact
 * channel lists for picking a timer's channel (COMPACT) or programme guide grids (EPG).
 */
public class BouquetsPagerAdapter extends FragmentStatePagerAdapter {

    public static final int SERVICES = 0;
    public static final int COMPACT = 1;
    public static final int EPG = 2;

    private int mMode;
    private Handler mHandler = new Handler(Looper.getMainLooper());
    // The pages follow this copy, renewed together with notifyDataSetChanged as ViewPager requires.
    private List<Bouquet> mBouquets = Bouquets.getInstance().getBouquets();

    private EventListener mBouquetsListener = new EventListener() {
        @Override
        public void onEvent(Event event) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    mBouquets = Bouquets.getInstance().getBouquets();
                    notifyDataSetChanged();
                }
            });
        }
    };

    public BouquetsPagerAdapter(FragmentManager fm, int mode) {
        super(fm);
        mMode = mode;
    }

    @Override
    public Fragment getItem(int position) {
        Bundle args = new Bundle();
        args.putString("bouquetReference", mBouquets.get(position).getReference());
        Fragment fragment;
        if (mMode == EPG) {
            fragment = new EPGGridFragment();
        } else {
            fragment = new ServicesListFragment();
            args.putBoolean("bouquetIsCompact", mMode == COMPACT);
        }
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public int getCount() {
        return mBouquets.size();
    }

    @Override
    public CharSequence getPageTitle(int position) {
        Bouquet bouquet = mBouquets.get(position);
        return bouquet.getName();
    }

    @Override
    public int getItemPosition(Object object) {
        // Rebuild every page when the bouquet list changes.
        return POSITION_NONE;
    }

    public void registerDataSetObserver() {
        Bouquets.getInstance().addListener("bouquetsChanged", mBouquetsListener);
    }

    public void unregisterDataSetObserver() {
        Bouquets.getInstance().removeListener("bouquetsChanged", mBouquetsListener);
        mHandler.removeCallbacksAndMessages(null);
    }
}
