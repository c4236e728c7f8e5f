/*
 * Runs a once-a-second countdown in a started service and posts a local notification as each of
 * six timers runs out. onCreate schedules mUpdateTime on mHandler, which calls updateTime. The
 * first tick loads the counters from the TimeToNotify preferences, and each tick decrements them,
 * writes them back and calls showPush for any counter that has just entered its firing window. The
 * tick reschedules itself until every counter is past its window, or until the static StopService
 * flag zeros the stored counters and ends the service. Notifications use the icon and launch
 * activity of the package in PackageName.
 */
package com.melviren.fuelPushManager;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;

public class MyService extends Service {

	public MyService() {
	}

	/**
	 * When false, the next tick reloads all six counters from preferences instead of using the
	 * fields; onCreate and a stop both set it back to false.
	 */
	public static boolean isServiceActive = false;
	/**
	 * Read at the start of each tick; when true, that tick zeros every stored counter and ends the
	 * service instead of counting.
	 */
	public static boolean StopService = false;

	public static String EnergyText, ReminderText;

	/**
	 * Energy counts milliseconds and drops by 1000 per tick, while the other five drop by 1 per
	 * tick; all are written back each tick, so a recreated service resumes from the stored values.
	 */
	int energyPushTimeLeft, reminderTimeLeft, healthTimeLeft,
			dailyTimeLeft, weeklyTimeLeft, monthlyTimeLeft;

	public final String PackageName = "com.gs.guard.sniper.train.escape";

	@Override
	public void onCreate() {
		super.onCreate();
		isServiceActive = false;
		StopService = false;
		// Drops any queued tick so that only the one posted below runs.
		stopTimer();
		Log.e("", " Service Start");
		// First tick after one second; each later tick is posted by updateTime itself.
		mHandler.postDelayed(mUpdateTime, 1000);
	}

	@Override
	public int onStartCommand(Intent i, int flags, int startId) {
		// Sticky, so the system recreates the service after killing it, and onCreate then resumes
		// from the stored counters.
		return START_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) {
		// Returning null means the service can only be started, not bound.
		return null;
	}

	/**
	 * Bound to the thread that constructs the service, so every tick runs on that thread's looper.
	 */
	private final Handler mHandler = new Handler();

	Runnable mUpdateTime = new Runnable() {
		public void run() {

			try {
				updateTime();
			} catch (Exception e) {
				// A failed tick posts no further tick, so counting ends with the counters as last
				// committed.
				stopSelf();
			}

		}
	};

