package com.fenvovo.sg.jk.bluetooth.lib;

/**
 * What the BLE thread hands on: a meter's data as text (OnReceive) or raw bytes (onDataReceived),
 * and the link's state as com.example.bluetooth.le.ACTION_GATT_* strings (OnMessage).
 */
public interface IBthMsgCallback {
	void OnReceive(String data, int BizCode, int Models);
	void onDataReceived(byte[] buffer, int len);
	void OnMessage(String Action);
}
