/*
 * Checks a server for a newer app version and, with the user's consent, downloads and installs it.
 * checkUpdate runs a worker thread that fetches downloads/<product>/app_version.xml relative to
 * the web_url resource and parses it into a map read for version, url and name, while the caller
 * waits. A higher version opens a notice dialog; accepting opens a progress dialog and starts
 * DownloadApkThread, which writes the file to external storage and posts progress, success or
 * failure to MyHandler. The handler moves the bar, shows a failure toast, or installs a package
 * signed like the app. Shared state is static, so each new UpdateManager overwrites it.
 */
package com.zalderix.smeet;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;
import java.util.HashMap;


@SuppressWarnings("deprecation")
class UpdateManager {

	/* 下载中 */
	private static final int DOWNLOAD_ING = 1;
	/* 下载结束 */
	private static final int DOWNLOAD_SUCCESS = 2;	    
	/* 下载失败 */
	private static final int DOWNLOAD_FAIL = 3;

	/* 下载包安装路径 */
	private static String mSavePath;

	/**
	 * Static so the static installApk and MyHandler can reach the context, bar and parsed map;
	 * each constructor call replaces them.
	 */
	private 	static	Context mContext;
	private		static	ProgressBar mUpdateProgressBar;
	private	static	HashMap<String, String> mHashMap;

	
	/**
	 * Created on the constructing thread; when it is constructed from MotorGPS.onCreate, its
	 * messages run on the main thread, where views may be changed.
	 */
	private		MyHandler mHandler;
	
	private static 	int progress;
	/* 是否取消更新 */
	private boolean cancelUpdate = false;
	
	private		Dialog mDownloadDialog;
	/**
	 * Volatile because the worker writes them while isUpdate polls; isLoop is cleared last, after
	 * mHashMap or isNetworkConnected, so the poller sees those values once it stops waiting.
	 */
	private	volatile	boolean		isLoop;
	private	volatile	boolean		isNetworkConnected;
	
	public UpdateManager(MotorGPS context){
		
	    mContext = context;
	    mHandler = new MyHandler(context);
	}

