/*
 * A sign-in screen: a vertical layout with a label, a password field and a button whose click
 * sends a "button"/"click"/"Sign in" event. After setting the content, it registers the password
 * field's id with addHideViewId, the same call the hidden-view check in RecordingTest relies on.
 */
package io.melvotra.example;

import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import io.melvotra.MelvoTraActivity;

/** A sign-in screen whose password never reaches the recording. */
public class ExampleActivity extends MelvoTraActivity {
	/**
	 * These ids are looked up by ExampleAppRunner and addHideViewId, so they must stay distinct
	 * within this layout.
	 */
	static final int PASSWORD_ID = 1;
	static final int BUTTON_ID = 2;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle("Sign in");

		LinearLayout layout = new LinearLayout(this);
		layout.setOrientation(LinearLayout.VERTICAL);
		TextView label = new TextView(this);
		label.setText("Password");
		layout.addView(label);
		EditText password = new EditText(this);
		password.setId(PASSWORD_ID);
		password.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
		password.setText("secret");
		layout.addView(password);
		Button button = new Button(this);
		button.setId(BUTTON_ID);
		button.setText("Sign in");
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				melvoTraManager.sendEvent("button", "click", "Sign in");
			}
		});
		layout.addView(button);
		setContentView(layout);

		melvoTraManager.addHideViewId(this, PASSWORD_ID);
	}
}
