package com.obrovio.stubs;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import au.com.norvovo.player2.R;

import com.obrovio.e2player.library.ConnectionWizardActivity;
import com.obrovio.e2player.library.MainActivity;
import com.obrovio.e2player.library.data.Bouquets;
import com.obrovio.e2player.library.wizard.model.DeviceFinder;

import java.net.InetAddress;
import java.net.Socket;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowWifiInfo;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start: Robolectric is this app's host here. It boots the app as Android would (the
 * Application, then the launcher activity) against the receiver stand-in, with the Wi-Fi address
 * set to 127.0.0.1 so that the receiver scan looks at this machine, and prints what the screens
 * show. With no saved receiver the connection wizard comes first and the first receiver without a
 * password is chosen. Run it with `mvn -q test -Dtest=AppStart`.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void start() throws Exception {
        try (Socket ignored = new Socket("127.0.0.1", 80)) {
            System.out.println("Receiver stand-in already running on 127.0.0.1:80");
        } catch (Exception notRunning) {
            ReceiverStub.startDefault();
        }
        pointWifiAtThisMachine();

        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        ShadowActivity.IntentForResult started = shadowOf(main.get()).getNextStartedActivityForResult();
        Intent next = started == null ? null : started.intent;
        if (next != null && next.getComponent().getClassName().equals(ConnectionWizardActivity.class.getName())) {
            ConnectionWizardActivity wizard = Robolectric.buildActivity(ConnectionWizardActivity.class, next).setup().get();
            idleUntil(new Callable<Boolean>() {
                public Boolean call() { return DeviceFinder.getInstance().didFirstScan(); }
            }, 60000);
            print("Connection wizard", wizard);
            ListView list = (ListView) wizard.findViewById(android.R.id.list);
            for (int i = 0; i < DeviceFinder.getInstance().getDevices().size(); i++) {
                if (DeviceFinder.getInstance().getDevices().get(i).getValidated()) {
                    list.performItemClick(null, i, i);
                    break;
                }
            }
            idle();
            wizard.findViewById(R.id.wizard_save).performClick();
            shadowOf(main.get()).receiveResult(next, Activity.RESULT_OK, null);
        }
        idleUntil(new Callable<Boolean>() {
            public Boolean call() {
                return !Bouquets.getInstance().getBouquets().isEmpty()
                        && !Bouquets.getInstance().getBouquets().get(0).getServices().isEmpty();
            }
        }, 20000);
        print("Main screen", main.get());
    }

    /** Gives the Wi-Fi connection the address 127.0.0.1: the setting that points the scan here. */
    public static void pointWifiAtThisMachine() throws Exception {
        WifiManager wifiManager = (WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE);
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setInetAddress(InetAddress.getByName("127.0.0.1"));
        shadowOf(info).setSSID("\"stand-in\"");
        shadowOf(wifiManager).setConnectionInfo(info);
    }

    /** Runs the paused main looper until the condition holds or the time runs out. */
    public static boolean idleUntil(Callable<Boolean> condition, long timeoutMs) throws Exception {
        long end = System.currentTimeMillis() + timeoutMs;
        while (System.currentTimeMillis() < end) {
            idle();
            if (condition.call()) {
                idle();
                return true;
            }
            Thread.sleep(50);
        }
        return false;
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void print(String title, Activity activity) {
        View root = activity.getWindow().getDecorView();
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 1920);
        idle();
        System.out.println("==== " + title + " (" + activity.getTitle() + ")");
        printTexts(root, "");
    }

    private static void printTexts(View view, String indent) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(indent + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                printTexts(group.getChildAt(i), indent + (view instanceof ListView ? "  " : ""));
            }
        }
    }
}
