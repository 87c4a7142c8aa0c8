/*
 * Keeps Gensee recorded-session downloads running in the background and mirrors their progress
 * into the app. LiveReceiver handles command broadcasts (add, delete, begin, stop, refresh) by
 * calling the VodDownLoader. The downloader's callbacks write each download's new status into the
 * local database through DatabaseUtil. After almost every command or callback, notifyData
 * broadcasts a snapshot of the downloader's whole list as "notifyWTKlist" for screens to redraw.
 * The downloader is created before the receiver is registered and is released only after the
 * receiver is unregistered.
 */
package com.solvito.tiku.service;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;
import android.util.Log;
import android.widget.Toast;

import com.solvito.tiku.db.DatabaseUtil;
import com.solvito.tiku.json.LiveVod;
import com.solvito.tiku.live.vod.VodDownEntity;
import com.gensee.download.VodDownLoadEntity;
import com.gensee.download.VodDownLoadStatus;
import com.gensee.download.VodDownLoader;
import com.gensee.rtlib.ChatResource;
import com.gensee.utils.GenseeLog;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class LiveDownloadService extends Service implements
        VodDownLoader.OnDownloadListener {
	private String currentVodId;
	private DatabaseUtil baseUtil;
	/**
	 * Static, so the counter keeps rising across service instances within one process; each
	 * snapshot carries the current value and then increments it.
	 */
	private static int index = 0;
	private static final String TAG = "DownloadService";
	private VodDownLoader mVodDownLoader;
	private LiveReceiver receiver;
	private IntentFilter filter;
	private static final int DURTIME = 2000;

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		baseUtil = new DatabaseUtil(this);
		ChatResource.initChatResource(this);
		// One downloader serves both the callbacks, with this service as its listener, and the
		// receiver's commands.
		mVodDownLoader = VodDownLoader.instance(this, this, null);
		mVodDownLoader.setAutoDownloadNext(true); // 自动下载下一个点播
		List<VodDownLoadEntity> downloadList = mVodDownLoader.getDownloadList();
		// Entries left in the started, begun, waiting or denied states are queued again, so
		// unfinished downloads resume whenever the service is created.
		for (int i = 0; i < downloadList.size(); i++) {
			if (downloadList.get(i).getnStatus() == VodDownLoadStatus.START
					.getStatus()
					|| downloadList.get(i).getnStatus() == VodDownLoadStatus.BEGIN
							.getStatus()
					|| downloadList.get(i).getnStatus() == VodDownLoadStatus.WAIT
							.getStatus()
					|| downloadList.get(i).getnStatus() == VodDownLoadStatus.DENY
							.getStatus()) {
				mVodDownLoader.download(downloadList.get(i).getDownLoadId());
			}
		}
		receiver = new LiveReceiver();
		filter = new IntentFilter();
		filter.addAction("com.solvito.WNKccbp.tiku.live.vod.add");
		filter.addAction("com.solvito.WNKccbp.tiku.live.vod.delete");
		filter.addAction("com.solvito.WNKccbp.tiku.live.vod.begin");
		filter.addAction("com.solvito.WNKccbp.tiku.live.vod.stop");
		filter.addAction("com.solvito.WNKccbp.tiku.live.vod.notifylist.service");
		// Registered last because every action handler calls mVodDownLoader.
		registerReceiver(receiver, filter);
	}

	/**
	 * 文件准备下载
	 */
	@Override
	public void onDLPrepare(String downLoadId) {
		GenseeLog.i(TAG, "onDLPrepare downLoadId = " + downLoadId);
		currentVodId = downLoadId;
		// Assumes the database holds a row for this id; the other callbacks make the same
		// assumption.
		LiveVod vodBean = baseUtil.queryByVodId(downLoadId);
		vodBean.status = "100";// 准备下载
		baseUtil.UpdateVodId(vodBean, downLoadId);
		notifyData(7);
	}

	/**
	 * 开始下载回调
	 */
	@Override
	public void onDLStart(String downLoadId) {
		GenseeLog.i(TAG, "onDLStart downLoadId = " + downLoadId);
		LiveVod vodBean = baseUtil.queryByVodId(downLoadId);
		vodBean.status = VodDownLoadStatus.START.getStatus() + "";// 下载中
		baseUtil.UpdateVodId(vodBean, downLoadId);
		notifyData(8);
	}

	/**
	 * 下载停止回调
	 */
	@Override
	public void onDLStop(String downLoadId) {
		LiveVod vodBean = baseUtil.queryByVodId(downLoadId);
		// A record whose status is empty is left as it is, and no snapshot is broadcast for this
		// stop.
		if (!"".equals(vodBean.status)) {
			vodBean.status = VodDownLoadStatus.STOP.getStatus() + "";// 下载暂停
			baseUtil.UpdateVodId(vodBean, downLoadId);
			notifyData(9);
		}
	}

	/**
	 * 下载出错时回调
	 */
	@Override
	public void onDLError(String downLoadId, int errorCode) {
		LiveVod vodBean = baseUtil.queryByVodId(downLoadId);

		vodBean.status = VodDownLoadStatus.FAILED.getStatus() + "";// 下载失败
		baseUtil.UpdateVodId(vodBean, downLoadId);
		notifyData(10);
	}

	/**
	 * 下载进度回调
	 * 
	 * @param downLoadId
	 * @param percent
	 */
	@Override
	public void onDLPosition(String downLoadId, int percent) {
		// The percentage is not stored here; listeners read it from each entry's getnPercent in
		// the snapshot that notifyData builds.
		notifyData(6);
	}

	/**
	 * 下载结束回调
	 * 
	 * @param downLoadId
	 * @param localPath
	 */
	@Override
	public void onDLFinish(String downLoadId, String localPath) {
		LiveVod vodBean = baseUtil.queryByVodId(downLoadId);
		vodBean.status = VodDownLoadStatus.FINISH.getStatus() + "";// 下载成功
		// The local file path is saved along with the finished status, so the row points at the
		// downloaded file.
		vodBean.localPath = localPath;
		baseUtil.UpdateVodId(vodBean, downLoadId);
		notifyData(5);
		Log.v("LiveLoad", "vodBean.status -- " + vodBean.status
				+ ", localPath= " + localPath);
	}

	@Override
	public void onDestroy() {
		// Unregistering first keeps late broadcasts from reaching the receiver after the
		// downloader is released and set to null.
		unregisterReceiver(receiver);
		mVodDownLoader.release();
		mVodDownLoader = null;
		super.onDestroy();
	}

	protected class LiveReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			Log.v("LiveLoad", "action: " + action);
			// "add" and "begin" both start a download, but only "add" goes through download(),
			// which reports its result code to the user.
			if ("com.solvito.WNKccbp.tiku.live.vod.add".equals(action)) {
				String vodId = intent.getStringExtra("vodId");
				download(vodId);
			} else if ("com.solvito.WNKccbp.tiku.live.vod.delete".equals(action)) {
				// Deletes every id in the "vodlist" string-list extra in a single call.
				mVodDownLoader.delete(intent.getStringArrayListExtra("vodlist"));
				notifyData(1);
			} else if ("com.solvito.WNKccbp.tiku.live.vod.begin".equals(action)) {
				mVodDownLoader.download(intent.getStringExtra("vodId"));
				notifyData(2);
			} else if ("com.solvito.WNKccbp.tiku.live.vod.stop".equals(action)) {
				mVodDownLoader.stop(intent.getStringExtra("vodId"));
				notifyData(3);
			} else if ("com.solvito.WNKccbp.tiku.live.vod.notifylist.service"
					.equals(action)) {
				// A refresh request changes nothing and only broadcasts a fresh snapshot.
				notifyData(4);
			}
		}
	}

	private void download(final String vodId) {
		mVodDownLoader.setAutoDownloadNext(true); // 自动下载下一个点播
		int ret = 0;
		// Serialises queue calls made through this service instance.
		synchronized (this) {
			ret = mVodDownLoader.download(vodId);
		}

		// Codes 1 and 3 to 6 each show a message; any other value shows nothing.
		switch (ret) {
		case 1:
			Toast.makeText(this, "录制件已在下载队列中", DURTIME).show();
			break;
		case 3:
			Toast.makeText(this, "SD卡异常", DURTIME).show();
			break;
		case 4:
			Toast.makeText(this, "目标不存在", DURTIME).show();
			break;
		case 5:
			Toast.makeText(this, "传入参数为空", DURTIME).show();
			break;
		case 6:
			Toast.makeText(this, "下载地址为空", DURTIME).show();
			break;
		default:
			break;
		}
	}

	/**
	 * The tag only turns on extra logging for finished downloads (5); every call builds and
	 * broadcasts the same full snapshot.
	 */
	private void notifyData(int tag) {
		List<VodDownLoadEntity> downloadList = mVodDownLoader.getDownloadList();
		List<VodDownEntity> downlist = new ArrayList<VodDownEntity>();
		if (tag == 5) {
			Log.v("LiveLoad", "downloadList : " + downloadList.size());
			for (int i = 0; i < downloadList.size(); i++) {
				Log.v("LiveLoadDownload",
						"downloadList : " + downloadList.get(i).getNickName());
			}
		}

		// Copies the status, subject, percent, id and length of each downloader entry into a
		// VodDownEntity, the form sent to listeners.
		for (int i = 0; i < downloadList.size(); i++) {
			VodDownEntity entity = new VodDownEntity();
			entity.getnStatus = downloadList.get(i).getnStatus();
			entity.getVodSubject = downloadList.get(i).getVodSubject();
			entity.getnPercent = downloadList.get(i).getnPercent();
			entity.getDownloadId = downloadList.get(i).getDownLoadId();
			entity.getnLength = downloadList.get(i).getnLength();

			downlist.add(entity);
		}
		Intent intent = new Intent(
				"com.solvito.WNKccbp.tiku.live.vod.notifyWTKlist");
		// The ArrayList is put as Serializable so the whole list travels in one extra.
		intent.putExtra("vodentity", (Serializable) downlist);
		intent.putExtra("index", index++);
		sendBroadcast(intent);
	}
}
