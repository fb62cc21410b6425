/*
 * Builds a dialog whose custom view stacks a user name field above a password field; the caller
 * reads what was typed through getUsername and getPassword, for example once the dialog is
 * confirmed.
 */
package com.obrovio.e2player.library.dialogs;

import android.content.Context;
import android.text.InputType;
import android.widget.EditText;
import android.widget.LinearLayout;

import au.com.norvovo.player2.R;

/**
 * A dialog asking for a user name and a password.
 */
public class DialogAuthenticationBuilder extends DialogBuilder {

	private EditText mUsername;
	private EditText mPassword;

	public DialogAuthenticationBuilder(Context context) {
		super(context);
		// 16 dp in pixels, e.g. 32 px at density 2.
		int padding = (int) (16 * context.getResources().getDisplayMetrics().density);
		LinearLayout layout = new LinearLayout(context);
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.setPadding(padding, padding, padding, padding);

		mUsername = new EditText(context);
		mUsername.setHint(R.string.dialog_username);
		mUsername.setInputType(InputType.TYPE_CLASS_TEXT);
		layout.addView(mUsername);

		mPassword = new EditText(context);
		mPassword.setHint(R.string.dialog_password);
		// The password variation, combined with the text class, masks the typed characters.
		mPassword.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
		layout.addView(mPassword);

		setCustomView(layout);
	}

	/**
	 * Empty string when nothing was typed.
	 */
	public String getUsername() {
		return mUsername.getText().toString();
	}

	public String getPassword() {
		return mPassword.getText().toString();
	}
}
