/*
 * Bridges a Bluetooth bike library to mBTPlugin: BT_Init builds the delegates, binds a
 * SmartBikeServerConnection and starts a foreground server. Once the connection reports a
 * SmartBikeManager, scans and device lookups go through that manager. Bikes the manager returns
 * come back through SmartBikeManagerDelegate, which caches them by identifier, reconnects or pairs
 * them from stored keys or passwords, and attaches SmartBikeDelegate. SmartBikeDelegate turns each
 * device event into plain codes and forwards it to mBTPlugin when one is registered. set_context
 * must be called before BT_Init, and BT_Init may be called again because it only creates what is
 * still missing.
 */
package com.zalderix.smeet;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;

import com.zalderix.bluetooth.blue_guard.BlueGuard;
import com.zalderix.bluetooth.server.BluxSsServer;
import com.zalderix.bluetooth.smart_bike.SmartBike;
import com.zalderix.bluetooth.smart_bike.SmartBikeManager;
import com.zalderix.bluetooth.smart_bike.SmartBikeServerConnection;

import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;

import org.apache.cordova.CordovaInterface;

class bluetooth {
	private Context mContext=null;
    private final String TAG = "bluetooth";
	private final boolean bInDebug = false;
	private boolean mServerInitialized=false;
	
	/**
	 * One player per alert sound; all six are created together in BT_Init and chosen by index in
	 * playAudio and stopAudio.
	 */
	private MediaPlayer mAudioAlarm=null;				//The alarm
	private MediaPlayer mAudioBatteryLow=null;
	private MediaPlayer mAudioBrakeFault=null;
	private MediaPlayer mAudioMixedFault=null;
	private MediaPlayer mAudioHallFault=null;
	private MediaPlayer mAudioHandleBarFault=null;
	/**
	 * Holds the status text from the last BT_Init; a non-empty value means setup was skipped.
	 */
	private String gStrBTText = "";
	
	public  bt 	mBTPlugin = null;
	/**
	 * Cached bikes keyed by identifier; entries are added when the manager returns a bike and
	 * removed by getSmartBike when a stored bike's identifier no longer matches its key.
	 */
	public	HashMap<String, SmartBike> mHashMapSmartBike=null;
	/**
	 * Connection keys by identifier, tried before passwords when a returned bike is not connected.
	 */
	public	HashMap<String, String> mHashMapKey=null;
	public	HashMap<String, String> mHashMapPassword=null;	
	/**
	 * Mode per identifier taken from the first scan result that reports it, then copied onto each
	 * bike as it is returned.
	 */
	public	HashMap<String, Integer> mHashMapDeviceMode=null;	
	
	private SmartBikeServerConnection mConnection=null;
	/**
	 * Stays null until the server connection reports a manager, so getSmartBike and btSearch can
	 * do nothing useful before then.
	 */
	private SmartBikeManager mSmartBikeManager = null;
	private ServerConnectionDelegate mConnectionDelegate=null;
	private SmartBikeManagerDelegate mSmartBikeManagerDelegate=null;
	private SmartBikeDelegate mSmartBikeDelegate=null;
	
	public void set_context(Context context) {
		this.mContext = context;
	}
	
	public void reg_bt_plugin(bt btInstance) {
		mBTPlugin=btInstance;
	}
	
	  /**
	   * Builds a notification whose tap opens MotorGPS and hands it to the server before the
	   * server is started.
	   */
	  private void start_server() {
		  Notification.Builder notificationBuilder = new Notification.Builder(mContext);
		  notificationBuilder.setSmallIcon(R.drawable.icon);
		  notificationBuilder.setTicker("蓝牙服务");
		  notificationBuilder.setContentTitle("蓝牙服务");
		  notificationBuilder.setContentText("蓝牙服务运行中...");
		  Notification notification = notificationBuilder.build();
		  Intent settingViewIntent = new Intent();
		  settingViewIntent.setClass(mContext, MotorGPS.class);
		  notification.contentIntent = PendingIntent.getActivity(mContext, 0, settingViewIntent, 0);
		  BluxSsServer.sharedInstance().setForeGroundNotification(notification);
		  BluxSsServer.sharedInstance().start(mContext);
	  }
  
