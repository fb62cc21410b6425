/*
 * Scans the 254 host addresses of the phone's Wi-Fi /24 with a 16-thread pool, probing each for a
 * receiver's device info page. Each scan takes a new number, and results and the completion flag
 * are accepted only for the latest number, so a restarted scan discards late answers from the
 * previous one. Found devices are published as a new sorted list, and after each addition and at
 * the end of a scan the registered callback is posted to the main thread.
 */
package com.obrovio.e2player.library.wizard.model;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Looper;

import com.obrovio.e2player.library.data.DeviceInfo;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Scanner;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Finds receivers on the /24 of the Wi-Fi connection's address: each host answering
 * /web/deviceinfo on port 80 with 200 (validated) or 401 (password protected).
 */
public class DeviceFinder {

    private static DeviceFinder mInstance = null;
    private volatile List<DeviceInfo> mDevices = new ArrayList<>();
    private volatile boolean mDidFirstScan = false;
    private volatile Runnable mOnDataChanged = null;
    /**
     * Number of the latest scan; read and written only under the instance lock.
     */
    private int mScan = 0;

    public static synchronized DeviceFinder getInstance() {
        if (mInstance == null) {
            mInstance = new DeviceFinder();
        }
        return mInstance;
    }

    /**
     * Sorted by the address's last byte. The list is replaced, never changed, so readers may keep
     * iterating over the one they got.
     */
    public List<DeviceInfo> getDevices() {
        return mDevices;
    }

    public boolean didFirstScan() {
        return mDidFirstScan;
    }

    public void setOnDataChangedCallback(Runnable callback) {
        mOnDataChanged = callback;
    }

    public void scan(Context context) {
        WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        // Little-endian: 127.0.0.1 is 0x0100007f.
        int ip = wifiManager.getConnectionInfo().getIpAddress();
        final int scan;
        synchronized (this) {
            scan = ++mScan;
            // Clearing here drops the previous scan's devices before any probe of this one
            // reports.
            mDevices = new ArrayList<>();
        }
        // Without a Wi-Fi address there is no subnet to scan.
        if (ip == 0) {
            finish(scan);
            return;
        }
        final String prefix = (ip & 0xff) + "." + ((ip >> 8) & 0xff) + "." + ((ip >> 16) & 0xff) + ".";
        // Counts probes still running, so the one finishing last calls finish exactly once,
        // whether or not anything was found.
        final AtomicInteger left = new AtomicInteger(254);
        ExecutorService executor = Executors.newFixedThreadPool(16);
        for (int host = 1; host <= 254; host++) {
            final String address = prefix + host;
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    probe(scan, address);
                    if (left.decrementAndGet() == 0) {
                        finish(scan);
                    }
                }
            });
        }
        // Queued probes still run; the pool's threads end once all are done.
        executor.shutdown();
    }

    private void probe(int scan, String address) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL("http://" + address + "/web/deviceinfo").openConnection();
            // Short timeouts keep hosts that don't answer from holding a pool thread for long.
            connection.setConnectTimeout(500);
            connection.setReadTimeout(2000);
            try {
                int code = connection.getResponseCode();
                if (code == 200) {
                    // The \A delimiter makes the whole body one token; an empty body is parsed as
                    // an empty string.
                    Scanner scanner = new Scanner(connection.getInputStream(), "UTF-8").useDelimiter("\\A");
                    DeviceInfo device = new DeviceInfo(address);
                    device.parseXML(scanner.hasNext() ? scanner.next() : "");
                    device.setValidated(true);
                    add(scan, device);
                } else if (code == 401) {
                    DeviceInfo device = new DeviceInfo(address);
                    device.setValidated(false);
                    add(scan, device);
                }
            } finally {
                connection.disconnect();
            }
        } catch (Exception e) {
            // Nothing answers there.
        }
    }

    private void add(int scan, DeviceInfo device) {
        synchronized (this) {
            // Drops results of an earlier scan that answer after a new one began.
            if (scan != mScan) {
                return;
            }
            List<DeviceInfo> devices = new ArrayList<>(mDevices);
            devices.add(device);
            // Sorting by number puts .5 before .20, where string order would not; last bytes of 1
            // to 254 keep the subtraction from overflowing.
            Collections.sort(devices, new Comparator<DeviceInfo>() {
                @Override
                public int compare(DeviceInfo a, DeviceInfo b) {
                    return lastByte(a) - lastByte(b);
                }
            });
            mDevices = devices;
        }
        notifyDataChanged();
    }

    private void finish(int scan) {
        synchronized (this) {
            if (scan != mScan) {
                return;
            }
            // Set only by the latest scan, including one without a Wi-Fi address.
            mDidFirstScan = true;
        }
        notifyDataChanged();
    }

    private static int lastByte(DeviceInfo device) {
        String ip = device.getIpAddress();
        // The text after the last dot, e.g. 20 for 192.168.1.20.
        return Integer.parseInt(ip.substring(ip.lastIndexOf('.') + 1));
    }

    /**
     * The callback runs on the main thread (the wizard's fragment makes a Handler in it).
     */
    private void notifyDataChanged() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                // Read when the post runs, so a callback cleared in the meantime is not called.
                Runnable callback = mOnDataChanged;
                if (callback != null) {
                    callback.run();
                }
            }
        });
    }
}