	void updateTime() {
		Log.e("", " timer started ");
		if (StopService) {
			mHandler.removeCallbacks(mUpdateTime);
			Log.e("", " pause service called");
			// Zeros are stored so that the next start reads every timer as inactive.
			SharedPreferences settings = getApplicationContext()
					.getSharedPreferences("TimeToNotify",
							Context.MODE_PRIVATE);
			SharedPreferences.Editor prefEditor = settings.edit();
			prefEditor.putInt("TimeInMilis", 0);
			prefEditor.commit();

			prefEditor.putInt("ReminderCallDuration", 0);
			prefEditor.commit();

			prefEditor.putInt("healthTimer", 0);
			prefEditor.commit();

			prefEditor.putInt("dailyLeaderBoardTimer", 0);
			prefEditor.commit();

			prefEditor.putInt("weaklyLeaderBoardTimer", 0);
			prefEditor.commit();

			prefEditor.putInt("MonthlyLeaderBoardTimer", 0);
			prefEditor.commit();

			isServiceActive = false;
			stopSelf();
		} else {
			if (!isServiceActive) {

				isServiceActive = true;

				SharedPreferences settings = getSharedPreferences(
						"TimeToNotify", Context.MODE_PRIVATE);
				energyPushTimeLeft = settings.getInt("TimeInMilis", 0);
				Log.e("", " energyPushTime = " + energyPushTimeLeft);
				reminderTimeLeft = settings.getInt("ReminderCallDuration", 0);
				Log.e("", " timeReminder = " + reminderTimeLeft);
				healthTimeLeft = settings.getInt("healthTimer", 0);
				dailyTimeLeft = settings.getInt("dailyLeaderBoardTimer", 0);
				weeklyTimeLeft = settings.getInt("weaklyLeaderBoardTimer", 0);
				monthlyTimeLeft = settings.getInt("MonthlyLeaderBoardTimer", 0);

				// 0 is what a missing key reads as and what a stop writes: no countdown runs, so it
				// starts past its firing window and posts nothing.
				if (energyPushTimeLeft == 0) {
					energyPushTimeLeft = -1000;
				}
				if (reminderTimeLeft == 0) {
					reminderTimeLeft = -1;
				}
				if (healthTimeLeft == 0) {
					healthTimeLeft = -1;
				}
				if (dailyTimeLeft == 0) {
					dailyTimeLeft = -1;
				}
				if (weeklyTimeLeft == 0) {
					weeklyTimeLeft = -1;
				}
				if (monthlyTimeLeft == 0) {
					monthlyTimeLeft = -1;
				}
			}

			// Example: a stored energy of 2500 becomes 1500, then 500, then -500 on the third
			// tick, which posts.
			energyPushTimeLeft -= 1000;
			Log.e("", energyPushTimeLeft + "");

			SharedPreferences settings = getApplicationContext()
					.getSharedPreferences("TimeToNotify",
							Context.MODE_PRIVATE);
			SharedPreferences.Editor prefEditor = settings.edit();

			prefEditor.putInt("TimeInMilis", energyPushTimeLeft);
			prefEditor.commit();

			// The other counters fire at exactly -1: a stored 3 goes to 2, 1 and 0, then posts on
			// the fourth tick at -1.
			reminderTimeLeft--;
			Log.e("", reminderTimeLeft + "");
			prefEditor.putInt("ReminderCallDuration", reminderTimeLeft);
			prefEditor.commit();

			healthTimeLeft--;
			Log.e("Health Time Left", healthTimeLeft + "");
			prefEditor.putInt("healthTimer", healthTimeLeft);
			prefEditor.commit();

			dailyTimeLeft--;
			Log.e("Daily Time Left", dailyTimeLeft + "");
			prefEditor.putInt("dailyLeaderBoardTimer", dailyTimeLeft);
			prefEditor.commit();

			weeklyTimeLeft--;
			Log.e("Weekly Time Left", weeklyTimeLeft + "");
			prefEditor.putInt("weaklyLeaderBoardTimer", weeklyTimeLeft);
			prefEditor.commit();

			monthlyTimeLeft--;
			Log.e("Monthly Time Left", monthlyTimeLeft + "");
			prefEditor.putInt("MonthlyLeaderBoardTimer", monthlyTimeLeft);
			prefEditor.commit();

			// for energy push notification
			if (energyPushTimeLeft < 0 && energyPushTimeLeft >= -1000) {
				// This is reached only on the tick that takes energy from 0..999 to below 0, for
				// example 500 to -500.
				showPush("Energy is Full", "Your Energy is now Full!!" + "\n"
						+ "Come back and continue your sniping quest.", 1);
			}

			// for reminder push notification
			if ((reminderTimeLeft < 0)
					&& (reminderTimeLeft >= -1)) {

				showPush(
						"Come Back!",
						"The words about your sniping is spreading. Come and continue your quest.",
						2);
			}

			if (healthTimeLeft < 0 && healthTimeLeft >= -1) {
				showPush("Your purchase is complete", "Your purchase is complete", 3);
			}

			if (dailyTimeLeft < 0 && dailyTimeLeft >= -1) {
				showPush("Your upgrade is complete", "Your upgrade is complete", 4);
			}

			if (weeklyTimeLeft < 0 && weeklyTimeLeft >= -1) {
				showPush("Weekly competition has ended", "Click to Claim Your Rewards", 5);
			}

			if (monthlyTimeLeft < 0 && monthlyTimeLeft >= -1) {
				showPush("Monthly competition has ended", "Click to Claim Your Rewards", 6);
			}


			// Each counter keeps decreasing after it fires; the service ends only once all six are
			// below their windows, and otherwise the next tick is posted.
			if ((monthlyTimeLeft < -1) && (weeklyTimeLeft < -1)
					&& (dailyTimeLeft < -1) && (healthTimeLeft < -1)
					&& (reminderTimeLeft < -1)
					&& (energyPushTimeLeft<-1000)) {

				Log.e("", " Stopping Service ");
				stopSelf();
			} else {
				mHandler.postDelayed(mUpdateTime, 1000);
			}

		}
	}

	/**
	 * The id serves as both the notification id and the request code, so a repeat of the same kind
	 * replaces the earlier notification and its pending intent, while the six kinds stay separate.
	 */
	void showPush(CharSequence title, CharSequence text, int id) {
		Log.e("showPush", title.toString());
		NotificationManager mNotificationManager = (NotificationManager)
				getSystemService(Context.NOTIFICATION_SERVICE);

		int icon;

		try {
			// Getting resource id from manifest
			icon = getPackageManager().getApplicationInfo(PackageName, 0).icon;
		} catch (PackageManager.NameNotFoundException e) {

			// If the package is not found, this falls back to a drawable named app_icon, looked up
			// under that package name.
			icon = getResources().getIdentifier("app_icon", "drawable", PackageName);
			e.printStackTrace();
		}

		Notification notification = new Notification(icon, title, System.currentTimeMillis());

		Intent intent = getPackageManager().getLaunchIntentForPackage(PackageName);

		PendingIntent pendingIntent = PendingIntent.getActivity(this,
				id, intent,
				PendingIntent.FLAG_CANCEL_CURRENT);

		notification.setLatestEventInfo(this, title, text, pendingIntent);

		// Auto cancel removes the notification once it is tapped, which opens the package's launch
		// activity.
		notification.flags |= Notification.FLAG_AUTO_CANCEL;

		notification.defaults |= Notification.DEFAULT_SOUND;
		notification.defaults |= Notification.DEFAULT_VIBRATE;

		if (mNotificationManager != null) {
			mNotificationManager.notify(id, notification);
		}
	}

	/**
	 * Removes any queued tick from mHandler and ignores any exception.
	 */
	public void stopTimer() {
		try {
			mHandler.removeCallbacks(mUpdateTime);
		} catch (Exception e) {
			// fail silently
		}
	}
}