	  public MotorGPS get_gps()
	    {
	        // Throws ClassCastException unless the context given to set_context is a MotorGPS.
	        return (MotorGPS)mContext;
	    }
	  
    public void BT_Init() {
    	// A non-empty status text means Bluetooth cannot be used, so nothing is set up; a later
    	// call checks again.
    	gStrBTText = get_gps().check_bt_status();
    	if (gStrBTText.length()>0) {
    		return;
    	}
    	
    	// Each part is created only when missing, so a repeated call reuses what already exists.
    	if (null==mConnectionDelegate) {
     		mConnectionDelegate = new ServerConnectionDelegate();
    	}
    	
    	if (null==mSmartBikeManagerDelegate) {
    		mSmartBikeManagerDelegate = new SmartBikeManagerDelegate();
    	}
    	
    	if (null==mSmartBikeDelegate) {
    		mSmartBikeDelegate = new SmartBikeDelegate();
    	}
    	
    	// The delegate is assigned before connect so the connection's callback reaches
    	// ServerConnectionDelegate.
    	if (null==mConnection) {
    		mConnection = new SmartBikeServerConnection();
    		mConnection.delegate = mConnectionDelegate;
    		mConnection.connect(mContext);
    	}
    	
    	// The four maps are created together, so checking one of them covers all four.
    	if (null==mHashMapSmartBike) {
    		mHashMapSmartBike = new HashMap<String, SmartBike>();
    		mHashMapKey = new HashMap<String, String>();
    		mHashMapPassword = new HashMap<String, String>();
    		mHashMapDeviceMode = new HashMap<String, Integer>();
    	}
 		
    	// Testing one player stands for all six because they are created together;
    	// MediaPlayer.create returns null when it fails, which is why playAudio checks each
    	// player.
    	if (null==mAudioHallFault) {
    		mAudioAlarm = MediaPlayer.create(mContext, R.raw.alarm);
    		mAudioBatteryLow = MediaPlayer.create(mContext, R.raw.batterylow);
    		mAudioBrakeFault = MediaPlayer.create(mContext, R.raw.brakefault);
    		mAudioMixedFault = MediaPlayer.create(mContext, R.raw.mixedfault);
    		mAudioHallFault = MediaPlayer.create(mContext, R.raw.hallfault);
    		mAudioHandleBarFault = MediaPlayer.create(mContext, R.raw.handlebarfault);
    	}
    	
    	// The flag keeps the foreground server from being started a second time.
    	if (!mServerInitialized) {
    		mServerInitialized = true;
    	    start_server();
    	}    	
   }
    
    /**
     * Indexes select sounds as 11 alarm, 10 battery low, 2 brake, 5 mixed, 3 hall and 1 handlebar;
     * any other index, such as 4, plays nothing.
     */
    public void playAudio(int nAudioIndex) {
		if  (11 == nAudioIndex) {
			if (mAudioAlarm != null)
				mAudioAlarm.start();
		} else if (10 == nAudioIndex) {
			if (mAudioBatteryLow != null)
				mAudioBatteryLow.start();
		} else if (2 == nAudioIndex) {
			if (mAudioBrakeFault != null)
				mAudioBrakeFault.start();
		} else if (5 == nAudioIndex) {
			if (mAudioMixedFault != null)
				mAudioMixedFault.start();
		} else if (3 == nAudioIndex) {
			if (mAudioHallFault != null)
				mAudioHallFault.start();
		} else if (1 == nAudioIndex) {
			if (mAudioHandleBarFault != null)
				mAudioHandleBarFault.start();
		}
    }
    
