/*
 * Drives a Bluetooth measuring-device session for the host Activity: it binds BthCommService,
 * gives the comm thread a callback, and turns device replies into a result URL that MySdk.loadUrl
 * opens. Raw bytes reach BooldJLBthCallBack and are either decoded in place (BizCode 7) or fed one
 * at a time into AddRecDatas, which frames packets and passes each one whose checksum matches to
 * PocketAnalyze. PocketAnalyze is a state machine over mStep: an accepted reply moves mStep on and
 * calls sendCommd, which builds the next frame with getStepDatas and writes it on a fresh thread.
 * Text data and link events go through myHandler, which also runs the timed resend loops that
 * share the count field. A finished reading calls stopService, which releases the wake lock and
 * unbinds so a later start can bind again.
 */
package com.fenvovo.sg.jk;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ActivityInfo;
import android.media.AudioManager;
import android.media.SoundPool;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.PowerManager;
import android.util.Log;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.fenvovo.sg.jk.bluetooth.lib.BthCommService;
import com.fenvovo.sg.jk.bluetooth.lib.IBleCommThread;
import com.fenvovo.sg.jk.bluetooth.lib.IBthMsgCallback;
import com.fenvovo.sg.jk.util.IssupportBLE;
import com.telronia.android.MainActivity;
import com.telronia.android.bluetooth.Utils;
import com.telronia.android.devdata.BodyData;
import com.telronia.android.devdata.EcgData;
import com.telronia.android.devdata.GluData;
import com.telronia.android.devdata.Spo2Data;
import com.telronia.ecganalysis.AnalysisResult;
import com.telronia.ecganalysis.Arrhythmia;
import com.telronia.ecganalysis.EcgAnalysis;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class Bt{
	public Activity ac;
	/**
	 * Set in onServiceConnected and cleared in stopService; sendCommd and sendCloseCommd skip
	 * writing while it is null.
	 */
	private IBleCommThread bthThread;
	private BluetoothAdapter mBluetoothAdapter;
    private boolean isBondConnect = false;
    private boolean isConnecting = false;
    private boolean isHadScaned = false;
    private String deviceName = "";
    private String value="";
    private String defaultValue="0.0";
    private TextView textview_return_result;
    private String heap="";
    Locale locale = Locale.getDefault();
    
	/**
	 * Current handshake stage; getStepDatas builds the frame for it and PocketAnalyze dispatches
	 * on it.
	 */
	private int mStep;
    private int old,height;
    //传进来的参数
    public static int BizCode,Models;
    
    /**
     * Retry counter shared by the resend loops posted on myHandler; each loop checks it against
     * its own limit.
     */
    private int count;
    private SoundPool soundPool;
    private PowerManager powerManager = null;
	private PowerManager.WakeLock wakeLock = null;
	private static ViewGroup rootview;
    
    private String BloodResultData = "";
	private static final String TAG = "BleCommThread";
    public boolean isStartService = false;
    public static boolean start = true;
    /**
     * Starts at 1, and startService and startService3 set it to 2; iss returns it.
     */
    public static int isss = 1;
    private IBthMsgCallback booldJLBthCallBack = null;
    public static final int STEP_BOCAST_SEARCH = 0;
	public static final int STEP_WORKING_MODE_GET = 1;
	public static final int STEP_DATA_FIND = 2;
	public static final int STEP_SEND_USERINO = 3;
	public static final int STEP_GET_READY = 4;
    private static final int RECRIVE_BLOODYL_DATA = 0;
    public static final int RECRIVE_BLOODYL_MESSAGE = 2;
	private static final int INIT_BHT_FAILE = 1;
	private static final int RESTRAT_SERVICE = 3;
	private static final int PLAY_SOUND = 4;
	public static final String ACTION_BONDED_DEVICE = "ACTION_BONDED_DEVICE";
	public static final String ACTION_DEVICE_ADDRESS = "ACTION_DEVICE_ADDRESS";
	public static final int DEV_TYPE_SPO2 = 1;
	public static final int DEV_TYPE_ECG = 2;
	public static final int DEV_TYPE_NIBP = 3;
	public static final int DEV_TYPE_GLU = 6;
	public static final int DEV_TYPE_BLOODFAT = 9;
	public static final int DEV_TYPE_BODY = 10;
	public static final int DEV_TYPE_URINE = 12;
	public static final int MODE_SIMPLE = 1;
	public static final int MODE_MONITOR = 2;
	private static final int DEV_E100_OLD = 1;
	private static final int DEV_E100 = 2;
	private static final int DEV_E150 = 3;
	private static final int DEV_5D8B = 4;
	private String mDeviceAddress;
	private static final int STEP_BEITAI = 515;
	private boolean bRoundAnim = false;
	IssupportBLE ble = new IssupportBLE();
	/**
	 * Static result string: displayData writes the blood-pressure result here, and the BizCode 7
	 * path overwrites it with the received bytes as unsigned decimals.
	 */
	public static String res = "";
	private String loginName, classId, authkey, paramsBloodPressure,methodName, name, success;
	private boolean isfintop = false;
	// 4097 表示不限定设备类型
	private int mMainUsingType = 4097;
	private boolean isSendedUserinfo = false;
	private boolean isRecBodyData = false;
	private boolean isDeviceFindedThread = false;
	private int mDevFindTimeout = 0;
	private int mDevType = 0;
	private int mDevModel = 0;
	/**
	 * The address bytes stay 0xff until a broadcast-search reply supplies them; every addressed
	 * frame in getStepDatas embeds them.
	 */
	private int mAddr0 = 0xff;
	private int mAddr1 = 0xff;
	private int mAddr2 = 0xff;
	private int mAddr3 = 0xff;
	private int mDeviceId;
	private int mMeasureMode = 0;
	/**
	 * Receive state for AddRecDatas: recPacket holds the packet so far, recNo the next index,
	 * dataLength the expected total and check the running XOR. RecVariableInit zeroes all of it
	 * after each packet, so indexes past the current packet read 0.
	 */
	private int[] recPacket = new int[512];
	private int check = 0;
	private int dataLength = 0;
	private int recNo = 0;
	/**
	 * Samples gathered in STEP_GET_READY, averaged when the finish packet arrives, then cleared.
	 */
	ArrayList<Integer> mTmpSpo2List;
	ArrayList<Integer> mTmpPrList;
	private boolean isSendedPe = false;
	private GluData mGluData;
	private EcgData mEcgData;
	private BodyData mBodyData;
	private Spo2Data mSpo2Data;
	/**
	 * Set once a broadcast reply or a BizCode 7 packet starting with 0xFF arrives; it ends the
	 * resend loop started on service discovery.
	 */
	private boolean isBOCASTED=false;
    
    private int sys,dia2,plues;
    
	/**
	 * Built with the no-argument Handler constructor, so it is tied to the looper of the thread
	 * that constructs Bt; messages posted from the comm thread are handled there.
	 */
	@SuppressLint("NewApi") private Handler myHandler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			super.handleMessage(msg);
			// Text readings from OnReceive go to displayData.
			if (msg.what == RECRIVE_BLOODYL_DATA) {
				 String  data = (String) msg.obj;
	             displayData(data);
			}
			if (msg.what == RECRIVE_BLOODYL_MESSAGE) {
				 String  message = (String) msg.obj;
				 if(message.equals("com.example.bluetooth.le.ACTION_GATT_FINISH_SEARCH")){
				 }else if (message.equals("com.example.bluetooth.le.ACTION_GATT_BEGIN_CONNECT")) {
				 }else if(message.equals("com.example.bluetooth.le.ACTION_GATT_CONNECTED")){
					 count = 0;
					 // A connect resets count before any retry loop starts.
					 myHandler.sendEmptyMessage(PLAY_SOUND);
				} else if (message.equals("com.example.bluetooth.le.ACTION_GATT_DISCONNECTED")) {
				} else if (message.equals("com.example.bluetooth.le.ACTION_GATT_SERVICES_DISCOVERED")) {
					Runnable r = new Runnable() {
						@Override
						public void run() {
							// Resends the current step's frame every 2000 ms while count is under
							// 10 and no broadcast reply has set isBOCASTED; only BizCode 2, 5, 6
							// and 7 take part, and any other code ends the loop at once and zeroes
							// count.
							if (!isBOCASTED && count < 10) {
								if ((BizCode == 2 || BizCode == 5 || BizCode == 6 || BizCode == 7)) {
									count++;
									sendCommd();
									myHandler.postDelayed(this, 2000);
								}else {
									count = 0;
									myHandler.removeCallbacks(this);
								}
							} else {
								count = 0;
								myHandler.removeCallbacks(this);
							}
						}
					};
					myHandler.post(r);
				} else if (message.equals("com.example.bluetooth.le.ACTION_DATA_AVAILABLE")) {
				}
			}
			switch (msg.what) {
			// Sent from onServiceConnected when init returns non-zero; arg1 holds that code.
			case INIT_BHT_FAILE:
				Toast.makeText(ac, R.string.id_2, Toast.LENGTH_SHORT).show();
				stopService();
				break;
			case RESTRAT_SERVICE:
				// Sleeps the handler's thread for 3000 ms; other messages for this handler wait
				// until it returns.
				try {
                    Thread.sleep(3000);
                } catch (InterruptedException ex) {
                    ex.printStackTrace();
                }
				break;
			case PLAY_SOUND:
				// A new SoundPool is built for every PLAY_SOUND message, the one before it released.
				// Playback starts only once loading completes.
				if (soundPool != null) {
					soundPool.release();
				}
				soundPool = new SoundPool(10, AudioManager.STREAM_SYSTEM, 5);
				soundPool.load(ac, R.raw.s_pure_bell, 1);
				soundPool.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener() {
					public void onLoadComplete(SoundPool soundPool, int sampleId, int status) {
						// Plays sample id 1 at full left and right volume, priority 0, no loop,
						// normal rate.
						soundPool.play(1, 1, 1, 0, 0, 1);
					}

				});
				break;
			default:
				break;
			}
		};
	};

	/**
	 * Resets the receive state so AddRecDatas waits for a new packet start byte.
	 */
	private void RecVariableInit() {
		check = 0;
		recNo = 0;
		dataLength = 0;
		for (int i = 0; i < 512; i++) {
			recPacket[i] = 0;
		}
	}
	
	/**
	 * Only stores the activity and creates empty data holders; Bluetooth is not touched until
	 * openBluetooth or a start method runs.
	 */
	@SuppressWarnings("static-access")
	@SuppressLint("NewApi")
	public Bt(Activity ca){
		this.ac=ca;
		mTmpSpo2List = new ArrayList<Integer>();
		mTmpPrList = new ArrayList<Integer>();
		mGluData = new GluData();
		mEcgData = new EcgData();
		mBodyData = new BodyData();
		mSpo2Data = new Spo2Data();
	}

	private static final int TESTED = 99;

	/**
	 * 开蓝牙
	 */
	public void openBluetooth() {
		// enable() only starts switching the radio on, so the adapter can still be off when this
		// returns.
		BluetoothManager bluetoothManager = (BluetoothManager) ac.getSystemService(Context.BLUETOOTH_SERVICE);
		mBluetoothAdapter = bluetoothManager.getAdapter();
		if (!mBluetoothAdapter.isEnabled()) {
			mBluetoothAdapter.enable();
		}
	}
	
	/**
	 * 横屏
	 */
	public void hengping(){
		// Requests landscape for the host activity; shuping below requests portrait.
		ac.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
	}
	
	/**
	 * 竖屏
	 */
	public void shuping(){
		ac.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
	}
	
	/**
	 * 获取 idd
	 * @return
	 * 
	 */
	public String get_client_id(){
		 return MyActivity.clientid;
	}
	
	/**
	 * 更新
	 */
	public void install(String mUrl) {

	    // Opens the file at mUrl with the package-archive MIME type, so the system installer
	    // handles it.
	    Intent intent = new Intent(Intent.ACTION_VIEW);
	    Uri uri = Uri.fromFile(new File(mUrl));
        intent.setDataAndType(uri,
                "application/vnd.android.package-archive");
        Log.e("murl",uri.toString());
        ac.startActivity(intent);

	}
	
	/**
	 * 处理返回的值
	 * @param data
	 */
	private void displayData(String data) {
		// The static BizCode and Models pick one of two text formats; any other pair is only
		// logged.
		Log.e("xuetang",BizCode+"xxx"+Models+"xxx"+data);
		if (data != null) {
			
			if (BizCode == 3 && Models == 1) {
				
				// Tokens are decimal. Token 1 equal to 254 marks an error; otherwise, for data
				// longer than 10 characters, tokens 2, 4 and 8 go into sys, dia2 and plues.
				String[] val = data.split(" ");
				if (Integer.parseInt(val[1]) == 254) {
					// 错误
					System.out.println("========>error");
				} else {
					System.out.println("========>date1");
					if (data.length() > 10) {
						System.out.println("========>date2");
						sys = Integer.parseInt(val[2]);
						dia2 = Integer.parseInt(val[4]);
						plues = Integer.parseInt(val[8]);
						
						if (sys > 0) {
							// The values are joined with "n", e.g. 120, 80 and 72 give 120n80n72;
							// the close frame is queued on its own thread before the result page
							// loads and the service stops.
							res = sys + "n";
							res = res + dia2 + "n";
							res = res + plues;
							String url = MyActivity.Taburl + "?c=device&a=done&id=" + 1 + "&res=" + res;
							
							sendCloseCommd();
							MySdk.loadUrl(url, ac);
							stopService();
						}
					}
				}

			}
			// 血糖模块
			if (BizCode == 1 && Models == 1) {

				// Tokens are hex; only lines starting with 53 4E and holding more than six tokens
				// are read, and token 5 selects the record type.
				if(data.startsWith("53 4E")){
				    String [] dataArr = data.split(" ");
				    if (dataArr != null && dataArr.length >0) {
				        if (dataArr.length > 6) {
                            String dataCode = dataArr[5];
                            if (dataCode.equals("03")) {
                                long byte6 = Integer.valueOf(dataArr[6], 16);
                                long byte7 = Integer.valueOf(dataArr[7], 16);
                                
                                String s="test=1";
                                String url=MyActivity.Taburl+"?c=device&a=done&id=2&res=1&"+s;
                            }
                            
                            if (dataCode.equals("04")) {
                                // Tokens 11 and 12 are joined and read as one hex number, then
                                // divided by 10, e.g. 01 and 2C give 0x012C = 300, so 30.0.
                                double testData = Integer.valueOf(dataArr[11] + dataArr[12], 16) / 10.0;
                                String url=MyActivity.Taburl+"?c=device&a=done&id=2&res="+testData;
                                MySdk.loadUrl(url, ac);
                                stopService();
                            }
                            
                        }
                    }
				}
			}
		}
	}

	
	/**
	 * 发推送
	 */
	public void addNotificaction(String msg, String url) {
		
		// 1.创建通知管理器
		NotificationManager manager = (NotificationManager) ac.getSystemService(Context.NOTIFICATION_SERVICE);
		// 2.创建一个通知
		Notification notification = new Notification();
		notification.icon = R.drawable.ic_launcher;
		// 3.设置在屏幕顶部滚动的文字
		notification.tickerText = msg;
		notification.flags |= Notification.FLAG_AUTO_CANCEL;//自动删除信息
		notification.defaults |= Notification.DEFAULT_SOUND;//声音通知
		notification.defaults |= Notification.DEFAULT_VIBRATE;//震动通知
		notification.vibrate=new long[]{0,100,200,300};
		// 6.服务详情，启动一个意图
		Intent intent = new Intent(ac,MyActivity.class);
		//flag设置，FLAG_ACTIVITY_CLEAR_TOP:如果在同一个栈内，启动另一个Activity，那么该activity上面的所有其他activity都会被关闭
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		//把某些数据传递到另外一个Activity里面去
		Bundle bundle = new Bundle();
		// MyActivity receives the url under the key url when the notification is tapped.
		bundle.putString("url", url);
		intent.putExtras(bundle);
		// FLAG_ONE_SHOT lets the intent fire once. Notify id 1 makes each new notification replace
		// the last, and FLAG_UPDATE_CURRENT gives its intent the new url.
		PendingIntent pendingIntent = PendingIntent.getActivity(ac,
				0, intent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT);

		// 7.设置详细
		notification.setLatestEventInfo(ac, "示例应用：",
				msg, pendingIntent);
		// 8.显示在屏幕布局
		manager.notify(1, notification);
	}
	
	/**
	 * 重载URL
	 */
	public void aa(String url){
		Log.i(TAG, "isloadurl ");
		// Prefixes url with the bundled asset page directory before loading it.
		MySdk.loadUrl("file:///android_asset/apps/HelloH5/www/"+url, ac);
	}
	
	private final ServiceConnection mServiceConnection = new ServiceConnection() {
		public ServiceConnection ServiceConnection() {
			if (mServiceConnection != null) {
				return mServiceConnection;
			}
			return this;
		}
		
		@Override
        public void onServiceConnected(ComponentName name, IBinder service) {
			// The binder supplies both the comm thread and the service context; the callback is
			// attached before init and start, so it is in place when the thread begins running.
			bthThread = ((BthCommService.MyBinder) service).getThread();
			bthThread.setBthCallBack(booldJLBthCallBack);
			myservice = ((BthCommService.MyBinder) service).get();
			// 安装程序异常处理类
			bthThread.setDefaultUncaughtExceptionHandler(new DefaultExceptionHandler(ac.getApplicationContext()));
			// init must return 0 before the thread starts; a non-zero code goes to the handler,
			// which shows a toast and calls stopService.
			int res = bthThread.init();
			if (res == 0) {
				bthThread.start(); // 初始化后线程开启
			} else {
				// A failed init is told to the user and the service is stopped.
				Message msg = Message.obtain();
				msg.what = INIT_BHT_FAILE;
				msg.arg1 = res;
				myHandler.sendMessage(msg);
			}
			Log.i(TAG, "res = " + res);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
	        Log.e("ServiceDisconnected", "ServiceDisconnected");
        }
	};
	
	/**
	 * Each call creates a new callback and writes the static BizCode and Models before
	 * isStartService is checked.
	 */
	public void startService(int BizCode, int Models) {
		booldJLBthCallBack = new BooldJLBthCallBack();
		this.BizCode = BizCode;
		this.Models = Models;
		if(!isStartService){
			mStep = STEP_BOCAST_SEARCH;
			powerManager = (PowerManager) ac.getSystemService(Context.POWER_SERVICE);
			// ACQUIRE_CAUSES_WAKEUP turns the screen on at acquire; the lock stays held until
			// stopService releases it.
			wakeLock = powerManager.newWakeLock(PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.FULL_WAKE_LOCK, "My Lock");
	        if (wakeLock != null && !wakeLock.isHeld()) {
	            wakeLock.acquire();
	        }
			isss = 2;
			Intent BthServiceIntent = new Intent(ac, BthCommService.class);
			BthServiceIntent.putExtra("BizCode", BizCode);
			BthServiceIntent.putExtra("Models", Models);
			// Binds only when no running service's class name contains BthCommService; otherwise
			// it reuses bthThread, runs init again and starts a new scan.
			if(!isServiceRunning(ac,"BthCommService")){
				start = true;
		        isStartService = ac.bindService(BthServiceIntent, mServiceConnection, Context.BIND_AUTO_CREATE);
		        Log.i(TAG, "isStartService = " + isStartService + " startService");	
			}else {
				bthThread.init();
				bthThread.scanLeDevice();
			}
		}
	}
	
	public void startService3(int BizCode, int Models, int old, int height) {
		powerManager = (PowerManager) ac.getSystemService(Context.POWER_SERVICE);
		wakeLock = powerManager.newWakeLock(PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.FULL_WAKE_LOCK, "My Lock");
        wakeLock.acquire(); 
		booldJLBthCallBack = new BooldJLBthCallBack();
		this.BizCode = BizCode;
		this.Models = Models;
		this.height = height;
		this.old = old;
		// Age and height go into mBodyData for the user-info frame and are also kept in old and
		// height for the STEP_BEITAI frame.
		mBodyData.setAge(old);
		mBodyData.setHeight(height);
		if(!isStartService){
			mStep = STEP_BOCAST_SEARCH;
			// BizCode 7 skips broadcast search and starts in STEP_BEITAI.
			if(BizCode==7){
			    mStep = STEP_BEITAI;
			}
			powerManager = (PowerManager) ac.getSystemService(Context.POWER_SERVICE);
			PowerManager.WakeLock wakeLock = powerManager.newWakeLock(PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.FULL_WAKE_LOCK, "My Lock");
	        // Acquiring with ACQUIRE_CAUSES_WAKEUP turns the screen on. Releasing right after
	        // keeps only that effect; the lock taken above is held until stopService.
	        wakeLock.acquire();  
	        wakeLock.release();
			isss = 2;
			Intent BthServiceIntent = new Intent(ac, BthCommService.class);
			BthServiceIntent.putExtra("BizCode", BizCode);
			BthServiceIntent.putExtra("Models", Models);
			if(!isServiceRunning(ac,"BthCommService")){
				start = true;
		        isStartService = ac.bindService(BthServiceIntent, mServiceConnection, Context.BIND_AUTO_CREATE);
		        Log.i(TAG, "isStartService = " + isStartService + " startService");	
			}else {
				bthThread.init();
				bthThread.scanLeDevice();
			}
		}
	}
	
	public void startService2(int BizCode, int Models, int old, int height) {
		Log.i(TAG, "isStartService = " + isStartService + " startService");
			// Unlike the other start methods this binds nothing; it opens MainActivity with the
			// four values as extras.
			Intent BthServiceIntent = new Intent(ac, MainActivity.class);
			BthServiceIntent.putExtra("BizCode", BizCode);
			BthServiceIntent.putExtra("Models", Models);
			BthServiceIntent.putExtra("old", old);
			BthServiceIntent.putExtra("height", height);
	        ac.startActivity(BthServiceIntent);
	}
	
	public void map(String data) {
		// Opens MainActivity with data as its only extra.
		Intent BthServiceIntent = new Intent(ac, MainActivity.class);
		BthServiceIntent.putExtra("data", data);
        ac.startActivity(BthServiceIntent);
	}
	
	/**
	 * Checks at most 30 running services and matches by substring, so any class name containing
	 * className counts; an empty list gives false.
	 */
	public static boolean isServiceRunning(Context mContext,String className) {
		boolean isRunning = false;
		ActivityManager activityManager = (ActivityManager)
		mContext.getSystemService(Context.ACTIVITY_SERVICE);
		List<ActivityManager.RunningServiceInfo> serviceList
		= activityManager.getRunningServices(30);
		if (serviceList.size()>0) {
			for (int i = 0; i < serviceList.size(); i++) {
			    if (serviceList.get(i).service.getClassName().indexOf(className) > -1) {
			        isRunning = true;
			        Log.i(TAG, "isStartService = " + serviceList.get(i).service.getClassName() + " startService");	
			        break;
			    }
		    }
			return isRunning;	
		}
		return false;
	}
	
	/**
	 * Returns isss: 1 until startService or startService3 sets it to 2.
	 */
	public int iss() {
		 return isss;
	}
	
	private Context myservice ;
	public void stopService(){
		// Releases the lock taken by the start methods if it is still held.
		if(wakeLock != null && wakeLock.isHeld()){
        	wakeLock.release();
        }
		// bthThread is set only in onServiceConnected and cleared here, so the unbind happens once
		// for each bind that has completed, and the next start binds again.
		if (bthThread != null) {
			bthThread.unInit();
			bthThread.interrupt();
			ac.unbindService(mServiceConnection);
			bthThread = null;
			isStartService = false;
		}
	}

	public void sendCloseCommd(){
		byte[] closeCommd1 = {
				-1, -3, 2, 3
		};
		// The thread is copied into a local, so the write uses the thread that existed at call
		// time even if stopService clears the field first.
		final IBleCommThread thread = bthThread;
		if (thread!=null) {
			new Thread(){
				public void run() {
					// Writes the fixed four-byte close frame on channel 3, the same channel
					// sendCommd uses for BizCode 7.
					thread.writeLlsAlertLevel(3, closeCommd1);
				};
			}.start();
		}
	}
	
	/**
	 * Builds the request frame for step as unsigned byte values; an unknown step gives an empty
	 * list, which sendCommd ignores.
	 */
	private ArrayList<Integer> getStepDatas(int step) {
		int check = 0;
		ArrayList<Integer> datas = new ArrayList<Integer>();
		switch (step) {
		// The fixed check 0xb2 is the XOR of the seven bytes before it: the five 0xff bytes reduce
		// to 0xff, 0x4f ^ 0xff is 0xb0, and ^ 2 gives 0xb2.
		case STEP_BOCAST_SEARCH:// 0x4f 0xff 0xff 0xff 2 0xff 0xff 0xb2
			check = 0xb2;
			datas.add(0x4f);
			datas.add(0xff);
			datas.add(0xff);
			datas.add(0xff);
			datas.add(2);
			datas.add(0xff);
			datas.add(0xff);
			datas.add(check);
			break;
		case STEP_WORKING_MODE_GET:
			// 0x4d equals 0x4f ^ 0x2, so check is the XOR of every byte added before it, the same
			// rule getXor applies.
			check = mAddr0 ^ 0x4d ^ mAddr1 ^ 3 ^ mAddr2 ^ mAddr3 ^ 0xfc;
			datas.add(0x4f);
			datas.add(0x2);
			datas.add(mAddr0);
			datas.add(mAddr1);
			datas.add(3);
			datas.add(mAddr2);
			datas.add(mAddr3);
			datas.add(0xfc);
			datas.add(check);
			break;
		case STEP_DATA_FIND:
			check = mAddr0 ^ 0x4d ^ mAddr1 ^ 4 ^ mAddr2 ^ mAddr3 ^ 0 ^ 5;
			datas.add(0x4f);
			datas.add(0x2);
			datas.add(mAddr0);
			datas.add(mAddr1);
			datas.add(4);
			datas.add(mAddr2);
			datas.add(mAddr3);
			datas.add(0);
			datas.add(5);
			datas.add(check);
			break;
		case STEP_GET_READY:
			// Here the second byte is mDevType, so mDevType is XORed in where the other frames use
			// 0x2; check is still the XOR of all preceding bytes.
			check = mDevType ^ 0x4f ^ mAddr0 ^ mAddr1 ^ 3 ^ mAddr2 ^ mAddr3 ^ 0xfe;
			datas.add(0x4f);
			datas.add(mDevType);
			datas.add(mAddr0);
			datas.add(mAddr1);
			datas.add(3);
			datas.add(mAddr2);
			datas.add(mAddr3);
			datas.add(0xfe);
			datas.add(check);
			break;
		case STEP_SEND_USERINO:
			// The user-info frame is 73 bytes: an 8-byte header, 24 zero bytes, the user fields,
			// 33 more zero bytes and a closing XOR of everything before it.
			BodyData body = mBodyData;
			datas.add(0x5f);
			datas.add(DEV_TYPE_BODY);
			datas.add(mAddr0);
			datas.add(mAddr1);
			datas.add(0x43);
			datas.add(mAddr2);
			datas.add(mAddr3);
			datas.add(0xfa);
			for (int i = 0; i < 24; i++) {
				datas.add(0x0);
			}
			datas.add(body.getIsActivity());
			// Height is scaled by 100 and sent low byte first, e.g. 170 gives 17000 = 66 * 256 +
			// 104, so 104 then 66; weight is sent low byte first without scaling.
			datas.add(body.getHeight() * 100 & 0xff);
			datas.add((body.getHeight() * 100 >> 8) & 0xff);
			datas.add(body.getWeight() & 0xff);
			datas.add((body.getWeight() >> 8) & 0xff);
			datas.add(body.getAge());
			datas.add(body.getSex());
			datas.add(0x0);
			for (int i = 0; i < 12; i++) {
				datas.add(0x0);
			}
			for (int i = 0; i < 20; i++) {
				datas.add(0x0);
			}
			datas.add(getXor(datas));
			break;
		case STEP_BEITAI:
		    // Seven bytes with no check byte; age and height keep only their low 8 bits, e.g. a
		    // height of 300 is sent as 44.
		    datas.add(0xFD);
		    datas.add(0x53);
		    datas.add(0x0);
		    datas.add(0x0);
		    datas.add(0x40);
		    datas.add(old & 0xff);
            datas.add(height & 0xff);
			break;
		}
		return datas;
	}
	
	/**
	 * XOR of all entries; an empty list gives 0.
	 */
	public int getXor(ArrayList<Integer> list) {
		int size = list.size();
		int xor = 0;
		for (int i = 0; i < size; i++) {
			xor = xor ^ list.get(i);
		}
		return xor;
	}
	
	/**
	 * Assembles packets one byte at a time. A packet starts with a byte whose high nibble is 4 or
	 * 5, byte 4 gives the payload length, the total is that length plus 6, and the last byte must
	 * equal the XOR of all bytes before it.
	 */
	public void AddRecDatas(int data) {
		int val = data & 0xff;
		// Bytes that arrive before a valid start byte are discarded one by one.
		if (recNo == 0) {
			if ((data & 0xf0) == 0x40
					|| (data & 0xf0) == 0x50) {
				recPacket[recNo++] = val;
			} else {
				RecVariableInit();
				// A stray byte is dropped before the XOR below, so it never counts in check.
				return;
			}
		} else if (recNo == 4) {
			// Example: a length byte of 3 gives dataLength 9, so bytes 0 to 8 are taken and byte 8
			// is the check.
			recPacket[recNo++] = val;
			dataLength = val + 6;
		} else if (dataLength - 1 == recNo) {
			// The check byte is compared before it would be XORed in; a mismatching packet is
			// dropped with no notice, and the state is reset in both cases.
			recPacket[recNo++] = val;
			if (check == val) {
				PocketAnalyze(recPacket, dataLength);
			}
			RecVariableInit();
			return;
		} else {
			recPacket[recNo++] = val;
		}
		// Every byte except the last is folded into check, so at the last byte check holds the XOR
		// of the whole packet before it.
		check ^= val;
	}
	
	/**
	 * Acts only on packets whose checksum passed; each step accepts its expected reply, moves
	 * mStep on and usually sends the next frame. An exception while handling a packet is printed
	 * and the packet skipped, leaving the state as far as it got.
	 */
	public void PocketAnalyze(int[] pocket, int length) {
		try {
			switch (mStep) {
			case STEP_BOCAST_SEARCH:
				// A reply carries the device type in byte 1 and the address in bytes 2, 3, 5 and
				// 6; byte 4 must be 2 or 3 for it to be used.
				if((pocket[0] & 0xf0) == 0x40
						|| (pocket[0] & 0xf0) == 0x50){
					isBOCASTED =true;
					if (pocket[4] == 2 || pocket[4] == 3) {
						mAddr0 = pocket[2];
						mAddr1 = pocket[3];
						mAddr2 = pocket[5];
						mAddr3 = pocket[6];
						// Packs the four address bytes big-endian, e.g. 1, 2, 3, 4 give
						// 0x01020304; a first byte of 0x80 or above makes the id negative.
						mDeviceId = mAddr0 << 24 | mAddr1 << 16 | mAddr2 << 8
								| mAddr3;
						Log.e("mDeviceId", mDeviceId + "");
						if (pocket[1] == DEV_TYPE_ECG) {
							mDevType = DEV_TYPE_ECG;
							// With mMainUsingType at 4097 every type passes; a mismatch is only
							// logged, and mStep stays unchanged.
							if (mDevType != mMainUsingType
									&& mMainUsingType != 4097) {
								Log.e("DataHandle",
										"不是心电设备，需要断开蓝牙连接，并准备退出设备握手线程");
							} else {
								mStep = STEP_WORKING_MODE_GET;
								Log.e("DataHandle", "收到广播搜索回包，为心电设备");
								sendCommd();
							}
						}
						if (pocket[1] == DEV_TYPE_ECG) {
							mDevType = DEV_TYPE_ECG;
							if (mDevType != mMainUsingType
									&& mMainUsingType != 4097) {
								Log.e("DataHandle",
										"不是心电设备，需要断开蓝牙连接，并准备退出设备握手线程");
							} else {
								mStep = STEP_WORKING_MODE_GET;
								sendCommd();
								Log.e("DataHandle", "收到广播搜索回包，为心电设备");
							}
						}
						// Glucose moves to STEP_GET_READY without sending a frame here.
						if (pocket[1] == DEV_TYPE_GLU) {
							mDevType = DEV_TYPE_GLU;
							Log.e("DataHandle", "收到广播搜索回包，为血糖设备");
							if (mDevType != mMainUsingType
									&& mMainUsingType != 4097) {
								Log.e("DataHandle",
										"不是血糖设备，需要断开蓝牙连接，并准备退出设备握手线程");
							} else {
								mStep = STEP_GET_READY;
								Log.e("DataHandle", "进入FE探查模式");
							}
						}
						if (pocket[1] == DEV_TYPE_BODY) {
							mDevType = DEV_TYPE_BODY;
							count = 0;
							// Only a reply with 0xfa in byte 7 starts the user-info resend loop: a
							// send every 1500 ms while count is under 6, until the reply sets
							// isSendedUserinfo.
							if (pocket[7] == 0xfa) {
								Log.e("DataHandle", "蓝牙设备为体脂称");
								mStep = STEP_SEND_USERINO;
								if (!isSendedUserinfo) {
									Log.e("devThread", "向体脂称发送用户信息");
									Runnable r = new Runnable() {
										@Override
										public void run() {
											if (!isSendedUserinfo
													&& count < 6) {
												count++;
												sendCommd();
												myHandler.postDelayed(this,
														1500);
											} else {
												count = 0;
												myHandler.removeCallbacks(this);
											}
										}
									};
									myHandler.post(r);
								}
								
							}
						}
						// SpO2 moves to STEP_GET_READY and sends that step's frame at once.
						if (pocket[1] == DEV_TYPE_SPO2) {
							mDevType = DEV_TYPE_SPO2;
							if (mDevType != mMainUsingType
									&& mMainUsingType != 4097) {
								Log.e("DataHandle",
										"不是血氧设备，需要断开蓝牙连接，并准备退出设备握手线程");
							} else {
								Log.e("DataHandle", "蓝牙设备为血氧检测仪");
								mStep = STEP_GET_READY;
								sendCommd();
								Log.e("DataHandle", "进入FE探查模式");
							}
						}
					}
				}
				break;
			case STEP_WORKING_MODE_GET:
				// Accepts only a reply with 0xfc in byte 7 and 0x04 in byte 4; byte 8 is kept as
				// the measure mode.
				if (pocket[7] == 0xfc && pocket[4] == 0x04) {
					mMeasureMode = pocket[8];
					mStep = STEP_GET_READY;
					sendCommd();
				}
				break;
			case STEP_DATA_FIND:
				if (pocket[4] == 0x4) {
				}
				break;
			case STEP_SEND_USERINO:
				// A 0xfe reply ends the user-info loop and starts another: the STEP_GET_READY
				// frame every 3000 ms until the finish packet sets isSendedPe, with count going on
				// from its current value up to 50.
				if (pocket[7] == 0xfe) {
					Log.e("DataHandle", "收到体脂称发送的用户信息回包");
					mStep = STEP_GET_READY;
					isSendedUserinfo = true;

					Runnable r = new Runnable() {
						@Override
						public void run() {
							if (!isSendedPe && count < 50) {
								count++;
								sendCommd();
								myHandler.postDelayed(this, 3000);
							} else {
								myHandler.removeCallbacks(this);
							}
						}
					};
					myHandler.post(r);

				}
				break;
			case STEP_GET_READY:
				// Any packet in this step zeroes mDevFindTimeout.
				mDevFindTimeout = 0;
				// Byte 4 equal to 3 marks a control packet: with 0xfe in byte 7 it finishes the
				// reading, and in both cases the break below skips sample parsing.
				if (0x3 == pocket[4]) {
					Log.e("DataHandle", "开始解析数据");
					if (0xfe == pocket[7]) {
						isSendedPe = true;
						switch (mDevType) {
						case DEV_TYPE_SPO2:
							// Averages the buffered samples, clears them, then reports both values
							// and stops the service.
							int size, sum = 0, cnt = 0, avr;
							if (mTmpSpo2List != null) {
								size = mTmpSpo2List.size();
								if (size > 0) {
									for (int i = 0; i < size; i++) {
										int data = mTmpSpo2List.get(i);
										// Only SpO2 readings above 85 are averaged, with integer
										// division. Example: 97, 98 and 80 give 195 / 2 = 97.
										// With none left the average is 0.
										if (data > 85) {
											sum += data;
											cnt++;
										}
									}
									avr = sum / Math.max(cnt, 1);
									mSpo2Data.setVspo2(avr);
									mTmpSpo2List.clear();
								}
								sum = 0;
								cnt = 0;
								if (mTmpPrList != null) {
									size = mTmpPrList.size();
									if (size > 0) {
										for (int i = 0; i < size; i++) {
											int data = mTmpPrList.get(i);
											// Pulse values count only when strictly between 30 and
											// 250; with none the average is 0.
											if (data > 30 && data < 250) {
												sum += data;
												cnt++;
											}
										}
										avr = sum / Math.max(cnt, 1);
										mSpo2Data.setPr(avr);
										mTmpPrList.clear();
									}
									
									// Result is SpO2 then pulse joined by "n", e.g. 97n72.
									String res = mSpo2Data.getVspo2() + "n" + mSpo2Data.getPr();
									String url = MyActivity.Taburl
											+ "?c=device&a=done&id=4&res=" + res;
									MySdk.loadUrl(url, ac);
									stopService();
								}
							}
							break;
						case DEV_TYPE_ECG: {
							// --心电开始
							String str="";

							// Only the first 1000 samples go into the URL, each followed by a
							// comma; the analysis below uses all of them.
							ArrayList<Integer> ecgList = mEcgData.getEcg();
							for (int i = 0; i < ecgList.size(); i++) {
                                if (i < 1000) {
                                    str= str+ecgList.get(i)+",";
                                }

							}
							
							int xinlv = mEcgData.getHr();
							EcgAnalysis ecgAnalys = new EcgAnalysis();
							ecgAnalys.EcgAnalysisInit(100, 0, 100);
							int[] ecgArray = new int [ecgList.size()];
							for (int i = 0; i < ecgList.size(); i++) {
							    ecgArray[i]=ecgList.get(i);
                            }
							// The analysis runs on the buffer returned by EcgFilterMain, with the
							// same length argument for both calls.
							int[] filterbuf = ecgAnalys.EcgFilterMain(ecgArray, 3000);
							
							AnalysisResult result = ecgAnalys.EcgAnalysisMain2(filterbuf, 3000);
							String warninglevel="";
							String series="";
							String type="";
							// Each arrhythmia adds its warning level, series and type to three
							// strings, every entry ending with "n".
							int arrcnt = result.arrcnt; 
							int qt = result.qt;
							int qrs = result.qrs;
							int st = result.st;
							for (int i = 0; i < result.arr.length; i++) {
								Arrhythmia va = result.arr[i];
								warninglevel=warninglevel+va.warninglevel+"n";
								series=series+va.series+"n";
								type=type+va.type+"n";
								
							}
							// The type is overridden by heart rate only when the analysis found no
							// arrhythmia: under 60 sinus bradycardia (SB), over 100 sinus tachycardia (ST).
							if(arrcnt==0){
								if(xinlv<60){
									type="SBn";
								}
								if(xinlv >100){
									type="STn";
								}
							}
							Log.e("type", arrcnt+"n"+series+"L"+result.arr.length);
							// All ECG results go in one query string: the samples, the three
							// joined lists, the count and the qt, qrs and st values.
							String url = MyActivity.Taburl+ "?c=device&a=done&id=5&res=" +str+"&warninglevel="+warninglevel+"&series="+series+"&type="+type+"&arrcnt="+arrcnt+"&qt="+qt+"&qrs="+qrs+"&st="+st;
							MySdk.loadUrl(url, ac);
							stopService();
							//-----------------心电结束
							break;
						}
							
						case DEV_TYPE_BODY: {
							// Fat and weight come from the last body packet parsed; height is the
							// value set by startService3.
							String res = mBodyData.getFat() + "n"
									+ mBodyData.getWeight() + "n"+ mBodyData.getHeight();
							
						   String url = MyActivity.Taburl
									+ "?c=device&a=done&id=3&res=" + res;
							MySdk.loadUrl(url, ac);
							stopService();
							
							break;
						}
						}
					}
					break;
				}
				// Packets other than control packets carry readings for the detected device type.
				switch (mDevType) {
				case DEV_TYPE_SPO2:
					// Every packet adds its SpO2 and pulse bytes to the buffers; when byte 8 is 1,
					// byte 4 minus 6 wave values from index 11 on are also stored with the current
					// reading.
					int spo2 = pocket[9];
					int pr = pocket[10];
					mTmpSpo2List.add(spo2);
					mTmpPrList.add(pr);
					if (1 == pocket[8]) {
						int len = pocket[4] - 6;
						for (int i = 0; i < len; i++) {
							mSpo2Data.getWaveObj().add(pocket[i + 11]);
						}
						mSpo2Data.setVspo2(spo2);
						mSpo2Data.setPr(pr);
						mSpo2Data.setIsup(2);
					}
					break;
				case DEV_TYPE_GLU:
					Log.e("DataHandle", "收到血糖数据,并且开始解析血糖数据");
					if (pocket[4] == 12 && pocket[7] == 6) {
						Log.e("DataHandle", "解析血糖数据");
					}
					// The reading is the big-endian pair at bytes 9 and 10, e.g. 0 and 120 give
					// 120; it is stored whatever bytes 4 and 7 hold.
					Log.e("DataHandle", "血糖数据为：" + (pocket[9] << 8 | pocket[10]));
					mGluData.setGlu(pocket[9] << 8 | pocket[10]);
					mGluData.setDeviceId(mDeviceId);
					mGluData.setSystemTime(System.currentTimeMillis());
					mGluData.setIsup(-1);
					break;
				case DEV_TYPE_BODY:
					// Only packets with 10 in byte 7 carry the body record; its two-byte values
					// are big-endian.
					if (pocket[7] == 10) {
						int height = pocket[15] << 8 | pocket[16];
						Log.e("Data:DEV_TYPE_BODY", "身高为：" + height);
						int weight = pocket[17] << 8 | pocket[18];
						mBodyData.setWeight(weight);
						Log.e("Data:DEV_TYPE_BODY", "体重为：" + weight);
						mBodyData.setAge(pocket[19]);
						Log.e("Data:DEV_TYPE_BODY", "年龄为：" + pocket[19]);
						// Each of these values is a whole byte plus a hundredths byte, e.g. 22 and
						// 35 give 22.35.
						double fat = pocket[24] + pocket[25] / 100.0;
						mBodyData.setFat(fat);
						Log.e("Data:DEV_TYPE_BODY", "体脂为：" + fat);
						double muscle = pocket[26] + pocket[27] / 100.0;
						mBodyData.setMuscle(muscle);
						Log.e("Data:DEV_TYPE_BODY", "肌肉含量为：" + muscle);
						double water = pocket[28] + pocket[29] / 100.0;
						mBodyData.setWater(water);
						Log.e("Data:DEV_TYPE_BODY", "水含量为：" + water);
						double bone = pocket[30] + pocket[31] / 100.0;
						mBodyData.setSkl(bone);
						Log.e("Data:DEV_TYPE_BODY", "骨骼为：" + bone);
						double visceral = pocket[32] + pocket[33] / 100.0;
						mBodyData.setIfat(visceral);
						Log.e("Data:DEV_TYPE_BODY", "内脏脂肪含量为：" + visceral);
						// height / 10000.0 is squared, e.g. a height of 17000 gives 1.7 and then
						// 2.89, and a weight of 65 then gives about 22.49.
						double bmi = weight / (height / 10000.0 * (height / 10000.0));
						mBodyData.setBmi(bmi);
						Log.e("Data:DEV_TYPE_BODY", "BMI含量为：" + bmi);
						int bmr = pocket[36] << 8 | pocket[37];
						mBodyData.setBmr(bmr);
						Log.e("Data:DEV_TYPE_BODY", "BMR含量为：" + bmr);
					}
					break;
				case DEV_TYPE_ECG:
					
					// Byte 8 selects the layout: 0 keeps state and heart rate at bytes 8 and 9, 1
					// moves them to 9 and 10, and 6 to 15 and 16; other values keep the defaults.
					int statepos = 8;
					int hrpos = 9;
					if (pocket[8] == 0x0) {
						mDevModel = 1;
						statepos = 8;
						hrpos = 9;
					}
					if (0x1 == pocket[8]) {
						mDevModel = 2;
						statepos = 9;
						hrpos = 10;
					}
					if (0x6 == pocket[8]) {
						mDevModel = 3;
						statepos = 15;
						hrpos = 16;
					}
					int state = pocket[statepos];
					int hr = pocket[hrpos];
					mEcgData.setHr(hr);
					// Only layout 1 carries waveform: byte 4 minus 6 samples from index 11, each
					// stored as 128 minus the byte, e.g. 100 becomes 28.
					if (0x1 == pocket[8]) {
						int num = pocket[4] - 6;
						int filgerbuf[] = new int[num];
						int ecg;
						
						for (int i = 0; i < num; i++) {
							ecg = pocket[i + 11];
							
							filgerbuf[i] = 128 - ecg ;
						}
						
						for (int i = 0; i < num; i++) {
							mEcgData.getEcg().add(filgerbuf[i]);
						}
						
					}
					break;
				}
				break;
			case STEP_BEITAI:
			    // Same reply test as STEP_WORKING_MODE_GET, after which it moves straight to
			    // STEP_GET_READY.
			    if (pocket[7] == 0xFC&& pocket[4] == 0x04) {
                    mMeasureMode = pocket[8];
                    mStep = STEP_GET_READY;
                    sendCommd();
                }
			    break;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Sends the frame for the current mStep; nothing is sent when the list is empty or bthThread
	 * is null.
	 */
	public void sendCommd() {
		List<Integer> datas = getStepDatas(mStep);
		if (datas != null && !datas.isEmpty()) {
			int size = datas.size();
			final byte[] buf = new byte[size];
			for (int i = 0; i < size; i++) {
				// byteValue keeps the low 8 bits, so 0xff becomes -1 and 0xfc becomes -4.
				buf[i] = datas.get(i).byteValue();
			}
			if (bthThread != null) {
				new Thread(){
					@Override
					public void run() {
						// BizCode 7 writes on channel 3 and every other code on channel 2; each
						// write runs on its own thread, so the caller does not wait.
						if (BizCode==7) {
							bthThread.writeLlsAlertLevel(3, buf);
						}else {
							bthThread.writeLlsAlertLevel(2, buf);
						}
				                this.interrupt();
				        };
		                }.start();
			
			}
		}
	}
	
	public void startAmination(){
		// Starts the animation once; bRoundAnim blocks a restart until stopAmination clears it.
		if (!bRoundAnim&&operatingAnim!=null) {
			blood_round_anim.startAnimation(operatingAnim);
			bRoundAnim = true;
		}
	}
	
	public void stopAmination(){
		if (bRoundAnim){
			blood_round_anim.clearAnimation();
			bRoundAnim = false;
		}
	}
	
	/**
	 * Installed on the comm thread in onServiceConnected; an uncaught exception there is logged,
	 * and the handler then waits 500 ms.
	 */
	@SuppressLint("HandlerLeak")
	public class DefaultExceptionHandler implements Thread.UncaughtExceptionHandler { 
        
        private Context act = null;
        public DefaultExceptionHandler(Context act) {
            this.act = act;
        }

        public void uncaughtException(Thread thread, Throwable ex) {
            // 输出错误报告
            sendCrashReport(ex);
            // 等待一段时间
            try {
                Thread.sleep(500);
            } catch (InterruptedException e) {
            }
            handleException();
        }

        private void sendCrashReport(Throwable ex) {    
            // The message is followed by each stack frame, appended with no separator and logged
            // as one line.
            StringBuffer exceptionStr = new StringBuffer();  
            exceptionStr.append(ex.getMessage());  
            StackTraceElement[] elements = ex.getStackTrace();  
            for (int i = 0; i < elements.length; i++) { 
                exceptionStr.append(elements[i].toString());  
            }  
            Log.e("ex", exceptionStr.toString());
        }

        private void handleException() {
        }
    }
	
	/**
	 * Callback given to the comm thread; text and events are posted to myHandler, while raw bytes
	 * are parsed directly on the calling thread.
	 */
	public class BooldJLBthCallBack implements IBthMsgCallback {
		@SuppressLint("SimpleDateFormat") public void OnReceive(String data, int BizCode, int Models) {
			Message msg = Message.obtain();
			msg.what = RECRIVE_BLOODYL_DATA;
			msg.obj = data;
		    myHandler.sendMessage(msg);
		}

		@Override
		public void onDataReceived(byte[] buffer, int len) {
			String str = Utils.stringToHex(buffer, len);
			System.out.println(str);
			// BizCode 7 packets are decoded here directly; all others go through AddRecDatas.
			if (BizCode == 7) {
				// Stores every received byte as an unsigned decimal followed by a space, e.g. -1
				// becomes 255.
				res="";
			    for(int i=0;i < buffer.length;i++){
			        res = res + (buffer[i]&0xFF)+" ";
			    }
			    // Only packets starting with 0xFF are read; setting isBOCASTED here also ends the
			    // discovery resend loop.
			    if((buffer[0]&0xFF)==0xFF){
        	        isBOCASTED = true;
			        String str2="";
                    for(int i=0;i < buffer.length;i++){
                        str2 = str2 + byte2bits(buffer[i])+" ";
                    }
                    Log.e("btdata","倍泰体脂称读到数据"+str2);
                    // Weight is the low 6 bits of byte 1 followed by the 8 bits of byte 2, times
                    // 10, e.g. 0x01 and 0x2C give 300, so 3000.
                    String th = byte2bits(buffer[1]).substring(2);
                    String td = byte2bits(buffer[2]);
                    String tizhong = th + td;
                    Log.e("beitai", buffer[17]+"");
                    tizhong = Integer.parseInt(tizhong, 2)*10+"";
                    // Fat is the high 4 bits of byte 12 followed by byte 11, times 0.1, e.g. 0x10
                    // and 0xE0 give 480, so about 48.
                    String zh = byte2bits(buffer[12]).substring(0, 4);
                    String zd = byte2bits(buffer[11]);
                    String zhifang = zh + zd;
                    zhifang = Integer.parseInt(zhifang, 2)*0.1 + "";
                    //体重+脂肪 
                    String res = zhifang+"n"+tizhong+"n"+height;
                    // Height in the result is the value passed to startService3.
                    String url = MyActivity.Taburl + "?c=device&a=done&id=3&res=" + res;
                    MySdk.loadUrl(url, ac);
                    stopService();
        	    }
			}else {
				// Only the first len bytes are framed; each is passed as a sign-extended int, and
				// AddRecDatas masks it.
				for (int i = 0; i < len; i++) {
					AddRecDatas(buffer[i]);
				}
			}
		} 
		
		public String byte2bits(byte b)
	    {
	        int z = b;
	        // OR with 256 forces at least nine binary digits, so the last eight are the
	        // zero-padded byte, e.g. 5 becomes 100000101 and yields 00000101; a negative byte
	        // keeps its sign-extended bits, so -1 yields 11111111.
	        z |= 256;
	        String str = Integer.toBinaryString(z);
	        int len = str.length();
	        return str.substring(len - 8, len);
	    }
	    
		@Override
		public void OnMessage(String Action) { //消息接收
			Message msg = Message.obtain();
			msg.what = RECRIVE_BLOODYL_MESSAGE;
			msg.obj = Action;
		    myHandler.sendMessage(msg);
		}
	}
	
	private  Animation operatingAnim;
	private TextView bloodAdviceTextView;
	private TextView blood_sys,blood_dia,blood_plues;
	private ImageView ly_status,blood_round_anim,blood_back_icon;
}
