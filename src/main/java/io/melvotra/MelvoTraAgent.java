package io.melvotra;

import android.app.Application;
import android.content.Context;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * @brief Provides MelvoTraAgent when the activity extends {@link MelvoTraActivity}. 
 */
public class MelvoTraAgent {
	protected static volatile MelvoTraAgent instance;

	/**
	 * Creating the manager here starts its sending thread and the server handshake at startup.
	 */
	protected MelvoTraAgent(final Context context) {
		MelvoTraManager.getInstance(context);

		// The handler found here still gets each exception, after the event.
		final Thread.UncaughtExceptionHandler previousHandler = Thread.getDefaultUncaughtExceptionHandler();
		// attach the code when Exception has occurred.
		Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
			@Override
			public void uncaughtException(Thread thread, Throwable e) {
				StringWriter sw = new StringWriter();
				PrintWriter pw = new PrintWriter(sw);
				e.printStackTrace(pw);

				String category = "uncaughtException";
				String action = e.getMessage();
				String label = sw.toString();

				// The event is posted from a new thread, so the previous handler may end the process
				// before it is sent.
				MelvoTraManager.getInstance(context).sendEvent(category, action, label);
				if (previousHandler != null) {
					previousHandler.uncaughtException(thread, e);
				}
			}
		});
	}

	/**
	 * Start MelvoTra SDK
	 * @param application Singleton application
	 * @param appKey Your AppKey
	 */
	public static void startWithAppKey(Application application, String appKey) {
		// The key is set before the manager is created, because the manager copies the key once in
		// its constructor.
		MelvoTraConfig.getInstance().setAppKey(appKey);
		if (instance == null) {
			synchronized (MelvoTraAgent.class) {
				if (instance == null) {
					instance = new MelvoTraAgent(application);
				}
			}
		}
	}
}