    /**
     * A stopped MediaPlayer cannot start again until it is prepared, so it is prepared right after
     * stop; errors from prepare are only printed.
     */
    public void stopAudioSafe(MediaPlayer mp) {
   	 if (mp != null) {
   		 mp.stop();
   		 try {
   			 mp.prepare();
   		 } catch (IllegalStateException e) {
   			 e.printStackTrace();
   		 } catch (IOException e) {
   			 e.printStackTrace();
   		 }
   	 }
   }
    
    /**
     * Uses the same index-to-sound mapping as playAudio.
     */
    public void stopAudio(int nAudioIndex) {
    	if  (11 == nAudioIndex) {
    		stopAudioSafe(mAudioAlarm);
		} else if (10 == nAudioIndex) {
			stopAudioSafe(mAudioBatteryLow);
		} else if (2 == nAudioIndex) {
			stopAudioSafe(mAudioBrakeFault);
		} else if (5 == nAudioIndex) {
			stopAudioSafe(mAudioMixedFault);
		} else if (3 == nAudioIndex) {
			stopAudioSafe(mAudioHallFault);
		} else if (1 == nAudioIndex) {
			stopAudioSafe(mAudioHandleBarFault);
		}
    }
    
	/**
	 * Disconnects from the bike server, releases every player that was created, and stops the
	 * foreground server.
	 */
	public void onDestroy() {
		if (null != mConnection) {
			mConnection.disconnect();		
		}
		for (MediaPlayer mp : new MediaPlayer[] { mAudioAlarm, mAudioBatteryLow, mAudioBrakeFault, mAudioMixedFault, mAudioHallFault, mAudioHandleBarFault }) {
			if (mp != null)
				mp.release();
		}
		
	    BluxSsServer.sharedInstance().stop();
	}
	
	
	/**
	 * Maps guard states to codes ARMED 1, STOPPED 2, STARTED 3, RUNNING 4 and SILENCE 5; any other
	 * value, null included, gives 0.
	 */
	public static int convert_state(BlueGuard.State state) {
		return  state == BlueGuard.State.ARMED ? 1 :
		state == BlueGuard.State.STOPPED ? 2 :
		state == BlueGuard.State.STARTED ? 3 :
		state == BlueGuard.State.RUNNING ? 4 :
		state == BlueGuard.State.SILENCE ? 5 : 0;
	}	
	
	/**
	 * Normalizes a device name so callers never get null: null and "" both give "", and any other
	 * value is returned unchanged.
	 */
	public static String getName(String name_orig) {
		String name;
	
		if (null==name_orig) {
			name = "";
		}else if (name_orig.length()==0) {
			name = "";
		} else {
			name = name_orig;
		}

		return name;
	}
		
	/**
	 * Returns a cached bike only when the key is non-empty, the maps and manager exist, and the
	 * cached bike still reports that identifier; otherwise it returns null.
	 */
	public SmartBike getSmartBike(String key) {
		SmartBike bg;
		
		if (key.length() ==0)
			return null;
		
		if (null==mHashMapSmartBike) {
			return null;
		} 
		
		if (null==mSmartBikeManager) {
			return null;
		} 
		
		// For an uncached key it asks the manager for the device and returns null now; a bike
		// later handed to smartBikeManagerGotSmartBike is cached, so a later call can find it.
		if (mHashMapSmartBike.containsKey(key)==false) {
			mSmartBikeManager.getDevice(key);
			return null;
		}
		
		bg = mHashMapSmartBike.get(key);
		// A stale entry whose identifier differs from its key is dropped and requested again.
		if (false==bg.identifier().equals(key)) {
			mHashMapSmartBike.remove(key);
			mSmartBikeManager.getDevice(key);
			bg = null;
		}
		
		return bg;
	}
	
