package com.melviren.fuelPushManager;

import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.service.notification.StatusBarNotification;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowPendingIntent;

/**
 * Stands in for the game that ships MyService, which is not part of this project: it installs the
 * game, writes the countdowns, starts the service and runs it until it stops. See README.
 */
@RunWith(RobolectricTestRunner.class)
public class GameHost {

	/**
	 * Position matters: entry i of the "timers" property and of MyServiceTest's arrays is stored
	 * under KEYS[i].
	 */
	static final String[] KEYS = { "TimeInMilis", "ReminderCallDuration", "healthTimer",
			"dailyLeaderBoardTimer", "weaklyLeaderBoardTimer", "MonthlyLeaderBoardTimer" };

	/** Installs the game, with an icon and a launcher activity, under MyService's PackageName. */
	static void installGame(Context context) throws Exception {
		// Reading the name from a MyService instance keeps the installed package equal to the one
		// the service uses.
		String game = new MyService().PackageName;
		PackageInfo info = new PackageInfo();
		info.packageName = game;
		info.applicationInfo = new ApplicationInfo();
		info.applicationInfo.packageName = game;
		info.applicationInfo.icon = android.R.drawable.sym_def_app_icon;
		ShadowPackageManager packageManager = shadowOf(context.getPackageManager());
		packageManager.installPackage(info);
		// A MAIN/LAUNCHER activity lets getLaunchIntentForPackage resolve, which MyServiceTest
		// compares notification intents against.
		ComponentName launcher = new ComponentName(game, game + ".MainActivity");
		packageManager.addActivityIfNotPresent(launcher);
		IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
		filter.addCategory(Intent.CATEGORY_LAUNCHER);
		packageManager.addIntentFilterForActivity(launcher, filter);
	}

	@Test
	public void run() throws Exception {
		ShadowLog.stream = System.out;
		Context context = RuntimeEnvironment.getApplication();
		installGame(context);

		SharedPreferences settings = context.getSharedPreferences("TimeToNotify",
				Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		// Limit -1 keeps trailing empty fields, so "2500,,1" gives three entries and the empty one
		// leaves its key unset; the default "" writes nothing, entries past six are ignored, and a
		// non-number makes parseInt throw.
		String[] timers = System.getProperty("timers", "").split(",", -1);
		for (int i = 0; i < timers.length && i < KEYS.length; i++) {
			if (!timers[i].isEmpty()) {
				editor.putInt(KEYS[i], Integer.parseInt(timers[i]));
			}
		}
		// Committed synchronously so the values are in place before the service is created.
		editor.commit();
		// With the default -1 the check below never matches, because seconds start at 1.
		int stopAfter = Integer.getInteger("stopAfter", -1);

		MyService service = Robolectric.buildService(MyService.class).create()
				.startCommand(0, 1).get();
		NotificationManager manager = (NotificationManager) context
				.getSystemService(Context.NOTIFICATION_SERVICE);
		// Holds notifications already reported, so each is printed once at the first second it is
		// active.
		Set<Notification> printed = new HashSet<>();
		for (int second = 1; !shadowOf(service).isStoppedBySelf(); second++) {
			// Moves the virtual clock one second and runs whatever tasks fall due.
			ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
			for (StatusBarNotification posted : manager.getActiveNotifications()) {
				Notification n = posted.getNotification();
				if (printed.add(n)) {
					ShadowPendingIntent opens = shadowOf(n.contentIntent);
					System.out.println("second " + second + ": notification " + posted.getId()
							+ " " + n.extras.get(Notification.EXTRA_TITLE) + " / "
							+ n.extras.get(Notification.EXTRA_TEXT) + ", icon " + n.icon + ", opens "
							+ opens.getSavedIntent() + ", request code " + opens.getRequestCode());
				}
			}
			// The flag is static and set after this second's tasks, so the service can only see it
			// on a later tick.
			if (second == stopAfter) {
				MyService.StopService = true;
			}
		}

		// Missing keys print as 0.
		for (String key : KEYS) {
			System.out.println(key + " = " + settings.getInt(key, 0));
		}
		System.out.println("service stopped by itself: " + shadowOf(service).isStoppedBySelf());
	}
}
