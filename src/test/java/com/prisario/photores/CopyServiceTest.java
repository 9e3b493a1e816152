/*
 * Checks the copy service under Robolectric: each test mounts a shared temporary sdcard, sends the
 * start intent, delivers it to the manifest-registered service through one controller and waits
 * until CopyTask holds no task. Holding the asset manager's lock stalls a copy, so a running task
 * and its notification can be inspected. The main looper is idled by hand, so delayed work happens
 * only when a test advances the clock.
 */
package com.prisario.photores;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetManager;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.syneno.photores.R;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class CopyServiceTest {

	// CopyTask fixes its base path when it loads, so every test uses the same sdcard.
	private static final File SDCARD = new File(System.getProperty("java.io.tmpdir"), "photores-sdcard");
	/**
	 * Copies land under Photo_Res/<type>, and only this folder is removed after each test while
	 * the sdcard itself stays.
	 */
	private static final File RES = new File(SDCARD, "Photo_Res");

	private Application app;
	private NotificationManager manager;
	private AssetManager assets;
	/**
	 * One controller serves every start in a test, as a host keeps one running service; it is made
	 * on the first delivery.
	 */
	private ServiceController<? extends Service> controller;
	private int startId;

	@Before
	public void setUp() {
		SDCARD.mkdirs();
		ShadowEnvironment.setExternalStorageDirectory(SDCARD.toPath());
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		app = RuntimeEnvironment.getApplication();
		manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		assets = app.getAssets();
	}

	@After
	public void tearDown() {
		// Cancels every known type so that a task left by a failed test, held in CopyTask's static
		// state, cannot run into the next test.
		for (String type : new String[] {"element", "sketch", "oilpainting", "frame"}) {
			CopyTask.cancel(type);
		}
		delete(RES);
	}

	@Test
	public void copiesTheAssetsOfATypeByteForByte() throws Exception {
		start("element");
		waitForTasks();

		String[] names = assets.list("element");
		String[] copied = new File(RES, "element").list();
		// File.list order is unspecified, so both lists are sorted before comparing.
		Arrays.sort(names);
		Arrays.sort(copied);
		assertArrayEquals(names, copied);
		for (String name : names) {
			assertArrayEquals(read(assets.open("element/" + name)),
					Files.readAllBytes(new File(RES, "element/" + name).toPath()));
		}
	}

	@Test
	public void notificationShowsProgressAndGoesASecondAfterTheCopy() throws Exception {
		// Holding the asset manager keeps the copy from starting, so that more than the 500 ms
		// between progress updates have passed when the first file is done.
		synchronized (assets) {
			start("element");
			Notification notif = shadowOf(manager).getNotification(1);
			assertEquals("Loading resources", notif.tickerText);
			assertEquals(app.getApplicationInfo().icon, notif.icon);
			assertEquals(Notification.FLAG_NO_CLEAR | Notification.FLAG_ONGOING_EVENT, notif.flags);
			Thread.sleep(1000);
		}
		waitForTasks();

		View view = contentView(1);
		// The text stops at 1/2, 50 percent (1*100/2), because the second file finishes within 500
		// ms of the first and gets no update of its own.
		assertEquals("Loading elements 1/2", ((TextView) view.findViewById(R.id.content_view_text)).getText());
		assertEquals(50, ((ProgressBar) view.findViewById(R.id.content_view_progress)).getProgress());
		// Removal is due one second after the copy: the notification is still there at 999 ms and
		// gone at 1000 ms.
		idleFor(999);
		assertNotNull(shadowOf(manager).getNotification(1));
		idleFor(1);
		assertNull(shadowOf(manager).getNotification(1));
		assertTrue(shadowOf(controller.get()).isStoppedBySelf());
	}

	@Test
	public void cancelButtonCancelsOnlyItsOwnType() throws Exception {
		synchronized (assets) {
			start("element");
			start("sketch");
			assertEquals(2, shadowOf(manager).size());

			// The cancel button sends a start intent, so the click is delivered to the service
			// like any other start.
			clickCancel(1);
			assertNull(CopyTask.getTask("element"));
			assertNotNull(CopyTask.getTask("sketch"));
			assertNull(shadowOf(manager).getNotification(1));
			assertNotNull(shadowOf(manager).getNotification(2));
			assertFalse(shadowOf(controller.get()).isStoppedBySelf());

			clickCancel(2);
			assertFalse(CopyTask.hasTask());
			assertEquals(0, shadowOf(manager).size());
			assertTrue(shadowOf(controller.get()).isStoppedBySelf());
		}
		waitForTasks();
		// The lock was held until both types were cancelled, so no element file was ever written.
		assertFalse(new File(RES, "element/element_circle.png").exists());
	}

	@Test
	public void errorsAreToasted() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		start("element");
		waitForTasks();
		assertEquals("Mobile phone sdcard does not exist", ShadowToast.getTextOfLatestToast());

		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		RES.mkdirs();
		// A plain file named sketch stands where the type folder must be made, and the service
		// reports this as lack of space.
		assertTrue(new File(RES, "sketch").createNewFile());
		start("sketch");
		waitForTasks();
		assertEquals("Mobile phone sdcard need enough space", ShadowToast.getTextOfLatestToast());
		// Advances past the one-second delay, so the failed copy's notification is removed and the
		// service stops.
		idleFor(1000);
		assertEquals(0, shadowOf(manager).size());
		assertTrue(shadowOf(controller.get()).isStoppedBySelf());
	}

	@Test
	public void eachTypeHasItsNotificationIdAndProgressText() throws Exception {
		// The listener is called directly on a created service, with no start and no copy, to
		// check the id and text for each type.
		CopyService.MyListener listener = Robolectric.buildService(CopyService.class).create().get().new MyListener();
		// Columns are type, expected id, files done, files total, expected text and expected
		// percent; percent is done*100/total truncated, so 1/3 gives 33, and an unknown type falls
		// back to frame's id 4 and wording.
		Object[][] cases = {{"element", 1, 3, 12, "Loading elements 3/12", 25},
				{"sketch", 2, 1, 3, "Loading sketches 1/3", 33},
				{"oilpainting", 3, 12, 12, "Loading oil paintings 12/12", 100},
				{"frame", 4, 0, 5, "Loading frames 0/5", 0},
				{"other", 4, 2, 4, "Loading frames 2/4", 50}};
		for (Object[] c : cases) {
			listener.onStart((String) c[0]);
			listener.onProgress((String) c[0], (Integer) c[2], (Integer) c[3]);
			View view = contentView((Integer) c[1]);
			assertEquals(c[4], ((TextView) view.findViewById(R.id.content_view_text)).getText());
			assertEquals(c[5], ((ProgressBar) view.findViewById(R.id.content_view_progress)).getProgress());
		}
	}

	@Test
	public void secondStartOfARunningTypeReusesItsTask() throws Exception {
		synchronized (assets) {
			start("element");
			CopyTask task = CopyTask.getTask("element");
			// The second start comes while the first task is stalled, and it must not replace that
			// task.
			start("element");
			assertSame(task, CopyTask.getTask("element"));
		}
		waitForTasks();
	}

	@Test
	public void filesAlreadyPresentAreKept() throws Exception {
		File present = new File(RES, "element/element_circle.png");
		present.getParentFile().mkdirs();
		// Three bytes are written under a name the assets also hold; they stay unchanged, so
		// existing files are skipped while missing ones such as element_square.png are still
		// copied.
		Files.write(present.toPath(), new byte[] {1, 2, 3});
		start("element");
		waitForTasks();

		assertArrayEquals(new byte[] {1, 2, 3}, Files.readAllBytes(present.toPath()));
		assertTrue(new File(RES, "element/element_square.png").exists());
	}

	@Test
	public void serviceStopsOnlyWhenNoTaskIsLeft() throws Exception {
		start("element");
		waitForTasks();
		synchronized (assets) {
			start("sketch");
			// A second later the finished element notification is gone, but the stalled sketch
			// task keeps the service running.
			idleFor(1000);
			assertNull(shadowOf(manager).getNotification(1));
			assertFalse(shadowOf(controller.get()).isStoppedBySelf());
		}
		waitForTasks();
		idleFor(1000);
		assertTrue(shadowOf(controller.get()).isStoppedBySelf());
	}

	/** Sends the start intent as a caller app does and hands it to the service. */
	private void start(String type) throws Exception {
		app.startService(new Intent("com.prisario.action_copy_photoeditor_res").setPackage(app.getPackageName())
				.putExtra("type", type));
		deliverStartedService();
	}

	/** Does the host's part: resolves the started intent through the manifest and starts the service. */
	private void deliverStartedService() throws Exception {
		// startService only records the intent, so this fetches the latest one and runs
		// onStartCommand with a new start id.
		Intent started = shadowOf(app).getNextStartedService();
		if (controller == null) {
			String name = app.getPackageManager().resolveService(started, 0).serviceInfo.name;
			controller = Robolectric.buildService(Class.forName(name).asSubclass(Service.class), started).create();
		}
		controller.withIntent(started).startCommand(0, ++startId);
	}

	private void clickCancel(int id) throws Exception {
		contentView(id).findViewById(R.id.content_view_cancel).performClick();
		deliverStartedService();
	}

	private View contentView(int id) {
		// Inflates the remote views of the posted notification so its widgets can be read, which
		// needs that notification to exist.
		return shadowOf(manager).getNotification(id).contentView.apply(app, null);
	}

	private void waitForTasks() throws InterruptedException {
		// Runs up to 500 rounds of 10 ms real sleep, about five seconds, each running the main
		// looper's due work without advancing its clock.
		for (int i = 0; i < 500 && CopyTask.hasTask(); i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertFalse(CopyTask.hasTask());
	}

	private void idleFor(long millis) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	private static byte[] read(InputStream in) throws IOException {
		try (InputStream stream = in) {
			return stream.readAllBytes();
		}
	}

	private static void delete(File file) {
		File[] children = file.listFiles();
		// Children are deleted first because a directory must be empty to delete, and listFiles is
		// null for plain files and missing paths.
		for (File child : children == null ? new File[0] : children) {
			delete(child);
		}
		file.delete();
	}
}
