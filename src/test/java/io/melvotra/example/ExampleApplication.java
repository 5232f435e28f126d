package io.melvotra.example;

import android.app.Application;

import io.melvotra.MelvoTraAgent;

/** An app that records itself with the SDK. */
public class ExampleApplication extends Application {
	@Override
	public void onCreate() {
		super.onCreate();
		// Starts the SDK before any activity is created.
		MelvoTraAgent.startWithAppKey(this, "example-key");
	}
}
