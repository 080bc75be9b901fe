package com.quararex.lib.http;

/**
 * Progress events HttpUtil sends while a request or download runs. They arrive on the worker
 * thread that runs the request.
 */
public interface ITaskListener {
	/** Total size in bytes as the server reported it. */
	public void OnGetSize(long nTotalSize);

	/** The transfer starts; nFinishedSize is what is already saved, strSavePath the target file. */
	public void OnBeginTask(String strUrl, long nFinishedSize, String strSavePath);

	/** Bytes (or characters for text requests) received so far. */
	public void OnNotifyProcess(long nFinishedSize);

	public void OnFinishedTask(String strDownloadPath);

	/** The file was already complete, so nothing was downloaded. */
	public void OnAlreadyDownload(String strDownloadPath);

	/** nErrorCode is one of HttpUtil.ERROR_*. */
	public void OnFailed(int nErrorCode);
}