	/**
	 * nStart 0 only stops a running scan, while any other value stops it and starts a new one.
	 */
	public void btSearch(int nStart, final CordovaInterface cordova) {
		if (null == mSmartBikeManager) {			
			mBTPlugin.sendPluginToast("蓝牙服务连接失败，请退出应用程序后重新启动。如果反复出现此问题，请到官网下载最新版本。");
			return;
		}
		
		final int start = nStart;
	    // The scan calls run on the Cordova thread pool, so the calling thread does not wait on
	    // them.
	    cordova.getThreadPool().execute(new Runnable() {
            public void run() {
		    		if (mSmartBikeManager.isScanning()) {
		    		    mSmartBikeManager.stopScan();
		    		}
		    		if (start!=0) {
		    		    mSmartBikeManager.scanSmartBike();
		    		}
            	}
		});
	}
	
	public class ServerConnectionDelegate extends SmartBikeServerConnection.Delegate {
	    
		@Override
	    public void smartBikeServerConnected(SmartBikeManager sgMan) {
	    	mSmartBikeManager = sgMan;
			// The manager's delegate and context are set before the getDevice requests below are
			// made.
			mSmartBikeManager.delegate = mSmartBikeManagerDelegate;
	        mSmartBikeManager.setContext(mContext);
	        // Every bike cached before this connection is requested again from the new manager by
	        // its identifier.
	        Iterator iter = mHashMapSmartBike.keySet().iterator();
	        while(iter.hasNext()){
	        	Object key = iter.next();
	        	SmartBike bd = mHashMapSmartBike.get(key);
	        	String identifier = bd.identifier();
	        	mSmartBikeManager.getDevice(identifier);
	        }
	    }
	    @Override
	    public void smartBikeServerDisconnected() {
	    }
	}

	public class SmartBikeManagerDelegate extends SmartBikeManager.Delegate {
		public 	SmartBikeManagerDelegate() {
			
		}
	    @Override
	    public void smartBikeManagerFoundSmartBike(String identifier, String name, int nMode) {
	    	// The first mode seen for an identifier is kept: reports of mode 2 and then 3 keep 2,
	    	// though both reports are still forwarded.
	    	if (mHashMapDeviceMode.containsKey(identifier)==false) {
	    		mHashMapDeviceMode.put(identifier, nMode);
	    	}
	    	if (null!=mBTPlugin) {
	    		// Sends identifier, name and mode as one comma-separated string; for example,
	    		// identifier A1 with a null name and mode 2 gives "A1,,2".
	    		mBTPlugin.update_found(identifier+","+getName(name)+","+Integer.toString(nMode));
	    	}
	    }

	    @Override
	    public void smartBikeManagerGotSmartBike(SmartBike smartBike) {
	    	boolean connected;
	    	int nMode;
	    	String strPassword, strKey;
	    	
	    	String name = getName(smartBike.name());
	    	// The bike gets its delegate and is cached before any state is reported for it.
	    	smartBike.delegate = mSmartBikeDelegate;
	    	mHashMapSmartBike.put(smartBike.identifier(), smartBike);
	    	
	    	// Copies the mode stored from scanning onto the bike when one is known.
	    	if (mHashMapDeviceMode.containsKey(smartBike.identifier())) {
	    		nMode = mHashMapDeviceMode.get(smartBike.identifier());
	    		smartBike.nDeviceMode = nMode;
	    	}
	    	
	    	if (null!=mBTPlugin) {
	    	    connected = smartBike.connected();
	    		// For a connected bike the connection and state are reported, and the name is
	    		// reported only when it is not empty.
	    		if (connected) {
	    			mBTPlugin.update_connected(smartBike.identifier(), name);
	    			mBTPlugin.update_state(smartBike.identifier(), convert_state(smartBike.state()));
	    			if (name.length()>0) {
	    				mBTPlugin.update_name(smartBike.identifier(), name);
	    			}
	    		} else {
	    			strPassword = mHashMapPassword.get(smartBike.identifier());
	    			strKey = mHashMapKey.get(smartBike.identifier());
	    			// A stored key takes precedence: the bike connects with it, and the password
	    			// is used for pairing only when no key is stored.
	    			if (null != strKey && strKey.length() != 0) {
	    				smartBike.setConnectionKey(strKey);
	    			    smartBike.connect();
	    			} else if (null != strPassword && strPassword.length() != 0) {
	    				// The password is a decimal passkey, so "0123" pairs with 123. A
	    				// non-numeric one pairs nothing.
	    				try {
	    					smartBike.pair(Integer.parseInt(strPassword));
	    				} catch (NumberFormatException e) {
	    					e.printStackTrace();
	    				}
	    			}
				}
	    	}
	    }
	}

