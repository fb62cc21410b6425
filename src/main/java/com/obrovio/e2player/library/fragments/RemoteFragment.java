/*
 * Turns the remote-control layout into working buttons: each button found in the inflated view is
 * bound to a ConnectionManager command, and a tap sends that command through
 * ConnectionManager.getInstance().remote. The buttons sit on three pages of a ViewPager. Its
 * adapter creates no views; it returns page views that already exist in the inflated layout,
 * looked up by id. If the layout has no pager, the buttons are still registered, and every
 * registration runs after mView is set because lookups go through it.
 */
package com.obrovio.e2player.library.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import au.com.norvovo.player2.R;

import com.obrovio.e2player.library.data.ConnectionManager;

public class RemoteFragment extends Fragment{
	
	/**
	 * Root of the inflated layout; registerButton and the pager adapter both search it for views.
	 */
	View mView;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, final Bundle savedInstanceState) {
		
		mView = inflater.inflate(R.layout.remote_view, container, false);

        ViewPager remotePager = (ViewPager) mView.findViewById(R.id.video_pager);

        if (remotePager != null){
            RemotesPagerAdapter adapter = new RemotesPagerAdapter();
            // With three pages, a limit of 3 keeps every page inside the retained range, so the
            // pager never asks the adapter to destroy one.
            remotePager.setOffscreenPageLimit(3);
            remotePager.setAdapter(adapter);
        }
        
        // The _1 group. registerButton skips ids that are not in the layout, so a layout can drop
        // a button without this list changing.
        registerButton(R.id.button_exit_1, ConnectionManager.CMD_EXIT);
        registerButton(R.id.button_left_1, ConnectionManager.CMD_LEFT);
        registerButton(R.id.button_back_1, ConnectionManager.CMD_BACK);
        registerButton(R.id.button_backward_1, ConnectionManager.CMD_REW);
        registerButton(R.id.button_minor_1, ConnectionManager.CMD_MINOR);
        registerButton(R.id.button_red_1, ConnectionManager.CMD_RED);
        registerButton(R.id.button_up_1, ConnectionManager.CMD_UP);
        registerButton(R.id.button_ok_1, ConnectionManager.CMD_OK);
        registerButton(R.id.button_down_1, ConnectionManager.CMD_DOWN);
        registerButton(R.id.button_play_1, ConnectionManager.CMD_PLAY);
        registerButton(R.id.button_pause_1, ConnectionManager.CMD_PAUSE);
        registerButton(R.id.button_green_1, ConnectionManager.CMD_GREEN);
        registerButton(R.id.button_menu_1, ConnectionManager.CMD_MENU);
        registerButton(R.id.button_right_1, ConnectionManager.CMD_RIGHT);
        registerButton(R.id.button_info_1, ConnectionManager.CMD_INFO);
        registerButton(R.id.button_stop_1, ConnectionManager.CMD_STOP);
        registerButton(R.id.button_rec_1, ConnectionManager.CMD_REC);
        registerButton(R.id.button_yellow_1, ConnectionManager.CMD_YELLOW);
        registerButton(R.id.button_audio_1, ConnectionManager.CMD_AUDIO);
        registerButton(R.id.button_sub_t_1, ConnectionManager.CMD_SUBTITLES);
        registerButton(R.id.button_mute_1, ConnectionManager.CMD_MUTE);
        registerButton(R.id.button_forward_1, ConnectionManager.CMD_FFW);
        registerButton(R.id.button_mayor_1, ConnectionManager.CMD_MAJOR);
        registerButton(R.id.button_blue_1, ConnectionManager.CMD_BLUE);


        // The _2 group adds digits, power, sleep, volume and channel keys. Colour keys and
        // minor/major repeat across groups, so each copy sends the same command.
        registerButton(R.id.button_1_2, ConnectionManager.CMD_1);
        registerButton(R.id.button_2_2, ConnectionManager.CMD_2);
        registerButton(R.id.button_3_2, ConnectionManager.CMD_3);
        registerButton(R.id.button_4_2, ConnectionManager.CMD_4);
        registerButton(R.id.button_5_2, ConnectionManager.CMD_5);
        registerButton(R.id.button_6_2, ConnectionManager.CMD_6);
        registerButton(R.id.button_7_2, ConnectionManager.CMD_7);
        registerButton(R.id.button_8_2, ConnectionManager.CMD_8);
        registerButton(R.id.button_9_2, ConnectionManager.CMD_9);
        registerButton(R.id.button_0_2, ConnectionManager.CMD_0);
        registerButton(R.id.button_minor_2, ConnectionManager.CMD_MINOR);
        registerButton(R.id.button_power_2, ConnectionManager.CMD_POWER);
        registerButton(R.id.button_red_2, ConnectionManager.CMD_RED);
        registerButton(R.id.button_sleep_2, ConnectionManager.CMD_SLEEP);
        registerButton(R.id.button_green_2, ConnectionManager.CMD_GREEN);
        registerButton(R.id.button_mayor_2, ConnectionManager.CMD_MAJOR);
        registerButton(R.id.button_plugin_2, ConnectionManager.CMD_PLUGIN);
        registerButton(R.id.button_yellow_2, ConnectionManager.CMD_YELLOW);
        registerButton(R.id.button_vol_up_2, ConnectionManager.CMD_VOLUME_UP);
        registerButton(R.id.button_vol_down_2, ConnectionManager.CMD_VOLUME_DOWN);
        registerButton(R.id.button_ch_up_2, ConnectionManager.CMD_CH_UP);
        registerButton(R.id.button_ch_down_2, ConnectionManager.CMD_CH_DOWN);
        registerButton(R.id.button_pip_2, ConnectionManager.CMD_PIP);
        registerButton(R.id.button_blue_2, ConnectionManager.CMD_BLUE);

        // The _3 group repeats the navigation keys from _1 and adds media, web, timer, TV, radio,
        // text, favourites, EPG and help.
        registerButton(R.id.button_exit_3, ConnectionManager.CMD_EXIT);
        registerButton(R.id.button_left_3, ConnectionManager.CMD_LEFT);
        registerButton(R.id.button_back_3, ConnectionManager.CMD_BACK);
        registerButton(R.id.button_media_3, ConnectionManager.CMD_MEDIA);
        registerButton(R.id.button_web_3, ConnectionManager.CMD_WEB);
        registerButton(R.id.button_red_3, ConnectionManager.CMD_RED);
        registerButton(R.id.button_up_3, ConnectionManager.CMD_UP);
        registerButton(R.id.button_ok_3, ConnectionManager.CMD_OK);
        registerButton(R.id.button_down_3, ConnectionManager.CMD_DOWN);
        registerButton(R.id.button_timer_3, ConnectionManager.CMD_TIMER);
        registerButton(R.id.button_tv_3, ConnectionManager.CMD_TV);
        registerButton(R.id.button_green_3, ConnectionManager.CMD_GREEN);
        registerButton(R.id.button_menu_3, ConnectionManager.CMD_MENU);
        registerButton(R.id.button_right_3, ConnectionManager.CMD_RIGHT);
        registerButton(R.id.button_info_3, ConnectionManager.CMD_INFO);
        registerButton(R.id.button_text_3, ConnectionManager.CMD_TEXT);
        registerButton(R.id.button_radio_3, ConnectionManager.CMD_RADIO);
        registerButton(R.id.button_yellow_3, ConnectionManager.CMD_YELLOW);
        registerButton(R.id.button_ch_up_3, ConnectionManager.CMD_CH_UP);
        registerButton(R.id.button_ch_down_3, ConnectionManager.CMD_CH_DOWN);
        registerButton(R.id.button_fav_3, ConnectionManager.CMD_FAV);
        registerButton(R.id.button_epg_3, ConnectionManager.CMD_EPG);
        registerButton(R.id.button_help_3, ConnectionManager.CMD_HELP);
        registerButton(R.id.button_blue_3, ConnectionManager.CMD_BLUE);

		return mView;

	}
	
	/**
	 * Binds one view id to one command; cmd is final so the anonymous listener captures this
	 * button's value. A missing view is skipped silently, so a layout change loses only that
	 * button.
	 */
	private void registerButton(int layoutId, final int cmd){
		View button = mView.findViewById(layoutId);
		if (button != null) {
			button.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// Each tap sends the command with a null second argument; ConnectionManager
					// decides what the connection does with it.
					ConnectionManager.getInstance().remote(cmd, null);
				}

			});
		}
	}
	
	/**
	 * Serves the three remote pages without creating or adding views: instantiateItem returns a
	 * child of mView, and isViewFromObject compares by identity. The returned object must
	 * therefore be the very page view the pager already holds.
	 */
	class RemotesPagerAdapter extends PagerAdapter {
		@Override
        public Object instantiateItem(View collection, int position)
        {
			int resId = 0;
            // Positions 0, 1 and 2 map to the three page ids in order; any other position gets id
            // 0.
            switch (position)
            {
            case 0:
                resId = R.id.remote_page_one;
                break;
            case 1:
                resId = R.id.remote_page_two;
                break;
            case 2:
                resId = R.id.remote_page_three;
                break;
            default:
                resId = 0;
                break;
            }
			return mView.findViewById(resId);
			
			
		}
		@Override
		public int getCount() {
            // Fixed at three, matching the ids handled in instantiateItem.
            return 3;
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}

	}
}
