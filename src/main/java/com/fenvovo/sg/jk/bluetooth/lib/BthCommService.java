package com.fenvovo.sg.jk.bluetooth.lib;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

/**
 * Holds the BLE thread for the meter named by the intent's "BizCode" and "Models" extras; the
 * binder hands it (and the service as a Context) to whoever binds.
 */
public class BthCommService extends Service {
	private IBleCommThread mThread;

	@Override
	public IBinder onBind(Intent intent) {
		mThread = new IBleCommThread(this, intent.getIntExtra("BizCode", 0), intent.getIntExtra("Models", 0));
		return new MyBinder();
	}

	public class MyBinder extends Binder {
		public IBleCommThread getThread() {
			return mThread;
		}

		public Context get() {
			return BthCommService.this;
		}
	}
}
