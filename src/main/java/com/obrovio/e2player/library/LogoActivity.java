/*
 * Base activity that applies a custom font to inflated views. It can also replace the action-bar
 * title with a logo scaled to the action-bar height, optionally using the back variant and
 * enabling the home button.
 */
package com.obrovio.e2player.library;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.widget.FrameLayout;
import android.widget.ImageView;

import au.com.norvovo.player2.R;

import uk.co.chrisjenx.calligraphy.CalligraphyConfig;
import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public class LogoActivity extends FragmentActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Sets the default font path used by the wrapper from attachBaseContext; it is set again
		// on every activity creation.
		CalligraphyConfig.initDefault("fonts/helveticaneue-webfont.ttf");
	}

	@Override
	protected void attachBaseContext(Context newBase) {
		// Wrapping happens here because attachBaseContext runs before onCreate, and so before any
		// layout is inflated.
		super.attachBaseContext(new CalligraphyContextWrapper(newBase));
	}

	protected void setCustomLogo(boolean withBack) {
		super.setTitle("");

		// Load the properly scaled bitmap
		BitmapFactory.Options opt = new BitmapFactory.Options();
		// Decodes at the image's own pixel size, without density scaling, because it is rescaled
		// below.
		opt.inScaled = false;
        Bitmap logoActionbar;
        if(withBack) {
            logoActionbar = BitmapFactory.decodeResource(getResources(), R.drawable.logo_actionbar_back, opt);
        } else {
            logoActionbar = BitmapFactory.decodeResource(getResources(), R.drawable.logo_actionbar, opt);
        }

		// Get the theme action bar height
		TypedArray actionBarSizeTypedArray = getTheme().obtainStyledAttributes(new int[] { android.R.attr.actionBarSize });
		// Falls back to 0 when the theme has no action-bar size; the value is in pixels.
		int actionBarHeight = (int) actionBarSizeTypedArray.getDimension(0, 0);
		actionBarSizeTypedArray.recycle();
		actionBarHeight += 2; // add 2 pixels for padding
		// Keeps the aspect ratio: a 58 px bar and a 300×100 logo give 58 × 3 = 174 px.
		int logoWidth = (int) ((actionBarHeight) * ((float) logoActionbar.getWidth() / (float) logoActionbar.getHeight()));

		Bitmap logoScaledBitmap = Bitmap.createBitmap(logoWidth, actionBarHeight, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(logoScaledBitmap);
		Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
		paint.setAntiAlias(false);
		paint.setFilterBitmap(true);
		paint.setDither(true);

		Rect dest = new Rect(0, 0, logoWidth, actionBarHeight);
		canvas.drawBitmap(logoActionbar, null, dest, paint);

		// Use the scaled logo as the action bar icon
		getActionBar().setIcon(new BitmapDrawable(getResources(), logoScaledBitmap));

		// Set the gap between the icon and the title
		ImageView homeView = (ImageView) findViewById(android.R.id.home);
		homeView.setPadding(0, 0, 20, 0);

		// The cast requires the home view's parent to use FrameLayout params; the width set below
		// adds the 20 px padding so the logo keeps its full size.
		FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) homeView.getLayoutParams();
		layoutParams.rightMargin = 0;
		layoutParams.leftMargin = 0;
		layoutParams.bottomMargin = 0;
		layoutParams.topMargin = 0;
		layoutParams.width = logoWidth + 20;
        homeView.setLayoutParams(layoutParams);

        // Only the back variant enables the home button, so only then does a handler for
        // android.R.id.home, such as AboutActivity's, receive taps.
        if(withBack) {
            getActionBar().setHomeButtonEnabled(true);
        }
	}
}
