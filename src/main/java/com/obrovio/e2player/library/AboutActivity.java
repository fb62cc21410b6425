/*
 * Shows an about screen with the action-bar logo and a back button, a line naming the app version
 * and the device, and two buttons. One button opens the help web page and the other opens an email
 * chooser, both using string resources. The home icon closes the screen.
 */
package com.obrovio.e2player.library;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import au.com.norvovo.player2.R;

public class AboutActivity extends LogoActivity {

    private TextView mHelpButton;
    private TextView mContactButton;
    private TextView mDeviceText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.about_activity);
        // Passing true draws the back-arrow logo and enables the home button, which
        // onMenuItemSelected below handles.
        this.setCustomLogo(true);
        this.setTitle(R.string.about_title);

        mHelpButton = (TextView)findViewById(R.id.about_help);
        mContactButton = (TextView)findViewById(R.id.about_contact);
        mDeviceText = (TextView)findViewById(R.id.about_device);

        try {
            PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            // The text reads app name and versionName, then the model with board and manufacturer
            // in brackets; if the package lookup fails, the view keeps its layout text and only a
            // stack trace is printed.
            mDeviceText.setText(getResources().getString(R.string.app_name) + " " + pInfo.versionName + " - " + Build.MODEL + " (" + Build.BOARD + " - " + Build.MANUFACTURER + ")");
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        mHelpButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String url = getResources().getString(R.string.about_website);
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setData(Uri.parse(url));
                startActivity(i);
            }
        });

        mContactButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
               // A mailto URI with ACTION_SENDTO offers only apps that handle email; the subject
               // is fixed and no body is set.
               Intent emailIntent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts(
                        "mailto", getResources().getString(R.string.about_email), null));
                emailIntent.putExtra(Intent.EXTRA_SUBJECT, "Contact request");
                startActivity(Intent.createChooser(emailIntent, "Send email..."));
            }
        });
    }

    @Override
    public boolean onMenuItemSelected(int featureId, MenuItem item) {
        boolean retValue = false;
        // Only the action-bar home item is consumed here, by finishing the activity; any other
        // item goes to the default handling and returns its result.
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                retValue = true;
                break;
            default:
                retValue = super.onMenuItemSelected(featureId, item);
                break;
        }
        return retValue;
    }
}
