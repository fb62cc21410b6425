/*
 * Shows the receiver's timers as one list, grouped into planned, completed and in-progress
 * sections, and lets the user open a timer for editing or delete it after confirming. The adapter
 * reads the three group lists and the full timer list from the Timers singleton. It maps each flat
 * row position to either a section header or a timer by walking past each non-empty group in that
 * order. The fragment registers for the "timersChanged" event when its view is created,
 * unregisters when the view is destroyed, and each event refreshes the adapter. Deletion sends the
 * request through ConnectionManager and parses the XML reply. On success it reloads the timers
 * before dismissing the progress dialog.
 */
package com.obrovio.e2player.library.fragments;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Xml;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import au.com.norvovo.player2.R;

import com.obrovio.e2player.library.TimerEditActivity;
import com.obrovio.e2player.library.data.ConnectionManager;
import com.obrovio.e2player.library.data.Picons;
import com.obrovio.e2player.library.data.Service;
import com.obrovio.e2player.library.data.Timer;
import com.obrovio.e2player.library.data.Timers;
import com.obrovio.e2player.library.dialogs.DialogBuilder;
import com.obrovio.e2player.library.dialogs.DialogProgressBuilder;
import com.obrovio.e2player.library.events.Event;
import com.obrovio.e2player.library.events.EventListener;

