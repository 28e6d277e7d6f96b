package com.fenvovo.sg.jk.bluetooth.lib;
// SKELETON: to be written for real
public interface IBthMsgCallback {
	void OnReceive(String data, int BizCode, int Models);
	void onDataReceived(byte[] buffer, int len);
	void OnMessage(String Action);
}