	public class SmartBikeDelegate extends SmartBike.Delegate {
		public SmartBikeDelegate() {
		}
	    @Override
	    public void blueGuardConnected(BlueGuard smartBike) {
	    	if (null!=mBTPlugin) {
	    		String name = getName(smartBike.name());
	    		mBTPlugin.update_connected(smartBike.identifier(), name);
	    		mBTPlugin.update_state(smartBike.identifier(), convert_state(smartBike.state()));
	    	}
	    }

	    @Override
	    public void blueGuardDisconnected(BlueGuard smartBike, BlueGuard.DisconnectReason reason) {
	    	// 4 is the code for any reason not listed below.
	    	int nReason = 4; 
	        // Reasons map to ERROR_KEY 0, ERROR_PERMISSION 1, CLOSED 2 and LINK_LOST 3.
	        if (BlueGuard.DisconnectReason.ERROR_KEY == reason)
	        	nReason = 0;
	        else if (BlueGuard.DisconnectReason.ERROR_PERMISSION == reason)
	        	nReason = 1;
	        else if (BlueGuard.DisconnectReason.CLOSED == reason)
	        	nReason = 2;
	        else if (BlueGuard.DisconnectReason.LINK_LOST == reason)
	        	nReason = 3;
	        
	        if (null!=mBTPlugin) {
	    		String name = getName(smartBike.name());
	        	mBTPlugin.update_disconnected(smartBike.identifier(), name, nReason);
	        }        
	    }

	    @Override
	    public void blueGuardState(BlueGuard smartBike, BlueGuard.State state) {
	    	if (null!=mBTPlugin) {
	        	mBTPlugin.update_state(smartBike.identifier(), convert_state(state));
	    	}
	    }

	    @Override
	    public void blueGuardRSSI(BlueGuard smartBike, int rssi) {
	    	if (null!=mBTPlugin) {
	        	mBTPlugin.update_rssi(smartBike.identifier(), rssi);
	    	}
	    }

	    @Override
	    public void smartBikeUpdateData(SmartBike smartBike, float temperature, float speedInKmph, float mileageInKm) {
	    	if (null!=mBTPlugin) {
	        	mBTPlugin.update_temperature_speed_miles(smartBike.identifier(), temperature, speedInKmph, mileageInKm);
	    	}
	    }

	    @Override
	    public void smartBikeUpdateBattery(SmartBike smartBike, int energyLevel, float currentInAmpere, int batteryCapacity, int batteryChargeCounter) {
	    	if (null!=mBTPlugin) {
	        	mBTPlugin.update_battery_voltage_capacity(smartBike.identifier(), energyLevel, currentInAmpere, batteryCapacity, batteryChargeCounter);
	    	}
	    }

		@Override
		public void smartBikeUpdateController(SmartBike smartBike,
				int ARS, int gear, boolean speedLimited, boolean cruise) {
			if (null != mBTPlugin) {
				mBTPlugin.update_controller(smartBike.identifier(), ARS, gear, speedLimited, cruise);
			}
		}
		

