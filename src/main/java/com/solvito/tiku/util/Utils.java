/*
 * Shares one image display option set, built with the library's simple defaults, among all
 * callers.
 */
package com.solvito.tiku.util;

import com.nostra13.universalimageloader.core.DisplayImageOptions;

public class Utils {
	public static DisplayImageOptions options = DisplayImageOptions.createSimple();
}
