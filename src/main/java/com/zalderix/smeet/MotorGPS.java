/*
 * Main Cordova activity: on creation it records the start time, initializes Cordova, requests a
 * launcher shortcut on first run, waits for UpdateManager's version check, then either loads the
 * decrypted web app from private storage or starts decryption. It also offers public helpers. One
 * is a Bluetooth readiness check that returns a status message and can prompt the user to turn
 * Bluetooth on. The others are whole-file text read and write, which UpdateManager uses to write a
 * marker before installing. mSmartBike receives BT_Init once Bluetooth is enabled and onDestroy
 * when the activity ends.
 */
package com.zalderix.smeet;

import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;

import org.apache.cordova.CordovaActivity;

public class MotorGPS extends CordovaActivity
{
	/**
	 * Request code for the enable-Bluetooth prompt; onActivityResult matches it before calling
	 * BT_Init.
	 */
	private final int REQUEST_ENABLE_BT  = 1111;    //用于打开系统蓝牙
	/**
	 * True while the enable-Bluetooth dialog is showing, so repeated check_bt_status calls do not
	 * stack dialogs; either button clears it.
	 */
	private boolean  gbAlertDialogShown  = false;
	private static final boolean bInDebug= false;
	
	/**
	 * Last Bluetooth status message returned by check_bt_status; it starts empty and
	 * onActivityResult empties it again after Bluetooth is enabled.
	 */
	public	String        gStrBTText     = "";
	/**
	 * UpdateManager.installApk writes this text into the decrypt helper's done-file before
	 * launching the installer.
	 */
	public	String        gStrUpdated    = "updated";
	
	public  bluetooth     mSmartBike     = null;
	public	decrypt       mDecrypt       = null;
	
	/**
	 * Static, so get_time reports the time taken at the latest onCreate, before Cordova
	 * initialization.
	 */
	public	static	long  mTime          = 0;

	private BluetoothAdapter mBluetoothAdapter = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {

    	mTime = System.currentTimeMillis();
        super.onCreate(savedInstanceState);
        super.init();
        // Must follow super.init(); it returns only after UpdateManager's version check ends, so
        // no page loads before that.
        init_web();

        this.loadurl();
    }
   
    public void loadurl() {
    	
    	// Created lazily so repeated loadurl calls reuse one decrypt helper.
    	if ( mDecrypt == null ) {
    		mDecrypt = new decrypt(this);
    	}
    	
    	// Loads index.html from the app's private files directory through Cordova's loadUrl(url,
    	// time) overload with 5000 ms; otherwise decryption is started and no page is loaded here.
    	if ( mDecrypt.bIsDecrypted() ) {
    		super.loadUrl("file://" + this.getFilesDir()+ "/output/index.html", 5000);
    	} else {
    		mDecrypt.decrypt_files();
    	}
    }
    
    public void showDecryptFailedDialog() {
    	
    	if ( mDecrypt != null ) {
    		mDecrypt.showDecryptFailedDialog();
    	}
    }
    
	public long get_time() {

	    return mTime;
	}
    
    public void init_web() {
    	/* 首次启动添加快捷方式 */
		createShortcut();

		UpdateManager updateManager = new UpdateManager(this);
		updateManager.checkUpdate(true);  	
    }
	
