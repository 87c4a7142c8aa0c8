/* Stand-in for the Gensee SDK's ChatResource: this replacement has no chat resources to prepare. */
package com.gensee.rtlib;

import android.content.Context;

public class ChatResource {

	public static void initChatResource(Context context) {
	}
}
