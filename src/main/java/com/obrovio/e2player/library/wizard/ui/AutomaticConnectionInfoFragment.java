/*
 * Shows the devices found by the shared DeviceFinder as a single-choice list and, when one is
 * picked, writes its connection settings into the wizard page's data bundle. updateAdapter
 * rebuilds the rows from DeviceFinder and then calls updateSelection, which re-checks the row
 * whose IP address equals the page's stored "ipaddress". A click on a validated device goes to
 * selectItem. A click on an unvalidated device first asks for credentials, sends an authenticated
 * deviceinfo request, and on success marks the device validated before selecting it. The fragment
 * registers its rebuild callback on DeviceFinder when its view is created and clears it when the
 * view is destroyed.
 */
package com.obrovio.e2player.library.wizard.ui;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.ListFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import au.com.norvovo.player2.R;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.obrovio.e2player.library.E2PlayerApplication;
import com.obrovio.e2player.library.data.ConnectionManager;
import com.obrovio.e2player.library.data.DeviceInfo;
import com.obrovio.e2player.library.data.STB;
import com.obrovio.e2player.library.data.STBs;
import com.obrovio.e2player.library.dialogs.DialogAuthenticationBuilder;
import com.obrovio.e2player.library.dialogs.DialogBuilder;
import com.obrovio.e2player.library.wizard.model.AutomaticConnectionInfoPage;
import com.obrovio.e2player.library.wizard.model.DeviceFinder;

import java.util.ArrayList;
import java.util.List;

/**
 * When at least one device exists, list row n always stands for DeviceFinder device n, so click
 * positions and check positions index the device list directly.
 */
public class AutomaticConnectionInfoFragment extends ListFragment {
    private static final String ARG_KEY = "key";
    private PageFragmentCallbacks mCallbacks;
    private String mKey;
    private AutomaticConnectionInfoPage mPage;
    private ListView mListView;

    /**
     * The key goes into the arguments Bundle, so it is still available when the system re-creates
     * the fragment through the empty constructor.
     */
    public static AutomaticConnectionInfoFragment create(String key) {

        Bundle args = new Bundle();
        args.putString(ARG_KEY, key);

        AutomaticConnectionInfoFragment fragment = new AutomaticConnectionInfoFragment();
        fragment.setArguments(args);
        return fragment;
    }
    
    public AutomaticConnectionInfoFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
                
