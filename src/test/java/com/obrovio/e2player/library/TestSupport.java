package com.obrovio.e2player.library;

import android.os.Bundle;

import com.obrovio.e2player.library.data.Bouquet;
import com.obrovio.e2player.library.data.Bouquets;
import com.obrovio.e2player.library.database.Address;
import com.obrovio.e2player.library.database.Database;
import com.obrovio.stubs.AppStart;
import com.obrovio.stubs.ReceiverStub;

import java.util.concurrent.Callable;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import static org.junit.Assert.assertTrue;

/** Starts the app against the receiver stand-in the way the wizard leaves it: a saved receiver. */
public final class TestSupport {

    /** The stand-in's open receiver, as the wizard saves it (no transcoder, no zap), with the given name, value pairs in its place. */
    public static Address openReceiver(String... settings) {
        Bundle data = new Bundle();
        data.putString("description", "Receiver One");
        data.putString("ipaddress", "127.0.0.1");
        data.putString("httport", "80");
        data.putString("streamingport", "" + ReceiverStub.STREAMING_PORT);
        data.putString("transcoderport", "" + ReceiverStub.TRANSCODER_PORT);
        data.putString("transcoderenabled", "False");
        data.putString("zapbeforestream", "False");
        data.putString("authentication", "False");
        for (int i = 0; i < settings.length; i += 2) data.putString(settings[i], settings[i + 1]);
        return new Address(data);
    }

    public static ActivityController<MainActivity> startMain(Address address) throws Exception {
        ReceiverStub.startDefault();
        // The data singletons outlive a test: empty the channels so the wait below sees this start's.
        Bouquets.getInstance().parseXML("<e2servicelist/>");
        new Database(RuntimeEnvironment.getApplication()).setDefaultAddress(address);
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                for (Bouquet bouquet : Bouquets.getInstance().getBouquets()) {
                    if (bouquet.getServices().isEmpty() || bouquet.getServices().get(bouquet.getServices().size() - 1).getEvents() == null) {
                        return false;
                    }
                }
                return !Bouquets.getInstance().getBouquets().isEmpty();
            }
        });
        return main;
    }

    public static void waitFor(Callable<Boolean> condition) throws Exception {
        assertTrue(AppStart.idleUntil(condition, 20000));
    }
}