	    @Override
	    public void blueGuardSerialNumber(BlueGuard smartBike, String sn) {
	    	if (null!=mBTPlugin) {
	        	// Sends the serial number together with the firmware version that BlueGuard
	        	// derives from it.
	        	mBTPlugin.update_serial(smartBike.identifier(), sn, BlueGuard.serialNumberToFirmwareVersion(sn));
	    	}
	    }

	    @Override
	    public void blueGuardPairPasskey(BlueGuard smartBike, String passkey) {
	    	if (null!=mBTPlugin) {
	        	mBTPlugin.update_password(smartBike.identifier(), passkey);
	    	}
	    }

	    @Override
	    public void blueGuardAlarm(BlueGuard smartBike, BlueGuard.Alarm level) {
	    	if (null!=mBTPlugin) {
	    		// Levels map to LOW 1, HIGH 0 and POWER_LEFT_ON 2; any other level also sends 0,
	    		// the same code as HIGH.
	    		switch (level) {
		    		case LOW: {
       			        mBTPlugin.update_alarm(smartBike.identifier(),  1);
		    		}
		    		break;
		    		case HIGH: {
       			        mBTPlugin.update_alarm(smartBike.identifier(),  0);
		    		}
		    		break;
		    		case POWER_LEFT_ON: {
       			        mBTPlugin.update_alarm(smartBike.identifier(),  2);
		    		}
		    		break;		    		
		    		default: {
		    			mBTPlugin.update_alarm(smartBike.identifier(), 0);
		    		}
		    		break;
	    		}
	    	}
	    }
	    
	    @Override
	    public void blueGuardAlarmConfig(BlueGuard smartBike, boolean deviceAlarm, boolean notifyPhone) {
	    	if (null!=mBTPlugin) {
	    		// Each flag becomes 1 when true and 0 when false; for example, deviceAlarm true
	    		// and notifyPhone false send 1 and 0.
	    		int nDeviceAlarm =0;
	    		if (deviceAlarm) {
	    			nDeviceAlarm = 1;
	    		}
	    		
	    		int nNotifyPhone =0;
	    		if (notifyPhone) {
	    			nNotifyPhone = 1;
	    		}
	        	mBTPlugin.update_device_alarm_notify_phone(smartBike.identifier(), nDeviceAlarm, nNotifyPhone);
	    	}
	    }

	    @Override
	    public void blueGuardName(BlueGuard smartBike, String name) {
	    	if (null!=mBTPlugin) {
	        	mBTPlugin.update_name(smartBike.identifier(),  name);
	    	}
	    }

	    @Override
	    public void blueGuardShockSensitivity(BlueGuard smartBike, int level) {
	    	if (null!=mBTPlugin) {
	        	mBTPlugin.update_hardsens(smartBike.identifier(), level);
	    	}
	    }
	    
	    @Override
	    public void blueGuardPairResult(BlueGuard smartBike, BlueGuard.PairResult result, String key){
	        String strReason="";
	        
	    	// Every failed result clears the key so that "" is passed on instead of the rejected
	    	// key; only a success passes the key it received.
	    	if (BlueGuard.PairResult.ERROR_KEY == result) {
	    		strReason = "配对密码错误，请重试";
	            key = "";
	    	} else if (BlueGuard.PairResult.ERROR_PERMISSION == result) {
	    		strReason = "配对请求被拒绝，请打开蓝牙设备的配对模式并重试";
	            key = "";
	    	} else if (BlueGuard.PairResult.ERROR == result) {
	    		strReason = "配对错误，请重试";
	            key = "";
	    	} else {
	    		strReason = "配对成功";
	    	}
	    	if (null!=mBTPlugin) {
	    		String name = getName(smartBike.name());
	    		// One message holding the device name and the reason goes both to update_key and
	    		// to a toast.
	    		String strResult = "蓝牙设备"+name+"配对结果："+strReason;
	    		mBTPlugin.update_key(smartBike.identifier(),  key, strResult);
	    		mBTPlugin.sendPluginToast(strResult);
	    	}
	    }
	}	

}