	/**
	 * 检测软件更新
	 */
	public void checkUpdate(boolean IsAuto) {

		try {	
			if (isUpdate()) {
				// 显示提示对话框
				showNoticeDialog();
			} else if (!IsAuto) {
				Toast.makeText(mContext, "您的软件已是最新版本，不需要更新！", Toast.LENGTH_SHORT).show();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
	}

	/**
	 * 检查软件是否有更新版本
	 */
	private boolean isUpdate() throws Exception {
		int		versionCode;
		int		serviceCode;

		// 获取当前软件版本
		versionCode = getVersionCode(mContext);

		// Reset before each check so an earlier result cannot leak into this one.
		isLoop			 = true;
		isNetworkConnected = true;
		mHashMap = null;

		new Thread() {
			public void run() {
				try {
					/* 获取app_version.xml文件的相对路径 */

					HttpUtil.set_base_url(mContext.getString(R.string.web_url));

					InputStream inStream = HttpUtil.getInputStream("downloads/" + mContext.getString(R.string.product) + "/app_version.xml", null, 1);

					// A null stream counts as a network failure, which leads to the
					// connection-error toast below.
					if( inStream == null ) {
						isLoop			 = false;
						isNetworkConnected = false;

					} else {
						ParseXmlService service = new ParseXmlService();
						try {
							// If parsing throws, mHashMap stays null while isNetworkConnected
							// stays true, so the check ends with no toast and no update.
							mHashMap = service.parseXml(inStream);
							
						} catch (Exception e) {
							e.printStackTrace();
						} finally {
							isLoop = false;	
						}
					}
				} catch (IOException e) {
					e.printStackTrace();
					isNetworkConnected = false;
					isLoop = false;
				}
			}
		}.start();

		// Blocks the caller, polling once per second, so the result is seen up to 1 s after the
		// worker finishes; HttpUtil's timeouts bound the fetch.
		while ( isLoop ) {
			Thread.sleep(1000);
		}
		
		if (null != mHashMap) {
			
			// Example: installed versionCode 11 and server version 12 returns true; 11 or lower
			// returns false. A missing or non-numeric version throws NumberFormatException, which
			// checkUpdate catches and prints.
			serviceCode = Integer.valueOf(mHashMap.get("version"));
			// 版本判断
			if (serviceCode > versionCode) {
				return true;
			}
			
		} else if( !isNetworkConnected ){
			Toast.makeText(mContext, "网络连接错误，请检查您的手机是否打开了上网功能！", Toast.LENGTH_SHORT).show();
		}
		
		return false;
	}

	/**
	 * 获取软件版本号
	 */
	private int getVersionCode(Context context) {
		// Stays 0 if the lookup fails, so any positive server version then counts as newer.
		int versionCode = 0;
		
		try {
			// 获取软件版本号
			versionCode = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		
		return versionCode;
	}
	
	/**
	 * 显示软件更新对话框
	 */
	private void showNoticeDialog() {
		
		// 构造对话框
		AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
		builder.setTitle("软件更新");
		builder.setMessage("软件有新版本，要更新吗？建议在WiFi连接下更新。");
		
		// 更新
		builder.setPositiveButton("立即更新", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				// 显示下载对话框
				showDownloadDialog();
			}
		});
		// 稍后更新
		builder.setNegativeButton("稍后再说", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		Dialog noticeDialog = builder.create();
		noticeDialog.show();
	}

	/**
	 * 显示软件下载对话框
	 */
	@SuppressLint("InflateParams")
	private void showDownloadDialog() {
		// 构造软件下载对话框
		AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
		builder.setTitle("正在更新");
		// 给下载对话框增加进度条
		
		final LayoutInflater inflater = LayoutInflater.from(mContext);
		View v = inflater.inflate(R.layout.update_progress, null);
		mUpdateProgressBar = (ProgressBar) v.findViewById(R.id.update_progressBar);
		builder.setView(v);
		// 取消更新
		builder.setNegativeButton("取消更新", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// Cancelling only sets a flag; the loop checks it after each written chunk and
				// stops without posting success, leaving the partial file in place.
				dialog.dismiss();
				// 设置取消状态
				cancelUpdate = true;
			}
		});
		
		mDownloadDialog = builder.create();
		mDownloadDialog.show();
		// 下载文件
		downloadApk();
	}

	/**
	 * 下载apk文件
	 */
	private void downloadApk() {
		// 启动新线程下载软件
		new DownloadApkThread().start();
	}

