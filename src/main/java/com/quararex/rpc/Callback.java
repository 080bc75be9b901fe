/*
 * Asynchronous result hooks; each does nothing unless a subclass overrides it.
 */
package com.quararex.rpc;

// 异步callback
public abstract class Callback<Entity> {
	public void onSuccess(Entity result) {
	}

	public void onFailure(String message) {
	}

	public void onCancelled() {
	}
}
