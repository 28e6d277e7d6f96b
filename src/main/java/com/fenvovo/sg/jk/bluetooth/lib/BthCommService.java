package com.fenvovo.sg.jk.bluetooth.lib;
// SKELETON: to be written for real
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
public class BthCommService extends Service {
	public IBinder onBind(Intent intent) { return new MyBinder(); }
	public class MyBinder extends Binder {
		public IBleCommThread getThread() { return null; }
		public Context get() { return BthCommService.this; }
	}
}
