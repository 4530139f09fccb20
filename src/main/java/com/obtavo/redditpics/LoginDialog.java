/*
 * Builds a titled login form from a layout and, on a button tap, passes the entered credentials to
 * the subclass's callback.
 */
package com.obtavo.redditpics;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

/**
 * Asks for a user name and password; the login button hands them to onLoginChosen.
 */
public abstract class LoginDialog extends Dialog {

	public LoginDialog(Context context) {
		super(context);
		setTitle("Login to reddit");
		setContentView(R.layout.login_dialog);
		// setContentView must run first, or these lookups find nothing; the final inputs are
		// captured by the click listener.
		final TextView usernameInput = (TextView) findViewById(R.id.login_username_input);
		final TextView passwordInput = (TextView) findViewById(R.id.login_password_input);
		Button loginButton = (Button) findViewById(R.id.login_login_button);
		loginButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Only the user name is trimmed; the password keeps any leading or trailing
				// spaces.
				onLoginChosen(usernameInput.getText().toString().trim(), passwordInput.getText().toString());
			}
		});
	}

	public abstract void onLoginChosen(String user, String password);
}
