/*
 * Plays video full screen through a VideoFragment, hiding the status and navigation bars and
 * showing the on-screen display when the bars come back. A tap while the bars show hides the
 * display and, one second later, hides the bars again. On small and normal screens, a
 * rotation-vector listener runs between onResume and onPause. It closes the activity once the
 * device has been held tilted and then held upright. The activity registers with ConnectionManager
 * and Player on create and unregisters on destroy.
 */
package com.obrovio.e2player.library;

import android.content.res.Configuration;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import au.com.norvovo.player2.R;

import com.obrovio.e2player.library.data.ConnectionManager;
import com.obrovio.e2player.library.fragments.VideoFragment;
import com.obrovio.e2player.library.player.Player;

import java.util.Timer;
import java.util.TimerTask;

public class FullScreenActivity extends BaseActivity implements SensorEventListener {

    /**
     * Roughly 180/π, truncated and negated, so radians become degrees with the sign flipped; 0.5
     * rad gives -28.5.
     */
    private static final int FROM_RADS_TO_DEGS = -57;

    private boolean mIsVisible = false;
    private VideoFragment mVideoFragment;
    private Timer mTimer = new Timer();
    private SensorManager mSensorManager;
    private Sensor mRotation;
    /**
     * Tilt debounce state: the last bucket (0 upright, 1 tilted), how many further readings
     * repeated it, and whether a stable tilt has been seen.
     */
    private int mLastOrientationState;
    private int mLastOrientationCount;
    private boolean mDidLandscape;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features must be requested before setContentView, which comes after.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
        setContentView(R.layout.full_screen_activity);

        // The sensor is fetched only on small and normal layouts; on other layouts mSensorManager
        // stays null, which is why each sensor call repeats this check.
        if(isSmallScreen()){
            mSensorManager = (SensorManager)getSystemService(SENSOR_SERVICE);
            mRotation = mSensorManager.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR);
            mLastOrientationState = 0;
            mLastOrientationCount = 0;
            mDidLandscape = false;
        }

        if(mVideoFragment == null){
            mVideoFragment = new VideoFragment();
        }

        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.add(R.id.video_fragment_container, mVideoFragment);
        fragmentTransaction.commit();

        findViewById(android.R.id.content).setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
            @Override
            public void onSystemUiVisibilityChange(int visibility) {
                // When the bars reappear, the activity leaves fullscreen and shows the display;
                // any other value only clears mIsVisible.
                mIsVisible = (visibility == View.VISIBLE);
                if(mIsVisible){
                    getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
                    mVideoFragment.showOSD();
                }
            }
        });

        // Taps do nothing while the bars are hidden.
        findViewById(android.R.id.content).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(mIsVisible){
                    hideOSD();
                }

            }
        });

        ConnectionManager.getInstance().registerActivity(this);
        Player.getInstance().registerActivity(this);
    }

    private boolean isSmallScreen() {
        return (getResources().getConfiguration().screenLayout
                & Configuration.SCREENLAYOUT_SIZE_MASK)
                == Configuration.SCREENLAYOUT_SIZE_SMALL
                || (getResources().getConfiguration().screenLayout
                & Configuration.SCREENLAYOUT_SIZE_MASK)
                == Configuration.SCREENLAYOUT_SIZE_NORMAL;
    }

    @Override
    protected void onResume() {
        super.onResume();
        if(isSmallScreen()){
            mSensorManager.registerListener(this, mRotation, SensorManager.SENSOR_DELAY_UI);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if(isSmallScreen()){
            mSensorManager.unregisterListener(this);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        ConnectionManager.getInstance().unregisterActivity(this);
        Player.getInstance().unregisterActivity(this);
        // Cancelling drops any pending re-hide task; this timer cannot schedule tasks again
        // afterwards.
        mTimer.cancel();
    }

    /**
     * The delayed step runs on the Timer's own thread, so it posts back to the UI thread to change
     * the window.
     */
    private void hideOSD() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mVideoFragment.hideOSD();
                mTimer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,WindowManager.LayoutParams.FLAG_FULLSCREEN);
                                getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
                            }
                        });
                    }
                }, 1000);
            }
        });
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int i) {
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        if (isSmallScreen() && event.sensor == mRotation) {
            // Only the first four values, the rotation quaternion, are passed on, and any trailing
            // extras are dropped.
            if (event.values.length > 4) {
                float[] truncatedRotationVector = new float[4];
                System.arraycopy(event.values, 0, truncatedRotationVector, 0, 4);
                update(truncatedRotationVector);
            } else {
                update(event.values);
            }
        }
    }

    private void update(float[] vectors) {
        float[] rotationMatrix = new float[9];
        SensorManager.getRotationMatrixFromVector(rotationMatrix, vectors);
        int worldAxisX = SensorManager.AXIS_X;
        int worldAxisZ = SensorManager.AXIS_Z;
        float[] adjustedRotationMatrix = new float[9];
        // Remapping X to X and Y to Z measures tilt relative to a device held upright and facing
        // the user.
        SensorManager.remapCoordinateSystem(rotationMatrix, worldAxisX, worldAxisZ, adjustedRotationMatrix);
        float[] orientation = new float[3];
        SensorManager.getOrientation(adjustedRotationMatrix, orientation);
        float pitch = orientation[1] * FROM_RADS_TO_DEGS;
        float roll = orientation[2] * FROM_RADS_TO_DEGS;
        // Both angles within about ±45 degrees give state 0, otherwise 1; for example
        // orientation[2] = -1.2 rad gives roll 68.4, so state 1.
        int orientationState = pitch < 45 && pitch >= -45 && roll < 45 && roll > -45 ? 0 : 1;
        // A changed bucket restarts the count at 0, so five more identical readings are needed;
        // the action fires only when the count equals 5, once per stable run.
        if (orientationState != mLastOrientationState) {
            mLastOrientationState = orientationState;
            mLastOrientationCount = 0;
        } else {
            mLastOrientationCount++;
            if(mLastOrientationCount == 5) {
                // A stable tilt only arms the close; a later stable upright run with the flag set
                // finishes the activity, while upright runs before any tilt do nothing.
                if(mLastOrientationState == 1) {
                    mDidLandscape = true;
                } else if(mDidLandscape){
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Log.d("test", "FINISH");
                            finish();
                        }
                    });
                }
            }
        }
    }

}
