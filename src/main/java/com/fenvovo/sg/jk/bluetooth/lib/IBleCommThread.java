package com.fenvovo.sg.jk.bluetooth.lib;
// SKELETON: to be written for real
public class IBleCommThread extends Thread {
	public int init() { return 1; }
	public void scanLeDevice() {}
	public void unInit() {}
	public void writeLlsAlertLevel(int n, byte[] bytes) {}
	public void setBthCallBack(IBthMsgCallback cb) {}
}
