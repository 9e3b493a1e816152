/*
 * Copies every file of one asset folder, named by the type, to Photo_Res/<type>/ on external
 * storage, using one shared pool of five threads. A static map holds at most one task per type.
 * start creates or reuses a task and executes it unless it is running, cancel flags it and drops
 * it, and hasTask tells whether any remain. The listener hears onStart before copying, onProgress
 * during it, then onError and onResult at the end. After that the task removes itself from the
 * map.
 */
package com.prisario.photores;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

public class CopyTask extends AsyncTask<String, Integer, Integer> {
	/**
	 * Read and written from the service's onStartCommand and from onPostExecute, both on the main
	 * thread.
	 */
	private static HashMap<String, CopyTask> tasks = new HashMap<String, CopyTask>();
	private Context context;
	private OnCopyListener listener;
	/**
	 * Computed once when the class loads.
	 */
	private final static String BASE_PATH = Environment.getExternalStorageDirectory().getAbsolutePath() + "/Photo_Res/";
	private String type;

	
	private CopyTask(Context context,String type) {
		this.context = context;
		this.type = type;
	}

	public void setOnCopyListener(OnCopyListener listener) {
		this.listener = listener;
	}

	private static Executor mExecutor;
	@SuppressLint("NewApi")
	public static void start(Context context, String type,OnCopyListener listener) {
		if (mExecutor == null) {
			// Created on first start and shared by all types, so up to five types copy at once.
			mExecutor = Executors.newFixedThreadPool(5);
		}
		CopyTask task;
		Log.e("copyservice", "onStartCommand 0");
		// A task still in the map has already been executed and not finished, so the status check
		// below skips it and a repeated start is a no-op.
		if (!tasks.containsKey(type)) {
			task = new CopyTask(context,type);
			task.setOnCopyListener(listener);
			tasks.put(type, task);
		}else {
			task = tasks.get(type);
		}
		Log.e("copyservice", "onStartCommand 1");
		if (!Status.RUNNING.equals(task.getStatus())) {
			Log.e("copyservice", "onStartCommand 2");
			task.executeOnExecutor(mExecutor);
		}
	}
	public static CopyTask getTask(String type){
		return tasks.get(type);
	}
	public static void cancel(String type){
		CopyTask task = getTask(type);
		if (task != null) {
			// cancel(false) does not interrupt; the loop stops at its next isCancelled check, so
			// the current file still finishes. A cancelled AsyncTask skips onPostExecute, so the
			// listener gets no onResult.
			task.cancel(false);
			// Dropping it here lets a new start of the same type build a fresh task while the old
			// one finishes its file.
			tasks.remove(type);
		}
	}
	public static boolean hasTask(){
		return !tasks.isEmpty();
	}
	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		if (listener != null) {
			listener.onStart(type);
		}
	}

	@Override
	protected Integer doInBackground(String... params) {
		try {
			copyFileOfType();
			return 0;
		} catch (IllegalArgumentException exception) {
			exception.printStackTrace();
			return 1;
		} catch (IOException exception) {
			exception.printStackTrace();
			return 2;
		}
	}

	@Override
	protected void onProgressUpdate(Integer... values) {
		if (listener != null) {
			// values[0] is files copied so far, values[1] the folder's file count.
			listener.onProgress(type,values[0], values[1]);
		}
	}

	@Override
	protected void onPostExecute(Integer result) {
		if (listener != null && result == 0) {
			listener.onResult(type,true);
		} else if (listener != null && result != 0) {
			// Code 1 maps to the missing-card message; every other nonzero code, i.e. 2, maps to
			// the space message.
			listener.onError(result == 1 ? "Mobile phone sdcard does not exist"
					: "Mobile phone sdcard need enough space");
			listener.onResult(type, false);
		}
		tasks.remove(type);
	}

	private void copyFileOfType() throws IOException, IllegalArgumentException {
		if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			throw new IllegalArgumentException();
		}
		long time = System.currentTimeMillis();
		// An empty or unknown folder yields no files, so the task ends with code 0 and no
		// progress.
		String[] files = context.getAssets().list(type);
		long now;
		for (int i = 0; i < files.length; i++) {
			Log.e("copyservice",files[i]);
			if (isCancelled()) {
				break;
			}
			copy(files[i]);
			now = System.currentTimeMillis();
			// Progress goes out at most once per 500 ms and reports the number of files copied,
			// e.g. 5 of 10 after five files.
			if(now-time>500){
				// If the whole folder copies within 500 ms nothing is published, and the last
				// count published may be below the total.
				publishProgress(i + 1,files.length);
				time = now;
			}
		}
	}

	private void copy(String assetsFileName) throws IOException {
		String path = type + "/" + assetsFileName;
		InputStream inputStream = null;
		FileOutputStream fos = null;
		File targetFile = new File(BASE_PATH + path);
		// Files already present are skipped, so a rerun resumes where an earlier one stopped.
		if (!targetFile.exists()) {
			// Write into a temp file first, then rename it to the target. The temp file is named after
			// the thread, so a cancelled task still finishing its file and a restarted task of the same
			// type each rename only their own.
			File tempFile = new File(BASE_PATH + type + "/temp" + Thread.currentThread().getId());
			if (!tempFile.getParentFile().exists()) {
				tempFile.getParentFile().mkdirs();
			}
			if (tempFile.exists()) {
				tempFile.delete();
			}

			try {
				tempFile.createNewFile();
				fos = new FileOutputStream(tempFile);
				inputStream = context.getAssets().open(path);
				int length;
				byte[] buffer = new byte[2048];
				while ((length = inputStream.read(buffer)) > 0) {
					fos.write(buffer, 0, length);
				}
				fos.flush();
				tempFile.renameTo(targetFile);
			} catch (Exception exception) {
				// Any failure, including opening the asset, becomes a bare IOException and so code
				// 2; the cause is dropped.
				throw new IOException();
			} finally {
				Util.close(inputStream);
				Util.close(fos);
			}
		}
	}

	/**
	 * Every method is called on the main thread from the AsyncTask callbacks.
	 */
	public interface OnCopyListener {
		public void onStart(String type);
		public void onProgress(String type,int progress, int max);

		public void onResult(String type,boolean result);

		public void onError(String errorMsg);
	}
}
