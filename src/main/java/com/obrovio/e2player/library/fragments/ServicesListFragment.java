/*
 * Shows the services of one bouquet in a list and turns taps into playback, or into service
 * selection when hosted by the timer editor. onCreateView resolves the bouquet from the fragment
 * arguments, builds the adapter, wires the click and long-click handlers, starts a 30-second
 * refresh timer and subscribes to the player's play-status events. Both the timer and the player
 * events only ask the adapter to redraw, posting to the view's UI thread. onDestroyView undoes
 * that setup, so each view creation starts again from null fields.
 */
package com.obrovio.e2player.library.fragments;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Xml;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import au.com.norvovo.player2.R;

import com.obrovio.e2player.library.MainActivity;
import com.obrovio.e2player.library.TimerEditActivity;
import com.obrovio.e2player.library.adapters.ServicesAdapter;
import com.obrovio.e2player.library.data.Bouquet;
import com.obrovio.e2player.library.data.Bouquets;
import com.obrovio.e2player.library.data.ConnectionManager;
import com.obrovio.e2player.library.data.Service;
import com.obrovio.e2player.library.database.Address;
import com.obrovio.e2player.library.database.Database;
import com.obrovio.e2player.library.dialogs.DialogBuilder;
import com.obrovio.e2player.library.events.Event;
import com.obrovio.e2player.library.events.EventListener;
import com.obrovio.e2player.library.player.Player;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class ServicesListFragment extends Fragment {

    /**
     * Non-null only between a view creation that resolved a bouquet and the next onDestroyView;
     * the refresh callbacks check it for null because they can run after it has been released.
     */
    private ServicesAdapter mServiceAdapter = null;
    /**
     * Created only in non-compact mode, so it stays null in compact mode and onDestroyView must
     * check it before cancelling.
     */
    private Timer mTimer = null;
    private Player mPlayer = null;
    private View mView = null;
    private ListView mListView = null;

    /**
     * Kept in a field so onDestroyView can pass the same instance to removeListener that
     * onCreateView registered.
     */
    private EventListener mEventListenerStatusChanged = new EventListener() {
        @Override
        public void onEvent(Event event) {
            // Player events may arrive off the UI thread, so the refresh is posted to the view.
            // Without a bouquet there is no adapter to refresh.
            mView.post(new Runnable() {
                @Override
                public void run() {
                    if (mServiceAdapter != null)
                        mServiceAdapter.notifyDataSetChanged();
                }
            });
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mView = inflater.inflate(R.layout.services_list_view, container, false);

        // The fragment must be created with an arguments bundle; a null bundle fails here. A
        // missing "bouquetIsCompact" entry defaults to the full, non-compact behaviour.
        Bundle bundle = getArguments();
        String bouquetReference = bundle.getString("bouquetReference");
        final boolean isCompact = bundle.getBoolean("bouquetIsCompact", false);

        final Bouquet bouquet = Bouquets.getInstance().getBouquetFromReference(bouquetReference);

        // The adapter, click handlers and refresh timer are set up on each view creation
        // (onDestroyView drops them), and only when the reference resolves to a bouquet. With an
        // unknown reference, the inflated layout is returned with no adapter.
        if( bouquet != null && mServiceAdapter == null ) {
            mServiceAdapter = new ServicesAdapter(getActivity(), bouquet, isCompact);

            mListView = (ListView) mView.findViewById(R.id.services_list_view);
            mListView.setAdapter(mServiceAdapter);
            mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // The row position is used directly as an index into bouquet.getServices(), so
                    // list rows must map one-to-one, section rows included, onto that list.
                    Service serviceItem = bouquet.getServices().get(position);
                    // Section rows are headers, so taps on them are ignored.
                    if(!serviceItem.isSection()) {
                        // Compact mode assumes the host activity is TimerEditActivity, and
                        // non-compact mode assumes MainActivity; any other host fails on the cast.
                        if (isCompact) {
                            ((TimerEditActivity) getActivity()).selectService(serviceItem);
                        } else {
                            Player.getInstance().play(bouquet, serviceItem);
                            // Full screen is forced only in landscape on small or normal
                            // screen-size classes, because the masked size value is compared with
                            // SCREENLAYOUT_SIZE_NORMAL; large and xlarge screens keep the list
                            // visible beside the player.
                            if (getActivity().getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                                int screenSize = getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
                                if (screenSize <= Configuration.SCREENLAYOUT_SIZE_NORMAL) {
                                    ((MainActivity)getActivity()).showFullScreen();
                                }
                            }
                            // Redraws the rows at once after playback starts, instead of waiting
                            // for the next status event or the 30-second timer.
                            mServiceAdapter.notifyDataSetChanged();
                        }
                    }
                }
            });
            mListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
                @Override
                public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                    // The default address is read again on every long press, so a change to the
                    // transcoder setting affects the next menu.
                    Database database = new Database(getActivity());
                    final Address address = database.getDefaultAddress();

                    final Service serviceItem = bouquet.getServices().get(position);

                    // The action menu is offered only for real services in full mode; returning
                    // true below still consumes the long press in every case, so a long press
                    // never also fires the short-click handler.
                    if (!serviceItem.isSection() && !isCompact) {
                        //Create list of menu items
                        List<String> items = new ArrayList<>();
                        items.add(getResources().getString(R.string.services_play_without_transcoder));
                        // The menu has three entries without a transcoder (play, record, zap) and
                        // four with one (play, play with transcoder, record, zap); the click
                        // handler below relies on this layout.
                        if( address.getTranscoderEnabled() ) {
                            items.add(getResources().getString(R.string.services_play_with_transcoder));
                        }
                        items.add(getResources().getString(R.string.services_record));
                        items.add(getResources().getString(R.string.services_zap));
                        final DialogBuilder dialogBuilder = new DialogBuilder(getActivity());
                        final ListView lv = new ListView(getActivity());
                        ArrayAdapter<String> itemsAdapter = new ArrayAdapter<>(getActivity(), android.R.layout.simple_list_item_1, items);
                        lv.setAdapter(itemsAdapter);
                        dialogBuilder.setCustomView(lv);
                        dialogBuilder.setTitle(R.string.services_choose_action);
                        dialogBuilder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                            }
                        });
                        final AlertDialog alertDialog = dialogBuilder.create();

                        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                            @Override
                            public void onItemClick(AdapterView<?> parent, View view1, int itemNumber, long id1) {
                                // Positions 0 and, when the transcoder is enabled, 1 are the play
                                // entries; index 1 selects transcoded playback.
                                if( itemNumber == 0 || (itemNumber == 1 && address.getTranscoderEnabled()) ) {
                                    if(itemNumber == 0) {
                                        Player.getInstance().play(bouquet, serviceItem, false);
                                    } else {
                                        Player.getInstance().play(bouquet, serviceItem, true);
                                    }
                                    if (getActivity().getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                                        int screenSize = getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
                                        if (screenSize <= Configuration.SCREENLAYOUT_SIZE_NORMAL) {
                                            ((MainActivity)getActivity()).showFullScreen();
                                        }
                                    }
                                }
                                // Without a transcoder every position is shifted up by one so
                                // record and zap share the numbers 2 and 3 with the four-entry
                                // menu. For example, tapping "record" at position 1 becomes 2, and
                                // "zap" at position 2 becomes 3; position 0 becomes 1, which
                                // matches neither branch.
                                if(!address.getTranscoderEnabled()) {
                                    itemNumber++;
                                }
                                if(itemNumber == 2) {
                                    //Add a record timer for the current event
                                    com.obrovio.e2player.library.data.Timer timer = new com.obrovio.e2player.library.data.Timer();

                                    // The timer is built from the first event left after
                                    // cleanOldEvents runs. If no events remain, no request is sent
                                    // and the menu simply closes.
                                    serviceItem.cleanOldEvents();
                                    if (serviceItem.getEvents().size() > 0) {
                                        final com.obrovio.e2player.library.data.Event event = serviceItem.getEvents().get(0);

                                        timer.setServiceReference(serviceItem.getReference());
                                        timer.setServiceName(serviceItem.getName());
                                        timer.setName(event.getTitle());
                                        timer.setDescription(event.getDescription());
                                        timer.setDisabled(0);
                                        timer.setTimeBegin(event.getStart());
                                        timer.setDuration(event.getDuration());
                                        // The end time is derived rather than read from the event:
                                        // a start of 1000 and a duration of 1800 give an end of
                                        // 2800.
                                        timer.setTimeEnd(event.getStart() + timer.getDuration());
                                        // The just-play, after-event and repeat values are fixed
                                        // for this quick-record path; only the service and event
                                        // fields vary.
                                        timer.setJustPlay(0);
                                        timer.setAfterEvent(3);
                                        timer.setRepeated(0);

                                        // The reply is XML. The parser skips to the root tag and
                                        // then scans every start tag, keeping the text of e2state
                                        // and e2statetext; if a tag appears more than once, the
                                        // last value wins.
                                        ConnectionManager.getInstance().addTimer(timer, new ConnectionManager.RunnableWithResponse() {
                                            @Override
                                            public void run(String response) {
                                                XmlPullParser xmlPullParser = Xml.newPullParser();
                                                StringReader stringReader = new StringReader(response);

                                                String state = "";
                                                String error = "";

                                                try {
                                                    xmlPullParser.setInput(stringReader);
                                                    xmlPullParser.nextTag();
                                                    while (xmlPullParser.next() != XmlPullParser.END_DOCUMENT) {
                                                        if (xmlPullParser.getEventType() == XmlPullParser.START_TAG) {
                                                            String tag = xmlPullParser.getName();
                                                            if (tag.equals("e2state")) state = xmlPullParser.nextText();
                                                            if (tag.equals("e2statetext")) error = xmlPullParser.nextText();
                                                        }
                                                    }
                                                } catch (XmlPullParserException e) {
                                                    e.printStackTrace();
                                                } catch (IOException e) {
                                                    e.printStackTrace();
                                                }

                                                // The comparison ignores case, so "True" and "TRUE"
                                                // also count as success.
                                                if (state.toLowerCase().equals("true")) {
                                                    new DialogBuilder(getActivity())
                                                            .setTitle(R.string.timer_edit_success_title)
                                                            .setMessage(String.format(getString(R.string.timer_edit_success_message), event.getTitle()))
                                                            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                                                @Override
                                                                public void onClick(DialogInterface dialog, int which) {

                                                                }
                                                            })
                                                            .show();
                                                    // After a timer is added, the timer list is
                                                    // requested again with no callback.
                                                    ConnectionManager.getInstance().getTimers(null);
                                                } else {
                                                    new DialogBuilder(getActivity())
                                                            .setTitle(R.string.timer_edit_error_title)
                                                            .setMessage(error)
                                                            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                                                @Override
                                                                public void onClick(DialogInterface dialog, int which) {

                                                                }
                                                            })
                                                            .show();
                                                }
                                            }
                                        });
                                    }

                                } else if(itemNumber == 3) {
                                    //Run zapping
                                    ConnectionManager.getInstance().zap(serviceItem, null);
                                }
                                // The menu closes after every choice, including a record choice
                                // that sent nothing because the service had no events.
                                alertDialog.dismiss();
                            }
                        });

                        // The dialog is shown only after the click listener is attached, and the
                        // listener captures alertDialog so it can dismiss the dialog itself.
                        alertDialog.show();
                    }
                    return true;
                }
            });

            // Only the full list refreshes periodically. The first redraw comes 30000 ms after
            // creation and then every 30000 ms until onDestroyView cancels the timer.
            if( !isCompact ) {
                mTimer = new Timer();
                mTimer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        // TimerTask runs on the timer's own thread, so adapter updates must be
                        // posted to the UI thread, where the view may have gone meanwhile.
                        mView.post(new Runnable() {
                            @Override
                            public void run() {
                                if (mServiceAdapter != null)
                                    mServiceAdapter.notifyDataSetChanged();
                            }
                        });
                    }
                }, 30000, 30000);
            }
        }

        // Registration happens on every view creation, even when the bouquet is unknown, and
        // always pairs with the removal in onDestroyView.
        mPlayer = Player.getInstance();
        mPlayer.addListener(Player.PlayerEvent.PLAY_STATUS_CHANGED, mEventListenerStatusChanged);

        return mView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Unsubscribing first stops player events from posting refreshes for a view that is being
        // torn down.
        mPlayer.removeListener(Player.PlayerEvent.PLAY_STATUS_CHANGED, mEventListenerStatusChanged);
        if (mTimer != null) {
            // Cancel stops further scheduled runs; a run already posted to the view can still
            // arrive, which is why the posted runnable checks the adapter for null.
            mTimer.cancel();
            mTimer = null;
        }
        if (mServiceAdapter != null) {
            // The adapter is released and cleared so the next onCreateView passes its null check
            // and builds a fresh adapter for the new view.
            mServiceAdapter.release();
            mServiceAdapter = null;
        }
    }
}
