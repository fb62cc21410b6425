/*
 * Builds a dialog with a spinner centred in a layout padded by 16 dp, shown below the message; it
 * has no buttons of its own, so callers add what they need.
 */
package com.obrovio.e2player.library.dialogs;

import android.content.Context;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

/**
 * A dialog showing its message above a spinning progress bar.
 */
public class DialogProgressBuilder extends DialogBuilder {

	public DialogProgressBuilder(Context context) {
		super(context);
		int padding = (int) (16 * context.getResources().getDisplayMetrics().density);
		LinearLayout layout = new LinearLayout(context);
		layout.setGravity(Gravity.CENTER);
		layout.setPadding(padding, padding, padding, padding);
		layout.addView(new ProgressBar(context));
		setCustomView(layout);
	}
}
