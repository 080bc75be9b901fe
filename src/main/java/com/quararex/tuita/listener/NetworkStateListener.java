/*
 * Holds an Android Context field and declares no methods.
 */
package com.quararex.tuita.listener;

import android.content.Context;

public class NetworkStateListener {
	Context ctx;
	

}
