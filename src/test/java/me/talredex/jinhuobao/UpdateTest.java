/*
 * Tests the update check that FirstActivity runs at start. Each test sets the version code in the
 * server's update record, starts the launcher, and waits for a dialog or a toast. A newer code
 * shows a note whose OK starts DownloadService with the package URL and opens MainActivity; cancel
 * opens MainActivity with no service. The same code or a failed read toasts and opens MainActivity
 * after two seconds. The download test binds the service so the app's connection reaches it, runs
 * its start command, and checks the saved file and the install intent that follows.
 */
package me.talredex.jinhuobao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

import me.talredex.jinhuobao.avtivity.FirstActivity;
import me.talredex.jinhuobao.avtivity.MainActivity;
import me.talredex.jinhuobao.config.Constants;
import me.talredex.jinhuobao.service.DownloadService;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class UpdateTest extends ShopTestBase {
	private final MyApplication app = (MyApplication) RuntimeEnvironment.getApplication();

	/** Starts the launcher and waits until the update check shows its dialog or toast. */
	private FirstActivity start(String code) throws Exception {
		// Written into the server's record before start, so the launcher's check reads it; "2" is
		// newer than the app and "1" equal, as the test names say.
		server.db.getAsJsonObject("update").getAsJsonObject("Android").addProperty("code", code);
		FirstActivity first = Robolectric.buildActivity(FirstActivity.class).setup().get();
		// The update result is shown asynchronously, so the test waits for either outcome rather
		// than a fixed time.
		waitFor(() -> ShadowDialog.getLatestDialog() != null || ShadowToast.getTextOfLatestToast() != null);
		return first;
	}

	private static void assertOpensMain(FirstActivity first) {
		Intent next = shadowOf(first).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
		assertTrue(first.isFinishing());
	}

	/** Checks that nothing opens before 2 s and MainActivity opens at 2 s. */
	private static void assertOpensMainAfterTwoSeconds(FirstActivity first) {
		// Splitting 2000 ms into 1900 and 100 checks the boundary: nothing has started at 1.9 s
		// and MainActivity starts by 2 s.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1900));
		assertNull(shadowOf(first).peekNextStartedActivity());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		assertOpensMain(first);
	}

	@Test
	public void newerVersionShowsNoteAndOkDownloadsThroughService() throws Exception {
		// the service as the platform runs it: created, bound to the app's connection, started with
		// the intent that UpdateActivity sends
		ServiceController<DownloadService> service = Robolectric.buildService(DownloadService.class).create();
		// Registers the created service's binder for bindService on DownloadService, so the app's
		// connection receives it as if the platform had bound it.
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, DownloadService.class),
				service.get().onBind(new Intent()));
		FirstActivity first = start("2");
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertEquals("有新版本发布,请下载安装\n1. 首页改版\n2. 修复已知问题",
				((TextView) dialog.findViewById(R.id.content)).getText().toString());
		File file = new File(Constants.BASE_PATH, "app.apk");
		// Removed first so the content read later can only come from this download.
		file.delete();

		dialog.findViewById(R.id.btn_ok).performClick();
		assertFalse(dialog.isShowing());
		assertOpensMain(first);
		Intent started = shadowOf(app).getNextStartedService();
		assertEquals(server.url() + "download/app.apk", started.getStringExtra("url"));
		// Delivers the intent the app started, with flags 0 and start id 1, as the platform would
		// run it.
		service.withIntent(started).startCommand(0, 1);
		// The download runs in the background; the service stopping itself marks the end, and the
		// idle that follows lets the posted install step run.
		waitFor(() -> shadowOf(service.get()).isStoppedBySelf());
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("stand-in app package\n", new String(Files.readAllBytes(file.toPath()), "UTF-8"));
		// After the download finishes the app's download flag is clear again.
		assertFalse(app.isDownload());
		Intent install = shadowOf(app).getNextStartedActivity();
		// The finished file is offered for install as an Android package by a view intent on its
		// file URI.
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		assertEquals(Uri.fromFile(file), install.getData());
		assertEquals("application/vnd.android.package-archive", install.getType());
	}

	@Test
	public void cancelOpensMainWithoutDownload() throws Exception {
		FirstActivity first = start("2");
		ShadowDialog.getLatestDialog().findViewById(R.id.btn_cancel).performClick();
		assertOpensMain(first);
		// Cancel must start no service at all.
		assertNull(shadowOf(app).getNextStartedService());
	}

	@Test
	public void sameVersionToastsThenOpensMain() throws Exception {
		FirstActivity first = start("1");
		assertEquals("当前是最新版本", ShadowToast.getTextOfLatestToast());
		assertNull(ShadowDialog.getLatestDialog());
		assertOpensMainAfterTwoSeconds(first);
	}

	@Test
	public void failedReadToastsThenOpensMain() throws Exception {
		// Overridden after setup, so the check fails to read; the next test's setup restores it.
		Constants.UPDATE_URL = server.url() + "data/resource/app/missing.json";
		FirstActivity first = start("2");
		assertEquals("服务器返回异常", ShadowToast.getTextOfLatestToast());
		assertOpensMainAfterTwoSeconds(first);
	}

	@Test
	public void okAfterScreenOffAndOnStillDownloads() throws Exception {
		server.db.getAsJsonObject("update").getAsJsonObject("Android").addProperty("code", "2");
		ActivityController<FirstActivity> first = Robolectric.buildActivity(FirstActivity.class).setup();
		waitFor(() -> ShadowDialog.getLatestDialog() != null);
		// A full pause, stop, start and resume cycle while the dialog shows; OK afterwards must
		// still start the download and open MainActivity.
		first.pause().stop().start().resume();
		ShadowDialog.getLatestDialog().findViewById(R.id.btn_ok).performClick();
		assertEquals(server.url() + "download/app.apk", shadowOf(app).getNextStartedService().getStringExtra("url"));
		assertOpensMain(first.get());
	}
}
