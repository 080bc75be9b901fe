package com.quararex.rpc;

/**
 * The returned task cancels the call; its outcome arrives through callback.
 */
public interface RPCClient {
	/**
	 * 发起rpc调用
	 * @param request rpc请求参数
	 * @param callback 调用后续回调
	 */
	RPCTask request(Object request, Callback callback);
}