	private void createShortcut(){

		// 读取SharedPreferences中需要的数据   
	    // 使用getSharedPreferences(String name, int mode)方法，第一个参数为SharedPreferences相应文件的名字，第二参数为读写方式   
	    SharedPreferences setting = getSharedPreferences("silent.preferences", MODE_PRIVATE);   
	    
		// FIRST_START defaults to true, so a missing preference counts as first launch; it is set
		// false right after the broadcast, so the shortcut is requested once until app data is
		// cleared.
		boolean bFirstStart = setting.getBoolean("FIRST_START", true);
	    /* 非首次加载不添加快捷方式 */
	    if (bFirstStart) {

			Intent shortcut = new Intent("com.android.launcher.action.INSTALL_SHORTCUT");
			// 快捷方式名称
			shortcut.putExtra(Intent.EXTRA_SHORTCUT_NAME, getString(R.string.app_name));
			shortcut.putExtra("duplicate", false); // 不允许重复创建
			
			ComponentName comp = new ComponentName(this.getPackageName(), "." + this.getLocalClassName());
			
			shortcut.putExtra(Intent.EXTRA_SHORTCUT_INTENT, new Intent(Intent.ACTION_MAIN).setComponent(comp));
	
			// 快捷方式图标
			Intent.ShortcutIconResource icon = Intent.ShortcutIconResource.fromContext(this, R.drawable.icon);
			shortcut.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, icon);
			sendBroadcast(shortcut);
			
			// 使用setting.edit()方法来获得SharedPreanferences的Editor来进行编辑   
            SharedPreferences.Editor firstStart = setting.edit();   
            firstStart.putBoolean("FIRST_START", false);   
            // 提交更改   
            firstStart.commit();   			
	    }
	}

    @Override
    protected synchronized void onStart() {
        super.onStart();
    }
    
    @Override
    public synchronized void onResume() {
        super.onResume();
    }
    
    @Override
    public synchronized void onPause() {
        super.onPause();
    }
    
    @Override
    public void onStop() {
        super.onStop();
    }
    
    @Override
    public void onDestroy()  {

        // Both are null-checked because check_bt_status may never have run and mSmartBike may
        // never have been set; cleanup happens before Cordova tears down the activity.
        if ( mSmartBike != null ) {
        	mSmartBike.onDestroy();
        }
   
        if( mBluetoothAdapter != null ) {
        	mBluetoothAdapter.cancelDiscovery();
        }
          
        super.onDestroy();
    }
    
	/**
	 * Checks in order: an adapter exists, Android is API 18 (4.3) or later, BLE is supported,
	 * Bluetooth is on. The first failing check sets gStrBTText, toasts it and returns it. If
	 * Bluetooth is off, it only offers an enable dialog and returns the message, so callers see a
	 * non-empty string until onActivityResult clears it.
	 */
	public	String  check_bt_status() {

		mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		
		// 检查设备是否支持蓝牙 
		if ( null == mBluetoothAdapter ) { 
			gStrBTText = "您的手机不支持蓝牙！";
			Toast.makeText(this,gStrBTText,Toast.LENGTH_LONG).show();
			return gStrBTText;
		}
		
		// 检查系统版本是否支持BluetoothLE
		if ( Build.VERSION.SDK_INT <= Build.VERSION_CODES.JELLY_BEAN_MR1 ) {
			gStrBTText = "您的手机安卓系统版本过低，请升级至安卓4.3及以上。";
			Toast.makeText(this,gStrBTText,Toast.LENGTH_LONG).show();
			
			return gStrBTText;
		}
		
		// 检查操作系统是否支持BluetoothLE 
		if ( !this.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE) ) {
			gStrBTText = "您的手机不支持蓝牙4.0，请升级您的手机硬件";
			Toast.makeText(this,gStrBTText,Toast.LENGTH_SHORT).show();
			return gStrBTText;
		}
		
	    // 检查Blueboth是否开启 
		if ( !mBluetoothAdapter.isEnabled() ) {
			
			gStrBTText = "您的系统蓝牙服务还未启动，请到系统菜单里打开蓝牙服务";

			if ( false == gbAlertDialogShown ) {
				gbAlertDialogShown = true;
				new AlertDialog.Builder(this)
				.setTitle("错误")
				.setMessage("您的系统蓝牙服务还未启动，点击确定打开系统蓝牙服务")
				.setPositiveButton("确定", new DialogInterface.OnClickListener() {
					
					public void onClick(DialogInterface dialog, int which) {
	
						Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
						
						startActivityForResult(enableBtIntent, REQUEST_ENABLE_BT);
						gbAlertDialogShown = false;
						
					} 
				}).setNegativeButton("取消", new DialogInterface.OnClickListener() {
					
					public void onClick(DialogInterface dialog, int which) {
						gbAlertDialogShown = false;
					} 
				}).create().show();
			}
		}
		
		return gStrBTText;
	}
	
	//当开启蓝牙的Activity执行完毕，返回RESULT_CANCELED（0）如果蓝牙开启成功，返回的是RESULT_OK（-1）
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
	
		//用户选择开启Bluetooth蓝牙 
		if ( RESULT_CANCELED == resultCode ) { 
			
		} else if ( REQUEST_ENABLE_BT == requestCode ) {
			
			// Reached only for a non-cancelled result of the enable request; mSmartBike must
			// already be set, as it is called without a null check.
			gStrBTText = "";
			mSmartBike.BT_Init();
		}
	}
	
	
	/**
	 * Replaces the whole file with the string, creating it if needed; FileWriter without append
	 * truncates, so the empty write changes nothing. Errors are printed and swallowed.
	 */
	public	void	writerTxt(String strFilename, String string) { 
		
	    try { 
	    	File file = new File(strFilename); 
	      
	    	if ( !file.exists() ) { 
	    		file.createNewFile(); 
	    	} 
	      
	    	FileWriter fwrite = new FileWriter(file); 
	    	fwrite.write("");
	    	fwrite.write(string); 
	    	fwrite.close(); 
	    } catch (Exception e) { 
	    	e.printStackTrace(); 
		}
	} 
	
	/**
	 * Joins lines with their line breaks removed, so "a\nb" reads back as "ab"; a missing or
	 * unreadable file yields an empty string, since strData is set only after the loop ends.
	 */
	public	String	readTxt(String strFilename) {
		
		BufferedReader br;
		String	strData = "";

		try {
			br = new BufferedReader(new FileReader(strFilename));
			StringBuffer buffer = new StringBuffer();
			
			while (true) {
			    String line = br.readLine();
			    if (line == null)
			        break;
			    buffer.append(line);
			}
			strData = buffer.toString();
 
			br.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		return strData;
	}

}
