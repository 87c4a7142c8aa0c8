/*
 * Stand-in for the Gensee SDK's VodDownLoader. Its server is a stand-in too: the folder named by
 * the system property "gensee.vod.server", holding one file per recording, named by its id.
 * Downloads run one at a time on a worker thread that copies the file in pieces; each callback
 * runs on the main thread, and the worker waits for it before going on.
 */
package com.gensee.download;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

public class VodDownLoader {

	public interface OnDownloadListener {
		void onDLPrepare(String downLoadId);

		void onDLStart(String downLoadId);

		void onDLStop(String downLoadId);

		void onDLError(String downLoadId, int errorCode);

		void onDLPosition(String downLoadId, int percent);

		void onDLFinish(String downLoadId, String localPath);
	}

	public static final String SERVER = "gensee.vod.server";
	private static final int PIECE = 64 * 1024;
	private static final int ERROR_COPY = 1;
	/** The SDK's own records of the download list: they outlive a downloader within the process. */
	private static final List<VodDownLoadEntity> RECORDS = new ArrayList<VodDownLoadEntity>();

	private final Handler mainHandler = new Handler(Looper.getMainLooper());
	private final OnDownloadListener listener;
	private final File dir;
	private final LinkedList<VodDownLoadEntity> queue = new LinkedList<VodDownLoadEntity>();
	private VodDownLoadEntity current;
	private volatile boolean stopCurrent;
	private boolean autoNext;
	private Thread worker;
	private volatile boolean released;

	private VodDownLoader(OnDownloadListener listener, File dir) {
		this.listener = listener;
		this.dir = dir;
	}

	/** dir null: the folder "vod" among the app's own files. */
	public static VodDownLoader instance(Context context, OnDownloadListener listener, String dir) {
		return new VodDownLoader(listener, dir != null ? new File(dir) : new File(context.getFilesDir(), "vod"));
	}

	public void setAutoDownloadNext(boolean autoNext) {
		synchronized (RECORDS) {
			this.autoNext = autoNext;
		}
	}

	public List<VodDownLoadEntity> getDownloadList() {
		synchronized (RECORDS) {
			return new ArrayList<VodDownLoadEntity>(RECORDS);
		}
	}

	/** 0 queued, 5 no id, 1 already waiting or downloading, 6 no server, 4 no such recording, 3 no download folder. */
	public int download(String downLoadId) {
		if (downLoadId == null || downLoadId.isEmpty()) {
			return 5;
		}
		synchronized (RECORDS) {
			VodDownLoadEntity entity = find(downLoadId);
			if (entity != null && (entity == current || queue.contains(entity))) {
				return 1;
			}
			String server = System.getProperty(SERVER);
			if (server == null) {
				return 6;
			}
			File source = new File(server, downLoadId);
			if (!source.isFile()) {
				return 4;
			}
			if (!dir.isDirectory() && !dir.mkdirs()) {
				return 3;
			}
			if (entity == null) {
				entity = new VodDownLoadEntity(downLoadId, source.length());
				RECORDS.add(entity);
			}
			entity.nStatus = VodDownLoadStatus.WAIT.getStatus();
			queue.add(entity);
			if (worker == null) {
				worker = new Thread(this::work, "VodDownLoader");
				worker.start();
			}
			return 0;
		}
	}

	public void stop(String downLoadId) {
		synchronized (RECORDS) {
			VodDownLoadEntity entity = find(downLoadId);
			if (entity != null && entity == current) {
				stopCurrent = true; // the worker ends it and calls onDLStop
				return;
			}
			if (entity == null || !queue.remove(entity)) {
				return;
			}
			entity.nStatus = VodDownLoadStatus.STOP.getStatus();
		}
		listener.onDLStop(downLoadId);
	}

	/** Takes the entries off the list, stopping a running one, and deletes their files. */
	public void delete(List<String> downLoadIds) {
		synchronized (RECORDS) {
			for (String id : downLoadIds) {
				VodDownLoadEntity entity = find(id);
				if (entity == null) {
					continue;
				}
				queue.remove(entity);
				stopCurrent |= entity == current;
				RECORDS.remove(entity);
				new File(dir, id).delete();
			}
		}
	}

	/** Stops the worker; the list stays, with the unfinished entries as they were. */
	public void release() {
		synchronized (RECORDS) {
			released = true;
			queue.clear();
			if (worker != null) {
				worker.interrupt();
			}
		}
	}

	private VodDownLoadEntity find(String downLoadId) {
		for (VodDownLoadEntity entity : RECORDS) {
			if (entity.downLoadId.equals(downLoadId)) {
				return entity;
			}
		}
		return null;
	}

	private void work() {
		boolean first = true;
		try {
			while (true) {
				VodDownLoadEntity entity;
				synchronized (RECORDS) {
					if (released || queue.isEmpty() || !(first || autoNext)) {
						worker = null;
						return;
					}
					entity = current = queue.poll();
					stopCurrent = false;
					entity.nStatus = VodDownLoadStatus.BEGIN.getStatus();
				}
				first = false;
				fetch(entity);
			}
		} catch (InterruptedException e) {
			// released
		}
	}

	private void fetch(VodDownLoadEntity entity) throws InterruptedException {
		final String id = entity.downLoadId;
		final File target = new File(dir, id);
		call(() -> listener.onDLPrepare(id));
		try (InputStream in = new FileInputStream(new File(System.getProperty(SERVER), id));
				OutputStream out = new FileOutputStream(target)) {
			entity.nStatus = VodDownLoadStatus.START.getStatus();
			call(() -> listener.onDLStart(id));
			byte[] piece = new byte[PIECE];
			long copied = 0;
			for (int n; (n = in.read(piece)) > 0;) {
				if (stopCurrent) {
					end(entity, VodDownLoadStatus.STOP);
					call(() -> listener.onDLStop(id));
					return;
				}
				out.write(piece, 0, n);
				copied += n;
				final int percent = (int) (copied * 100 / entity.nLength);
				entity.nPercent = percent;
				call(() -> listener.onDLPosition(id, percent));
			}
		} catch (IOException e) {
			end(entity, VodDownLoadStatus.FAILED);
			call(() -> listener.onDLError(id, ERROR_COPY));
			return;
		}
		end(entity, VodDownLoadStatus.FINISH);
		call(() -> listener.onDLFinish(id, target.getPath()));
	}

	private void end(VodDownLoadEntity entity, VodDownLoadStatus status) {
		synchronized (RECORDS) {
			entity.nStatus = status.getStatus();
			current = null;
		}
	}

	/** Runs the callback on the main thread, unless released, and waits for it. */
	private void call(Runnable callback) throws InterruptedException {
		CountDownLatch done = new CountDownLatch(1);
		mainHandler.post(() -> {
			try {
				if (!released) {
					callback.run();
				}
			} finally {
				done.countDown();
			}
		});
		done.await();
	}
}
