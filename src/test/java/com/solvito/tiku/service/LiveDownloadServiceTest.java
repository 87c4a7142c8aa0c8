/*
 * Robolectric tests for the download service, driven by broadcasts whose actions share the VOD
 * prefix. They check what DatabaseUtil stores, the list broadcasts the service sends and the bytes
 * of the copied file. The downloader's server is a temporary folder named by a system property,
 * holding one file per recording named by its id. Download callbacks run on the main thread while
 * the copying worker blocks on each, so the tests wait by stepping the main looper.
 */
package com.solvito.tiku.service;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.*;
import android.os.Looper;

import com.gensee.download.VodDownLoadStatus;
import com.gensee.download.VodDownLoader;
import com.solvito.tiku.db.DatabaseUtil;
import com.solvito.tiku.live.vod.VodDownEntity;

import org.junit.*;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.*;

import java.io.File;
import java.nio.file.Files;
import java.util.*;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class LiveDownloadServiceTest {
	private static final String VOD = "com.solvito.WNKccbp.tiku.live.vod.";

	@Rule
	public TemporaryFolder server = new TemporaryFolder();

	private final Application app = RuntimeEnvironment.getApplication();
	private final List<Intent> sent = new ArrayList<Intent>();

	@Before
	public void setUp() {
		// The downloader reads this property whenever a download is queued or copied, so it must
		// point at the temporary folder before any add.
		System.setProperty(VodDownLoader.SERVER, server.getRoot().getPath());
		// Records every list broadcast in arrival order; listed() reads only the last.
		app.registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				sent.add(intent);
			}
		}, new IntentFilter(VOD + "notifyWTKlist"));
	}

	/** A recording of 16 pieces on the server. */
	private byte[] recording(String id) throws Exception {
		// 1 MiB, which at 64 KiB a piece is 16 pieces; the fixed seed gives the same bytes on each
		// run.
		byte[] data = new byte[1 << 20];
		new Random(7).nextBytes(data);
		Files.write(new File(server.getRoot(), id).toPath(), data);
		return data;
	}

	private void send(String action, String vodId) {
		app.sendBroadcast(new Intent(VOD + action).putExtra("vodId", vodId));
	}

	/** Runs the main thread's tasks one at a time, so that a download can be caught halfway. */
	private static void await(BooleanSupplier done) throws InterruptedException {
		ShadowLooper main = shadowOf(Looper.getMainLooper());
		// At most 5000 steps. Sleeping 1 ms when idle gives the worker time to post its next
		// callback. Running single tasks rather than idling lets a test act between two callbacks.
		for (int i = 0; i < 5000 && !done.getAsBoolean(); i++) {
			if (main.isIdle()) {
				Thread.sleep(1);
			} else {
				main.runOneTask();
			}
		}
		assertTrue("timed out", done.getAsBoolean());
	}

	private String status(String id) {
		return new DatabaseUtil(app).queryByVodId(id).status;
	}

	private void awaitStatus(String id, VodDownLoadStatus status) throws InterruptedException {
		// The stored status is compared as text with the enum's number, so FINISH matches "3".
		await(() -> (status.getStatus() + "").equals(status(id)));
	}

	private void assertDownloaded(String id, byte[] data) throws Exception {
		awaitStatus(id, VodDownLoadStatus.FINISH);
		// Once finished, the file at the stored local path must equal the server's bytes exactly.
		assertArrayEquals(data, Files.readAllBytes(new File(new DatabaseUtil(app).queryByVodId(id).localPath).toPath()));
	}

	/** The status that the last list sent gives the recording, -1 when it is not on it. */
	@SuppressWarnings("unchecked")
	private int listed(String id) {
		// An empty sent list gives no entries, so the result is -1.
		for (VodDownEntity entity : sent.isEmpty() ? new ArrayList<VodDownEntity>()
				: (List<VodDownEntity>) sent.get(sent.size() - 1).getSerializableExtra("vodentity")) {
			if (entity.getDownloadId.equals(id)) {
				return entity.getnStatus;
			}
		}
		return -1;
	}

	@Test
	public void addDownloadsTheRecordingAndSendsTheList() throws Exception {
		byte[] data = recording("add1");
		Robolectric.buildService(LiveDownloadService.class).create();
		send("add", "add1");
		assertDownloaded("add1", data);
		await(() -> listed("add1") == VodDownLoadStatus.FINISH.getStatus());
		// Each list broadcast carries an index one higher than the one before, with no gaps.
		for (int i = 1; i < sent.size(); i++) {
			assertEquals(sent.get(i - 1).getIntExtra("index", -1) + 1, sent.get(i).getIntExtra("index", -1));
		}
	}

	@Test
	public void addRejectsAnEmptyIdAndAMissingRecording() throws Exception {
		Robolectric.buildService(LiveDownloadService.class).create();
		// An empty id and an id with no file on the server each give a toast, and neither sends a
		// list.
		send("add", "");
		await(() -> "传入参数为空".equals(ShadowToast.getTextOfLatestToast()));
		send("add", "nowhere");
		await(() -> "目标不存在".equals(ShadowToast.getTextOfLatestToast()));
		assertTrue(sent.isEmpty());
	}

	@Test
	public void stopThenBeginFinishes() throws Exception {
		byte[] data = recording("stop1");
		Robolectric.buildService(LiveDownloadService.class).create();
		send("add", "stop1");
		// Any stored status means the download is under way, so the stop below can catch it
		// partway.
		await(() -> !"".equals(status("stop1")));
		send("stop", "stop1");
		awaitStatus("stop1", VodDownLoadStatus.STOP);
		await(() -> listed("stop1") == VodDownLoadStatus.STOP.getStatus());
		// After begin the recording must still end finished with identical bytes.
		send("begin", "stop1");
		assertDownloaded("stop1", data);
	}

	@Test
	public void deleteTakesThemOffTheListWithTheirFiles() throws Exception {
		recording("del1");
		Robolectric.buildService(LiveDownloadService.class).create();
		send("add", "del1");
		await(() -> listed("del1") == VodDownLoadStatus.FINISH.getStatus());
		File local = new File(new DatabaseUtil(app).queryByVodId("del1").localPath);
		ArrayList<String> ids = new ArrayList<String>();
		ids.add("del1");
		// Delete takes several ids at once in the vodlist extra.
		app.sendBroadcast(new Intent(VOD + "delete").putStringArrayListExtra("vodlist", ids));
		await(() -> listed("del1") == -1);
		// The local file must be gone along with the list entry.
		assertFalse(local.exists());
	}

	@Test
	public void sendsTheListOnRequest() throws Exception {
		Robolectric.buildService(LiveDownloadService.class).create();
		// The request needs no vodId; any list broadcast carrying vodentity is enough.
		send("notifylist.service", null);
		await(() -> !sent.isEmpty() && sent.get(0).hasExtra("vodentity"));
	}

	@Test
	public void aNewServiceResumesUnfinishedDownloads() throws Exception {
		byte[] data = recording("res1");
		ServiceController<LiveDownloadService> first = Robolectric.buildService(LiveDownloadService.class).create();
		send("add", "res1");
		await(() -> !"".equals(status("res1")));
		// The downloader's static records keep the unfinished entry after the first service is
		// destroyed, so the second service is expected to resume it.
		first.destroy();
		Robolectric.buildService(LiveDownloadService.class).create();
		assertDownloaded("res1", data);
	}

	@Test
	public void aCopyThatFailsEndsFailed() throws Exception {
		recording("fail1");
		// A directory already at the target path makes opening the output file fail, so the copy
		// ends in an error.
		assertTrue(new File(app.getFilesDir(), "vod/fail1").mkdirs());
		Robolectric.buildService(LiveDownloadService.class).create();
		send("add", "fail1");
		awaitStatus("fail1", VodDownLoadStatus.FAILED);
		await(() -> listed("fail1") == VodDownLoadStatus.FAILED.getStatus());
	}
}
