package io.melvotra;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.json.JSONObject;

/**
Responsible for most of the work of MelvoTra
@brief This has screenshotQueue, activityStatusMap, activityHideViewIdsMap
@brief Using Two threads of executeToCaptureActivityThread and executeToSendImagesThread
 */
public class MelvoTraManager {
	protected static volatile MelvoTraManager instance;

	/**
	 * Filled by the resizing threads and drained by the single sending thread.
	 */
	protected ConcurrentLinkedQueue<Screenshot> screenshotQueue;
	/**
	 * Keys are live activities; a missing entry tells that activity's capture thread to exit.
	 */
	protected ConcurrentHashMap<Activity, ActivityStatus> activityStatusMap;
	protected ConcurrentHashMap<Activity, ArrayList<Integer>> activityHideViewIdsMap;
	protected ConcurrentLinkedQueue<MotionEvent> motionEventQueue;

	protected BitmapPool bitmapPool = new BitmapPool();

	protected String appKey;
	protected String deviceId;
	protected String currentSessionId;
	protected volatile boolean isUsingWifi;

	protected volatile long lastTimeStamp;

	/**
	 * The last sent frame is kept out of the pool so the next frame can be compared with it.
	 */
	protected volatile Bitmap lastBitmap;

	protected MelvoTraManager(Context context) {
		screenshotQueue = new ConcurrentLinkedQueue<Screenshot>();
		activityStatusMap = new ConcurrentHashMap<Activity, ActivityStatus>();
		activityHideViewIdsMap = new ConcurrentHashMap<Activity, ArrayList<Integer>>();
		motionEventQueue = new ConcurrentLinkedQueue<MotionEvent>();

		// The key is read once here, so startWithAppKey must set it before the first getInstance
		// call.
		deviceId = InstallationId.id(context);
		appKey = MelvoTraConfig.getInstance().getAppKey();
		isUsingWifi = false;

		executeToSendImagesThread();

		initMelvoTraWithServer(context);
	}

	public static MelvoTraManager getInstance(Context context) {
		if (instance == null) {
			synchronized (MelvoTraManager.class) {
				if (instance == null) {
					instance = new MelvoTraManager(context);
				}
			}
		}

		return instance;
	}

	/**
	 * Set MelvoTra Hide view Ids.
	 * @param activity
	 * @param hideViewIds
	 */
	public void setHideViewIds(Activity activity, ArrayList<Integer> hideViewIds) {
		activityHideViewIdsMap.put(activity, hideViewIds);
	}

	/**
	 * Add MelvoTra Hide view Id to MAP.
	 */
	public void addHideViewId(Activity activity, int hideViewId) {
		ArrayList<Integer> hideViewIds = activityHideViewIdsMap.get(activity);
		if (hideViewIds == null) {
			activityHideViewIdsMap.put(activity, new ArrayList<Integer>());
		}

		activityHideViewIdsMap.get(activity).add(hideViewId);
	}

	public void clearHideViewIds(Activity activity) {
		activityHideViewIdsMap.remove(activity);
	}

	/**
	 * This function will be called when activity is created.
	 * @param activity
	 */
	public void onCreate(Activity activity) {
		// The entry must exist before the thread starts, or the thread sees null and exits at
		// once.
		activityStatusMap.put(activity, ActivityStatus.Inactive);
		// Thread for capturing screenshot for each activity.
		executeToCaptureActivityThread(activity);
	}

	/**
	 * This function will be called when application comes in foreground.
	 * @param activity
	 */
	public void onResume(Activity activity) {
		if (NetworkManager.checkConnectivity(activity) == NetworkConnectStatus.Wifi) {
			isUsingWifi = true;
		} else {
			isUsingWifi = false;
		}

		// If has not foreground for so long time, then it is new session.
		// else keep current session id.
		if (isAllInactive() && (System.currentTimeMillis() - MelvoTraConfig.getInstance().getSessionGapTickCount() > lastTimeStamp)) {
			currentSessionId = String.valueOf(System.currentTimeMillis());
		}

		activityStatusMap.put(activity, ActivityStatus.Active);

		// getTitle may return null, which makes toString throw here.
		sendEvent("activity", "onResume", activity.getTitle().toString());
	}

