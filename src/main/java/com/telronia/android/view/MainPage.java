/*
 * Runs one measurement screen whose bound views depend on MainActivity.BizCode: 2 for pulse
 * oximetry, 5 for body composition and 6 for ECG. ExchangeInterface callbacks pack each reading
 * into a Bundle and post it to mHandler with a what value that matches the BizCode. The handler
 * then updates the views, loads a result URL through MySdk and finishes the activity five seconds
 * later. Scanning starts in onMyClick, which runs when the page animation ends while
 * GlobalVariables.open is set. The scan is retried on DEVICE_NOTFOUND, a bell plays on connection,
 * and onDestroy releases the controller and the sound pool.
 */
package com.telronia.android.view;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.fenvovo.sg.jk.MyActivity;
import com.fenvovo.sg.jk.MySdk;
import com.fenvovo.sg.jk.R;
import com.telronia.android.Configs;
import com.telronia.android.GlobalVariables;
import com.telronia.android.MainActivity;
import com.telronia.android.bluetooth.BleMessage;
import com.telronia.android.bluetooth.BtEventHandler;
import com.telronia.android.bluetooth.ServiceBinder;
import com.telronia.android.devdata.BloodfatData;
import com.telronia.android.devdata.BodyData;
import com.telronia.android.devdata.EcgData;
import com.telronia.android.devdata.GluData;
import com.telronia.android.devdata.NibpData;
import com.telronia.android.devdata.Spo2Data;
import com.telronia.android.devdata.UrineData;
import com.telronia.android.device.EcgController;
import com.telronia.android.device.ExchangeInterface;
import com.telronia.android.ecghandle.EcgView;
import com.telronia.android.model.ActivityInterface;
import com.telronia.android.model.BasePage;
import com.galsadex.bluetooth.ibridge.BluetoothIBridgeAdapter;
import com.galsadex.bluetooth.ibridge.BluetoothIBridgeDevice;

import java.util.ArrayList;
import java.util.Set;

public class MainPage extends BasePage implements View.OnClickListener, YCListener, ExchangeInterface{
	private Context mContext;
	private ActivityInterface mAif;

	private static final int SOFTWARE_UPDATE = 0x00000;


	private final static int ERROR_CODE = 0x102;
	private BtEventHandler mBtEventHandler;
	private ServiceBinder mBtBinder;
	private SoundPool soundPool;
	private PopupWindow popupWindow;
	private View popView;
	private ListView listView;
	private Button but;
	private	static AlertDialog gDialog;
	public static boolean IS_Spp = true;
	public static boolean IS_ble = false;
	private View bView;
	private TextView tizhi;
	private TextView jirou;
	private TextView bone;
	private TextView water;
	private TextView neibuzhifang;
	private TextView bmi;
	private TextView bmr;
    private TextView weight;
	private TextView pr;
	private TextView spo2;

	private TextView hr;

	BluetoothIBridgeDevice mBtDevice;
	private BluetoothIBridgeAdapter mBtAdapter = null;
	ArrayList<BluetoothIBridgeDevice> mbtDevicesList = null;
	private boolean mIsBleBluetooth = false;
	private int COUNTDOWN_TIME = 1000 * 60;

	private MainActivity mActivity=null;
	/**
	 * Closes the whole hosting activity; the back button's listener calls it.
	 */
	public void onMyClick2(View mview) {
		 mActivity.finish();
	}

