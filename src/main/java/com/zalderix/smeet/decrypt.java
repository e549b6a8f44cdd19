/*
 * Copies the bundled "output" asset tree into the app's files directory on a worker thread and
 * XORs files ending in hex, jav or cfg, saving them as html, js and css. Each copied file advances
 * a progress dialog. When the copy ends, a done marker is written and a Handler gets "decrypted"
 * or "failed", which loads the page or offers a retry. The static context, dialog and counter are
 * shared, so the constructor must run before any other call, and decrypt_files() must create the
 * dialog before the worker updates it.
 */
package com.zalderix.smeet;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.AssetManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;

class decrypt
{
	private final String TAG = decrypt.class.getSimpleName();
	private final boolean bInDebug = false;

	private static MotorGPS mContext = null;

	private static int nDecryptedFiles = 0;
	private final int nTotalFiles = 300;

	private static ProgressDialog mInitDialog;

	decrypt(MotorGPS context)
	{	mContext = context;	}

	public Context get_context()
	{	return mContext;	}

	public String get_encrypt_done_filename()
	{	return mContext.getFilesDir()+"/"+"done.txt";	}

	/**
	 * The copy counts as current only if the marker exists, is non-empty, differs
	 * case-insensitively from mContext.gStrUpdated, and output/index.html exists; a missing item
	 * means the assets are copied again.
	 */
	public boolean bIsDecrypted()
	{
		String strFilename = get_encrypt_done_filename();
		File file = new File(strFilename);
		if (file.exists() == false)
			return false;

		// 读取文件内容
		String doneContent = mContext.readTxt(strFilename);
		if (doneContent.length() == 0)
			return false;

		if (doneContent.equalsIgnoreCase(mContext.gStrUpdated) == true)
			return false;

		String indexFilename = get_context().getFilesDir() + "/output/index.html";
		File indexFile = new File(indexFilename);
		if (indexFile.exists() == false)
			return false;

		return true;
	}

	public String get_file_type(File file)
	{
		if (file.exists() == false)		return "";

		String filename = file.getName();
		return get_file_type(filename);
	}

	/**
	 * Takes the text after the last dot: "a.b.hex" gives "hex", and a name with no dot gives "".
	 */
	public String get_file_type(String filename)
	{
		final String delim = ".";
		int pos = filename.lastIndexOf(delim);
		if (pos < 0)
			return "";
		String filetype = filename.substring(pos + 1);

		return filetype;
	}

	/**
	 * XOR with a key that depends only on the position, so running it again on the result gives
	 * back the input. Position i picks its formula by i%17, and the byte cast keeps the low 8
	 * bits: i=0 gives 0*2+3=3, and i=17 gives (byte)(17*2+3)=37.
	 */
	public void encrypt(byte[] buffer, int len)
	{
		for (int i=0; i<len; i++)
		{
			byte b = buffer[i];
			byte at = (byte)i;
			switch(i%17)
			{
				case 0:
					at = (byte)(at*2+3);
					break;
				case 1:
					at = (byte)(at*4+8);
					break;
				case 2:
					at = (byte)(at*3+5);
					break;
				case 3:
					at = (byte)(at*5+4);
					break;
				case 4:
					at = (byte)(at*7+9);
					break;
				case 5:
					at = (byte)(at*8+2);
					break;
				case 6:
					at = (byte)(at*6+1);
					break;
				case 7:
					at = (byte)(at*9+6);
					break;
				case 8:
					at = (byte)(at*7+7);
					break;
				case 9:
					at = (byte)(at*3+8);
					break;
				case 10:
					at = (byte)(at*5+9);
					break;
				case 11:
					at = (byte)(at*2+6);
					break;
				case 12:
					at = (byte)(at*6+4);
					break;
				case 13:
					at = (byte)(at*4+5);
					break;
				case 14:
					at = (byte)(at*3+2);
					break;
				case 15:
					at = (byte)(at*7+3);
					break;
				case 16:
					at = (byte)(at*2+7);
					break;
				default:
					at = (byte)(at*9+1);
					break;
			}
			b = (byte)(b ^ at);

			buffer[i] = b;
		}
	}

	/**
	 * The counter is reset here because the retry dialog calls this again and progress must start
	 * from zero.
	 */
	public void decrypt_files()
	{
		mInitDialog = new ProgressDialog(get_context());
		mInitDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);	// 设置进度条的形式为水平进度条
		mInitDialog.setTitle("提示");
		mInitDialog.setMessage("正在初始化应用程序，请勿退出");
		mInitDialog.setProgress(100);
		mInitDialog.show();
		nDecryptedFiles = 0;