	/**
	 * This function will be called when application comes in background.
	 * @param activity
	 */
	public void onPause(Activity activity) {
		activityStatusMap.put(activity, ActivityStatus.Inactive);
	}

	public void onDestroy(Activity activity) {
		// Removing the entry makes the capture thread for this activity exit on its next loop.
		activityStatusMap.remove(activity);
		clearHideViewIds(activity);
	}

	protected boolean isAllInactive() {
		boolean isAllInactive = true;
		for (ActivityStatus activityStatus : activityStatusMap.values()) {
			if (activityStatus == ActivityStatus.Active) {
				isAllInactive = false;
				break;
			}
		}
		return isAllInactive;
	}

	protected void executeToCaptureActivityThread(final Activity activity) {
		Thread captureThread = new Thread("MelvoTra Capture Thread") {
			@Override
			public void run() {
				while (true) {
					try {
						ActivityStatus activityStatus = activityStatusMap.get(activity);
						// Missing status means the activity was destroyed, so the thread stops.
						if (activityStatus == null) {
							break;
						}

						if (MelvoTraConfig.getInstance().shouldSendScreenshots() == false) {
							Thread.sleep(MelvoTraConfig.getInstance().getCurrentCaptureCycleTickCount());
							continue;
						}

						// if currently, app is not connected with wifi, then if it set isWorkingForOnlyWifi, then it doesn't capture screenshot.
						if (!isUsingWifi && MelvoTraConfig.getInstance().isWorkingForOnlyWifi()) {
							Thread.sleep(MelvoTraConfig.getInstance().getCurrentCaptureCycleTickCount());
							continue;
						}

						if (activityStatusMap.get(activity) == ActivityStatus.Inactive) {
							Thread.sleep(MelvoTraConfig.getInstance().getCurrentCaptureCycleTickCount());
							continue;
						}

						if (appKey == null || appKey.equals("")) {
							Log.w("MelvoTra", "Set MelvoTra KEY first!");

							Thread.sleep(MelvoTraConfig.getInstance().getCurrentCaptureCycleTickCount());
							continue;
						} else {
							// Even when capturing, the thread sleeps one cycle first, which paces
							// the frames.
							Thread.sleep(MelvoTraConfig.getInstance().getCurrentCaptureCycleTickCount());
						}

						final View rootView = activity.getWindow().getDecorView().getRootView();
						// Before the first layout the view has zero size, and a zero-size bitmap
						// cannot be created.
						if (rootView.getWidth() <= 0 || rootView.getHeight() <= 0) {
							continue;
						}

						final Bitmap viewBitmap = bitmapPool.getBitmap(new BitmapSize(rootView.getWidth(), rootView.getHeight()));
						// This canvas is built off the UI thread, but drawing into it happens on
						// the UI thread.
						final Canvas canvasViewBitmap = new Canvas(viewBitmap);

						activity.runOnUiThread(new Runnable() {
							public void run() {
								// create Screenshot
								final Screenshot screenshot = new Screenshot();
								// The time stamp is taken when the frame is drawn, not when it is
								// sent.
								screenshot.setTimeStamp(System.currentTimeMillis());

								// get bitmap
								rootView.draw(canvasViewBitmap);

								if (viewBitmap == null) {
									return;
								}

								// Scaling and JPEG prep run off the UI thread so that drawing
								// stays short.
								Thread resizingBitmapThread = new Thread("MelvoTra Resizing Bitmap Thread") {
									@Override
									public void run() {
										try {
											// if width of screenshot is bigger than 320, then resize it as half size.
											Bitmap resizedViewBitmap = viewBitmap;
											Canvas canvasResizedViewBitmap = canvasViewBitmap;
											if (rootView.getWidth() > 320) {
												// For example, a 720x1280 view gives a 360x640
												// frame. The full-size bitmap goes back to the pool
												// after copying.
												resizedViewBitmap = bitmapPool.getBitmap(new BitmapSize(viewBitmap.getWidth() / 2, viewBitmap
														.getHeight() / 2));
												canvasResizedViewBitmap = new Canvas(resizedViewBitmap);

												canvasResizedViewBitmap.drawBitmap(viewBitmap, new Rect(0, 0, viewBitmap.getWidth(), viewBitmap
														.getHeight()), new Rect(0, 0, resizedViewBitmap.getWidth(), resizedViewBitmap.getHeight()),
														null);

												bitmapPool.putBitmap(viewBitmap);
											}

											// if hideViewIds are set, then hide these views.
											ArrayList<Integer> hideViewIds = activityHideViewIdsMap.get(activity);
											if (hideViewIds != null) {
												// A copy, as the UI thread may add ids meanwhile.
												Iterator<Integer> iterHideViewIds = new ArrayList<Integer>(hideViewIds).iterator();
												while (iterHideViewIds.hasNext()) {
													// findViewById returns null if this activity has no
													// such view, which is then passed over.
													View view = activity.findViewById(iterHideViewIds.next());
													if (view == null) {
														continue;
													}
													int[] location = new int[2];
													view.getLocationOnScreen(location);

													Rect viewRect = new Rect(location[0], location[1], location[0] + view.getWidth(), location[1]
															+ view.getHeight());

													if (rootView.getWidth() > 320) {
														// Coordinates are halved to match the scaled frame.
														viewRect = new Rect(location[0] / 2, location[1] / 2, (location[0] + view.getWidth()) / 2,
																(location[1] + view.getHeight()) / 2);
													}

													canvasResizedViewBitmap.drawRect(viewRect, MelvoTraConfig.getInstance().getHideViewPaint());
												}
											}

											// Get MotionEvent before converting screenshot image as JPEG.
											// Touch points are halved only to match a scaled frame.
											float touchScale = rootView.getWidth() > 320 ? 2 : 1;
											while (true) {
												MotionEvent motionEvent = motionEventQueue.poll();
												if (motionEvent == null) {
													break;
												}

												canvasResizedViewBitmap.drawCircle(motionEvent.getX() / touchScale, motionEvent.getY() / touchScale, MelvoTraConfig
														.getInstance().getTouchCircleRadius(), MelvoTraConfig.getInstance().getTouchCirclePaint());
											}

											screenshot.setBitmap(resizedViewBitmap);

											screenshotQueue.add(screenshot);
										} catch (Exception e) {
											e.printStackTrace();
										} catch (Error err) {
											// There is a case that canvasViewBitmap.draw(canvas) is not possible but don't know why this case is happened.
											// Clear BitmapPool to make it sure. 
											bitmapPool.clearAll();
										}
									}
								};
								resizingBitmapThread.start();
							}
						});
					} catch (Exception e) {
					} catch (Error e) {
					}
				}
			}
		};
		captureThread.start();
	}