	/**
	 * 下载文件线程
	 */
	public class DownloadApkThread extends Thread {
		/**
		 * Does nothing unless external storage is mounted; either way the finally block dismisses
		 * the download dialog.
		 */
		public void run() {
			try {

				// 判断SD卡是否存在，并且是否具有读写权限
				if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
					// 获得存储卡的路径
					String sdPath = "" + Environment.getExternalStorageDirectory();
					mSavePath = sdPath + "/download";
					
					// 创建连接
					URL url = new URL(mHashMap.get("url"));
					HttpURLConnection conn = (HttpURLConnection) url.openConnection();
					conn.connect();
					
					// 获取文件大小
					int fileSize = conn.getContentLength();
					
					// 获取输入流
					InputStream inStream = conn.getInputStream();
					
					File file = new File(mSavePath);
					if ( !file.exists() ) {
						file.mkdir();
					}
					
					// Only the last path component of the name value is used, so the file lands
					// directly in the download folder; installApk rebuilds the same path.
					File apkFile = new File(mSavePath, new File(mHashMap.get("name")).getName());
					
					FileOutputStream fileOutputStream = new FileOutputStream(apkFile);
					
					int count = 0;
					byte[] b = new byte[1024];
					while (true) {
						// Progress is recomputed for each read of up to 1024 bytes: 512000 of
						// 1024000 bytes gives 50. If the length is unknown, getContentLength
						// returns -1 and progress turns negative.
						int numRead = inStream.read(b);
						
						// The last read returns -1, which must not count against the bytes received.
						count += Math.max(numRead, 0);
						// 更新进度条
						progress = (int) (((float) count / fileSize) * 100);
						// 更新进度
						mHandler.sendEmptyMessage(DOWNLOAD_ING);
						
						// A read of -1 ends the stream and posts DOWNLOAD_SUCCESS; a cancel break
						// posts nothing.
						if ( numRead <= 0 ) {
							// 下载完成，通知安装
							mHandler.sendEmptyMessage(DOWNLOAD_SUCCESS);
							break;
						}
						fileOutputStream.write(b, 0, numRead);
						
						// 取消下载
						if ( cancelUpdate ) {
							break;
						}
					}
					fileOutputStream.close();
					inStream.close();
					conn.disconnect();
				}
			} catch (Exception e) {
				// Any exception in the download posts DOWNLOAD_FAIL, shown as a toast by the
				// handler.
				mHandler.sendEmptyMessage(DOWNLOAD_FAIL);
			} finally {
				// 取消下载对话框显示
				mDownloadDialog.dismiss();
			}
		}
	}
	
	/**
	 * 安装APK文件
	 */
	private static void installApk() {
		// Runs on the handler's thread after DOWNLOAD_SUCCESS; a missing file or failed signature
		// check returns without telling the user.
		File apkfile = new File(mSavePath, new File(mHashMap.get("name")).getName());
		
		if ( !apkfile.exists() || !isSignedLikeInstalled(apkfile) ) {
			return;
		}
		
		MotorGPS myContext = (MotorGPS)mContext;
		// mDecrypt is created by loadurl during onCreate, before the user can accept an update;
		// the marker file is overwritten with gStrUpdated before the installer starts.
		String filename = myContext.mDecrypt.get_encrypt_done_filename();
		
		File recoveryFile = new File(filename);
		if ( !recoveryFile.exists() ) {
			try {
				recoveryFile.createNewFile();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		
		myContext.writerTxt(filename, myContext.gStrUpdated);   
		
		Intent i = new Intent(Intent.ACTION_VIEW);
		i.setDataAndType(Uri.parse("file://" + apkfile.toString()), "application/vnd.android.package-archive");
		mContext.startActivity(i);
    }

	/**
	 * Accepts the file only if it parses as a package with this app's name and at least one
	 * signature, and its signature array equals the installed app's in content and order; every
	 * lookup failure returns false.
	 */
	private static boolean isSignedLikeInstalled(File apkfile) {
		PackageManager pm = mContext.getPackageManager();
		PackageInfo archive = pm.getPackageArchiveInfo(apkfile.getPath(), PackageManager.GET_SIGNATURES);
		if ( archive == null || archive.signatures == null || archive.signatures.length == 0
				|| !mContext.getPackageName().equals(archive.packageName) ) {
			return false;
		}
		try {
			PackageInfo installed = pm.getPackageInfo(mContext.getPackageName(), PackageManager.GET_SIGNATURES);
			return installed.signatures != null && Arrays.equals(installed.signatures, archive.signatures);
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}
	
	public	static	class	MyHandler extends Handler {

		WeakReference<MotorGPS> mActivity;	
		
		MyHandler(MotorGPS context) {

			mActivity = new WeakReference<MotorGPS>(context);
		}
		
		@Override
		public void handleMessage(Message msg) {
			
			// Each case relies on the static bar, progress and context set by showDownloadDialog,
			// the download thread and the constructor; unknown codes are ignored.
			switch (msg.what) {
			case DOWNLOAD_ING:
				/* 设置进度条位置 */
				mUpdateProgressBar.setProgress(progress);
				break;
			case DOWNLOAD_SUCCESS:	    		    
				/* 安装文件 */
				installApk();
				break;	    			
			case DOWNLOAD_FAIL:
				/* 下载失败 */
				Toast.makeText(mContext, "文件下载失败！", Toast.LENGTH_LONG).show();
				break;
			default:
				break;
			}
		}
	};
}
