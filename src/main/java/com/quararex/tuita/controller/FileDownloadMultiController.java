/*
 * Downloads one URL into a local file by splitting it into equal byte ranges that are fetched in
 * parallel, and keeps per-range offsets through FileService so a later call can resume. download
 * starts a coordinating AsyncTask on the thread pool. The coordinator loads or resets the stored
 * offsets, asks the server for the length, launches a segment task for each unfinished range, and
 * then polls them. Segment tasks write into the shared file at their own positions and report back
 * through update, append and saveLogFile. The coordinator owns the offset map, the byte total and
 * the FileService, and delivers the result to the caller's Callback from its main-thread AsyncTask
 * hooks.
 */
package com.quararex.tuita.controller;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.util.Log;

import com.quararex.tuita.TuitaApplication;
import com.quararex.tuita.service.FileService;
import com.quararex.util.FileUtil;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.RandomAccessFile;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.NoRouteToHostException;
import java.net.SocketException;
import java.net.URL;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class FileDownloadMultiController {
	
	/**
	 * Receives the outcome of a download; from this controller onSuccess gets the file path as
	 * file and always a null bitmap.
	 */
	public interface Callback {
		void onCancelled(String msg);
		void onFailure(String msg);
		void onSuccess(String url, String file, Bitmap bmp);
		/**
		 * Gets the bytes counted so far and the content length, forwarded only when the percentage
		 * has risen by at least five points.
		 */
		void onProgress(long curr, long total);
	}
	
	/**
	 * Returns the started coordinator, which the caller can cancel, or null if starting it threw;
	 * a negative threadNum makes the array allocation in the constructor throw, so null comes
	 * back.
	 */
	public static AsyncTask download(Context context, String url, String file, boolean decode, int threadNum, Callback cb) {
		AsyncTask task = null;

		try {
			
			// 启动下载任务. On a pool thread: it waits for its segment tasks, and on the serial
			// executor it would hold up every later AsyncTask of the app until the download ends.
			task = new MultiDownloadAsyncTask(context, url, file, decode, threadNum, cb).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return task;
	}
	
	/**
	 * Coordinator: holds the shared offset map and byte total that its segment tasks update, and
	 * turns the segments' outcome into one callback.
	 */
	private static class MultiDownloadAsyncTask extends AsyncTask<Object, Object, Object> {
		private String mUrl;
		private String mFile;
		private boolean mDecode = true;
		private boolean mProgress = false; 
		private Callback mCb;
		/**
		 * Last percentage forwarded to onProgress, the base for the five-point step.
		 */
		private int mLastDownloadUpdateProgress = 0;
		
		/**
		 * Null entries mark segments that were complete at start or never launched; the length is
		 * the segment count N used for block size and ranges.
		 */
		private DownloadMultiAsyncTask[] mThreadIds;//每个下载分段对应的任务
		private FileService mFileService = null;
		/**
		 * Content length from the server, 0 until known, so the failure handlers check it is
		 * positive before comparing it with mDownLength.
		 */
		private int fileSize = 0;
		/**
		 * Bytes written across all segments: the sum of stored offsets on resume, then raised in
		 * batches by append.
		 */
		private int mDownLength;  
		/**
		 * Bytes per segment: the content length divided by the segment count, rounded up.
		 */
		private int mBlock;
		// 每条线程已下载的长度
		private Map<Integer, Integer> data = new ConcurrentHashMap<Integer, Integer>();
		
		public MultiDownloadAsyncTask(Context context, String url, String file, boolean decode, int threadNum, Callback cb) {
			mUrl = url;
			mFile = file;
			mDecode = decode;
			mCb = cb;
			mLastDownloadUpdateProgress = 0;
			
			// Segment tasks reach this instance through the field to reset the status on their own
			// errors.
			mFileService = new FileService(context);
			mThreadIds = new DownloadMultiAsyncTask[threadNum];
		}
		
		/**
		 * Fills slots 0 to 2 with the success flag, the message (the file path on success) and the
		 * bitmap; onPostExecute reads them back in that order.
		 */
		private static Object makeResult(Object []result, Object suc, Object msg, Object bmp) {
			result[0] = suc;
			result[1] = msg;
			result[2] = bmp;		
			return result;
		}
		
		@Override
		protected Object doInBackground(Object... params) {
			Object [] result = new Object[4];
			
			// True only when the stored offsets match the segment count, which chooses update over
			// save for the record.
			boolean cont_load = false;
			try {
				File file = new File(mFile);
				//若文件不存在则创建
				if (!file.exists()) {
					try {
						if (file.createNewFile() == false) {
							return makeResult(result, false, "can't create file:" + mFile, null);
						}
					} catch (IOException e) {
						e.printStackTrace();
						return makeResult(result, false, "can't create file:" + mFile, null);
					}
				}
				  
				if (!file.canWrite()) {
					return makeResult(result, false, "can't write file:" + mFile, null);			
				}
				
				// A stored status above zero for this URL is taken as a run already in progress,
				// so a second start fails at once; a non-numeric value throws
				// NumberFormatException, which the RuntimeException branch handles by deleting the
				// record.
				Map<Integer, String> status2 = mFileService.getStatus(mUrl,"");
				if(status2!=null&&status2.size()>0)
				{//判断是否正在下载中
					for(java.util.Map.Entry<Integer, String> status3 : status2.entrySet()){
						if(status3.getValue()!=null&&Integer.parseInt(status3.getValue())>0)
							return makeResult(result, false, "downloading....", null);
					}
				}
				
				// Offsets are keyed 1 to N, and each is counted from its segment's own start, not
				// from the start of the file.
				Map<Integer, Integer> logdata = mFileService.getData(mUrl);
				
				int num_data=0;
				if (logdata==null || logdata.size() == 0) {
					for (int i = 0; i < mThreadIds.length; i++) {
						//默认下载的 进度均为0   thread_id: progress_size
						data.put(i + 1, 0);
					}
					mDownLength = 0;
				} else {
					for (Map.Entry<Integer, Integer> entry : logdata.entrySet()) {
						data.put(entry.getKey(), entry.getValue());
					}
					// Example: stored offsets {1:100, 2:40, 3:0} with 3 segments resume with
					// mDownLength 140.
					if (data.size() == mThreadIds.length) {
						num_data=0;
						for (int i = 0; i < mThreadIds.length; i++) {
							num_data += data.get(i + 1);
						}
						cont_load=true;
						mDownLength=num_data;
						
					} else {
						//记录与线程数不符,清除原始数据,重新下载
						mFileService.delete(mUrl);
						FileUtil.delete(mFile);
						// Cleared before refilling so that no stale keys from the record survive.
						data.clear();
						for (int i = 0; i < mThreadIds.length; i++) {
							data.put(i + 1, 0);
						}
						mDownLength = 0;
					}
				}
				
				//如果是断点续传  已经存在记录文件 一定是有值的，否则初次下载添加新记录 
				if(cont_load)
				{
					saveLogFile();
				}else
				{
					this.mFileService.save(mUrl, mFile, data);
				}
				
				// This connection only reads the length: getContentLength sends the request and
				// returns -1 when the length is unknown, which the check below handles.
				HttpURLConnection conn =  (HttpURLConnection) new URL(mUrl).openConnection();
				//获得文件长度
				fileSize = conn.getContentLength();
				conn.disconnect();
				// A zero or unknown length cannot be split, so the record and the partial file are
				// removed; the RuntimeException thrown here is caught below and reported as the
				// server-failure message.
				if (fileSize<=0)
				{
					mFileService.delete(mUrl);
					FileUtil.delete(mFile);
					throw new RuntimeException("Unkown file size ");
				}
				
				// Ceiling division, so the last segment is the shortest: 10 bytes over 3 segments
				// give mBlock 4 and the ranges 0-3, 4-7 and 8-9; a segment count of zero throws
				// ArithmeticException here.
				mBlock = (fileSize % mThreadIds.length) == 0 ? fileSize / mThreadIds.length : fileSize / mThreadIds.length + 1;
				// 开启线程进行下载
				int[] startedAt = new int[mThreadIds.length]; // each segment's offset at its last start
				for(int i = 0; i < mThreadIds.length; i++){
					// A segment is done when its offset reaches its own length, min(mBlock,
					// fileSize - mBlock*i); in the example above, segment 3 (i=2) is done at 2
					// bytes, not 4.
					int downLength = startedAt[i] = data.get(i + 1);
					// Segments whose stored progress already reaches mBlock are left null and
					// never started. The segments run on the pool: this task waits for them.
					if(downLength < Math.min(mBlock, fileSize - mBlock * i) && mDownLength < fileSize){//该线程未完成下载时,继续下载
						// Each segment gets this coordinator, the shared block size, its stored
						// offset, its 1-based id and a null Callback.
						mThreadIds[i]= new DownloadMultiAsyncTask(this, mUrl, mFile, mDecode, mProgress, mBlock, data.get(i + 1), i + 1, null);
						mThreadIds[i].executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
					}else{
						mThreadIds[i] = null;
					}
				}
				// 循环判断所有线程是否完成下载
				boolean notFinished=true;
				
				// This loop polls every 100 ms until every started segment task reports finish (each
				// pass posts a progress message to the main thread, so it must not spin). A task
				// whose length reads -1 is replaced by one resuming from the offset stored in data,
				// if it got further than where it started; one that gained nothing fails the download.
				while(notFinished){
					Thread.sleep(100);
					notFinished=false;
					
					for (int i = 0; i < mThreadIds.length; i++) {
						
						// Null slots count as done; a started task keeps the loop going until it
						// sets its finish flag after reading the whole body.
						if (mThreadIds[i] != null && !mThreadIds[i].isFinish()) {
							notFinished = true;
							if (mThreadIds[i].getDownLength() == -1) {//如果下载失败,再重新下载
								// Comparing with the offset at the last start, rather than with
								// zero, allows repeated retries as long as each attempt advances
								// the stored offset; the SocketException thrown otherwise goes to
								// the handler that drops the record only when under 10 KB remain.
								if (data.get(i + 1) == startedAt[i])
									throw new SocketException("segment " + (i + 1) + " gained nothing");
								startedAt[i] = data.get(i + 1);
								mThreadIds[i] = new DownloadMultiAsyncTask(this, mUrl, mFile, mDecode,
										mProgress, mBlock, data.get(i + 1), i + 1, null);
								mThreadIds[i].executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
							}
						}
						
					}
					
					// mDownLength can lag the bytes actually written by up to one unflushed batch
					// per segment.
					publishProgress(mDownLength, fileSize);
				}// while结束
			
				// On success the status is reset and the record removed, so the next call for this
				// URL starts fresh.
				mFileService.updateStatus(mUrl, mFile,0);
				mFileService.delete(mUrl);
				
				conn.disconnect();
				
				return makeResult(result, true, mFile, null);
			} catch (RuntimeException e) {//删除下载记录
				// Reached for an unknown size, a zero segment count, a bad status value or any
				// other unchecked error; the record is dropped so that a retry starts over.
				mFileService.delete(mUrl);
				return makeResult(result, false, "服务器返回失败，无法下载", null);
			} catch (InterruptedIOException e) {
				// Timeouts, unreachable hosts and refused connections keep the record and only
				// reset the status, so a later call resumes from the stored offsets.
				mFileService.updateStatus(mUrl, mFile,0);
				return makeResult(result, false, "下载中断,网络异常", null);
			} catch (NoRouteToHostException e) {
				mFileService.updateStatus(mUrl, mFile,0);
				return makeResult(result, false, "下载中断,网络异常", null);
			}catch(ConnectException e){						
				mFileService.updateStatus(mUrl, mFile,0);
				return makeResult(result, false, "下载中断,网络异常", null);
			}catch(SocketException e){
				//如果剩余未下载的长度小于10k,删除记录
				if(fileSize > 0 && fileSize-mDownLength<1024*10)
					mFileService.delete(mUrl);
				return makeResult(result, false, "下载中断,网络异常", null);
						
			}catch (Exception e) {
				//如果剩余未下载的长度小于10k,删除记录
				if(fileSize > 0 && fileSize-mDownLength<1024*10)
					mFileService.delete(mUrl);
				// Also catches InterruptedException from the sleep, for example when cancel(true)
				// interrupts this thread.
				return makeResult(result, false, "服务器返回异常,下载失败", null);
			}
			
			
		}
		
		@Override
		protected void onCancelled() {
			super.onCancelled();
			// AsyncTask calls this instead of onPostExecute after a cancel, so the status is reset
			// here.
			this.mFileService.updateStatus(mUrl, mFile,0);
			if (mCb != null)
				mCb.onCancelled("");
			
			mLastDownloadUpdateProgress = 0;
		}

		@Override
		protected void onPostExecute(Object result) {
			super.onPostExecute(result);
			// Slot 2 is always null as built by doInBackground.
			Object [] res = (Object[])result;
			Boolean suc = (Boolean)res[0];
			String msg = (String)res[1];
			Bitmap bmp = (Bitmap) res[2];
			//如果剩余未下载的长度小于10k,删除记录
			if(fileSize > 0 && fileSize-mDownLength<1024*10)
				this.mFileService.delete(mUrl);
			else
				this.mFileService.updateStatus(mUrl, mFile,0);
			
			mLastDownloadUpdateProgress = 0;
			if (suc.equals(true)) {
				if (mCb != null)
					mCb.onSuccess(mUrl, msg, bmp);
			} else {
				if (mCb != null)
					mCb.onFailure(msg);
			}
		
		}
		
		@Override
		protected void onPreExecute() {
			mLastDownloadUpdateProgress = 0;
			super.onPreExecute();
		}
		
		@Override
		protected void onProgressUpdate(Object... values) {
			super.onProgressUpdate(values);
			
			Integer curr = (Integer)values[0];
			Integer total = (Integer)values[1];
			
			// Float division keeps the fraction before scaling: 512 of 10000 bytes gives 5.12,
			// cast to 5, which passes the step from 0.
			int progress = (int)((float)curr / total * 100);
			if (progress - mLastDownloadUpdateProgress >= 5) { //进度超过5%更新一次
				mLastDownloadUpdateProgress = progress;
				mCb.onProgress(curr, total);
			}
		}
		
		/**
		 * Takes the text after the URL's last slash, e.g. b.apk for .../a/b.apk; only when that is
		 * blank does it scan the header fields by index until a null value, returning the
		 * lowercased text after filename= from a content-disposition header, or else a random UUID
		 * with .tmp.
		 */
		private String getFileName(HttpURLConnection conn) {
			String filename = mUrl.substring(mUrl.lastIndexOf('/') + 1);
			if (filename == null || "".equals(filename.trim())) {// 如果获取不到文件名称
				for (int i = 0;; i++) {
					String mine = conn.getHeaderField(i);
					if (mine == null)
						break;
					if ("content-disposition".equals(conn.getHeaderFieldKey(i).toLowerCase())) {
						Matcher m = Pattern.compile(".*filename=(.*)").matcher(mine.toLowerCase());
						if (m.find())
							return m.group(1);
					}
				}
				filename = UUID.randomUUID() + ".tmp";// 默认取一个文件名
			}
			return filename;
		}

		public int getThreadSize() {
			return mThreadIds.length;
		}
		
		/**
		 * Same value as getThreadSize; segments call this to find the last range.
		 */
		public int getThreadsNum()
		{
			return mThreadIds.length;
		}
		public int getFileSize() {
			return fileSize;
		}
		
		/**
		 * Synchronized because segments add their batch counts from different pool threads; update
		 * needs no lock because data is a ConcurrentHashMap.
		 */
		protected synchronized void append(int size) {
			mDownLength += size;
		}

		/**
		 * 更新指定线程最后下载的位置
		 * 
		 * @param threadId
		 *            线程id
		 * @param pos
		 *            最后下载的位置
		 */
		protected void update(int threadId, int pos) {
			this.data.put(threadId, pos);
			
		}

		/**
		 * 保存记录文件
		 */
		protected synchronized void saveLogFile() {
			// Synchronized so that segments hand the whole shared map to FileService one at a
			// time.
			this.mFileService.update(mUrl, mFile, data);
		}
	}
	
	
	/**
	 * Fetches one byte range with an HTTP Range request and writes it into the shared file at its
	 * offset, reporting progress to the coordinator.
	 */
	private static class DownloadMultiAsyncTask extends AsyncTask<Object, Object, Object> {
		private String mUrl;
		private String mFile;
		
		/**
		 * Segment size used for the range; mBlock holds the same value.
		 */
		private int block;
		/**
		 * Bytes of this segment written so far, starting from the stored offset; set to -1 in
		 * finally when the run did not complete.
		 */
		private int mDownLength;
		private int mBlock;
		
		/**
		 * 1-based segment number; segment k starts at byte block*(k-1).
		 */
		private int mThreadId = -1;
		/**
		 * Set only after the whole body has been read; the coordinator polls it.
		 */
		private boolean finish = false; 
		
		private boolean mDecode = true;
		private boolean mProgress = false; 
	
	
		/**
		 * Null whenever the coordinator creates the task, so onPostExecute and onCancelled report
		 * nothing to a caller.
		 */
		private Callback mCb;
		
		private MultiDownloadAsyncTask downloader;
		
		public DownloadMultiAsyncTask (MultiDownloadAsyncTask downloader,String url, String file, boolean decode, boolean progress, int block, int downLength, int threadId, Callback cb) {
			mUrl = url;
			mFile = file;
			mDecode = decode;
			mProgress = progress;
			mCb = cb;
			mThreadId = threadId;
			mDownLength = downLength;
			mBlock=block;
			this.downloader = downloader;
			this.block = block;
		}
		
		private static Object makeResult(Object []result, Object suc, Object msg, Object bmp) {
			result[0] = suc;
			result[1] = msg;
			result[2] = bmp;		
			return result;
		}
		
		@Override
		protected Object doInBackground(Object... params) {
			Object [] result = new Object[4];
			RandomAccessFile raf = null;
			InputStream is = null;
			
			
			try {

				File file = new File(mFile);
				//若文件不存在则创建
				if (!file.exists()) {
					try {
						if (file.createNewFile() == false) {
							return makeResult(result, false, "can't create file:" + mFile, null);
						}
					} catch (IOException e) {
						e.printStackTrace();
						return makeResult(result, false, "can't create file:" + mFile, null);
					}
				}
				  
				if (!file.canWrite()) {
					return makeResult(result, false, "can't write file:" + mFile, null);			
				}
	
				HttpURLConnection conn =  (HttpURLConnection) new URL(mUrl).openConnection();
				conn.setConnectTimeout(TuitaApplication.getDownloadTimeout());
				conn.setRequestMethod("GET");
				conn.setRequestProperty("Accept", "image/gif, image/jpeg, image/pjpeg, image/pjpeg, application/x-shockwave-flash, application/xaml+xml, application/vnd.ms-xpsdocument, application/x-ms-xbap, application/x-ms-application, application/vnd.ms-excel, application/vnd.ms-powerpoint, application/msword, */*");
				conn.setRequestProperty("Accept-Language", "zh-CN");
				conn.setRequestProperty("Charset", "UTF-8");
			
				//设置开始位置和结束位置
				int downloadstart= block*(mThreadId-1)+mDownLength;
				// Inclusive range from the segment start plus the bytes already written, to the
				// segment's last byte: with block 4, segment 2 resuming after 1 byte asks for
				// bytes=5-7.
				int downloadend=  block*(mThreadId)-1;
				if(mThreadId==downloader.getThreadsNum()) //最后一块将其余数字补上
				{
					// The last range ends at block*N and may pass the end of the file; under HTTP
					// range rules a last byte beyond the length is cut to the final byte, so
					// bytes=8-12 returns bytes 8-9 for a 10-byte file.
					downloadend+=1;
				}
				
				conn.setRequestProperty("Range", new StringBuilder("bytes=").append(downloadstart).append("-").append(downloadend).toString());
				conn.setRequestProperty("User-Agent", "Mozilla/4.0 (compatible; MSIE 8.0; Windows NT 5.2; Trident/4.0; .NET CLR 1.1.4322; .NET CLR 2.0.50727; .NET CLR 3.0.04506.30; .NET CLR 3.0.4506.2152; .NET CLR 3.5.30729)");
				conn.setRequestProperty("Connection", "Keep-Alive");
				
				conn.connect();
				// In rwd mode each write reaches storage synchronously, before the offset recorded
				// after it is saved.
				raf = new RandomAccessFile(file, "rwd");
				// Seeking past the current end is allowed; the file grows on write and any gap
				// stays until the earlier segments fill it.
				raf.seek(downloadstart);
				
				
				int total = downloader.getFileSize();
				// This task's onProgressUpdate only calls super, so this progress reaches no
				// caller.
				publishProgress(downloadstart, total);
			
				int offsetall=0;
				int offset = 0;
				byte[] buffer = new byte[1024];
				int count=0;
				is = conn.getInputStream();
				// Reads up to 1 KB at a time; mDownLength counts bytes within the segment, and
				// offsetall counts bytes not yet added to the coordinator's total.
				while((offset=is.read(buffer, 0, buffer.length))!=-1){
					raf.write(buffer, 0, offset);
					mDownLength+=offset;
				
					offsetall+=offset;
					
					downloader.update(mThreadId, mDownLength);
					//实现断点 记录
					count++;
					// Flushing on every 11th read means the saved record can lag the written bytes
					// by at most ten reads (10 KB), while the in-memory map is updated on every
					// read.
					if(count>10)
					{
						downloader.saveLogFile();
						downloader.append(offsetall);
						
						offsetall=0;
						count=0;
					}
				}
				
				// Flushes the final partial batch so the total and the record cover the whole
				// segment.
				downloader.saveLogFile();
				downloader.append(offsetall);
			
				raf.close();
				is.close();
				
				conn.disconnect();
				// Set last, so that an exception anywhere above leaves the task marked as failed
				// for the finally block.
				finish = true;
				
				
				return makeResult(result, true, mFile, null);
			} catch (InterruptedIOException e) {
				e.printStackTrace();
				this.downloader.mFileService.updateStatus(mUrl, mFile,0);
				// Network errors reset the status; the coordinator restarts the segment.
			
				return makeResult(result, false, "can't download or save or decode file:" + mFile + " msg:" + e.getMessage(), null);

			} catch (NoRouteToHostException e) {
				e.printStackTrace();
				
				this.downloader.mFileService.updateStatus(mUrl, mFile,0);
				
				return makeResult(result, false, "can't download or save or decode file:" + mFile + " msg:" + e.getMessage(), null);

			}catch(ConnectException e){
				
				e.printStackTrace();
				
				this.downloader.mFileService.updateStatus(mUrl, mFile,0);
				
				return makeResult(result, false, "can't download or save or decode file:" + mFile + " msg:" + e.getMessage(), null);

			}catch (SocketException e) {
				
				e.printStackTrace();
				
				this.downloader.mFileService.updateStatus(mUrl, mFile,0);
				
				return makeResult(result, false, "can't download or save or decode file:" + mFile + " msg:" + e.getMessage(), null);
			}catch(Exception e){
				// Other errors, such as getInputStream throwing on an HTTP error status, end the
				// same way; the coordinator then retries or fails the segment.
				this.downloader.mFileService.updateStatus(mUrl, mFile,0);
				e.printStackTrace();
				return makeResult(result, false, "can't download or save or decode file:" + mFile + " msg:" + e.getMessage(), null);
			} finally {
				// A failed segment reads -1, so the coordinator restarts it from the offset in data.
				if (!finish)
					mDownLength = -1;
				FileUtil.closeQuietly(raf);
				FileUtil.closeQuietly(is);
			}
			
			
		}
		
		@Override
		protected void onCancelled() {
			super.onCancelled();
			this.downloader.mFileService.updateStatus(mUrl, mFile,0);
			if (mCb != null)
				mCb.onCancelled("");
		}

		@Override
		protected void onPostExecute(Object result) {
			super.onPostExecute(result);
			Object [] res = (Object[])result;
			Boolean suc = (Boolean)res[0];
			String msg = (String)res[1];
			Bitmap bmp = (Bitmap) res[2];
			
			if (suc.equals(true)) {
				if (mCb != null)
					mCb.onSuccess(mUrl, msg, bmp);
			} else {
				if (mCb != null) {
					Log.d("ImageDownload", "Failure: " + mUrl);
					mCb.onFailure(msg);
				}
			}
		}
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}
		
		@Override
		protected void onProgressUpdate(Object... values) {
			super.onProgressUpdate(values);
		}

		public boolean isFinish() {
			return finish;
		}
		
		/**
		 * Returns -1 after a failed run; the coordinator checks for that value while isFinish is
		 * false.
		 */
		public long getDownLength() {
			return mDownLength;
		}
	}
}
