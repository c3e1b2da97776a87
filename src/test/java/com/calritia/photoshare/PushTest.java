/*
 * Feeds two GCM receive intents into the app and checks what each one produces. Each must become
 * its own notification, kept in delivery order, titled with the app's name and showing its message
 * as both ticker and content text. Tapping a notification must start the splash screen.
 */
package com.calritia.photoshare;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.calritia.photoshare.activity.SplashScreenActivity;

import java.util.List;

import org.junit.Test;

import start.Host;

public class PushTest extends AppTest {

	@Test
	public void eachGcmMessagePostsANotificationThatOpensTheSplashScreen() throws Exception {
		deliverGcm(new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("message", "Ana loved your photo"));
		deliverGcm(new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("message", "Ben commented on your photo"));
		NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		// Two entries mean the second message did not replace the first under the same
		// notification id.
		List<Notification> shown = shadowOf(manager).getAllNotifications();
		assertEquals(2, shown.size());
		for (Notification notification : shown) {
			assertEquals(app.getString(R.string.app_name), shadowOf(notification).getContentTitle());
			assertEquals(notification.tickerText, shadowOf(notification).getContentText());
		}
		assertEquals("Ana loved your photo", shown.get(0).tickerText);
		assertEquals("Ben commented on your photo", shown.get(1).tickerText);

		// Sending the second notification's pending intent must start the splash screen, which is
		// then read back as the next started intent.
		shown.get(1).contentIntent.send();
		assertEquals(SplashScreenActivity.class.getName(), Host.nextIntent().getComponent().getClassName());
	}
}
