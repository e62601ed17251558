/*
 * Robolectric tests that GameMainActivity.localNotification starts NotificationService with a
 * schedule, and that the service posts a notification only in the scheduled minute. The helpers
 * schedule a given number of minutes ahead and start the service with the bridge's intent, as the
 * system would. The test then polls for the notification, because it appears asynchronously.
 */
package com.peltavan.naruto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import java.util.Calendar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowNotificationManager;

@RunWith(RobolectricTestRunner.class)
public class NotificationServiceTest {
	private final Application app = RuntimeEnvironment.getApplication();
	private final NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
	private final ShadowNotificationManager notifications = shadowOf(manager);

	/** Schedules through the bridge, then starts the service with its intent as the system would. */
	private ServiceController<NotificationService> schedule(int minutesFromNow) {
		Calendar at = Calendar.getInstance();
		// Keeps the scheduled minute from ending mid-test. At second 57 this sleeps (61 − 57) ×
		// 1000 = 4000 ms, landing at second 1 of the next minute, and then reads the time again.
		if (at.get(Calendar.SECOND) > 55) {
			sleep((61 - at.get(Calendar.SECOND)) * 1000L);
			at = Calendar.getInstance();
		}
		at.add(Calendar.MINUTE, minutesFromNow);
		// Day of week, hour and minute all come from the same Calendar, so 0 minutes means now and
		// 2 means two minutes ahead.
		GameMainActivity.localNotification("daily", at.get(Calendar.DAY_OF_WEEK), at.get(Calendar.HOUR_OF_DAY),
				at.get(Calendar.MINUTE), "Ramen time", "Your stamina is full");
		Intent started = shadowOf(app).getNextStartedService();
		assertEquals(NotificationService.class.getName(), started.getComponent().getClassName());
		// create, then a start command with flags 0 and start id 1, using the intent the bridge
		// sent.
		return Robolectric.buildService(NotificationService.class, started).create().startCommand(0, 1);
	}

	private static void sleep(long millis) {
		try {
			Thread.sleep(millis);
		} catch (InterruptedException e) {
			throw new RuntimeException(e);
		}
	}

	private void waitForNotification() {
		// Polls every 50 ms for up to 100 rounds, about 5 seconds, and stops as soon as anything
		// is posted.
		for (int i = 0; i < 100 && notifications.size() == 0; i++) {
			sleep(50);
		}
	}

	@Test
	public void notificationPostedOnceWhenTimeMatches() {
		Robolectric.buildActivity(GameMainActivity.class).setup();
		ServiceController<NotificationService> service = schedule(0);
		try {
			waitForNotification();
			assertEquals(1, notifications.size());
			Notification notification = notifications.getAllNotifications().get(0);
			assertEquals("Ramen time", shadowOf(notification).getContentTitle());
			assertEquals("Your stamina is full", shadowOf(notification).getContentText());
			// The last saved intent behind the notification's tap target must open
			// GameMainActivity.
			Intent[] opens = shadowOf(notification.contentIntent).getSavedIntents();
			assertEquals(GameMainActivity.class.getName(), opens[opens.length - 1].getComponent().getClassName());

			// Posted once only: after clearing, nothing reappears within 300 ms, even though the
			// minute still matches.
			manager.cancelAll();
			sleep(300);
			assertEquals(0, notifications.size());
		} finally {
			service.destroy();
		}
	}

	@Test
	public void noNotificationWhenTimeDoesNotMatch() {
		Robolectric.buildActivity(GameMainActivity.class).setup();
		ServiceController<NotificationService> service = schedule(2);
		try {
			sleep(300);
			assertTrue(notifications.getAllNotifications().isEmpty());
		} finally {
			service.destroy();
		}
	}

	@Test
	public void restartedServiceLeavesNoThreadRunningAfterDestroy() {
		ServiceController<NotificationService> service = schedule(2);
		// A second start command with id 2 restarts the service. After destroy and a 300 ms wait,
		// no MessageThread may remain among the JVM's live threads.
		service.startCommand(0, 2);
		service.destroy();
		sleep(300);
		for (Thread thread : Thread.getAllStackTraces().keySet()) {
			assertFalse(thread instanceof NotificationService.MessageThread);
		}
	}
}