        Bundle args = getArguments();
        mKey = args.getString(ARG_KEY);
        // mCallbacks is set in onAttach, which the fragment lifecycle runs before onCreate, so the
        // page lookup has an activity to ask.
        mPage = mCallbacks.onGetPage(mKey);
    }

    /**
     * Rebuilds the list from DeviceFinder's current devices and then restores the check mark,
     * because a new adapter carries no checked state.
     */
    private void updateAdapter() {
        List<String> items = new ArrayList<>();

        // A validated device whose name matches a known STB entry is shown under that entry's
        // name, otherwise under its raw device name, with its IP address appended in both cases.
        STBs stbs = new STBs(getActivity());
        if(DeviceFinder.getInstance().getDevices().size() > 0 ) {
            for (DeviceInfo deviceInfo : DeviceFinder.getInstance().getDevices()) {
                if(deviceInfo.getValidated()) {
                    STB stb = stbs.getByDeviceName(deviceInfo.getDeviceName());
                    if(stb != null) {
                        items.add(stb.getName() + " (" + deviceInfo.getIpAddress() + ")");
                    }
                    else {
                        items.add(deviceInfo.getDeviceName() + " (" + deviceInfo.getIpAddress() + ")");
                    }
                }
                else
                {
                    // Unvalidated devices cannot be identified yet, so they are listed as
                    // password-protected by IP address only.
                    items.add(getActivity().getResources().getString(R.string.wizard_password_protected) + " (" +deviceInfo.getIpAddress() + ")");
                }
            }
            // Real devices use the single-choice row layout, while the status row below uses a
            // plain layout and so never shows a check box.
            setListAdapter(new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_single_choice, android.R.id.text1, items));
        }
        else {
            // An empty list before the first scan reads "please wait", and after it reads "no
            // device".
            if(DeviceFinder.getInstance().didFirstScan()) {
                items.add(getResources().getString(R.string.wizard_no_device));
            }
            else {
                items.add(getResources().getString(R.string.wizard_please_wait));
            }
            setListAdapter(new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_1, android.R.id.text1, items));
        }
        updateSelection();
    }

    private void updateSelection() {
        String ipaddress = mPage.getData().getString("ipaddress");
        int position = 0;

        for (DeviceInfo deviceInfo : DeviceFinder.getInstance().getDevices()) {
            // Every row is set explicitly, which also clears a check left on a row for a device
            // that was not selected.
            mListView.setItemChecked(position, deviceInfo.getIpAddress().equals(ipaddress));
            position++;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.wizard_page_automatic_connection_info, container, false);
        ((TextView) rootView.findViewById(android.R.id.title)).setText(mPage.getTitle());
        
        mListView = (ListView)rootView.findViewById(android.R.id.list);
        // Single choice ensures that checking one row unchecks the previous one.
        mListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        updateAdapter();

        // DeviceFinder keeps one callback, so this replaces any earlier one. Each change posts a
        // list rebuild as a separate message instead of running it inside the callback.
        DeviceFinder.getInstance().setOnDataChangedCallback(new Runnable() {
            @Override
            public void run() {
                new Handler().post(new Runnable() {
                    @Override
                    public void run() {
                        updateAdapter();
                    }
                });
            }
        });

        // Runs after view creation has finished, so the check mark is applied again once the list
        // actually has its adapter.
        new Handler().post(new Runnable() {
             @Override
            public void run() {
                updateSelection();
            }
        });

        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Without this, DeviceFinder would keep calling updateAdapter on a fragment whose list
        // view no longer exists.
        DeviceFinder.getInstance().setOnDataChangedCallback(null);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The page lookup in onCreate depends on the hosting activity providing
        // PageFragmentCallbacks, so any other host fails here at attach time.
        if (!(activity instanceof PageFragmentCallbacks)) {
            throw new ClassCastException("Activity must implement PageFragmentCallbacks");
        }
        
        mCallbacks = (PageFragmentCallbacks) activity;
    }
    
    @Override
    public void onDetach() {
        super.onDetach();
        mCallbacks = null;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);        
    }

    /**
     * Overwrites every connection key in the page data, so nothing from a previously selected
     * device survives. The position argument is not read.
     */
    private void selectItem(DeviceInfo deviceInfo, int position) {
        STBs stbs = new STBs(getActivity());
        STB stb = stbs.getByDeviceName(deviceInfo.getDeviceName());
        boolean transcoder = false;
        boolean zapBeforeStream = true;
        // These defaults apply when the device matches no known STB: no transcoder, zap before
        // streaming, and type 1.
        int transcoderType = 1;

        if(stb != null) {
            mPage.getData().putString("description", stb.getName());
            transcoder = stb.getTranscoder();
            // Zapping before streaming is turned on only for STBs that are not multi-tuner.
            zapBeforeStream = !stb.getMultiTuner();
            transcoderType = stb.getTranscoderType();
        }
        else {
            mPage.getData().putString("description", deviceInfo.getDeviceName());
        }

        mPage.getData().putString("ipaddress", deviceInfo.getIpAddress());
        // The HTTP and streaming ports are always fixed at 80 and 8001; they are not taken from
        // the device.
        mPage.getData().putString("httport", "80");
        mPage.getData().putString("streamingport", "8001");
        WifiManager wifiManager = (WifiManager) getActivity().getSystemService(Context.WIFI_SERVICE);
        WifiInfo wifiInfo = wifiManager.getConnectionInfo();
        String ssid = wifiInfo.getSSID();
        // Removes one double quote at each end, since WifiInfo reports a UTF-8 SSID wrapped in
        // quotes: "\"MyNet\"" becomes "MyNet".
        ssid = ssid.replaceAll("^\"|\"$", "");
        mPage.getData().putString("wifissid", ssid);
        if(transcoder) {
            mPage.getData().putString("transcoderenabled", "True");
            mPage.getData().putString("transcodertype", Integer.toString(transcoderType));
            // Only transcoder type 1 gets port 8002. Other types, and a disabled transcoder, store
            // a null port.
            if(transcoderType == 1) {
                mPage.getData().putString("transcoderport", "8002");
            }
            else {
                mPage.getData().putString("transcoderport", null);
            }
        }
        else {
            mPage.getData().putString("transcoderenabled", "False");
            mPage.getData().putString("transcodertype", "0");
            mPage.getData().putString("transcoderport", null);
        }
        if(zapBeforeStream) {
            mPage.getData().putString("zapbeforestream", "True");
        }
        else {
            mPage.getData().putString("zapbeforestream", "False");
        }

        // Credentials are stored only for devices that needed authentication. Otherwise they are
        // set to null so that earlier values are cleared.
        if(deviceInfo.getWithAuthentication()) {
            mPage.getData().putString("authentication", "True");
            mPage.getData().putString("username", deviceInfo.getUsername());
            mPage.getData().putString("password", deviceInfo.getPassword());
        }
        else {
            mPage.getData().putString("authentication", "False");
            mPage.getData().putString("username", null);
            mPage.getData().putString("password", null);        }
        // Called once after all keys are written, so listeners see the complete set of values.
        mPage.notifyDataChanged();
    }

    @Override
    public void onListItemClick(ListView l, View v, final int position, long id) {

        // Guards against clicks on the single status row shown when there are no devices, which
        // has position 0 while the device list is empty.
        if(DeviceFinder.getInstance().getDevices().size() > position) {
            final DeviceInfo deviceInfo = DeviceFinder.getInstance().getDevices().get(position);

            if(deviceInfo.getValidated()) {
                selectItem(deviceInfo, position);
            }
            else {
                // The click has already checked this row; re-checking from the stored address
                // moves the mark back to the current selection until authentication succeeds.
                updateSelection();
                final DialogAuthenticationBuilder authDialog = new DialogAuthenticationBuilder(getActivity());
                authDialog.setTitle(R.string.wizard_authentication);
                authDialog.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // The entered credentials stay on the device entry even if the request
                        // below fails.
                        deviceInfo.setUsername(authDialog.getUsername());
                        deviceInfo.setPassword(authDialog.getPassword());
                        // Sends an authenticated GET to the device's /web/deviceinfo. Only a
                        // successful response marks the device validated and authenticated, after
                        // its XML has been parsed into the entry.
                        ConnectionManager.UTF8StringRequest stringRequestAuthAndDeviceInfo = new ConnectionManager.UTF8StringRequest(Request.Method.GET, "http://" + deviceInfo.getIpAddress() + "/web/deviceinfo", deviceInfo.getUsername(), deviceInfo.getPassword(), new Response.Listener<String>() {
                            @Override
                            public void onResponse(String response) {
                                deviceInfo.parseXML(response);
                                deviceInfo.setValidated(true);
                                deviceInfo.setWithAuthentication(true);
                                new Handler().post(new Runnable() {
                                    @Override
                                    public void run() {
                                        // The page may have been left while the request ran.
                                        if (!isAdded())
                                            return;
                                        selectItem(deviceInfo, position);
                                        // Rebuilds the list after selectItem has stored the new IP
                                        // address, so the now-named device row is the one checked.
                                        updateAdapter();
                                    }
                                });
                            }
                        },
                                new Response.ErrorListener() {
                                    @Override
                                    public void onErrorResponse(VolleyError error) {
                                        // The error dialog needs the activity, so nothing is shown
                                        // once the fragment has left.
                                        if (!isAdded())
                                            return;
                                        DialogBuilder errorDialog = new DialogBuilder(getActivity());
                                        errorDialog.setTitle(R.string.wizard_authentication_error_title);
                                        errorDialog.setMessage(R.string.wizard_authentication_error_message);
                                        errorDialog.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialogInterface, int i) {

                                            }
                                        });
                                        errorDialog.show();
                                    }
                                } );
                        // Queued on the application-wide Volley queue; the listeners above handle
                        // the outcome.
                        E2PlayerApplication.getRequestQueue().add(stringRequestAuthAndDeviceInfo);
                    }
                });
                // Cancel does nothing more, because the selection was already restored before the
                // dialog opened.
                authDialog.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {

                    }
                });
                authDialog.show();
            }
        }
    }
}
