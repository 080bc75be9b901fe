/*
 * Handle for an issued remote call that lets the caller try to cancel it.
 */
package com.quararex.rpc;

public interface RPCTask {
	/**
	 * 取消请求的远程调用
	 */
	boolean cancel(boolean mayInterruptIfRunning);
}
