/*
 * Robolectric tests that fix MyService's observable behaviour. start() writes up to six countdowns
 * and starts the service; tick() advances virtual time and reads all six stored values back, with
 * 99 marking an absent key. The tests cover the per-second decrement (1000 for the first key, 1
 * for the rest), one-time notifications with ids 1 to 6, stopping itself, the static stop flag,
 * stopTimer, and zero or negative input.
 */
package com.melviren.fuelPushManager;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import java.util.concurrent.TimeUnit;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowPendingIntent;

@RunWith(RobolectricTestRunner.class)
public class MyServiceTest {

	Context context = RuntimeEnvironment.getApplication();
	SharedPreferences prefs = context.getSharedPreferences("TimeToNotify", Context.MODE_PRIVATE);
	ShadowNotificationManager notifications = shadowOf((NotificationManager) context
			.getSystemService(Context.NOTIFICATION_SERVICE));
	MyService service;

	/**
	 * Runs before each test, since each test gets a fresh application and package manager.
	 */
	@Before
	public void installGame() throws Exception {
		GameHost.installGame(context);
	}

	/**
	 * Only the first timers.length keys are written; the rest stay absent.
	 */
	void start(int... timers) {
		SharedPreferences.Editor editor = prefs.edit();
		for (int i = 0; i < timers.length; i++) {
			editor.putInt(GameHost.KEYS[i], timers[i]);
		}
		editor.commit();
		service = Robolectric.buildService(MyService.class).create().startCommand(0, 1).get();
	}

	int[] tick(int seconds) {
		ShadowLooper.idleMainLooper(seconds, TimeUnit.SECONDS);
		int[] stored = new int[6];
		for (int i = 0; i < 6; i++) {
			// 99 separates an absent key from a stored zero.
			stored[i] = prefs.getInt(GameHost.KEYS[i], 99);
		}
		return stored;
	}

	@Test
	public void startCountsDownAndWritesBack() {
		start(2500, 3, 1, 2, 4, 5);
		// After one second: 2500 becomes 1500, every other countdown loses 1, and healthTimer
		// reaches 0.
		assertArrayEquals(new int[] { 1500, 2, 0, 1, 3, 4 }, tick(1));
		assertTrue(MyService.isServiceActive);
		// A second start with startId 2 must still report START_STICKY.
		assertEquals(Service.START_STICKY, service.onStartCommand(null, 0, 2));
		assertNotNull(context.getPackageManager().resolveService(
				new Intent(context, MyService.class), 0));
	}

	@Test
	public void eachNotificationPostsOnceWhenItsCountdownRunsOut() {
		String[] titles = { "Energy is Full", "Come Back!", "Your purchase is complete",
				"Your upgrade is complete", "Weekly competition has ended",
				"Monthly competition has ended" };
		String[] texts = { "Your Energy is now Full!!\nCome back and continue your sniping quest.",
				"The words about your sniping is spreading. Come and continue your quest.",
				titles[2], titles[3], "Click to Claim Your Rewards", "Click to Claim Your Rewards" };
		// The second at which notification i+1 first appears; for example healthTimer starts at 1,
		// reads 0 after second 1 and posts at second 2.
		int[] due = { 3, 4, 2, 3, 5, 6 };
		Notification[] posted = new Notification[6];
		start(2500, 3, 1, 2, 4, 5);
		for (int second = 1; second <= 8; second++) {
			tick(1);
			for (int i = 0; i < 6; i++) {
				Notification n = notifications.getNotification(i + 1);
				// Absent before its due second, present from then on.
				assertEquals(second >= due[i], n != null);
				if (second == due[i]) {
					posted[i] = n;
				}
				// The same object through second 8 shows it is posted once and not replaced.
				assertSame(posted[i], n);
			}
		}
		Intent game = context.getPackageManager().getLaunchIntentForPackage(service.PackageName);
		for (int i = 0; i < 6; i++) {
			Notification n = posted[i];
			assertEquals(titles[i], n.extras.get(Notification.EXTRA_TITLE).toString());
			assertEquals(texts[i], n.extras.get(Notification.EXTRA_TEXT).toString());
			assertEquals(Notification.FLAG_AUTO_CANCEL, n.flags & Notification.FLAG_AUTO_CANCEL);
			assertEquals(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE, n.defaults);
			assertEquals(android.R.drawable.sym_def_app_icon, n.icon);
			ShadowPendingIntent opens = shadowOf(n.contentIntent);
			// The PendingIntent's request code equals the notification id.
			assertEquals(i + 1, opens.getRequestCode());
			assertTrue(opens.isActivityIntent() && game.filterEquals(opens.getSavedIntent()));
		}
	}

	@Test
	public void stopsItselfOnceEveryCountdownHasPassed() {
		// Each pass makes one countdown outlast the others by one second (the first key by 1000
		// ms), so the service must not stop after three seconds but must stop after four.
		for (int late = 0; late < 6; late++) {
			int[] timers = { 1000, 1, 1, 1, 1, 1 };
			timers[late] += late == 0 ? 1000 : 1;
			start(timers);
			tick(3);
			assertFalse(shadowOf(service).isStoppedBySelf());
			int[] last = tick(1);
			assertTrue(shadowOf(service).isStoppedBySelf());
			// After stopping, another second changes no stored value.
			assertArrayEquals(last, tick(1));
		}
	}

	@Test
	public void stopRequestZeroesCountdownsAndStops() {
		start(5000, 5, 5, 5, 5, 5);
		tick(1);
		// Static flag, picked up by a later tick; all six values must then be zero.
		MyService.StopService = true;
		assertArrayEquals(new int[6], tick(2));
		assertFalse(MyService.isServiceActive);
		assertTrue(shadowOf(service).isStoppedBySelf());
	}

	@Test
	public void stopTimerCancelsThePendingTick() {
		start(5000, 5, 5, 5, 5, 5);
		tick(1);
		service.stopTimer();
		// With the tick cancelled, the values from second 1 (4000 and 4) stay put two seconds
		// later.
		assertArrayEquals(new int[] { 4000, 4, 4, 4, 4, 4 }, tick(2));
	}

	@Test
	public void zeroMissingAndPassedCountdownsNeverFire() {
		// Two keys are left absent and the rest are at or below zero, so nothing posts and the
		// service stops on the first tick.
		start(-1500, -2, -2, 0);
		tick(1);
		assertEquals(0, notifications.size());
		assertTrue(shadowOf(service).isStoppedBySelf());
	}
}
