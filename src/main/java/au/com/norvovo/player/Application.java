/*
 * Fills the shared static settings for device validation, analytics, brand name and picon folder,
 * then runs the base startup.
 */
package au.com.norvovo.player;

import com.obrovio.e2player.library.E2PlayerApplication;

public class Application extends E2PlayerApplication {

    @Override
    public void onCreate() {
        mNeedDeviceValidation = true;
        mGoogleAnalyticsId = "UA-XXXXXXXX-X";
        mBrandName = "Acmevision";
        mPiconFolder = "wizos";
        super.onCreate();
    }
}
