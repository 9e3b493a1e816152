/*
 * Drives one copy through the service and prints what a user would see instead of asserting it.
 * Each step sleeps in real time so the background copy can run, then advances the main looper's
 * clock so posted updates, toasts and delayed removals fire; the loop ends when the service stops
 * itself or after 100 steps.
 */
package com.prisario.photores;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.service.notification.StatusBarNotification;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.syneno.photores.R;

import java.io.File;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowService;
import org.robolectric.shadows.ShadowToast;

/**
 * The start: plays the host under Robolectric. It mounts the sdcard, sends the start intent as a
 * caller app would, hands it to the service that the manifest registers for it, idles the main
 * looper until the service stops itself, and prints the notifications, toasts and copied files.
 * Run with: mvn -q test -Dtest=CopyServiceExample -Dtype=element
 */
@RunWith(RobolectricTestRunner.class)
public class CopyServiceExample {

	@Test
	public void run() throws Exception {
		// The type defaults to element when no -Dtype is given, and it also names the subfolder
		// listed at the end.
		String type = System.getProperty("type", "element");
		Application app = RuntimeEnvironment.getApplication();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);

		app.startService(new Intent("com.prisario.action_copy_photoeditor_res").setPackage(app.getPackageName())
				.putExtra("type", type));
		// Under Robolectric startService only records the intent, and nothing runs until it is
		// fetched and delivered here.
		Intent started = shadowOf(app).getNextStartedService();
		// Resolving through the package manager makes the run fail if the manifest registers no
		// service for this action.
		String name = app.getPackageManager().resolveService(started, 0).serviceInfo.name;
		ShadowService service = shadowOf(Robolectric.buildService(Class.forName(name).asSubclass(Service.class),
				started).create().startCommand(0, 1).get());

		NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		String shown = "";
		int toasts = 0;
		for (int step = 0; step < 100 && !service.isStoppedBySelf(); step++) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			String now = "";
			for (StatusBarNotification active : shadowOf(manager).getActiveNotifications()) {
				Notification notif = active.getNotification();
				// The content view is a set of remote views, so it is inflated here to read its
				// text and progress bar.
				View view = notif.contentView.apply(app, null);
				now += "notification " + active.getId() + ": ticker '" + notif.tickerText + "', text '"
						+ ((TextView) view.findViewById(R.id.content_view_text)).getText() + "', progress "
						+ ((ProgressBar) view.findViewById(R.id.content_view_progress)).getProgress() + "%\n";
			}
			if (!now.equals(shown)) {
				System.out.print(now.isEmpty() ? "no notification\n" : now);
				shown = now;
			}
			// toasts counts the toasts already reported, so each step prints only for those shown
			// since the previous step.
			for (; toasts < ShadowToast.shownToastCount(); toasts++) {
				System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
			}
		}
		System.out.println("service stopped itself: " + service.isStoppedBySelf());
		File[] files = new File(Environment.getExternalStorageDirectory(), "Photo_Res/" + type).listFiles();
		// listFiles gives null when the folder was never made, for example after a failed copy,
		// and then nothing is listed.
		for (File file : files == null ? new File[0] : files) {
			System.out.println(file.getPath() + " " + file.length() + " bytes");
		}
	}
}
