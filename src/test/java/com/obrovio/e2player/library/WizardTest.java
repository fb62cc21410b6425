package com.obrovio.e2player.library;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import au.com.norvovo.player2.R;

import com.obrovio.e2player.library.data.Bouquets;
import com.obrovio.e2player.library.data.DeviceInfo;
import com.obrovio.e2player.library.database.Address;
import com.obrovio.e2player.library.database.Database;
import com.obrovio.e2player.library.wizard.model.DeviceFinder;
import com.obrovio.stubs.AppStart;
import com.obrovio.stubs.ReceiverStub;

import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class WizardTest {

    @Test
    public void emptyDatabaseOpensTheWizardAndTheChosenOpenReceiverIsSavedAndLoaded() throws Exception {
        // The bouquets singleton outlives a test. Emptying it lets the final wait see only the
        // channels loaded in this run.
        Bouquets.getInstance().parseXML("<e2servicelist/>");
        AppStart.pointWifiAtThisMachine();
        ReceiverStub.startDefault();
        final ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        // MainActivity asks for the wizard with startActivityForResult. Robolectric only records
        // the request, so the test builds the wizard from that intent.
        ShadowActivity.IntentForResult started = shadowOf(main.get()).getNextStartedActivityForResult();
        assertEquals(ConnectionWizardActivity.class.getName(), started.intent.getComponent().getClassName());

        ConnectionWizardActivity wizard = openWizard(started.intent);
        ListView list = (ListView) wizard.findViewById(android.R.id.list);
        // Rows read "description (ip)". The protected receiver's label changes once a login
        // succeeds, as checked at 485.
        assertEquals("Receiver One (127.0.0.1)", list.getItemAtPosition(0));
        assertEquals("Password protected (127.0.0.2)", list.getItemAtPosition(1));
        Button save = (Button) wizard.findViewById(R.id.wizard_save);
        // Save stays disabled until a receiver has been chosen.
        assertFalse(save.isEnabled());

        list.performItemClick(null, 0, 0);
        AppStart.idle();
        assertTrue(save.isEnabled());
        save.performClick();
        // Save writes the default address and finishes with RESULT_OK before returning.
        assertEquals("127.0.0.1", new Database(wizard).getDefaultAddress().getIpAddress());
        assertEquals(Activity.RESULT_OK, shadowOf(wizard).getResultCode());
        assertTrue(wizard.isFinishing());

        // The result is handed back to MainActivity, which then loads the channels. "Channel One"
        // is the first real service in the first bouquet.
        shadowOf(main.get()).receiveResult(started.intent, Activity.RESULT_OK, null);
        TestSupport.waitFor(new Callable<Boolean>() {
            public Boolean call() { return shows(main.get().getWindow().getDecorView(), "Channel One"); }
        });
    }

    @Test
    public void protectedReceiverIsChosenOnlyWithTheRightCredentials() throws Exception {
        AppStart.pointWifiAtThisMachine();
        ReceiverStub.startDefault();
        final ConnectionWizardActivity wizard = openWizard(new Intent());
        final ListView list = (ListView) wizard.findViewById(android.R.id.list);
        final Button save = (Button) wizard.findViewById(R.id.wizard_save);

        // With the wrong password the receiver answers 401. The wait ends when a newer dialog, the
        // error, has replaced the login dialog.
        final AlertDialog auth = logIn(list, "root", "wrong");
        TestSupport.waitFor(new Callable<Boolean>() {
            public Boolean call() { return ShadowAlertDialog.getLatestAlertDialog() != auth; }
        });
        AlertDialog error = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(wizard.getString(R.string.wizard_authentication_error_title), shadowOf(error).getTitle());
        error.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // After the error, nothing is chosen, Save is disabled and nothing has been saved.
        assertFalse(save.isEnabled());
        assertEquals(ListView.INVALID_POSITION, list.getCheckedItemPosition());
        assertNull(new Database(wizard).getDefaultAddress());

        logIn(list, "root", "secret");
        TestSupport.waitFor(new Callable<Boolean>() {
            // The login is checked in the background, so the test waits until row 1 is checked and
            // Save is enabled.
            public Boolean call() { return save.isEnabled() && list.getCheckedItemPosition() == 1; }
        });
        assertEquals("Receiver Two (127.0.0.2)", list.getItemAtPosition(1));
        save.performClick();
        Address address = new Database(wizard).getDefaultAddress();
        assertEquals("127.0.0.2", address.getIpAddress());
        // The saved address carries the credentials that were used to validate it.
        assertTrue(address.getAuthentication());
        assertEquals("root", address.getUsername());
        assertEquals("secret", address.getPassword());
    }

    @Test
    public void theWizardSurvivesBeingRecreatedAndStillListsTheReceivers() throws Exception {
        AppStart.pointWifiAtThisMachine();
        ReceiverStub.startDefault();
        ActivityController<ConnectionWizardActivity> wizard = Robolectric.buildActivity(ConnectionWizardActivity.class).setup();
        // The list is taken from the new instance after recreate. The scan must still fill it
        // within 60 seconds.
        wizard.recreate(); // as a rotation does
        final ListView list = (ListView) wizard.get().findViewById(android.R.id.list);
        assertTrue(AppStart.idleUntil(new Callable<Boolean>() {
            public Boolean call() { return list.getCount() == 2; }
        }, 60000));
        assertEquals("Receiver One (127.0.0.1)", list.getItemAtPosition(0));
    }

    @Test
    public void credentialsCheckedAfterTheWizardClosedChangeNothing() throws Exception {
        AppStart.pointWifiAtThisMachine();
        ReceiverStub.startDefault();
        ActivityController<ConnectionWizardActivity> wizard = Robolectric.buildActivity(ConnectionWizardActivity.class).setup();
        final ListView list = (ListView) wizard.get().findViewById(android.R.id.list);
        assertTrue(AppStart.idleUntil(new Callable<Boolean>() {
            public Boolean call() { return list.getCount() == 2; }
        }, 60000));
        // The device is taken from the DeviceFinder singleton before logging in. Index 1 matches
        // list row 1.
        final DeviceInfo device = DeviceFinder.getInstance().getDevices().get(1);
        logIn(list, "root", "secret");
        // The wizard is destroyed while the login check is pending. Once the device is validated,
        // no default address may exist.
        wizard.pause().stop().destroy();
        TestSupport.waitFor(new Callable<Boolean>() {
            public Boolean call() { return device.getValidated(); }
        });
        assertNull(new Database(wizard.get()).getDefaultAddress());
    }

    /** Starts the wizard and waits until its scan lists both stand-in receivers. */
    private static ConnectionWizardActivity openWizard(Intent intent) throws Exception {
        ConnectionWizardActivity wizard = Robolectric.buildActivity(ConnectionWizardActivity.class, intent).setup().get();
        final ListView list = (ListView) wizard.findViewById(android.R.id.list);
        assertTrue(AppStart.idleUntil(new Callable<Boolean>() {
            public Boolean call() { return list.getCount() == 2; }
        }, 60000));
        return wizard;
    }

    /** Taps the protected receiver and answers its authentication dialog. */
    private static AlertDialog logIn(ListView list, String user, String password) {
        // Position and id are both 1, the protected receiver. The login dialog appears only after
        // the looper has idled.
        list.performItemClick(null, 1, 1);
        AppStart.idle();
        AlertDialog auth = ShadowAlertDialog.getLatestAlertDialog();
        // The dialog's view must hold the user field as child 0 and the password field as child 1.
        ViewGroup fields = (ViewGroup) shadowOf(auth).getView();
        ((EditText) fields.getChildAt(0)).setText(user);
        ((EditText) fields.getChildAt(1)).setText(password);
        auth.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        return auth;
    }

    private static boolean shows(View view, String text) {
        // contentEquals compares against the CharSequence directly, with no toString.
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return true;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (shows(((ViewGroup) view).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }
}
