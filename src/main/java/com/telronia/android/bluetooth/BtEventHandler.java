/*
 * Receives Bluetooth adapter callbacks, keeps a list of devices seen through discovery or
 * connection, and forwards discovery and connection events to a Handler as Message codes. A device
 * is added only when no equal entry is already listed, and clearDevices later prunes the list to
 * connected devices. setBluetoothAdapter must be called before scan or onDestroy can reach the
 * adapter; onDestroy disconnects the connected devices and then unregisters this receiver.
 */
package com.telronia.android.bluetooth;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.galsadex.bluetooth.ibridge.BluetoothIBridgeAdapter;
import com.galsadex.bluetooth.ibridge.BluetoothIBridgeDevice;

import java.util.ArrayList;

public class BtEventHandler implements BluetoothIBridgeAdapter.EventReceiver
{
    private Context    mContext;
    private Handler    mHandler;
    private BluetoothIBridgeAdapter mAdapter;
    /**
     * Additions lock on this, and clearDevices replaces the list object instead of editing it, so
     * code holding an earlier reference from getBleDeviceLists keeps the old contents.
     */
    private ArrayList<BluetoothIBridgeDevice > mDevices;

    public BtEventHandler(Context context, Handler handler)
    {
        mContext    = context;
        mHandler    = handler;
        mDevices    = new ArrayList<BluetoothIBridgeDevice>();
    }

    @Override
    public void onDeviceFound(BluetoothIBridgeDevice device)
    {
        Log.v("iBridge", "onDeviceFound");

        // A found device is listed but no message is posted; the list is read through getDeviceCnt
        // and getItem.
        if (deviceExisted(device) == false)
        {
            synchronized(this)
            {
                mDevices.add(device);
                Log.v("BluetoothIBridgeAdapter", "+++++++++++++++[" + device.getDeviceName() + "] Unknown device!!!");
            }
        }
    }

    @Override
    public void onDiscoveryFinished()
    {
        Log.v("BluetoothIBridgeAdapter", "+++++++++++++++扫描结束");
        // Each event posts a fresh Message to mHandler, so it is handled on the thread that owns
        // the handler; only the what code differs: 4097 here, 4101 on connect, 4102 on disconnect
        // and 4100 on connect failure.
        Message msg = new Message();
        msg.what = 4097;
        mHandler.sendMessage(msg);
    }

    @Override
    public void onDeviceConnected(BluetoothIBridgeDevice device)
    {

        // A connected device is listed too, so it survives a later clearDevices even if discovery
        // never reported it.
        if (deviceExisted(device) == false)
        {
            synchronized(this)
            {
                mDevices.add(device);
            }
        }
        Log.v("BluetoothIBridgeAdapter", "+++++++++++++++ connect success");
        Message msg = new Message();
        msg.what = 4101;
        mHandler.sendMessage(msg);
    }

    @Override
    public void onDeviceDisconnected(BluetoothIBridgeDevice device, String exceptionMsg)
    {
        Message msg = new Message();
        msg.what = 4102;
        mHandler.sendMessage(msg);
        Log.v("BluetoothIBridgeAdapter", "+++++++++++++++断开连接");
    }

    @Override
    public void onDeviceConnectFailed(BluetoothIBridgeDevice device, String exceptionMsg)
    {
        Message msg = new Message();
        msg.what = 4100;
        mHandler.sendMessage(msg);
        Log.v("BluetoothIBridgeAdapter", "+++++++++++++++连接失败");
    }

    @Override
    public void onWriteFailed(BluetoothIBridgeDevice device, String exceptionMsg)
    {
        Log.v("BluetoothIBridgeAdapter", "+++++++++++++++写失败");
    }

    private void dealData(byte[] data, int length)
    {
        Log.v("Data Received", "length=" + length);
        String strdata = Utils.stringToHex(data, length);
        Log.v("蓝牙接收数据", "+++++++++++++++[" + strdata + "]");//将所有的接收数据放在蓝牙接收数据日志中
    }

    /**
     * Linear scan using equals; returns false for a null device and skips null entries in the
     * list.
     */
    private boolean deviceExisted(BluetoothIBridgeDevice device)
    {
        boolean result = false;

        if (device != null)
        {
            for (BluetoothIBridgeDevice item : mDevices)
            {
                if (item != null)
                {
                    if (item.equals(device))
                    {
                        result = true;
                        break;
                    }
                }
            }
        }

        return result;
    }

    /**
     * Keeps only entries whose isConnected is true; for example [A connected, B idle, null]
     * becomes [A].
     */
    public synchronized void clearDevices()
    {
        if (mDevices != null)
        {
            ArrayList<BluetoothIBridgeDevice > devices = new ArrayList<BluetoothIBridgeDevice>();
            for (BluetoothIBridgeDevice item : mDevices)
            {
                if (item != null)
                {
                    if (item.isConnected())
                    {
                        devices.add(item);
                    }
                }
            }

            if (devices != null)
            {
                synchronized(mDevices)
                {
                    mDevices = devices;
                }
            }
        }
    }

    /**
     * With no adapter set, neither the disconnects nor the unregister happen.
     */
    public void onDestroy()
    {
        for (BluetoothIBridgeDevice item : mDevices)
        {
            if (item != null)
            {
                if (item.isConnected())
                {
                    if (mAdapter != null)
                    {
                        mAdapter.disconnectDevice(item);
                    }
                }
            }
        }

        if (mAdapter != null)
        {
            mAdapter.unregisterEventReceiver(this);
        }
    }

    /**
     * Passing null clears the stored adapter; any other value replaces it.
     */
    public void setBluetoothAdapter(BluetoothIBridgeAdapter mAdapter)
    {
        if (mAdapter != null)
        {
            this.mAdapter = mAdapter;
        }
        else if (this.mAdapter != null)
        {
            this.mAdapter = null;
        }
    }

    /**
     * Does nothing until an adapter has been set.
     */
    public void scan(boolean startFlag)
    {
        // BLE scanning is disabled; classic discovery is always used
        boolean enabled = false;
        if (enabled)
        {
            if (mAdapter != null)
            {
                mAdapter.startLeScan();
            }
        }
        else
        {
            if (mAdapter != null)
            {
                mAdapter.startDisoveryClassic();
            }
        }
    }

    public int getDeviceCnt()
    {
        return mDevices.size();
    }

    /**
     * Positions follow the list order that getDeviceCnt counts; a position outside 0..size-1
     * throws IndexOutOfBoundsException.
     */
    public Object getItem(int position)
    {
        return mDevices.get(position);
    }

    public ArrayList<BluetoothIBridgeDevice> getBleDeviceLists()
    {
        return mDevices;
    }

}
