package com.obrovio.e2player.library;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.util.Xml;
import android.view.View;
import android.widget.TextView;

import au.com.norvovo.player2.R;

import com.obrovio.e2player.library.adapters.BouquetsPagerAdapter;
import com.obrovio.e2player.library.data.ConnectionManager;
import com.obrovio.e2player.library.data.Service;
import com.obrovio.e2player.library.data.Timer;
import com.obrovio.e2player.library.data.Timers;
import com.obrovio.e2player.library.dialogs.DialogBuilder;
import com.viewpagerindicator.TitlePageIndicator;

import java.io.IOException;
import java.io.StringReader;
import java.text.DateFormat;
import java.util.Date;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Edits the channel of the timer at index "timer_id" of Timers.getTimers(), picked from a compact
 * channel list, and saves it on the receiver.
 */
public class TimerEditActivity extends BaseActivity {

    private Timer mTimer;
    private Service mService = null;
    private TextView mChannelView;
    private BouquetsPagerAdapter mAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.timer_edit_activity);

        mTimer = Timers.getInstance().getTimers().get(getIntent().getIntExtra("timer_id", 0));
        DateFormat dateFormat = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT);
        ((TextView) findViewById(R.id.timer_edit_name)).setText(mTimer.getName());
        ((TextView) findViewById(R.id.timer_edit_start)).setText(dateFormat.format(new Date(mTimer.getTimeBegin() * 1000L)));
        ((TextView) findViewById(R.id.timer_edit_end)).setText(dateFormat.format(new Date(mTimer.getTimeEnd() * 1000L)));
        mChannelView = (TextView) findViewById(R.id.timer_edit_channel);
        mChannelView.setText(mTimer.getServiceName());

        mAdapter = new BouquetsPagerAdapter(getSupportFragmentManager(), BouquetsPagerAdapter.COMPACT);
        mAdapter.registerDataSetObserver();
        ViewPager pager = (ViewPager) findViewById(R.id.pager);
        pager.setAdapter(mAdapter);
        ((TitlePageIndicator) findViewById(R.id.indicator)).setViewPager(pager);

        findViewById(R.id.timer_edit_save).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                save();
            }
        });

        // Paired with the unregister call in onDestroy.
        ConnectionManager.getInstance().registerActivity(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mAdapter.unregisterDataSetObserver();
        ConnectionManager.getInstance().unregisterActivity(this);
    }

    /**
     * Called by the compact channel list. The timer itself changes only when it is saved.
     */
    public void selectService(Service service) {
        mService = service;
        mChannelView.setText(service.getName());
    }

    private void save() {
        final String oldReference = mTimer.getServiceReference();
        final String oldName = mTimer.getServiceName();
        if (mService != null) {
            mTimer.setServiceReference(mService.getReference());
            mTimer.setServiceName(mService.getName());
        }
        // Only the channel is edited, so the old begin and end are the timer's own.
        ConnectionManager.getInstance().changeTimer(mTimer, oldReference, mTimer.getTimeBegin(), mTimer.getTimeEnd(), new ConnectionManager.RunnableWithResponse() {
            @Override
            public void run(String response) {
                boolean status = false;
                String text = "";
                XmlPullParser parser = Xml.newPullParser();
                try {
                    parser.setInput(new StringReader(response));
                    parser.nextTag();
                    while (parser.next() != XmlPullParser.END_DOCUMENT) {
                        if (parser.getEventType() == XmlPullParser.START_TAG) {
                            String tag = parser.getName();
                            if (tag.equals("e2state")) {
                                status = parser.nextText().toLowerCase().equals("true");
                            }
                            if (tag.equals("e2statetext")) {
                                text = parser.nextText();
                            }
                        }
                    }
                } catch (XmlPullParserException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }

                if (status) {
                    ConnectionManager.getInstance().getTimers(null);
                    finish();
                } else {
                    // The receiver kept the old channel.
                    mTimer.setServiceReference(oldReference);
                    mTimer.setServiceName(oldName);
                    new DialogBuilder(TimerEditActivity.this)
                            .setTitle(R.string.timer_edit_error_title)
                            .setMessage(text)
                            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                }
                            })
                            .show();
                }
            }
        });
    }
}