	public MainPage(Context context, View view, ActivityInterface aif,BleMessage bmess,MainActivity activity) {
		super(context, view, aif);


		mContext = context;
		mAif = aif;
		mBtMessage=bmess;

		mActivity=activity;
		bView = view;

		View back=view.findViewById(R.id.btn_back);
		back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onMyClick2(v);
			}
		});

		PreferenceManager.getDefaultSharedPreferences(mContext);
		// Views are bound only for the current BizCode and the other view fields stay null, so a
		// handler case must only receive messages that match that code.
		if (MainActivity.BizCode == 2) {//脉氧
			pr = (TextView) bView.findViewById(R.id.tv_ecg_pr);
			spo2 = (TextView) bView.findViewById(R.id.tv_ecg_spo2);
		}
		if (MainActivity.BizCode == 5) {//身体成分
			tizhi = (TextView) bView.findViewById(R.id.tizhi);
			jirou = (TextView) bView.findViewById(R.id.jirou);
			water = (TextView) bView.findViewById(R.id.water);
			bone = (TextView) bView.findViewById(R.id.bone);
			neibuzhifang = (TextView) bView.findViewById(R.id.neibuzhifang);
			bmi = (TextView) bView.findViewById(R.id.bmi);
			bmr = (TextView) bView.findViewById(R.id.bmr);
            weight = (TextView) bView.findViewById(R.id.neibuzhifang);

		}
		if (MainActivity.BizCode == 6) {//心电
			hr = (TextView) bView.findViewById(R.id.tv_ecg_hr);
		}
	}

	/**
	 * Created with the no-argument Handler constructor, so it is bound to the looper of the thread
	 * that constructs MainPage, and view updates run there.
	 */
	Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			Bundle b = msg.getData();
			switch (msg.what) {
			case 5: {
				// Only bmr is formatted to one decimal, for example 1532.46 becomes "1532.5"; the
				// other values use String.valueOf.
				double dbmr =  b.getDouble("bmr");
				bmr.setText(String.format("%.1f", dbmr));
				double fat =  b.getDouble("fat");
				tizhi.setText(String.valueOf(fat));
				double muscle =  b.getDouble("muscle");
				jirou.setText(String.valueOf(muscle));
				double skl = b.getDouble("skl");
				bone.setText(String.valueOf(skl));
				double waterValue  =  b.getDouble("water");
				water.setText(String.valueOf(waterValue));
				double weight = b.getDouble("weight");
				neibuzhifang.setText(String.valueOf(weight));
				bmi.setText(String.valueOf(b.getDouble("bmi")));
                    // Fat, weight and bmi are joined with the letter "n"; for example 20.5, 60.0
                    // and 22.1 give "20.5n60.0n22.1", which is sent with id=3.
                    String res = b.getDouble("fat")+"n"+b.getDouble("weight")+"n"+b.getDouble("bmi");
                    Log.e("fat",res);
                    String url2 = MyActivity.Taburl + "?c=device&a=done&id=3&res="+res;
                    MySdk.loadUrl(url2,mContext);
                    // Each upload schedules its own finish 5000 ms later, leaving the values on
                    // screen for that time.
                    mHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            mActivity.finish();
                        }
                    }, 1000 * 5);
				break;
			}
			case 2:
				spo2.setText(b.getString("spo2"));
				pr.setText(b.getString("pr"));
				// The fields update on every reading, but the upload and finish happen only when
				// onSpo2Changed set "upload", which it does for getIsup() equal to 2; the result
				// string is sent with id=4.
				if(b.getBoolean("upload")){
                    String res = b.getString("spo2")+"n"+b.getString("pr");
                    String url2 = MyActivity.Taburl + "?c=device&a=done&id=4&res="+res;
                    MySdk.loadUrl(url2,mContext);
                    mHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            mActivity.finish();
                        }
                    }, 1000 * 5);

                }
				break;
			case 3:
				// The previous SoundPool is released and a new one built on each BLUETOOTH_CONNECTED.
				// The sound plays only once loading completes.
				if (soundPool != null)
					soundPool.release();
				soundPool = new SoundPool(10, AudioManager.STREAM_SYSTEM, 5);
				// 装载音频文件，有返回值，可用于play()调用
				soundPool.load(mContext, R.raw.s_pure_bell, 1);
				// The listener plays at full left and right volume, priority 0, no loop and normal
				// rate, once loading reports complete.
				soundPool
				.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener() {

					@Override
					public void onLoadComplete(
							SoundPool pool, int sampleId,
							int status) {
						pool.play(1, 1, 1, 0, 0, 1);
					}
				});
				break;
			case 6: {
                  // The value is the comma list built in onEcgChanged, sent unchanged with id=5.
                  String res = b.getString("ecg");
                Log.e("ecg", res);
                    String url2 = MyActivity.Taburl + "?c=device&a=done&id=5&res="+res;
                    MySdk.loadUrl(url2,mContext);
                    mHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            mActivity.finish();
                        }
                    }, 1000 * 5);
                break;
			}
			}
		}
	};  

	private Set<BluetoothIBridgeDevice> mDevice;

	public int mId = 0;
	public boolean index=true;
	/**
	 * Keeps mBtAdapter and the event handler in step with the adapter the service creates or
	 * destroys; on destroy it also clears the Bluetooth setup in BleMessage.
	 */
	private ServiceBinder.BluetoothAdapterListener serviceListener = new ServiceBinder.BluetoothAdapterListener() {
		@Override
		public void onBluetoothAdapterDestroyed() {
			mBtEventHandler.setBluetoothAdapter(null);
			mBtAdapter = null;

			if (mBtMessage != null){
				mBtMessage.setBluetooth(null, null);
			}
		}

		@Override
		public void onBluetoothAdapterCreated(final BluetoothIBridgeAdapter adapter) {
			mBtEventHandler.setBluetoothAdapter(adapter);
			mBtAdapter = adapter;
			if (mBtMessage != null && mBtEventHandler != null && mBtAdapter != null) {
			}
		}       
	};
	private EcgController mEcgController;
	private EcgView mEcgView;
	BleMessage mBtMessage; 
	/**
	 * The adapter and the controller are created only once, and Bluetooth is switched on if it is
	 * off. Every call re-finds the EcgView, starts a new scan and reattaches the view to the
	 * controller.
	 */
	public void onMyClick() {

		mEcgView = (EcgView) bView.findViewById(R.id.ecg_view);
		if (mEcgController == null) {
			if(mBtAdapter == null){
				mBtAdapter = new BluetoothIBridgeAdapter(mContext);
			}
			if (!mBtAdapter.isEnabled()) {
				mBtAdapter.setEnabled(true);
			}
			mEcgController = new EcgController(mContext, this, mBtAdapter, USING_TYPE_FULL);
		}
		if (mEcgController != null)
			mEcgController.startScan();		
		mEcgController.setEcgView(mEcgView);

		WindowManager windowManager = mActivity.getWindowManager();
		windowManager.getDefaultDisplay();
	}

	@SuppressLint("SimpleDateFormat")
	@Override
	public void onAnimationEnd(Animation animation, int fromFlag) {
		// GlobalVariables.open acts as a one-shot flag: it is cleared after the first animation
		// end, so later animations do not start another scan.
		if (GlobalVariables.open){
			onMyClick();
		}
		GlobalVariables.open=false;

	}


	@Override
	public void onDetachedFromWindow(int flag) {
	}

	@Override
	public void onStart() {

	}

	@Override
	public int getMyViewPosition() {
		return Configs.VIEW_POSITION_MAIN;
	}


	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Returns false, so key presses are not consumed by this page.
		return false;
	}



	@SuppressLint("SimpleDateFormat")
	@Override
	public void onResume() {
	}


	@Override
	public void onDestroy() {
		Log.e("onDestroy", "onDestroy");
		// The controller is destroyed and dropped before the sound pool is released and the base
		// cleanup runs.
		if (mEcgController != null)
			mEcgController.onDestroy();
		
		mEcgController = null;
		if (soundPool != null)
			soundPool.release();
		super.onDestroy();
	}





	@Override
	public void onClick(View v) {
		int vid = v.getId();

		switch(vid) {
       
		}
	}

	
	
	@Override
	public void onStateResponed(int state) {
		switch (state) {
		case BLUETOOTH_CONNECTED://注册成功
			// The connection is turned into a what-3 message, so the sound pool is rebuilt and
			// played on the handler's thread.
			mHandler.sendEmptyMessage(3);
			break;
		case DEVICE_NOTFOUND: //未扫描到设备
			// After the alert, onMyClick runs again, so scanning repeats until a device is found.
			mAif.showAlert(R.string.label_device_notfind);
			onMyClick();
			break;
		}
	}

	@Override
	public void onEcgWaveChanged(ArrayList<Integer> ecgbuf, int workingmode) {

	}

	@Override
	public void onEcgChanged(EcgData ecg) {
		Message msg = mHandler.obtainMessage();
		Bundle b = new Bundle();
		// Builds a comma list of at most the first 30 samples and always ends it with "100". For
		// example, [5, 7] gives "5,7,100", and 40 samples give 30 values followed by "100".
		String str = "";
        ArrayList<Integer> ecgValues = ecg.getEcg();
        for(int i=0;i<ecgValues.size();i++){
            if(i<30){
            str += String.valueOf(ecgValues.get(i)) + ",";
            }
        }
        str += "100";
		b.putString("ecg", str);
		msg.what = 6;
		msg.setData(b);
		msg.sendToTarget();
	}


	@Override
	public void onGluChanged(GluData glu) {

	}

	@Override
	public void onSpo2Changed(Spo2Data spo2Data) {
		Message msg = mHandler.obtainMessage();
		Bundle b = new Bundle();
		// Readings are turned into strings by concatenation, so pr 72 becomes "72".
		b.putString("pr", ""+spo2Data.getPr());
		// The shown SpO2 is getVspo2(), e.g. 97 shows "97".
		b.putString("spo2", ""+spo2Data.getVspo2());
		// Only an isup value of 2 sets the upload flag that makes case 2 send the result and
		// finish.
		if(spo2Data.getIsup()==2){
			b.putBoolean("upload", true);
		}
		msg.what = 2;
		msg.setData(b);
		msg.sendToTarget();
	}


	@Override
	public void onNibpChanged(NibpData nibp) {

	}

	@Override
	public void onUrineChanged(UrineData urine) {

	}

	@Override
	public void onBFChanged(BloodfatData bfd) {

	}

	@Override
	public void onBodyChanged(BodyData body) {
		// All seven body values travel as doubles under keys that case 5 of the handler reads back
		// by the same names.
		Message msg = mHandler.obtainMessage();
		Bundle b = new Bundle();
		b.putDouble("bmr", body.getBmr());
		b.putDouble("fat", body.getFat());
		b.putDouble("muscle", body.getMuscle());
		b.putDouble("skl", body.getSkl());
		b.putDouble("water", body.getWater());
		b.putDouble("weight", body.getWeight());
                b.putDouble("bmi", body.getBmi());
		msg.what = 5;
		msg.setData(b);
		msg.sendToTarget();

	}

}
