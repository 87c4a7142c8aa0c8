/*
 * Robolectric tests for the music service, driven by broadcasts with the ACTION prefix. They watch
 * its PLAY_STATE broadcasts and the shadow of its private MediaPlayer. Each path is registered
 * with a 10 s length and a 500 ms preparation delay. Local paths reach STARTED at once, while http
 * URLs stay PREPARING until the delay passes. A last test checks that the progress thread exits
 * after onDestroy.
 */
package com.solvito.tiku.service;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.*;
import android.media.MediaPlayer;
import android.os.Looper;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.*;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.time.Duration;
import java.util.*;

@RunWith(RobolectricTestRunner.class)
public class MusicPlayServiceTest {
	private static final String ACTION = "com.solvito.WNKccbp.tiku.action.";

	private final Context app = RuntimeEnvironment.getApplication();
	private final List<Intent> states = new ArrayList<Intent>();
	private MusicPlayService service;
	private ShadowMediaPlayer player;

	@Before
	public void setUp() {
		app.registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				states.add(intent);
			}
		}, new IntentFilter(ACTION + "PLAY_STATE"));
		service = Robolectric.buildService(MusicPlayService.class).create().get();
		// Reads the service's private field "player" by reflection, so that field name must stay
		// as it is.
		player = shadowOf((MediaPlayer) ReflectionHelpers.getField(service, "player"));
	}

	private void send(Intent intent) {
		app.sendBroadcast(intent);
		// Idling runs the receiver and anything it posts before the caller asserts.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static Intent play(String path) {
		// 10000 ms long and 500 ms to prepare; without this registration the shadow has no media
		// for the path.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), new MediaInfo(10000, 500));
		return new Intent(ACTION + "PLAY").putExtra("newmediapath", path);
	}

	@Test
	public void playsPausesSeeksAndStopsALocalFile() {
		send(play("/sdcard/lesson.mp3"));
		assertEquals(State.STARTED, player.getState());
		// A start sends playState 1 together with the duration.
		assertEquals(1, states.get(0).getIntExtra("playState", 0));
		assertEquals(10000, states.get(0).getIntExtra("playduration", 0));
		send(new Intent(ACTION + "PAUSE"));
		assertEquals(State.PAUSED, player.getState());
		send(new Intent(ACTION + "PLAY").putExtra("newmedia", false));
		assertEquals(State.STARTED, player.getState());
		send(new Intent(ACTION + "SEEKTO").putExtra("currentProgress", 6000));
		// A seek past the 10000 ms length leaves the position at the earlier 6000.
		send(new Intent(ACTION + "SEEKTO").putExtra("currentProgress", 12000));
		assertEquals(6000, player.getCurrentPositionRaw());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
		// From 6000 ms, 5 s more reaches 11000, past the 10000 ms end, so playback completes and
		// the last state sent is 4.
		assertEquals(4, states.get(states.size() - 1).getIntExtra("playState", 0));
		send(new Intent(ACTION + "STOP"));
		assertEquals(State.STOPPED, player.getState());
		send(new Intent(ACTION + "PLAY_STOP_SERVICE"));
		assertTrue(shadowOf(service).isStoppedBySelf());
	}

	@Test
	public void preparesAnHttpUrlAsynchronously() {
		send(play("http://localhost/lesson.mp3"));
		assertEquals(State.PREPARING, player.getState());
		// After the 500 ms preparation delay the player starts and the duration is reported.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		assertEquals(State.STARTED, player.getState());
		assertEquals(10000, states.get(0).getIntExtra("playduration", 0));
	}

	@Test
	public void startsAtTheGivenMillsFromTheAnalysis() {
		send(play("/sdcard/part.mp3").putExtra("fromanaly", true).putExtra("playstartmills", 3000));
		assertEquals(State.STARTED, player.getState());
		assertEquals(3000, player.getCurrentPositionRaw());
	}

	@Test
	public void reportsTheEndWhenAPathCannotBeOpened() {
		// Setting this data source throws, so the service reports state 4 at once.
		ShadowMediaPlayer.addException(DataSource.toDataSource("/sdcard/gone.mp3"), new IOException());
		send(new Intent(ACTION + "PLAY").putExtra("newmediapath", "/sdcard/gone.mp3"));
		assertEquals(4, states.get(0).getIntExtra("playState", 0));
	}

	@Test
	public void progressThreadEndsWhenTheServiceIsDestroyed() throws Exception {
		Thread worker = ReflectionHelpers.getField(service, "workThread");
		// With nothing playing the progress thread waits without a timeout; once playing it sleeps
		// between updates (TIMED_WAITING). onDestroy must end it within 3 s.
		awaitState(worker, Thread.State.WAITING);
		send(play("/sdcard/lesson.mp3"));
		awaitState(worker, Thread.State.TIMED_WAITING);
		service.onDestroy();
		worker.join(3000);
		assertFalse(worker.isAlive());
	}

	private static void awaitState(Thread worker, Thread.State state) throws InterruptedException {
		long deadline = System.currentTimeMillis() + 3000;
		while (worker.getState() != state) {
			assertTrue("progress thread never reached " + state, System.currentTimeMillis() < deadline);
			Thread.sleep(10);
		}
	}
}
