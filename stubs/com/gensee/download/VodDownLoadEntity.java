/* Stand-in for the Gensee SDK's VodDownLoadEntity: one recording on the download list. */
package com.gensee.download;

public class VodDownLoadEntity {
	final String downLoadId;
	final long nLength;
	volatile int nStatus;
	volatile int nPercent;

	VodDownLoadEntity(String downLoadId, long nLength) {
		this.downLoadId = downLoadId;
		this.nLength = nLength;
	}

	public String getDownLoadId() {
		return downLoadId;
	}

	/** The recording's file name, which is its id. */
	public String getVodSubject() {
		return downLoadId;
	}

	public String getNickName() {
		return downLoadId;
	}

	public int getnStatus() {
		return nStatus;
	}

	public int getnPercent() {
		return nPercent;
	}

	public long getnLength() {
		return nLength;
	}
}