	protected void executeToSendImagesThread() {
		Thread sendingThread = new Thread() {
			@Override
			public void run() {

				while (true) {
					// Dynamic Wait.
					int bitmapQueueSize = screenshotQueue.size();
					MelvoTraConfig config = MelvoTraConfig.getInstance();

					// if there are less bitmap to send, then decrease wait time between taking screenshot.
					if (bitmapQueueSize > 10) {
						config.setCurrentCaptureCycleTickCount(config.getCurrentCaptureCycleTickCount() + 50);
					} else if (bitmapQueueSize > 5) {
						config.setCurrentCaptureCycleTickCount(config.getCurrentCaptureCycleTickCount() + 10);
					} else if (bitmapQueueSize <= 1) {
						config.setCurrentCaptureCycleTickCount(config.getCurrentCaptureCycleTickCount() - 50);
					} else {
						config.setCurrentCaptureCycleTickCount(config.getCurrentCaptureCycleTickCount() - 10);
					}

					// Too fast capturing is not good?
					if (config.getCurrentCaptureCycleTickCount() < config.getMinimumCaptureCycleTickCountThreshold()) {
						config.setCurrentCaptureCycleTickCount(config.getMinimumCaptureCycleTickCountThreshold());
					}

					Screenshot screenshot = screenshotQueue.poll();
					try {
						// if there is no screenshot, sleep for one capture cycle then continue;
						if (screenshot == null) {
							Thread.sleep(MelvoTraConfig.getInstance().getCurrentCaptureCycleTickCount());
							continue;
						}
						
						Bitmap viewBitmap = screenshot.getBitmap();
						// if this view is suddenly same as former screenshot. 
						if (lastBitmap != null && lastBitmap.sameAs(viewBitmap)) {
							bitmapPool.putBitmap(viewBitmap);
						} else {
							// remove last screenshot and set as new screenshot.
							if (lastBitmap != null) {
								bitmapPool.putBitmap(lastBitmap);
							}
							lastBitmap = viewBitmap;
							// Sending a frame counts as activity for the session gap.
							lastTimeStamp = System.currentTimeMillis();

							// change bitmap as JPEG image to reduce http traffic.
							ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
							viewBitmap.compress(Bitmap.CompressFormat.JPEG, MelvoTraConfig.getInstance().getJpegQuality(), outputStream);

							// currentSessionId stays null until the first onResume.
							String url = UrlHelper.getScreenshotsPostUrl(appKey, deviceId, currentSessionId, screenshot.getTimeStamp());

							HttpHelper.httpPost(url, outputStream.toByteArray());

							// If httpPost throws, this close is skipped; a ByteArrayOutputStream
							// holds no resource.
							outputStream.close();
						}
					} catch (Exception e) {
						e.printStackTrace();
					} catch (Error err) {
						err.printStackTrace();
					}
				}
			}
		};
		sendingThread.start();

	}

