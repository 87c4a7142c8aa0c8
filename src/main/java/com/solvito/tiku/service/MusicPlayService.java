/*
 * Plays one audio track at a time, controlled by broadcasts handled by InnerReceiver, and reports
 * its state back by broadcast. A single MediaPlayer is reset and reloaded for new media. Paths
 * containing "http:" are prepared asynchronously and started in onPrepared; other paths are
 * prepared and started at once. A worker thread broadcasts the playing position every second and
 * otherwise waits on its own monitor, so play, seekTo, onPrepared and onDestroy notify it after
 * changing state. When the request comes from the analysis page, playback starts at startMills,
 * and totalDuration is the segment length taken from the intent rather than from the player.
 */
package com.solvito.tiku.service;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.IBinder;

public class MusicPlayService extends Service {
	private MediaPlayer player;
	private Thread workThread;
	/**
	 * isLooper keeps the worker thread alive; needUpdate, cleared when the service is told to
	 * stop, ends the thread's progress loop.
	 */
	private volatile boolean isLooper;
	private volatile boolean needUpdate;
	private boolean isPause;
	/**
	 * Last percentage from the buffering callback, 0 to 100; seekTo uses it to refuse positions
	 * not yet downloaded.
	 */
	private int bufferedPercent = 0;
	private InnerReceiver receiver;
	private String currentPath = "";// 上次播放的地址
	private int totalDuration = 0;// 缓存播放总时常
	private boolean isFromAnaly = false;
	private int startMills = 0;

