/* Stand-in for the Gensee SDK's VodDownLoadStatus: the states of a recording's download. */
package com.gensee.download;

public enum VodDownLoadStatus {
	BEGIN, // taken off the queue, preparing
	START, // copying
	STOP,
	FINISH,
	FAILED,
	WAIT, // queued
	DENY;

	public int getStatus() {
		return ordinal();
	}
}
