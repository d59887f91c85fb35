/*
 * Loads text over HTTP through HttpUtil and hands the result back on the thread that built this
 * helper. loadText keeps the caller's listeners and gives HttpUtil its own inner listeners
 * instead. Those inner listeners only record the outcome (success with loadedText or errorMessage,
 * or the byte counts) in fields, then post runnable or progressRunnable to handler. The runnables
 * read those fields and call the caller's listeners. Since handler binds to the constructing
 * thread's Looper, create the helper on the thread that should receive the callbacks.
 */
package com.xm4399.ytzg.utils;

import android.os.Handler;

/**
 * Http加载文本
 */
public class HttpTextLoadHandleHelper {

	/**
	 * 请求的URL
	 */
	private String url;

	/**
	 * 加载结果的处理器
	 * */
	private HttpUtil.OnLoadTextListener onLoadTextListener;

	/**
	 * 加载错误的处理器
	 * */
	private HttpUtil.OnLoadErrorListener onLoadErrorListener;

	/**
	 * 加载进度的处理器
	 * */
	private HttpUtil.OnLoadProgressListener onLoadProgressListener;

	/**
	 * 加载结果
	 */
	private boolean success = false;

	/**
	 * 加载的内容
	 */
	private String loadedText = null;

	/**
	 * 报错的信息
	 * */
	private String errorMessage = null;

	/**
	 * 用于UI线程的消息处理器
	 */
	private Handler handler = new Handler();

	/**
	 * 加载完成处理
	 */
	private Runnable runnable = new Runnable() {
		@Override
		public void run() {
			// This runs on handler's thread; success was set by an inner listener just before the
			// post, and it picks which caller listener gets the result.
			if (success) {
				onLoadTextListener.onLoadText(url, loadedText);
			} else {
				onLoadErrorListener.onLoadError(url, errorMessage);
			}
			// This drops the references to the caller's listeners; a later loadText call assigns
			// them again.
			if (disposeWhenFinish) {
				dispose();
			}
		}
	};

	/**
	 * 加载进度的runnable
	 */
	private Runnable progressRunnable;

	// 总字节数
	private int totalBytes = 0;

	// 已经加载的字节数
	private int loadedBytes = 0;

	/**
	 * 当完成后是否释放资源
	 */
	private boolean disposeWhenFinish;

	/**
	 * 构造函数。默认加载完成后，会释放资源
	 */
	public HttpTextLoadHandleHelper() {
		// By default the listeners are cleared after the first result is delivered.
		this.disposeWhenFinish = true;
	}

	/**
	 * 构造函数
	 * @param disposeWhenFinish 加载完成后是否释放资源
	 */
	public HttpTextLoadHandleHelper(boolean disposeWhenFinish) {
		this.disposeWhenFinish = disposeWhenFinish;
	}

	/**
	 * 加载文本
	 * @param url 请求的URL
	 * @param onLoadTextListener 加载结果的处理器
	 * @param onLoadErrorListener 加载错误的处理器
	 */
	public void loadText(String url,
			HttpUtil.OnLoadTextListener onLoadTextListener,
			HttpUtil.OnLoadErrorListener onLoadErrorListener) {
		// Defaults to no retries.
		loadText(url, onLoadTextListener, onLoadErrorListener, 0);
	}

	/**
	 * 加载文本
	 * @param url 请求的URL
	 * @param onLoadTextListener 加载结果的处理器
	 * @param onLoadErrorListener 加载错误的处理器
	 * @param retry 重试的次数
	 */
	public void loadText(String url, HttpUtil.OnLoadTextListener onLoadTextListener,
			HttpUtil.OnLoadErrorListener onLoadErrorListener, int retry) {
		// No progress listener is given, so no progress forwarding is set up.
		loadText(url, null, onLoadTextListener, onLoadErrorListener, retry);
	}

	/**
	 * 加载文本
	 * @param url 请求的URL
	 * @param onLoadProgressListener 加载进度的处理器
	 * @param onLoadTextListener 加载结果的处理器
	 * @param onLoadErrorListener 加载错误的处理器
	 * @param retry 重试的次数
	 */
	public void loadText(String url, HttpUtil.OnLoadProgressListener onLoadProgressListener,
			HttpUtil.OnLoadTextListener onLoadTextListener,
			HttpUtil.OnLoadErrorListener onLoadErrorListener, int retry) {
		this.url = url;
		this.onLoadProgressListener = onLoadProgressListener;
		this.onLoadTextListener = onLoadTextListener;
		this.onLoadErrorListener = onLoadErrorListener;
		HttpUtil.OnLoadProgressListener progressListener = null;
		if (onLoadProgressListener != null) {
			// This reads totalBytes and loadedBytes when it runs, not when it is posted: if
			// progress (100, 20) and then (100, 60) arrive before handler runs, both posts report
			// 100 and 60.
			progressRunnable = new Runnable() {
				@Override
				public void run() {
					HttpTextLoadHandleHelper.this.onLoadProgressListener.onLoadProgress(
							totalBytes, loadedBytes);
				}
			};
			progressListener = new HttpUtil.OnLoadProgressListener() {
				@Override
				public void onLoadProgress(int bytesTotal, int bytesLoaded) {
					totalBytes = bytesTotal;
					loadedBytes = bytesLoaded;
					handler.post(progressRunnable);
				}
			};
		}
		// progressListener stays null when the caller passed none, and HttpUtil only ever sees
		// these wrappers, never the caller's listeners.
		HttpUtil.loadText(url, progressListener, new HttpUtil.OnLoadTextListener() {
			@Override
			public void onLoadText(String url, String text) {
				success = true;
				loadedText = text;
				handler.post(runnable);
			}
		}, new HttpUtil.OnLoadErrorListener() {
			@Override
			public void onLoadError(String url, String errorMessage) {
				success = false;
				HttpTextLoadHandleHelper.this.errorMessage = errorMessage;
				handler.post(runnable);
			}
		}, retry);
	}

	/**
	 * 释放资源
	 */
	private void dispose() {
		onLoadTextListener = null;
		onLoadErrorListener = null;
	}
}