		// The Handler is created on the calling thread, so its replies run there while the copying
		// runs on the new thread.
		Thread workerThread = new Thread(new MyTask(new MyHandler(mContext)));
		workerThread.start();
	}

	public static class MyHandler extends Handler
	{
		WeakReference<MotorGPS> mActivity;

		MyHandler(MotorGPS activity)
		{	mActivity = new WeakReference<MotorGPS>(activity);	}

		/**
		 * Either reply closes the progress dialog, then the page loads on "decrypted" and a retry
		 * is offered on anything else.
		 */
		@Override
		public void handleMessage(Message msg)
		{
			MotorGPS gps = mActivity.get();
			// The activity is gone, e.g. destroyed on rotation while the worker was copying.
			if (gps == null)
				return;
			Bundle data = msg.getData();
			String message = data.getString("message");

			// Either reply closes the progress dialog; any reply other than "decrypted" offers a retry.
			mInitDialog.dismiss();
			if (message.equalsIgnoreCase("decrypted"))
			{
				gps.loadurl();
			}
			else
				gps.showDecryptFailedDialog();
		}
	}

	public class MyTask implements Runnable
	{
		Handler handler;

		public MyTask(Handler handler)
		{	this.handler = handler;	}

		@Override
		public void run()
		{
			// The marker is written only after every asset is copied, so an IOException part way
			// through leaves no marker and bIsDecrypted() stays false.
			try
			{
				copyAssetDirToFiles(get_context(), "output");

				String strFilename = get_encrypt_done_filename();
				File file = new File(strFilename);
				if (file.exists() == false)
					file.createNewFile();
				mContext.writerTxt(strFilename, "decrypted done");

				Message result = prepareMessage("decrypted");
				handler.sendMessage(result);
			}
			catch (IOException e)
			{
				e.printStackTrace();
				Message result = prepareMessage("failed");
				handler.sendMessage(result);
			}
		}

		private Message prepareMessage(String messageText)
		{
			Message result = handler.obtainMessage();
			Bundle data = new Bundle();

			data.putString("message", messageText);
			result.setData(data);

			return result;
		}
	}

	/**
	 * "确定" runs the whole copy again, and "取消" ends the process.
	 */
	void showDecryptFailedDialog()
	{
		new AlertDialog.Builder(mContext).setTitle("错误").setMessage("应用初始化失败，点击确定再次尝试，点击取消退出应用程序").setPositiveButton("确定", new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				decrypt_files();
			}
		}).setNegativeButton("取消", new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				System.exit(0);
			}
		}).create().show();
	}

	/**
	 * mkdir creates only the last level, which works because the recursion creates each parent
	 * before its children. An entry whose list is empty is treated as a file.
	 */
	public void copyAssetDirToFiles(Context context, String dirname) throws IOException
	{
		File dir = new File(context.getFilesDir() + "/" + dirname);
		dir.mkdir();

		AssetManager assetManager = context.getAssets();
		String[] children = assetManager.list(dirname);
		for (String child : children)
		{
			child = dirname + '/' + child;
			String[] grandChildren = assetManager.list(child);
			if (0 == grandChildren.length)
				copyAssetFileToFiles(context, child);
			else
				copyAssetDirToFiles(context, child);
		}
	}

	public void copyAssetFileToFiles(Context context, String filename) throws IOException
	{
		String type = get_file_type(filename);
		if (type.equalsIgnoreCase("hex") || type.equalsIgnoreCase("jav") || type.equalsIgnoreCase("cfg"))
				decrypt_files(context, filename, type, true);
		else	decrypt_files(context, filename, type, false);

		nDecryptedFiles++;
		// The count is static and reset by each decrypt_files(). Example: 150 files gives 150*100/300 = 50.
		mInitDialog.setProgress(nDecryptedFiles*100/nTotalFiles);	// 设置当前进度
	}

	/**
	 * The buffer size comes from available(), and readFully then requires that many bytes.
	 */
	public void decrypt_files(Context context, String filename, String type, boolean bDecrypt) throws IOException
	{
		InputStream is = context.getAssets().open(filename);
		int len = is.available();
		byte[] buffer = new byte[len];
		// read may return fewer bytes than asked; readFully reads them all or throws
		try
		{	new DataInputStream(is).readFully(buffer);	}
		finally
		{	is.close();	}

		// The output path mirrors the asset path, so output/a.hex becomes filesDir/output/a.hex
		// before any renaming.
		String file_output = context.getFilesDir() + "/" + filename;
		if (bDecrypt)
		{
			encrypt(buffer, len);

			// The last dot in the full path marks the extension, so filesDir/output/a.hex becomes
			// filesDir/output/a.html.
			int pos = file_output.lastIndexOf(".");
			String strFilename = file_output.substring(0, pos);
			if (type.equalsIgnoreCase("hex"))	// 解密后是html文件
				file_output = strFilename + ".html";
			else if (type.equalsIgnoreCase("jav"))	// 解密后是js文件
				file_output = strFilename + ".js";
			else if (type.equalsIgnoreCase("cfg"))	// 解密后是css文件
				file_output = strFilename + ".css";
			else	file_output = strFilename+"." + type;
		}

		File of = new File(file_output);
		of.createNewFile();
		FileOutputStream os = new FileOutputStream(of);
		try
		{	os.write(buffer);	}
		finally
		{	os.close();	}
	}
}
