/*
 * Has two modes, picked by the "data" extra: either it replays a comma-separated ECG trace into an
 * EcgView, or it hosts the measuring page and receives device callbacks. Each reading callback
 * copies its values into a Bundle and posts it to mHandler. The handler runs on the thread that
 * built the activity, so it may update views. For body, SpO2 and ECG results it loads a result URL
 * built on MyActivity.Taburl through MySdk.loadUrl and closes the activity 5000 ms later. The
 * static fields Models, old, BizCode, height and one are written in onCreate and outlive the
 * instance.
 */
package com.telronia.android;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.fenvovo.sg.jk.MyActivity;
import com.fenvovo.sg.jk.MySdk;
import com.fenvovo.sg.jk.R;
import com.telronia.android.control.MDialog;
import com.telronia.android.control.PageManager;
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
import com.telronia.android.model.PageObject;
import com.galsadex.bluetooth.ibridge.BluetoothIBridgeAdapter;

import java.util.ArrayList;
import java.util.StringTokenizer;

/**
 * Draws an ECG trace passed in the "data" extra; without one it hosts the measuring page
 * (PageManager page 1) for the extras Bt.startService2 passes. It also takes device callbacks and
 * hands them to mHandler as messages 2, 3, 5 and 6.
 */
public class MainActivity extends Activity implements View.OnClickListener, ExchangeInterface, ActivityInterface {

	private Bundle mBundle = new Bundle();
	public Context context = this;

	/**
	 * Returns context, which is this activity.
	 */
	public Context getInstance() {
		return context;
	}

	/**
	 * Static, so the 7 written in onCreate remains for the rest of the process.
	 */
	public static int one = 9;
	private String data;

	private EcgView mEcgView;

	// 全局对象

	private GlobalVariables mGlobalVariables;

	public PageManager mPageManager;

	private PageObject mPageObject;

	// 视图创建完成标志位

	private boolean isFinishInitView = false;

	// 全局
	public static boolean isFinishInit = false;

	// 屏幕宽、高、密度参数

	public static int mWidth = 0;

	public static int mHeight = 0;

	public static float mDensity = 0.0f;

	private EcgController mEcgController;

	private TextView weight, bmr, tizhi, jirou, bone, water, hr, neibuzhifang, bmi, pr;

