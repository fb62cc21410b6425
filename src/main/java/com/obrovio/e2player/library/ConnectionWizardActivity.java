package com.obrovio.e2player.library;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import au.com.norvovo.player2.R;

import com.obrovio.e2player.library.database.Address;
import com.obrovio.e2player.library.database.Database;
import com.obrovio.e2player.library.wizard.model.AutomaticConnectionInfoPage;
import com.obrovio.e2player.library.wizard.model.DeviceFinder;
import com.obrovio.e2player.library.wizard.ui.AutomaticConnectionInfoFragment;
import com.obrovio.e2player.library.wizard.ui.PageFragmentCallbacks;

/**
 * Connection wizard: the found receivers in one page; Save stores the chosen one as the default
 * Address and returns RESULT_OK.
 */
public class ConnectionWizardActivity extends LogoActivity implements PageFragmentCallbacks {

    private static final String PAGE_KEY = "connection";

    private AutomaticConnectionInfoPage mPage;
    private Button mSaveButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Created before the fragment, whose onCreate asks for it; super.onCreate already
        // restores a recreated wizard's fragment.
        mPage = new AutomaticConnectionInfoPage(getString(R.string.wizard_connection_title), new Runnable() {
            @Override
            public void run() {
                mSaveButton.setEnabled(mPage.getData().getString("ipaddress") != null);
            }
        });

        super.onCreate(savedInstanceState);
        setContentView(R.layout.connection_wizard_activity);

        mSaveButton = (Button) findViewById(R.id.wizard_save);
        mSaveButton.setEnabled(false);
        mSaveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                new Database(ConnectionWizardActivity.this).setDefaultAddress(new Address(mPage.getData()));
                setResult(RESULT_OK);
                finish();
            }
        });

        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.wizard_page_container, AutomaticConnectionInfoFragment.create(PAGE_KEY))
                    .commit();
        }

        DeviceFinder.getInstance().scan(this);
    }

    @Override
    public AutomaticConnectionInfoPage onGetPage(String key) {
        return mPage;
    }
}