	public void dispatchTouchEvent(Activity activity, MotionEvent ev) {
		// Events wait here until the next frame is drawn, so old touches end up on a later
		// screenshot. A copy waits, as the framework recycles the event after dispatch.
		motionEventQueue.add(MotionEvent.obtain(ev));
	}

	public void sendEvent(final String category, final String action, final String label) {
		Thread eventThread = new Thread("MelvoTra Sending an Event Thread") {
			public void run() {
				String url = UrlHelper.getEventsPostUrl(appKey, deviceId, currentSessionId, System.currentTimeMillis());

				try {
					JSONObject jsonObject = new JSONObject();
					jsonObject.put("category", category);
					jsonObject.put("action", action);
					jsonObject.put("label", label);
					HttpHelper.httpPost(url, jsonObject);
				} catch (Exception e) {
					e.printStackTrace();
				}

				// Any event, including a failed post, refreshes the session timer.
				lastTimeStamp = System.currentTimeMillis();
			}
		};
		eventThread.start();
	}

	public void initMelvoTraWithServer(final Context context) {
		Thread initThread = new Thread("MelvoTra Sending an Event Thread") {
			public void run() {
				String url = UrlHelper.getAppsPostUrl(appKey, deviceId);

				try {
					JSONObject jsonObject = new JSONObject(new DeviceInfo(context).toMap());

					JSONObject responseJsonObject = HttpHelper.httpPost(url, jsonObject);
					// Setting the config from the response turns on screenshots if the server
					// allows it.
					MelvoTraConfig.getInstance().setConfig(responseJsonObject);

				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		};
		initThread.start();
	}
}