	/**
	 * Asks the system to turn Bluetooth on; the result comes back tagged with REQUEST_ENABLE_BT
	 * (8807).
	 */
	public void setBloothAdapter() {
		Intent enablerIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
		startActivityForResult(enablerIntent, REQUEST_ENABLE_BT);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		one = 7;
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		mContext = this;
		mGlobalVariables = (GlobalVariables) getApplication();
		// A missing data extra leaves data null and selects the page branch below; each missing
		// int extra reads as 0.
		data = getIntent().getStringExtra("data");
		BizCode = getIntent().getIntExtra("BizCode", 0);
		Models = getIntent().getIntExtra("Models", 0);
		old = getIntent().getIntExtra("old", 0);
		height = getIntent().getIntExtra("height", 0);
		// 创建之后，如果有心电数据，则绘图显示

		setContentView(R.layout.layout_read);
		// layout_read is set first so btn_back can be found; a click ends the activity through
		// onMyClick2.
		View back = findViewById(R.id.btn_back);
		back.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				onMyClick2(v);

			}
		});
		if (data != null) {
			mEcgView = (EcgView) findViewById(R.id.ecg_view);
			String[] str = data.split(",");
			// At least 29 values are needed; a shorter trace, such as "5,7", draws nothing.
			if (str.length > 28) {
				int[] d = new int[str.length];
				for (int i = 0; i < str.length; i++) {
					// Tokens must be plain integers; one like " 5" makes parseInt throw, and
					// nothing here catches it.
					d[i] = Integer.parseInt(str[i]);
				}
				// Each of the first 30 samples (all of them when fewer) feeds one pass: that sample
				// flagged true, then the whole series flagged false, so the trace is replayed up to
				// 30 times. Every sample is shifted by 220.
				for (int j = 0; j < 30 && j < d.length; j++) {
					mEcgView.setEcgData(true, d[j] + 220);
					for (int i = 0; i < d.length; i++) {
						mEcgView.setEcgData(false, d[i] + 220);
					}
				}

			}
		} else {
			// No trace: host the measuring page and start it as its entry animation's end would.
			mPageManager = new PageManager(this, this, this);
			// VIEW_POSITION_MAIN is 1.
			mPageObject = mPageManager.createPage(Configs.VIEW_POSITION_MAIN);
			setContentView(mPageObject.view);
			// The shown layout's views; those of the other layouts stay null.
			spo2 = (TextView) findViewById(R.id.tv_ecg_spo2);
			pr = (TextView) findViewById(R.id.tv_ecg_pr);
			bmr = (TextView) findViewById(R.id.bmr);
			tizhi = (TextView) findViewById(R.id.tizhi);
			jirou = (TextView) findViewById(R.id.jirou);
			bone = (TextView) findViewById(R.id.bone);
			water = (TextView) findViewById(R.id.water);
			neibuzhifang = (TextView) findViewById(R.id.neibuzhifang);
			GlobalVariables.open = true;
			mPageObject.page.onAnimationEnd(null, 0);
		}

	}

	@Override
	public void showPrevious(int fromFlag, int inAnim, int outAnim) {
		finish();
		overridePendingTransition(inAnim, outAnim);
	}

	@Override
	public void showAlert(int resId) {
		// The dialog is attached to the hosted page's view.
		new MDialog(this, mPageObject.view).setMessage(resId).setPositiveButton(R.string.label_ok).show();
	}

	@Override
	protected void onDestroy() {
		// The data mode never creates a page, so mPageObject may be null here.
		if (mPageObject != null) {
			mPageObject.page.onDestroy();
		}
		super.onDestroy();
	}

	
	  /**
	   * The array is sized by character count, not token count, so trailing slots stay 0: "12,3"
	   * gives [12, 3, 0, 0].
	   */
	  public int[] StringtoInt(String str){ 
		  int[]ret = new int[str.length()];
		  StringTokenizer toKenizer = new StringTokenizer(str, ",");
		  int i= 0;
		  while(toKenizer.hasMoreElements()){
			  ret[i++] = Integer.valueOf(toKenizer.nextToken());
			  } 
		  return ret;
		  }

	public void onMyClick2(View v) {
		MainActivity.this.finish();

	}

	@Override
	public void onStateResponed(int state) {
		// BLUETOOTH_CONNECTED plays a sound through message 3. DEVICE_NOTFOUND restarts scanning
		// only while start is true.
		switch (state) {
		case BLUETOOTH_CONNECTED: {
			// 播放声音
			mHandler.sendEmptyMessage(3);
			break;
		}
		case DEVICE_NOTFOUND:
			if (start) {
				mEcgController.startScan();

			}
			break;
		}
	}

	@Override
	public void onEcgWaveChanged(ArrayList<Integer> ecgbuf, int workingmode) {
	}

	@Override
	public void onEcgChanged(EcgData ecg) {
		// Joins at most the first 30 samples, each followed by a comma, then appends 100 as the
		// last token. For example, samples [5, 6] give "5,6,100" and an empty list gives "100".
		// The string goes to the handler as message 6.
		Message msg = mHandler.obtainMessage();
		Bundle b = new Bundle();
		String str = "";
		ArrayList<Integer> ecgValues = ecg.getEcg();
		for (int i = 0; i < ecgValues.size(); i++) {
			if (i < 30) {
				str += String.valueOf(ecgValues.get(i)) + ",";
			}
		}
		str += 100;
		b.putString("ecg", str);
		msg.what = 6;
		msg.setData(b);
		msg.sendToTarget();
	}

	@Override
	public void onGluChanged(GluData glud) {
	}

	@Override
	public void onSpo2Changed(Spo2Data spo2d) {
		Message msg = mHandler.obtainMessage();

		Bundle b = new Bundle();
		b.putString("pr", "" + spo2d.getPr());
		// The displayed and uploaded SpO2 is the device value.
		b.putString("spo2", "" + spo2d.getVspo2());

		// Only an isup value of 2 sets the flag; otherwise getBoolean in the handler reads false
		// and the value is only displayed.
		if (spo2d.getIsup() == 2) {
			b.putBoolean("upload", true);
		}

		msg.what = 2;
		msg.setData(b);
		msg.sendToTarget();

	}

	@Override
	public void onNibpChanged(NibpData nibpd) {
	}

	@Override
	public void onUrineChanged(UrineData urined) {
	}

	private boolean start = true;

	/**
	 * Built during construction without a Looper argument, so it is bound to the main thread; the
	 * delayed finish runnables also run here.
	 */
	Handler mHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);

			Bundle b = msg.getData();

			// bmr 基础代谢 tizhi 内脏脂肪 jirou 骨骼肌、骨量 water 水分 neibuzhifang 体重
			if ((msg.what) == 5) { 

				double dbmr = b.getDouble("bmr");
				// Formatted to one decimal place, so 1432.56 shows as "1432.6"; the other values
				// use String.valueOf, so 23 shows as "23.0".
				bmr.setText(String.format("%.1f", dbmr));

				double fat = b.getDouble("fat");
				tizhi.setText(String.valueOf(fat));

				double muscle = b.getDouble("muscle");
				jirou.setText(String.valueOf(muscle));

				double skl = b.getDouble("skl");
				bone.setText(String.valueOf(skl));

				double waterValue = b.getDouble("water");
				water.setText(String.valueOf(waterValue));

				double weight = b.getDouble("weight");
				neibuzhifang.setText(String.valueOf(weight));

				// Joins fat, weight and bmi with the letter n; for example 20.5, 60.0 and 22.1
				// give "20.5n60.0n22.1". The result is appended to the URL unencoded, with id=3.
				String ret = "" + b.getDouble("fat") + "n" + b.getDouble("weight") + "n" + b.getDouble("bmi");
				String url = MyActivity.Taburl + "?c=device&a=done&id=3&res=" + ret;

				
				MySdk.loadUrl(url, mContext);

				// Closes the activity 5 s after the upload request is issued.
				mHandler.postDelayed(new Runnable() {

					@Override
					public void run() {

						finish();
					}
				}, 5000);

			}

			if ((msg.what) == 2) {

				spo2.setText(b.getString("spo2"));
				pr.setText(b.getString("pr"));
				if (b.getBoolean("upload")) {

					// For example, spo2 "98" and pr "72" give "98n72", sent with id=4.
					String ret = b.getString("spo2") + "n" + b.getString("pr");
					String url = MyActivity.Taburl + "?c=device&a=done&id=4&res=" + ret;

					
					MySdk.loadUrl(url, mContext);

					mHandler.postDelayed(new Runnable() {

						@Override
						public void run() {
							finish();

						}
					}, 5000);

				}

			}
			if (msg.what == 3) {

				// The previous SoundPool is released and a new one built on every message 3, and the
				// sound plays once loading completes.
				if (soundPool != null) {
					soundPool.release();
				}
				soundPool = new SoundPool(10, AudioManager.STREAM_SYSTEM, 5);

				soundPool.load(mContext, R.raw.s_pure_bell, 1);
				soundPool.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener() {
					@Override
					public void onLoadComplete(SoundPool soundPool, int sampleId, int status) {
						soundPool.play(1, 1, 1, 0, 0, 1);
					}
				});
			} else if (msg.what == 6) {
				// The string built in onEcgChanged is logged at error level and sent with id=5.
				String ret = b.getString("ecg");
				Log.e("ecg", ret);
				String url = MyActivity.Taburl + "?c=device&a=done&id=5&res=" + ret;

				
				MySdk.loadUrl(url, mContext);

				mHandler.postDelayed(new Runnable() {

					@Override
					public void run() {

						finish();
					}
				}, 5000);

			}

		}
	};
	
	/**
	 * Tags the Bluetooth enable request from setBloothAdapter.
	 */
	public final static int REQUEST_ENABLE_BT = 8807;

	private SoundPool soundPool;

	private TextView spo2;

	@Override
	public void onBFChanged(BloodfatData bfd) {
	}

	@Override
	public void onBodyChanged(BodyData body) {
		// All seven values are posted as message 5; bmi is not displayed and appears only in the
		// uploaded result.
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

	private BluetoothIBridgeAdapter mBtAdapter = null;

	@Override
	public void onClick(View view) {
	}

	private Context mContext;

	/**
	 * Filled from intent extras in onCreate; being static, they keep the last launch's values, and
	 * 0 stands for a missing extra.
	 */
	public static int Models, old, BizCode;
	public static int height;

}