import java.io.IOException;
import java.io.StringReader;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class TimersFragment extends Fragment {
	private View mView = null;
	private TimersAdapter mTimersAdapter = null;
	
	/**
	 * Each event makes the adapter fetch fresh lists from Timers. mTimersAdapter is assigned in
	 * onCreateView before this listener is registered, so it is set whenever the listener can
	 * fire.
	 */
	private EventListener mEventListener = new EventListener() {
		@Override
		public void onEvent(Event event) {
			mTimersAdapter.refresh();
		}
	};
	
	@Override
	public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
		mView = inflater.inflate(R.layout.timers_view, container, false);
		
		mTimersAdapter = new TimersAdapter(getActivity());
		ListView listview = (ListView)mView.findViewById(R.id.timers_list_view);
		listview.setAdapter(mTimersAdapter);
		// Header rows are ignored. A timer row is mapped to its index in the full timer list, and
		// that index is what the editor receives. A result of -1 (timer not found there) opens
		// nothing.
		listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				if(!mTimersAdapter.isSection(position)) {
					int pos = mTimersAdapter.translatePosition(position);
					if(pos != -1) {
						openTimerEdit(pos);
					}
				}
			}
		});
		
		// Paired with the removal in onDestroyView, so an adapter whose view is gone is no longer
		// refreshed.
		Timers.getInstance().addListener("timersChanged", mEventListener);
		
		return mView;
	}
	
	@Override
	public void onDestroyView() {
		super.onDestroyView();

		Timers.getInstance().removeListener("timersChanged", mEventListener);
	}
	
	/**
	 * The extra is an index into Timers.getTimers(), not a list row position; the click handler
	 * passes translatePosition's result.
	 */
	private void openTimerEdit(int position) {
		Intent intent = new Intent(getActivity(), TimerEditActivity.class);
		intent.putExtra("timer_id", position);
		startActivity(intent);
	}
	
	public void deleteTimer(Timer timer) {
		DialogBuilder alert = new DialogBuilder(getActivity());
		alert.setTitle(R.string.timer_edit_delete_title);
		alert.setMessage(String.format(getString(R.string.timer_edit_delete_message), timer.getName()));
		alert.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				final Dialog progressDialog = new DialogProgressBuilder(TimersFragment.this.getActivity())
					.setTitle(R.string.timer_edit_delete_title)
					.setMessage(R.string.timer_edit_delete_wait)
				    .setCancelable(false)
				    .create();
				
				// A reply whose e2state equals "true", ignoring case, counts as success, and
				// e2statetext supplies the failure message. A parse or read error leaves status
				// false, so the error dialog shows whatever text was read so far, possibly empty.
				ConnectionManager.getInstance().removeTimer(timer, new ConnectionManager.RunnableWithResponse() {
					@Override
					public void run(String response) {
						boolean status = false;
						String text = "";
						
						XmlPullParser parser = Xml.newPullParser();
						
						try {
							parser.setInput(new StringReader(response));
							// Moves onto the root element; the loop then scans every later event
							// for the two tags at any depth.
							parser.nextTag();
							while(parser.next() != XmlPullParser.END_DOCUMENT) {
								if(parser.getEventType() == XmlPullParser.START_TAG) {
									String tag = parser.getName();
									if(tag.equals("e2state")) {
										status = parser.nextText().toLowerCase().equals("true");
									}
									if(tag.equals("e2statetext")) {
										text = parser.nextText();
									}
								}
							}
						} catch (XmlPullParserException e) {
							e.printStackTrace();
						} catch (IOException e) {
							e.printStackTrace();
						}
						
						if(status) {
							// Update timers and close progress dialog
							ConnectionManager.getInstance().getTimers(new Runnable() {
								@Override
								public void run() {
									progressDialog.dismiss();
								}
							});
						} else {
							progressDialog.dismiss();
							
							// Display error modal
							new DialogBuilder(TimersFragment.this.getActivity()).
								setTitle(R.string.timer_edit_error_title).
								setMessage(text).
								setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int which) {
									}
								}).
								show();
						}
					}
				});
				
				// Shown right after the request starts; the callbacks above capture this dialog
				// and dismiss it.
				progressDialog.show();
			}
		});
		
		alert.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {}
		});
		
		alert.show();
	}
	
	/**
	 * Flattens three timer groups into one list, with a header row before each non-empty group, in
	 * the order queued, done, active. Example with 2 queued, 1 done and 1 active timer: row 0 is
	 * the queued header, rows 1-2 are queued timers, row 3 is the done header, row 4 the done
	 * timer, row 5 the active header and row 6 the active timer. getCount gives 3 headers + 4
	 * timers = 7.
	 */
	public class TimersAdapter extends ArrayAdapter<Timer> {
		private Context mContext = null;
		private Timers mTimers = null;
		/**
		 * Used only by translatePosition to find a timer's index in the full list.
		 */
		private List<Timer> mAllTimers = null;
		private List<Timer> mQueuedTimers = null;
		private List<Timer> mDoneTimers = null;
		private List<Timer> mActiveTimers = null;
		
		public TimersAdapter(Context context) {
			// The layout given to super goes unused, because getView inflates its own row layouts.
			super(context, R.layout.settings_row_simple);
			mContext = context;
			mTimers = Timers.getInstance();
			
			mAllTimers = mTimers.getTimers();
			mQueuedTimers = mTimers.getQueuedTimers();
			mDoneTimers = mTimers.getDoneTimers();
			mActiveTimers = mTimers.getActiveTimers();
		}
		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			View view;
			
			LayoutInflater inflater = (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			if(isSection(position)) {
				view = inflater.inflate(R.layout.timers_row_section, parent, false);
				TextView title = (TextView)view.findViewById(R.id.timer_section_title);
				
				if(isQueuedSection(position)) {
					title.setText(R.string.timer_list_planned);
				} else if(isDoneSection(position)) {
					title.setText(R.string.timer_list_completed);
				} else if(isActiveSection(position)) {
					title.setText(R.string.timer_list_progress);
				}
			} else {
				// Active timers get the recording row layout; other timers get the plain row.
				if(isActiveTimerAtPosition(position)) {
					view = inflater.inflate(R.layout.timers_row_rec, parent, false);
				} else {
					view = inflater.inflate(R.layout.timers_row, parent, false);
				}
				
				final Timer timer = getTimerFromPosition(position);
				
				TextView channel = (TextView) view.findViewById(R.id.timers_row_channel);
				TextView title = (TextView) view.findViewById(R.id.timers_row_title);
				TextView date = (TextView) view.findViewById(R.id.timers_row_date);
				TextView time = (TextView) view.findViewById(R.id.timers_row_time);
				ImageView picon = (ImageView) view.findViewById(R.id.timers_row_picon);
				
				Service service = new Service();
				service.setName(timer.getServiceName());
				service.setReference(timer.getServiceReference());
				
				picon.setImageDrawable(Picons.getPicon(mContext, service));
				// The channel and time views are optional in the row layouts. When there is no
				// time view, date and time go into the date view on two lines.
				if(channel != null) {
					channel.setText(timer.getServiceName());
				}
				title.setText(timer.getName());
				
				Calendar cal = Calendar.getInstance();
				TimeZone tz = cal.getTimeZone();

				// Set up date/time format
				SimpleDateFormat timef = new SimpleDateFormat("HH:mm", Locale.getDefault());
				timef.setTimeZone(tz);
				
				// Both formatters use the device's default locale and time zone. Normal-size
				// screens get the short month name (d MMM); other sizes get the full name.
				SimpleDateFormat datef = null;
				if ((getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_NORMAL) {
					datef = new SimpleDateFormat("d MMM", Locale.getDefault());
				} else {
					datef = new SimpleDateFormat("d MMMM", Locale.getDefault());
				}
				datef.setTimeZone(tz);
				
				if(time != null) {
					// getTimeBegin is in seconds and is scaled to milliseconds for Date, e.g.
					// 1000.5 s becomes 1000500 ms.
					time.setText(timef.format(new Date((long)(timer.getTimeBegin() * 1000.0))));
					date.setText(datef.format(new Date((long)(timer.getTimeBegin() * 1000.0))));
				} else {
					date.setText(datef.format(new Date((long)(timer.getTimeBegin() * 1000.0))) + "\n" +
							 timef.format(new Date((long)(timer.getTimeBegin() * 1000.0))));
				}
				
				// Each row's delete control captures its own timer, so the delete does not depend
				// on the row's position later.
				View delete = view.findViewById(R.id.timers_row_delete);
				delete.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						deleteTimer(timer);
					}
				});
			}
			
			return view;
		}
		
		/**
		 * Row 0 is the queued header only when queued timers exist; otherwise row 0 belongs to the
		 * next non-empty group.
		 */
		private boolean isQueuedSection(int position) {
			return position == 0 && mQueuedTimers.size() > 0;
		}
		
		/**
		 * Skips the queued header and its timers before testing for 0. With 2 queued timers, row 3
		 * becomes 0.
		 */
		private boolean isDoneSection(int position) {
			if(mQueuedTimers.size() > 0) {
				position = position - (mQueuedTimers.size() + 1);
			}
			
			return position == 0 && mDoneTimers.size() > 0;
		}
		
		/**
		 * Subtracts each earlier non-empty group together with its header. With 2 queued and 1
		 * done timer, row 5 becomes 5 - 3 - 2 = 0.
		 */
		private boolean isActiveSection(int position) {
			if(mQueuedTimers.size() > 0) {
				position = position - (mQueuedTimers.size() + 1);
			}
			
			if(mDoneTimers.size() > 0) {
				position = position - (mDoneTimers.size() + 1);
			}
			
			return position == 0 && mActiveTimers.size() > 0;
		}
		
		public boolean isSection(int position) {
			return isQueuedSection(position) ||
				   isDoneSection(position) ||
				   isActiveSection(position);
		}
		
		/**
		 * Compares by identity (==), so the group list and the full list must hold the same Timer
		 * objects. Returns -1 when no match is found.
		 */
		public int translatePosition(int position) {
			Timer timer = getTimerFromPosition(position);
			int pos = 0;
			for(Timer iterate: mAllTimers) {
				if(iterate == timer) {
					return pos;
				}
				++pos;
			}
			
			return -1;
		}
		
		/**
		 * Uses the same walk as getTimerFromPosition but only reports whether the row lands in the
		 * active group, which decides the row layout.
		 */
		private boolean isActiveTimerAtPosition(int position) {
			if(mQueuedTimers.size() > 0) {
				--position; // Queued section
				if(position < mQueuedTimers.size()) {
					return false;
				}
				position -= mQueuedTimers.size(); // Actual timers
			}
			
			if(mDoneTimers.size() > 0) {
				--position; // Done section
				if(position < mDoneTimers.size()) {
					return false;
				}
				position -= mDoneTimers.size(); // Actual timers
			}
			
			if(mActiveTimers.size() > 0) {
				--position; // Active section
				if(position < mActiveTimers.size()) {
					return true;
				}
			}
			
			return false;
		}
		
		/**
		 * Walks the groups in display order, removing one header row and then the group's timers
		 * until the position falls inside a group. With 2 queued and 1 done timer, row 6 becomes
		 * 5, 3, 2, 1, 0 and returns the first active timer. Expects a non-header row, since
		 * callers check isSection first; rows past the last group give null.
		 */
		private Timer getTimerFromPosition(int position) {
			if(mQueuedTimers.size() > 0) {
				--position; // Queued section
				if(position < mQueuedTimers.size()) {
					return (mQueuedTimers.get(position));
				}
				position -= mQueuedTimers.size(); // Actual timers
			}
			
			if(mDoneTimers.size() > 0) {
				--position; // Done section
				if(position < mDoneTimers.size()) {
					return (mDoneTimers.get(position));
				}
				position -= mDoneTimers.size(); // Actual timers
			}
			
			if(mActiveTimers.size() > 0) {
				--position; // Active section
				if(position < mActiveTimers.size()) {
					return (mActiveTimers.get(position));
				}
			}
			
			return null;
		}
		
		@Override
		public int getCount() {
			int count = 0;
			
			if(mQueuedTimers.size() > 0) {++count;} // Add UI queue section
			if(mDoneTimers.size() > 0) {++count;} // Add UI done section
			if(mActiveTimers.size() > 0) {++count;} // Add UI active section
			
			count += mQueuedTimers.size();
			count += mDoneTimers.size();
			count += mActiveTimers.size();
			
			return count;
		}
		
		/**
		 * Replaces all four list references with fresh ones before notifying, so getCount and
		 * getView see the new groups.
		 */
		public void refresh() {
			mAllTimers = mTimers.getTimers();
			mQueuedTimers = mTimers.getQueuedTimers();
			mDoneTimers = mTimers.getDoneTimers();
			mActiveTimers = mTimers.getActiveTimers();
			notifyDataSetChanged();
		}
	}
}
