/*
 * Holds one recording's download status and local path, both empty strings until set.
 */
package com.solvito.tiku.json;

public class LiveVod {
	public String status = "";
	public String localPath = "";
}