	public void play(boolean isNewMedia) {
		// Resumes in place only when paused and the same media is requested; otherwise the current
		// path is loaded from scratch.
		if (isPause == true && !isNewMedia) {
			player.start();
		} else {
			try {
				player.reset();
				if (currentPath.equals("")) {
					// After the reset, an empty path leaves the player idle and the worker thread
					// is not woken.
					return;
				}
				// 重置缓存进度
				bufferedPercent = 0;
				player.setDataSource(currentPath);
				player.setAudioStreamType(AudioManager.STREAM_MUSIC);
				if (currentPath.contains("http:")) {
					player.prepareAsync();
				} else {
					player.prepare();
					player.start();
				}

			} catch (Exception e) {
				e.printStackTrace();
				// Failure is reported with the same playState 4 that completion sends.
				isPause = false;
				Intent in = new Intent("com.solvito.WNKccbp.tiku.action.PLAY_STATE");
				in.putExtra("playState", 4);
				sendBroadcast(in);
				return;
			}
		}

		isPause = false;
		// notify requires holding the monitor; the worker waits on itself, which is the same
		// object as workThread.
		synchronized (workThread) {
			try {
				workThread.notify();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	public void pause() {
		if (player.isPlaying()) {
			player.pause();
			isPause = true;
		}
	}

	public void stop() {
		player.stop();
		isPause = false;
	}

	public void seekTo(int time) {
		// Example: totalDuration 60000 and bufferedPercent 50 give a limit of 30000, so a seek to
		// 40000 is ignored; in analysis mode, totalDuration 20000 and startMills 10000 give an end
		// of 30000, and 50 percent buffered allows seeks up to 15000.
		int bufferedMills = totalDuration * bufferedPercent / 100;
		int endMills = totalDuration;
		if (isFromAnaly) {
			bufferedMills = (totalDuration + startMills) * bufferedPercent / 100;
			endMills = totalDuration + startMills;
		}
		// Local files count as fully buffered.
		if (!currentPath.contains("http")) {
			bufferedMills = endMills;
		}
		if (time >= 0 && time < endMills && time < bufferedMills) {
			player.seekTo(time);
		} else {
			return;
		}

		// A paused player is restarted by the seek and the progress loop is woken; if already
		// playing, the loop is running and nothing more is needed.
		if (isPause) {
			player.start();
			isPause = false;
		} else {
			return;
		}

		synchronized (workThread) {
			try {
				workThread.notify();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		isPause = false;
		player = new MediaPlayer();
		player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

			@Override
			public void onCompletion(MediaPlayer mp) {
				Intent in = new Intent("com.solvito.WNKccbp.tiku.action.PLAY_STATE");
				in.putExtra("playState", 4);
				sendBroadcast(in);
			}
		});
		player.setOnErrorListener(new MediaPlayer.OnErrorListener() {

			@Override
			public boolean onError(MediaPlayer mp, int what, int extra) {
				// Returning false makes MediaPlayer call the completion listener, so errors also
				// reach listeners as playState 4.
				switch (what) {
				default:
					return false;
				}
			}
		});
		player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {

			@Override
			public void onPrepared(MediaPlayer mp) {
				// In analysis mode, playback jumps to the segment start and keeps the duration
				// sent by the caller, so no "playduration" extra is added.
				if (isFromAnaly) {
					player.seekTo(startMills);
				} else {
					totalDuration = player.getDuration();
				}

				player.start();
				synchronized (workThread) {
					try {
						workThread.notify();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				Intent in = new Intent("com.solvito.WNKccbp.tiku.action.PLAY_STATE");
				in.putExtra("playState", 1);
				if (!isFromAnaly) {
					in.putExtra("playduration", totalDuration);
				}

				sendBroadcast(in);
			}
		});
		player.setOnBufferingUpdateListener(new MediaPlayer.OnBufferingUpdateListener() {

			@Override
			public void onBufferingUpdate(MediaPlayer mp, int percent) {
				// Kept for seekTo and forwarded as the secondary progress of the caller's bar.
				bufferedPercent = percent;
				Intent in = new Intent("com.solvito.WNKccbp.tiku.action.CURRENT_MUSIC_CHANGED");
				in.putExtra("secondaryProgress", percent);
				sendBroadcast(in);
			}
		});
		needUpdate = true;
		isLooper = true;
		workThread = new Thread() {
			@Override
			public void run() {
				while (isLooper) {
					while (needUpdate) {
						// Position broadcasts go out only while the player is playing; once it
						// stops, the inner loop ends and the thread waits.
						if (player.isPlaying()) {
							Intent in = new Intent(
							        "com.solvito.WNKccbp.tiku.action.PLAY_UPDATE_PROGRESS");
							in.putExtra("currentProgress",
							        player.getCurrentPosition());
							sendBroadcast(in);
							try {
								sleep(1000);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
						} else {
							break;
						}

					}
					synchronized (this) {
						try {
							// Checking the flag under the lock lets a shutdown that was already
							// signalled end the loop instead of blocking in wait.
							if (isLooper) {
								wait();
							}
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
				}
			}
		};
		workThread.start();
		receiver = new InnerReceiver();
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("com.solvito.WNKccbp.tiku.action.PAUSE");
		intentFilter.addAction("com.solvito.WNKccbp.tiku.action.STOP");
		intentFilter.addAction("com.solvito.WNKccbp.tiku.action.PLAY");
		intentFilter.addAction("com.solvito.WNKccbp.tiku.action.SEEKTO");
		intentFilter.addAction("com.solvito.WNKccbp.tiku.action.PLAY_STOP_SERVICE");
		intentFilter.addAction("com.solvito.WNKccbp.tiku.action.ACTIVITY_STARTED");
		intentFilter.addAction("com.solvito.WNKccbp.tiku.action.ACTIVITY_STOP");
		registerReceiver(receiver, intentFilter);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// The flags are cleared before notify, so the woken thread leaves both loops and exits
		// instead of touching the released player.
		isLooper = false;
		needUpdate = false;
		isPause = false;
		synchronized (workThread) {
			try {
				workThread.notify();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		player.release();
		unregisterReceiver(receiver);
	}

	private class InnerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.solvito.WNKccbp.tiku.action.PLAY".equals(action)) {
				// A missing "newmedia" extra counts as new media; a false value resumes the paused
				// track or reloads the current path.
				boolean isNewMedia = intent.getBooleanExtra("newmedia", true);
				if (isNewMedia) {
					player.reset();
				}
				if (isNewMedia) {
					currentPath = intent.getStringExtra("newmediapath");
					// 从解析页面进入时只播放指定时间段的音频
					isFromAnaly = intent.getBooleanExtra("fromanaly", false);
					if (isFromAnaly) {
						currentPath = intent.getStringExtra("newmediapath");
						// Missing duration or start extras default to 0.
						totalDuration = intent.getIntExtra("playduration", 0);
						startMills = intent.getIntExtra("playstartmills", 0);
					}
				}
				play(isNewMedia);
			} else if ("com.solvito.WNKccbp.tiku.action.PAUSE".equals(action)) {
				pause();
			} else if ("com.solvito.WNKccbp.tiku.action.STOP".equals(action)) {
				stop();
			} else if ("com.solvito.WNKccbp.tiku.action.SEEKTO".equals(action)) {
				int progress = intent.getIntExtra("currentProgress", 0);
				seekTo(progress);
			} else if ("com.solvito.WNKccbp.tiku.action.PLAY_STOP_SERVICE"
			        .equals(action)) {
				// Stops progress broadcasts before stopSelf leads to onDestroy.
				needUpdate = false;
				stopSelf();
			}
		}
	}
}
