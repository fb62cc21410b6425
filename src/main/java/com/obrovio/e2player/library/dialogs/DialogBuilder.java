package com.obrovio.e2player.library.dialogs;

import android.app.AlertDialog;
import android.content.Context;
import android.view.View;

/**
 * The app's alert dialog builder; a custom view goes below the message.
 */
public class DialogBuilder extends AlertDialog.Builder {

	public DialogBuilder(Context context) {
		super(context);
	}

	public DialogBuilder setCustomView(View view) {
		setView(view);
		return this;
	}
}
