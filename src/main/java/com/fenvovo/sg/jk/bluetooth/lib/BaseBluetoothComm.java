/*
 * Contract for a Bluetooth link that is set up, connected and disconnected.
 */
package com.fenvovo.sg.jk.bluetooth.lib;

public interface BaseBluetoothComm {
	public  int initBthDeviec();
	public  boolean connect();
	public  void disConnect();
}
