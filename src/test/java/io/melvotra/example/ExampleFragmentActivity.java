package io.melvotra.example;

import android.os.Bundle;
import android.widget.TextView;

import io.melvotra.MelvoTraFragmentActivity;

/** A second, plain screen. */
public class ExampleFragmentActivity extends MelvoTraFragmentActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The title becomes the label of this screen's onResume event.
		setTitle("Details");
		TextView text = new TextView(this);
		text.setText("Details of the order");
		setContentView(text);
	}
}
