/*
 * Connects to a bonded or discovered Bluetooth measuring device through a BluetoothIBridgeAdapter,
 * identifies its type with a byte-level handshake, parses its measurement frames and reports
 * results to an ExchangeInterface listener. Incoming bytes go to AddRecDatas, which assembles
 * XOR-checked frames and hands each one to PocketAnalyze. That method reads the frame according to
 * mStep, moves mStep forward and fills the ECG, glucose, SpO2 or body-scale data objects. A thread
 * started in onDeviceConnected sends the command for the current step, waiting one second before
 * each send, until it is stopped or times out. Connect failures and disconnects walk
 * mBleDevicesList in order, and glucose and body readings are also inserted into a local SQLite
 * database.
 */
package com.telronia.android.device;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.ContentValues;
import android.content.Context;
import android.content.IntentFilter;
import android.database.sqlite.SQLiteDatabase;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.telronia.android.MainActivity;
import com.telronia.android.bluetooth.Utils;
import com.telronia.android.devdata.BodyData;
import com.telronia.android.devdata.EcgData;
import com.telronia.android.devdata.GluData;
import com.telronia.android.devdata.Spo2Data;
import com.telronia.android.ecghandle.DatabaseHelper;
import com.telronia.android.ecghandle.EcgView;
import com.galsadex.bluetooth.ibridge.BluetoothIBridgeAdapter;
import com.galsadex.bluetooth.ibridge.BluetoothIBridgeDevice;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * The constructor registers this class with the adapter as both data and event receiver, so the
 * adapter callbacks below drive every state change. mStep and the flags are shared between those
 * callbacks and devThread.
 */
public class EcgController implements BluetoothIBridgeAdapter.DataReceiver, BluetoothIBridgeAdapter.EventReceiver
{
    /**
     * Candidate devices, tried in list order with mBtReceiverNo as the index of the current one.
     * bluetoothScan fills it from bonded devices and onDeviceFound fills it from discovery, and it
     * is emptied when a bonded-only run ends without success.
     */
    private ArrayList<BluetoothIBridgeDevice> mBleDevicesList;
    public static final String ACTION_DEVICE_ADDRESS = "ACTION_DEVICE_ADDRESS";
    public static final String ACTION_BONDED_DEVICE = "ACTION_BONDED_DEVICE";

    /**
     * Model codes chosen from byte 8 of an ECG data frame: 0 selects DEV_E100_OLD, 1 DEV_E100 and
     * 6 DEV_E150. The model decides where the state and heart-rate bytes sit and how the samples
     * are unpacked.
     */
    private static final int DEV_E100_OLD = 1;
    private static final int DEV_E100 = 2;
    private static final int DEV_E150 = 3;
    private static final int DEV_5D8B = 4;

    /**
     * mDevType takes one of these from byte 1 of the broadcast reply: 2 gives ECG, 6 glucose, 10
     * body scale and 1 SpO2. For ECG, glucose and SpO2 the type is compared with mMainUsingType to
     * accept or drop the device.
     */
    public static final int DEV_TYPE_ECG = 1;// 心电
    public static final int DEV_TYPE_GLU = 2;// 血糖
    public static final int DEV_TYPE_SPO2 = 3;// 血氧
    public static final int DEV_TYPE_URINE = 4;// 尿液
    public static final int DEV_TYPE_NIBP = 5;// 血压
    public static final int DEV_TYPE_BLOODFAT = 6;// 三合一血脂
    public static final int DEV_TYPE_BODY = 7;// 体脂称

    // 心电模式
    public static final int MODE_SIMPLE = 1;// 小组件模式
    public static final int MODE_MONITOR = 2;// 监控模式

    // 步骤
    public static final int STEP_BOCAST_SEARCH = 0;// 广播查询步骤（包含心电、合一血脂等）
    /**
     * Usual step order after connecting: ECG goes 0, 1, 4; glucose and SpO2 go 0, 4; a body scale
     * goes 0, 3, 4. PocketAnalyze makes each move on a matching reply, and devTask sends the
     * command for whichever step is current.
     */
    public static final int STEP_WORKING_MODE_GET = 1;// 获取设备工作模式步骤（仅仅心电设备获取）
    public static final int STEP_DATA_FIND = 2;// 发送数据查询指令
    public static final int STEP_SEND_USERINO = 3;// 发送用户身份信息
    public static final int STEP_GET_READY = 4;// 设备已经就绪，准备接收数据

    // 临界参数
    private boolean isBondConnect = false;// 是否是搜索到已经配对好的设备
    /**
     * Set when connectDevice is called and cleared on disconnect or connect failure. While it is
     * set, connectBluetooth does nothing, so only one attempt is pending at a time.
     */
    private boolean isConnecting = false;// 是否正在连接蓝牙设备
    /**
     * Set by bleScan and cleared in onDiscoveryFinished. While it is set, bluetoothScan and
     * bleScan do nothing, and the disconnect handlers keep the device list instead of clearing it.
     */
    private boolean isHadScaned = false;// 是否已经执行过蓝牙搜索
    /**
     * Set as soon as any frame is analyzed in STEP_GET_READY and cleared nowhere in this class.
     * From then on connectBluetooth does nothing, and a disconnect no longer moves to the next
     * device.
     */
    private boolean isHadFinded = false;// 是否已经找到合适的蓝牙设备

    // 控制状态的标记
    private boolean isRecFEResponed = false;// 是否发送了FE探查模式命令了，如果已经发送并且接收到回复，则不再发送
    private boolean isBroadcastResponed = false;// 是否已经接收到广播查询命令回复，如果收到就不再发送
    private boolean isGetWorkingModeResponed = false;// 是否收到工作模式查询回复，如果收到就不再发送
    private boolean isDataFindResponed = false;// 是否收到了数据查询命令回复，如果收到就不再发送
    private boolean isSendedUserinfo = false; // 是否发送了用户信息
    private boolean isRecBodyData = false;// 是否收到体脂称数据，如果收到就不再处理
    /**
     * Stop flag polled by devTask's loop. Only devThreadStop sets it and only onDeviceConnected
     * clears it. While it is set, bleSendBtdata sends nothing.
     */
    private boolean isDeviceFindedThread = false;// 是否已经执行设备搜索完毕，停止线程
    /**
     * Counts devTask passes in the broadcast, working-mode and data-query steps. The loop ends
     * once it reaches 16, and any frame analyzed in STEP_GET_READY puts it back to 0.
     */
    private int mDevFindTimeout = 0;// 设备探查超时
    /**
     * devTask reads it to pick the command to send and PocketAnalyze reads it to pick the parser.
     * After construction, only onDeviceConnected and PocketAnalyze change it.
     */
    private int mStep;// 设备连接之后的操作步骤

    private int mDevType = 0;// 连接到蓝牙的是哪个设备
    /**
     * Keeps its last value when byte 8 matches none of 0, 1 or 6. Such a frame is then unpacked
     * with the previous model's rules, but with the default state and rate positions 8 and 9.
     */
    private int mDevModel = 0;// 连接到蓝牙设备的具体型号

    // 设备地址
    private int mAddr0 = 0xff;
    /**
     * Together with mAddr0, these start at 0xff and are replaced by bytes 2, 3, 5 and 6 of the
     * broadcast reply. Every later command and the user-info frame carry these values.
     */
    private int mAddr1 = 0xff;
    private int mAddr2 = 0xff;
    private int mAddr3 = 0xff;

    /**
     * Set from the four address bytes when a broadcast reply arrives and stored with each glucose
     * reading.
     */
    private int mDeviceId;
    /**
     * Index into mBleDevicesList of the device being tried. It is reset to 0 when a new pass over
     * the list begins and advanced by the failure and disconnect handlers.
     */
    private int mBtReceiverNo = 0;// 顺序连接设备
    private BluetoothIBridgeDevice mBleReceiver;// 连接的设备
    /**
     * The field is static, so every instance shares the adapter from the most recent constructor
     * call, and onDestroy setting it to null affects them all.
     */
    private static BluetoothIBridgeAdapter mBleAdapter;

    /**
     * Device type the screen wants. A broadcast reply of another type ends the handshake unless
     * this is ExchangeInterface.USING_TYPE_FULL. A body scale is accepted without this check.
     */
    private int mMainUsingType;// 当前主界面使用的是哪个设备
    private Context mContext;
    private ExchangeInterface mOnEcgHelperListener;
    private GluData mGluData;
    private EcgData mEcgData;
    private BodyData mBodyData;
    private Spo2Data mSpo2Data;

    /**
     * Filled from byte 8 of the working-mode reply. saveEcgData checks it for the value 1.
     */
    private int mMeasureMode = 0;// 心电的检测模式 1：离线版
    /**
     * Frame assembly buffer. The total frame length comes from one byte plus 6, so it is at most
     * 261 and always fits in 512. PocketAnalyze reads this array in place before it is zeroed.
     */
    private int[] recPacket = new int[512];
    /**
     * Running XOR of every byte of the current frame before its checksum byte, built up in
     * AddRecDatas.
     */
    private int check = 0;// 校验计算值
    private int dataLength = 0;// 数据长度
    /**
     * Index where the next byte goes, which is also the count of bytes taken so far for the
     * current frame.
     */
    private int recNo = 0;// 接收数据长度

    private EcgView mEcgView;
    /**
     * Last ECG state byte seen. It starts at -1, which no state byte (0 to 255) equals, so the
     * first frame always writes the rate.
     */
    private int mEcgState = -1;
    private int mEcgHr = -1;
    /**
     * Raw SpO2 and pulse values gathered from each data frame. They are averaged and then cleared
     * when the FE reply closes an SpO2 session.
     */
    ArrayList<Integer> mTmpSpo2List;
    ArrayList<Integer> mTmpPrList;

    private Handler mHandler = new Handler()
    {
        @Override
        public void handleMessage(Message msg)
        {
            super.handleMessage(msg);
        }
    };

    /**
     * Builds empty data objects and gives the body record its height and age from MainActivity and
     * sex 1, so getUserInfo has values before any reading. Adapter setup runs only above API 17
     * and with a non-null adapter; otherwise the receivers are never registered and no callbacks
     * arrive.
     */
    public EcgController(Context c, ExchangeInterface eh, BluetoothIBridgeAdapter a, int using)
    {
        mOnEcgHelperListener = eh;
        mContext = c;
        mMainUsingType = using;
        mGluData = new GluData();
        mEcgData = new EcgData();
        mBodyData = new BodyData();
        mSpo2Data = new Spo2Data();
        mBodyData.setHeight(MainActivity.height);
        mBodyData.setAge(MainActivity.old);
        mBodyData.setSex(1);
        mStep = EcgController.STEP_BOCAST_SEARCH;
        mBleDevicesList = new ArrayList<BluetoothIBridgeDevice>();
        mBleAdapter = a;
        mTmpSpo2List = new ArrayList<Integer>();
        mTmpPrList = new ArrayList<Integer>();

        if (android.os.Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.JELLY_BEAN_MR1 && (mBleAdapter != null))
        {// 初始化蓝牙设备
            if (!mBleAdapter.isEnabled())
            {// 如果蓝牙未打开，则先打开蓝牙
                mBleAdapter.setEnabled(true);
            }

            // Registering both receivers routes incoming bytes to onDataReceived and connection
            // events to the callbacks below. onDestroy unregisters them.
            mBleAdapter.registerDataReceiver(this);
            mBleAdapter.registerEventReceiver(this);

            // The pairing PIN is chosen by MainActivity.BizCode: the value 1 selects one PIN and
            // any other value selects the other.
            if (MainActivity.BizCode == 1)
            {
                mBleAdapter.setPincode("0000");
            }
            else
            {
                mBleAdapter.setPincode("1234");
            }

            mBleAdapter.setAutoWritePincode(true);
        }
    }

    // 构建蓝牙广播过滤器
    private void SppBluetoothInit()
    {

        // 广播接收意图
        IntentFilter discoverFilter = new IntentFilter();
        discoverFilter.addAction("android.bluetooth.adapter.action.DISCOVERY_STARTED");
        discoverFilter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);

        IntentFilter intent = new IntentFilter();
        intent.addAction("ACTION_BONDED_DEVICE");
        intent.addAction(BluetoothDevice.ACTION_FOUND);
        intent.addAction(BluetoothDevice.ACTION_ACL_CONNECTED);
        intent.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
        intent.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
    }

    private static final double hpxparam[] = new double[3];
    private static final double hpyparam[] = new double[2];
    private static final double hpyvalue[] = new double[2];
    private static final double hpxvalue[] = new double[2];
    private static final int HP_ORDER = 2;

    /**
     * Second-order recursive filter. The output is c0 times the input plus c1 and c2 times the
     * previous two inputs, plus d0 and d1 times the previous two outputs, with the c terms from
     * hpxparam and the d terms from hpyparam. The history arrays are static, so every instance
     * shares one filter state and samples must arrive in order. The double result is truncated
     * toward zero by the int cast.
     */
    public int HighPassFilterFloat(int invalue)
    {
        double u_calculation = invalue * hpxparam[0] + (hpxvalue[0] * hpxparam[1])
                + (hpxvalue[1] * hpxparam[2]) + (hpyvalue[0] * hpyparam[0])
                + (hpyvalue[1] * hpyparam[1]);

        // The history shifts from the oldest slot first. Reversing the order would overwrite the
        // previous sample before it moves into slot 1.
        hpxvalue[1] = hpxvalue[0];
        hpxvalue[0] = invalue;

        hpyvalue[1] = hpyvalue[0];
        hpyvalue[0] = u_calculation;

        return (int) u_calculation;
    }

    /*
     * 描述：获取当前步骤的数据 EcgController.STEP_BOCAST_SEARCH 获取广播搜索步骤数据
     * EcgController.STEP_WORKING_MODE_GET 获取工作模式查询步骤数据
     * EcgController.STEP_DATA_FIND 获取数据查询步骤数据 EcgController.STEP_GET_READY
     * 探查FE模式，准备接收数据
     */
    private ArrayList<Integer> getStepDatas(int step)
    {
        // Every frame starts with 0x4f, carries a length byte at index 4 equal to the total length
        // minus 6, and ends with the XOR of all bytes before it. The constants 0x4d and 0xb0 in
        // the check lines are 0x4f ^ 2 and 0x4f ^ 0xff folded together, so each check still covers
        // bytes 0 and 1. STEP_SEND_USERINO and unknown steps give an empty list, which
        // bleSendBtdata does not send.
        int check = 0;
        ArrayList<Integer> stepDatas = new ArrayList<Integer>();

        switch (step)
        {

        case EcgController.STEP_BOCAST_SEARCH:// 广播搜索命令

            // Worked value: five 0xff bytes XOR to 0xff, 0x4f ^ 0xff is 0xb0, and 0xb0 ^ 2 is
            // 0xb2, so the broadcast frame ends in 0xb2. Its length byte 2 plus 6 gives the 8
            // bytes added here.
            check = 0x4f ^ 0xff ^ 0xff ^ 0xff ^ 2 ^ 0xff ^ 0xff;
            stepDatas.add(0x4f);
            stepDatas.add(0xff);// 设备地址： 0xff 表示广播地址，可以联系所有设备
            stepDatas.add(0xff);
            stepDatas.add(0xff);
            stepDatas.add(2);
            stepDatas.add(0xff);
            stepDatas.add(0xff);

            stepDatas.add(check);
            break;

        case EcgController.STEP_SEND_USERINO:// 向体脂称发送用户信息（）

            break;

        case EcgController.STEP_WORKING_MODE_GET:// 请求设备返回当前的设备模式（心电设备专用）

            // A 9-byte frame: length byte 3 plus 6. The address bytes come from the broadcast
            // reply, so this step only makes sense after mAddr0 to mAddr3 have been set.
            check = 0x4d ^ mAddr0 ^ mAddr1 ^ 3 ^ mAddr2 ^ mAddr3 ^ 0xfc;
            stepDatas.add(0x4f);
            stepDatas.add(2);// 发送给APP
            stepDatas.add(mAddr0);// 设备地址 不是 0xff
            stepDatas.add(mAddr1);
            stepDatas.add(3);// 手机发出
            stepDatas.add(mAddr2);
            stepDatas.add(mAddr3);

            stepDatas.add(0xfc);// 功能码：获取31传输模式的启停

            stepDatas.add(check);
            break;

        case EcgController.STEP_DATA_FIND:// 数据查询
            // A 10-byte frame: length byte 4 plus 6. The zero data-length byte and function code 5
            // are both included in the check.
            check = 0x4d ^ mAddr0 ^ mAddr1 ^ 4 ^ mAddr2 ^ mAddr3 ^ 0 ^ 5;
            stepDatas.add(0x4f);
            stepDatas.add(2);// 发送给APP
            stepDatas.add(mAddr0);// 设备地址 不是 0xff
            stepDatas.add(mAddr1);
            stepDatas.add(4);// 手机发出
            stepDatas.add(mAddr2);
            stepDatas.add(mAddr3);
            stepDatas.add(0);// 当前数据长度

            stepDatas.add(5);// 功能码：数据查询

            stepDatas.add(check);
            break;

        case EcgController.STEP_GET_READY:// 探查FE模式，准备接收数据
            // 0xb0 is 0x4f ^ 0xff. This 9-byte frame has 0xfe at index 7, which PocketAnalyze
            // later recognizes in a reply whose length byte is 3.
            check = 0xb0 ^ mAddr0 ^ mAddr1 ^ 3 ^ mAddr2 ^ mAddr3 ^ 0xfe;
            stepDatas.add(0x4f);
            stepDatas.add(0xff);
            stepDatas.add(mAddr0);// 设备地址 不是 0xff
            stepDatas.add(mAddr1);
            stepDatas.add(3);// 手机发出
            stepDatas.add(mAddr2);
            stepDatas.add(mAddr3);
            stepDatas.add(0xfe);// 功能码：FE探查

            stepDatas.add(check);
            break;

        default:
            break;
        }

        return stepDatas;
    }

    public void setEcgView(EcgView ecgView)
    {
        mEcgView = ecgView;
    }

    /**
     * Each int keeps only its low 8 bits, so 0x1fe goes out as 0xfe. A null or empty list sends
     * nothing, nor does a stopped handshake. mBleAdapter and mBleReceiver must already be set.
     */
    private void bleSendBtdata(List<Integer> data)
    {
        if (data != null && !data.isEmpty() && !isDeviceFindedThread)
        {
            int size = data.size();
            byte[] btData = new byte[size];
            for (int i = 0; i < size; i++)
            {
                int value = data.get(i);
                btData[i] = (byte) value;
            }
            mBleAdapter.send(mBleReceiver, btData, size);
        }
    }

    /**
     * With no adapter the listener gets BLUETOOTH_LOCAL_DISEABLE and nothing else happens.
     * Otherwise only the bonded-device path in bluetoothScan runs here, not discovery.
     */
    public void startScan()
    {
        if (mBleAdapter == null)
        {
            mOnEcgHelperListener.onStateResponed(ExchangeInterface.BLUETOOTH_LOCAL_DISEABLE);
        }
        else
        {
            if (android.os.Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.JELLY_BEAN_MR1)
            {
                bluetoothScan();
            }
        }

    }

    /**
     * Tries bonded devices only. It rebuilds mBleDevicesList from the adapter's bonded set
     * filtered by name, then connects to the first match with isBondConnect set, so a run that
     * ends without success clears the list. Nothing happens while isHadScaned is set.
     */
    public void bluetoothScan()
    {
        if (android.os.Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.JELLY_BEAN_MR1)
        {
            if (!isHadScaned)
            {
                if (!mBleDevicesList.isEmpty())
                {
                    mBleDevicesList.clear();
                }

                Set<BluetoothIBridgeDevice> bondedDevices = mBleAdapter.getBondedDevices();
                if (bondedDevices.size() > 0)
                {
                    // 连接已经配对的设备
                    Iterator<BluetoothIBridgeDevice> iterator = bondedDevices.iterator();
                    while (iterator.hasNext())
                    {
                        BluetoothIBridgeDevice bluetoothDevice = iterator.next();

                        // 对设备名称进行匹配，确认所需要连接的设备
                        String btName = bluetoothDevice.getDeviceName();
                        // A null name becomes the empty string, which matches none of the names
                        // below. Names are lower-cased before matching.
                        btName = (btName == null) ? "" : btName.toLowerCase();

                        String btAddress = bluetoothDevice.getDeviceAddress();
                        Log.e("other", btName + btAddress);
                        if (btName.equals("telronia") || (btName == "telronia")
                                || btName.equals("TELRONIA") || (btName == "TELRONIA")
                                || btName.equals("Telronia") || (btName == "Telronia")
                                || btName.equals("yicheng") || (btName == "yicheng")
                                || btName.equals("YiCheng") || (btName == "YiCheng")
                                && !btAddress.startsWith("c0:15:83") && !btAddress.startsWith("C0:15:83"))
                        {
                            Log.e("onDeviceFound", "发现一个已经配对的设备");
                            bluetoothDevice.getmDevice();

                            mBleDevicesList.add(bluetoothDevice);
                        }
                    }

                    // Incremented once per pass over a non-empty bonded set, whether or not any
                    // device matched.
                    MainActivity.one++;

                    if (mBleDevicesList.size() > 0)
                    {
                        isBondConnect = true;
                        mBtReceiverNo = 0;
                        // mBleReceiver is assigned before the call because connectBluetooth tests
                        // this field, not its argument, for null and connected state.
                        mBleReceiver = mBleDevicesList.get(mBtReceiverNo);
                        Log.e("EcgController", "开始尝试连接已配对设备");
                        connectBluetooth(mBleReceiver);
                    }

                }
            }
        }

    }

    /**
     * Order of shutdown: stop the handshake, stop discovery, switch the adapter off and destroy
     * it, disconnect any listed device still connected, then unregister both receivers and null
     * the shared adapter.
     */
    public void onDestroy()
    {
        devThreadStop();
        Log.e("onDestroy", "onDestroy");
        if (mBleAdapter != null)
        {
            mBleAdapter.stopDiscovery();
            mBleAdapter.setEnabled(false);
            mBleAdapter.destroy();
        }
        // 断开连接蓝牙
        if (mBleDevicesList != null)
        {
            Iterator<BluetoothIBridgeDevice> iter = mBleDevicesList.iterator();
            while (iter.hasNext())
            {
                BluetoothIBridgeDevice d = iter.next();
                if (d != null && d.isConnected())
                {
                    if (mBleAdapter != null)
                    {
                        mBleAdapter.disconnectDevice(d);
                    }
                }
            }
        }
        if (mBleAdapter != null)
        {
            mBleAdapter.unregisterDataReceiver(this);
            mBleAdapter.unregisterEventReceiver(this);
            mBleAdapter = null;
        }
    }

    /**
     * Acts only when the current receiver exists and is not connected, no attempt is pending and
     * no device has been settled on. The guards read mBleReceiver, so callers set that field to
     * dev first. The outcome is handled in onDeviceConnected or onDeviceConnectFailed.
     */
    public void connectBluetooth(BluetoothIBridgeDevice dev)
    {
        if (mBleReceiver != null && mBleAdapter != null && !mBleReceiver.isConnected()
                && !isConnecting && !isHadFinded)
        {
            mBleReceiver = dev;
            Log.e("onDiscoveryFinished", "开始连接设备");
            mOnEcgHelperListener.onStateResponed(ExchangeInterface.BLUETOOTH_CONNECTINT_START);
            isConnecting = true;
            if (mBleAdapter != null)
            {
                mBleAdapter.connectDevice(dev, 30);
            }
        }

    }

    /*
     * 描述：完成当次接收之后回收参与变量，以便下次使用
     * 注意：dataLength是总数据长度（头+校验+包长+功能码+所有数据包）
     * ，不是当前接收进程控制变量。如果需要获取当前已接收数据长度，需要recNo减1
     */
    private void RecVariableInit()
    {
        // Called after every complete frame, whether its checksum matched or not, and after every
        // rejected header byte.
        check = 0;// 校验和
        recNo = 0;// 接收长度
        dataLength = 0;// 所有数据总长度，包含（头、长度、校验）

        // Zeroing the buffer means a short frame never shows bytes left over from a longer earlier
        // one.
        for (int i = 0; i < 512; i++)
        {
            recPacket[i] = 0;
        }
    }

    /*
     * 描述：包解析
     * 注意：dataLength是总数据长度（头+校验+包长+功能码+所有数据包）
     * ，不是当前接收进程控制变量。如果需要获取当前已接收数据长度，需要recNo减1
     */
    public void PocketAnalyze(int[] data, int length)
    {
        // Any exception thrown while reading a frame, for example from a null mEcgView, is caught
        // and printed here, and the rest of that frame is skipped. AddRecDatas still resets the
        // receiver afterwards.
        try
        {

            // The same bytes mean different things in different steps, so mStep picks the parser.
            // A frame that fails the current step's tests is ignored, except in STEP_GET_READY,
            // where every frame counts as activity.
            switch (mStep)
            {
            case EcgController.STEP_BOCAST_SEARCH:// 广播搜索数据包处理
                // Repeats the header-nibble test from AddRecDatas. A length byte of 2 or 3 marks a
                // short reply rather than a data-query answer.
                if (((data[0] & 0xf0) == 0x40) || ((data[0] & 0xf0) == 0x50))
                {
                    if (data[4] == 2 || data[4] == 3)// FMode 不是数据查询 ，则表明是广播搜索的回包
                    {
                        // SAddr
                        mAddr0 = data[2];
                        mAddr1 = data[3];
                        // DAddr
                        mAddr2 = data[5];
                        mAddr3 = data[6];
                        // Packs the four address bytes big-endian: 0x12, 0x34, 0x56 and 0x78 give
                        // 0x12345678. A first byte of 0x80 or more gives a negative id.
                        mDeviceId = mAddr0 << 24 | mAddr1 << 16 | mAddr2 << 8 | mAddr3;

                        Log.e("mDeviceId", "" + mDeviceId);

                        // RFunc
                        if (data[1] == 2)// 如果是 0x02 则为心电包
                        {
                            mDevType = DEV_TYPE_ECG;
                            isBroadcastResponed = true;
                            // USING_TYPE_FULL accepts any device type. Otherwise a type mismatch
                            // stops the handshake thread and disconnects.
                            if (mDevType == mMainUsingType
                                    || mMainUsingType == ExchangeInterface.USING_TYPE_FULL)
                            {
                                mStep = STEP_WORKING_MODE_GET;
                                Log.e("DataHandle", "收到广播搜索回包，为心电设备");
                            }
                            else
                            {
                                // 不是心电设备，则释放FE探查线程，并且断开连接，准备放弃
                                Log.e("DataHandle",
                                        "不是心电设备，需要断开蓝牙连接，并准备退出设备握手线程");
                                // Stopping the thread before disconnecting means the devThreadStop
                                // call in onDeviceDisconnected finds the flag already set. That
                                // handler then moves on to the next listed device, because
                                // isHadFinded is still false.
                                devThreadStop();
                                mBleAdapter.disconnectDevice(mBleReceiver);
                            }
                        }
                        else if (data[1] == 6)// 如果是 0x06
                                              // 则为血糖包，跳过功能查询步骤，直接进入FE探查步骤
                        {
                            isBroadcastResponed = true;
                            mDevType = DEV_TYPE_GLU;
                            Log.e("DataHandle", "收到广播搜索回包，为血糖设备");

                            if (mDevType == mMainUsingType
                                    || mMainUsingType == ExchangeInterface.USING_TYPE_FULL)
                            {
                                // Glucose skips the working-mode query and goes straight to the FE
                                // probe.
                                mStep = STEP_GET_READY;
                                Log.e("DataHandle", "进入FE探查模式");
                            }
                            else
                            {
                                // 不是血糖设备，则释放FE探查线程，并且断开连接，准备放弃
                                Log.e("DataHandle", "不是血糖设备，需要断开蓝牙连接，并准备退出设备握手线程");
                                devThreadStop();
                                mBleAdapter.disconnectDevice(mBleReceiver);
                            }

                        }
                        else if (data[1] == 10)// 如果是 0x0a
                                               // 则为体脂称包
                        {
                            mDevType = DEV_TYPE_BODY;

                            // A5
                            if (data[7] == 0xfa)// 如果是A5：0xfa
                                                // 则进入发送用户信息步骤
                            {
                                Log.e("DataHandle", "蓝牙设备为体脂称");
                                mStep = STEP_SEND_USERINO;
                            }

                        }
                        else if (data[1] == 1)// 如果是 0x01
                                              // 则为血氧包
                        {
                            mDevType = DEV_TYPE_SPO2;
                            if (mDevType == mMainUsingType
                                    || mMainUsingType == ExchangeInterface.USING_TYPE_FULL)
                            {
                                Log.e("DataHandle", "蓝牙设备为血氧检测仪");
                                mStep = STEP_GET_READY;
                                Log.e("DataHandle", "进入FE探查模式");
                            }
                            else
                            {
                                // 不是血氧设备，则释放FE探查线程，并且断开连接，准备放弃
                                Log.e("DataHandle", "不是血氧设备，需要断开蓝牙连接，并准备退出设备握手线程");
                                devThreadStop();
                                mBleAdapter.disconnectDevice(mBleReceiver);
                            }
                        }
                    }
                }
                break;
            case EcgController.STEP_WORKING_MODE_GET:// 获取工作模式数据包处理
                // A reply with length byte 4 is a 10-byte frame. Its byte 8 is kept as
                // mMeasureMode before the step moves to the FE probe.
                if (data[7] == 0xfc && data[4] == 4)
                {// A5为0xfc 并且数据长度为10 则表明为获取工作模式回包
                    this.isGetWorkingModeResponed = true;
                    this.mMeasureMode = data[8];
                    mStep = EcgController.STEP_GET_READY;
                }
                break;
            case EcgController.STEP_DATA_FIND:// 数据查询命令回包EcgController.STEP_DATA_FIND
                // Length byte 4 marks the query answer. DATA_GET is reported whatever the count
                // turns out to be.
                if (4 == data[4])
                {
                    isDataFindResponed = true;
                    mOnEcgHelperListener.onStateResponed(ExchangeInterface.DATA_GET);
                    // Byte 9 holds a count; a count of 0 reports DATA_INVALID_DATA after DATA_GET.
                    int bnum = data[9];
                    if (0 == bnum)
                    {
                        mOnEcgHelperListener.onStateResponed(ExchangeInterface.DATA_INVALID_DATA);
                    }
                }
                break;
            case EcgController.STEP_SEND_USERINO:// A5为0xfe
                                                 // 则为发送用户信息回包，进入设备数据探查步骤
                if (data[7] == 0xfe)
                {
                    Log.e("DataHandle", "收到体脂称发送的用户信息回包");
                    mStep = STEP_GET_READY;
                    isSendedUserinfo = true;
                }
                break;
            case EcgController.STEP_GET_READY:// 数据查询包解析
                // Any frame in this step, of any kind, marks the device as found and restarts the
                // timeout. From here on, connectBluetooth and the disconnect fallback no longer
                // act.
                isHadFinded = true;
                mDevFindTimeout = 0;

                if (3 == data[4])
                {// 第五位为03 则是搜索到设备，才执行后续解析
                    Log.e("DataHandle", "开始解析数据");
                    // A5
                    if (254 == data[7])
                    {
                        switch (mDevType)
                        {
                        case DEV_TYPE_ECG:
                            this.saveEcgData();
                            mOnEcgHelperListener.onEcgChanged(mEcgData);
                            break;

                        case DEV_TYPE_GLU:// 血糖
                            // A glucose session first disconnects, reports DATA_GET_FINISH and
                            // stops the thread, and only then stores and forwards the reading.
                            this.endOfHandlingDeviceData();// 血糖需要先断开连接，后停止线程
                            this.saveGluData(mGluData);
                            mOnEcgHelperListener.onGluChanged(mGluData);
                            break;

                        case DEV_TYPE_URINE:// 尿液：暂未使用
                            break;

                        case DEV_TYPE_NIBP:// 血压：暂未使用
                            break;
                        case DEV_TYPE_BODY:// 体脂称

                            // The scale's FE reply finishes the session only after a measurement
                            // frame with byte 7 of 10 has set isRecBodyData. Until then the reply
                            // is ignored.
                            if (isRecBodyData)
                            {
                                Log.e("STEP_DATA_HANDLE", "数据解析完毕");
                                this.devThreadStop();// 先停止线程，再断开连接
                                this.endOfHandlingDeviceData();// 回话结束处理
                                this.saveBodyData(mBodyData);
                                mOnEcgHelperListener.onBodyChanged(mBodyData);
                                mOnEcgHelperListener.onStateResponed(ExchangeInterface.DATA_GET_FINISH);
                            }

                            break;

                        case DEV_TYPE_SPO2:// 血氧
                            int spo2Sum = 0;
                            int prSum = 0;
                            int spo2Cnt = 0;
                            int prCnt = 0;
                            int spo2Avr = 0;
                            int prAvr = 0;
                            int spo2Data = 0;
                            int prData = 0;
                            if (mTmpSpo2List != null)
                            {
                                int size = mTmpSpo2List.size();
                                if (size > 0)
                                {
                                    // spo2数据过滤
                                    for (int i = 0; i < size; i++)
                                    {
                                        spo2Data = mTmpSpo2List.get(i);
                                        // Readings of 85 or below are left out of the average. For
                                        // example, 97, 84 and 99 average to (97 + 99) / 2 = 98
                                        // with integer division. With none left the average is 0.
                                        if (spo2Data > 85)
                                        {
                                            spo2Sum += spo2Data;
                                            spo2Cnt++;
                                        }
                                    }
                                    spo2Avr = spo2Sum / Math.max(spo2Cnt, 1);

                                    mSpo2Data.setVspo2(spo2Avr);
                                    mTmpSpo2List.clear();
                                }
                                // pr数据过滤
                                if (mTmpPrList != null)
                                {

                                    size = mTmpPrList.size();
                                    if (size > 0)
                                    {

                                        for (int i = 0; i < size; i++)
                                        {
                                            prData = mTmpPrList.get(i);
                                            // A pulse reading counts only when it is strictly
                                            // between 30 and 250; with none the average is 0.
                                            if (prData > 30 && prData < 250)
                                            {
                                                prSum += prData;
                                                prCnt++;
                                            }
                                        }
                                        prAvr = prSum / Math.max(prCnt, 1);

                                        mSpo2Data.setPr(prAvr);
                                        mTmpPrList.clear();
                                    }
                                    // setIsup(2) and the callback run whenever mTmpPrList is
                                    // non-null, which the constructor ensures, even if both lists
                                    // were empty. In that case the previous values stay in
                                    // mSpo2Data.
                                    mSpo2Data.setIsup(2);
                                    mOnEcgHelperListener.onSpo2Changed(mSpo2Data);
                                }
                            }
                            break;
                        default:
                            break;
                        }

                    }
                }
                else
                {// 第五位不为03则是FE口回传的数据
                    isRecFEResponed = true;// 如果回传第五位不为03，则表明已经接收到回复，无需重复发送
                    switch (mDevType)
                    {
                    case DEV_TYPE_GLU:// 血糖
                        Log.e("DataHandle", "收到血糖数据,并且开始解析血糖数据");

                        if (data[4] == 0x0c && data[7] == 6)
                        {// 首先确认是血糖的包
                            Log.e("DataHandle", "解析血糖数据");
                        }
                        Log.e("DataHandle", "血糖数据为：" + (data[9] << 8 | data[10]));
                        // The glucose value is big-endian in bytes 9 and 10: 0x01 and 0x2c give
                        // 300. This runs for every non-FE frame in a glucose session, so the last
                        // such frame before the FE reply is the one stored.
                        mGluData.setGlu(data[9] << 8 | data[10]);
                        mGluData.setDeviceId(mDeviceId);
                        mGluData.setSystemTime(System.currentTimeMillis());
                        mGluData.setIsup(-1);
                        break;
                    case DEV_TYPE_SPO2:// 血氧
                        // Each data frame adds one SpO2 value from byte 9 and one pulse value from
                        // byte 10, ready for the average taken at the FE reply.
                        int spo2 = data[9];
                        int pr = data[10];

                        mTmpSpo2List.add(spo2);
                        mTmpPrList.add(pr);

                        // 根据模式，实时更新波形和数值（离线版暂不需要）
                        if (1 == data[8])
                        {// 离线版离线模式值为0
                            // Wave samples fill the indexes from 11 up to just before the
                            // checksum. A length byte of 10 makes a 16-byte frame with 4 samples
                            // at indexes 11 to 14.
                            int len = data[4] - 6;

                            for (int i = 0; i < len; i++)
                            {
                                mSpo2Data.getWaveObj().add(data[11 + i]);
                            }
                            mSpo2Data.setVspo2(spo2);
                            mSpo2Data.setPr(pr);
                            mSpo2Data.setIsup(2);
                            mOnEcgHelperListener.onSpo2Changed(mSpo2Data);
                        }
                        break;
                    case DEV_TYPE_ECG:// 解析心电
                        int ecgState = 0;
                        int statepos = 8;
                        int hrpos = 9;

                        // 确定设备型号，针对于不同的型号解析发给UI不同格式的数据，
                        // 另外，这些型号包含了外部获取的小型设备，都是心电设备，但是写入的数据含义不一样，需要分别解析
                        // 判断数据中范围0和1，如果在此范围内判断为 1.0版， 如果在6（此时应该填写异常状态）这个范围，则为1.5版
                        if (data[8] == 0)// 上位机串口接收到的数据发送给APP，设计标注了型号，以便解析数据能准确对应
                        {
                            mDevModel = DEV_E100_OLD;
                            statepos = 8;
                            hrpos = 9;
                        }
                        if (1 == data[8])
                        {
                            mDevModel = DEV_E100;
                            statepos = 9;
                            hrpos = 10;
                        }
                        if (6 == data[8])
                        {
                            mDevModel = DEV_E150;
                            statepos = 15;
                            hrpos = 16;
                        }

                        // The rate is written only when the state byte or the rate differs from
                        // the last values seen, and mEcgState keeps the state for the next
                        // comparison.
                        ecgState = data[statepos];
                        if (ecgState != mEcgState || data[hrpos] != mEcgData.getHr())
                        {
                            mEcgState = data[statepos];
                            mEcgData.setHr(data[hrpos]);
                        }

                        if (1 == data[8])
                        {// 离线版离线模式值为0
                            // The sample count is the length byte minus 6; a length byte of 30
                            // gives 24 samples starting at index 11. Every entry holds 220 minus
                            // the raw byte, so a raw 100 becomes 120.
                            int len = data[4] - 6;
                            int[] buHigh = new int[len];
                            for (int i = 0; i < len; i++)
                            {
                                buHigh[i] = data[11 + i];

                                buHigh[i] = 220 - buHigh[i];

                            }

                            // The first sample goes to the view once with true before the loop
                            // sends every sample, including that first one again, with false.
                            mEcgView.setEcgData(true, buHigh[0]);

                            for (int i = 0; i < len; i++)
                            {
                                mEcgView.setEcgData(false, buHigh[i]);
                                mEcgData.getEcg().add(buHigh[i]);
                            }
                        }
                        // Old-model frames carry the length byte minus 5 samples from index 10,
                        // each centred by subtracting 128, so a raw 200 becomes 72. A length byte
                        // of 10 gives 5 samples at indexes 10 to 14, just before the checksum at
                        // 15.
                        if (mDevModel == DEV_E100_OLD)
                        {
                            int len = data[4] - 5;
                            int[] buHigh = new int[len];
                            for (int i = 0; i < len; i++)
                            {
                                buHigh[i] = data[10 + i] - 128;
                                mEcgView.setEcgData(i == 0, buHigh[i]);
                                mEcgData.getEcg().add(buHigh[i]);
                            }
                        }
                        else if (mDevModel == DEV_E150)
                        {
                            int ecgHigh = 0;
                            byte flag = 0;
                            int value = 0;

                            int datacnt = 0;
                            // Packed samples start right after the rate byte, at index 17, and run
                            // up to the checksum index (length byte plus 5), which is excluded.
                            int len = data[4] + 5;
                            for (int i = hrpos + 1; i < len; i++)
                            {
                                // 每5个字节一组：首字节存放后面4个采样点的高2位
                                if (datacnt % 5 == 0)
                                {
                                    flag = (byte) (data[i] & 0xff);

                                }
                                else
                                {
                                    if (datacnt % 5 == 1)
                                    {
                                        // Each of the four samples takes two high bits from the
                                        // flag byte, highest pair first, placed above its own low
                                        // byte. This gives a 10-bit value from 0 to 1023.
                                        value = ((flag & 0xc0) >> 6) << 8;
                                        ecgHigh = value + data[i];
                                    }
                                    else if (datacnt % 5 == 2)
                                    {
                                        value = ((flag & 0x30) >> 4) << 8;
                                        ecgHigh = value + data[i];
                                    }
                                    else if (datacnt % 5 == 3)
                                    {
                                        value = ((flag & 0x0c) >> 2) << 8;
                                        ecgHigh = value + data[i];
                                    }
                                    else if (datacnt % 5 == 4)
                                    {
                                        value = (flag & 0x03) << 8;
                                        ecgHigh = value + data[i];
                                    }
                                    // Values are inverted around 512, divided by 1.5 and
                                    // truncated. Flag 0x40 with low byte 0x10 gives 256 + 16 =
                                    // 272, and (512 - 272) / 1.5 = 160; a raw 1023 gives -340.
                                    ecgHigh = (int) ((512 - ecgHigh) / (1.5));

                                    // These samples go only to mEcgData, not to mEcgView.
                                    mEcgData.getEcg().add(ecgHigh);
                                }
                                datacnt++;
                            }
                        }
                        break;
                    case DEV_TYPE_BODY:// 体脂称
                        // Byte 7 of 10 marks the scale's measurement frame. Its fields are read at
                        // fixed positions, and isRecBodyData lets the next FE reply finish the
                        // session.
                        if (data[7] == 10)
                        {
                            isRecBodyData = true;
                            int height = MainActivity.height;
                            mBodyData.setHeight(height);
                            Log.e("Data:DEV_TYPE_BODY", "身高为：" + height);
                            int weight = data[17] << 8 | data[18];
                            mBodyData.setWeight(weight);
                            Log.e("Data:DEV_TYPE_BODY", "体重为：" + weight);
                            mBodyData.setAge(data[19]);
                            Log.e("Data:DEV_TYPE_BODY", "年龄为：" + data[19]);
                            // Each composition value is a whole part plus hundredths: bytes 18 and
                            // 5 give 18.05.
                            double fat = data[24] + data[25] / 100.0;
                            mBodyData.setFat(fat);
                            Log.e("Data:DEV_TYPE_BODY", "体脂为：" + fat);
                            double muscle = data[26] + data[27] / 100.0;
                            mBodyData.setMuscle(muscle);
                            Log.e("Data:DEV_TYPE_BODY", "肌肉含量为：" + muscle);
                            double water = data[28] + data[29] / 100.0;
                            mBodyData.setWater(water);
                            Log.e("Data:DEV_TYPE_BODY", "水含量为：" + water);
                            double bone = data[30] + data[31] / 100.0;
                            mBodyData.setSkl(bone);
                            Log.e("Data:DEV_TYPE_BODY", "骨骼为：" + bone);
                            double visceral = data[32] + data[33] / 100.0;
                            mBodyData.setIfat(visceral);
                            Log.e("Data:DEV_TYPE_BODY", "内脏脂肪含量为：" + visceral);
                            // BMI divides the weight from the frame by the squared height over
                            // 10000. A height of 170 gives 2.89, so a weight of 65 gives about
                            // 22.49. The height comes from MainActivity, not from the frame.
                            double bmi = weight / (MainActivity.height * MainActivity.height / 10000.0);
                            mBodyData.setBmi(bmi);
                            Log.e("Data:DEV_TYPE_BODY", "BMI含量为：" + bmi);
                            int bmr = data[36] << 8 | data[37];
                            mBodyData.setBmr(bmr);
                            Log.e("Data:DEV_TYPE_BODY", "BMR含量为：" + bmr);
                        }
                        break;
                    default:
                        break;
                    }
                }
                break;
            default:
                break;
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

    }

    /*
     * 描述：处理数据完成之后断开蓝牙设备，通知步骤完成，并结束握手线程
     */
    public void endOfHandlingDeviceData()
    {
        // mBleReceiver must be non-null. DATA_GET_FINISH is reported before the thread is stopped.
        if (mBleReceiver.isConnected())
        {
            mBleAdapter.disconnectDevice(mBleReceiver);
        }

        mOnEcgHelperListener.onStateResponed(ExchangeInterface.DATA_GET_FINISH);

        devThreadStop();
    }

    /*
     * 描述：保存血氧数据
     */
    public void saveSpo2Data(Spo2Data mSpo2Data2)
    {

    }

    /*
     * 描述：保存体脂称数据
     */
    public void saveBodyData(BodyData mData)
    {
        // Writes one row into table bodyW. The column names here must match the table that
        // DatabaseHelper creates.
        ContentValues values = new ContentValues();
        values.put("time", mData.getSystemTime());
        values.put("height", mData.getHeight());
        values.put("weight", mData.getWeight());
        values.put("age", mData.getAge());
        values.put("sex", mData.getSex());
        values.put("imp", mData.getImp());
        values.put("fat", mData.getFat());
        values.put("muscle", mData.getMuscle());
        values.put("water", mData.getWater());
        values.put("skl", mData.getSkl());
        values.put("ifat", mData.getIfat());
        values.put("bmi", mData.getBmi());
        values.put("bmr", mData.getBmr());
        values.put("deviceid", mData.getDeviceId());
        values.put("isup", mData.getIsup());

        // A new helper is opened for each insert and closed afterwards. Both save methods use
        // database "telroniaW" at version 2, so the two must stay in step.
        DatabaseHelper dh = new DatabaseHelper(mContext, "telroniaW", 2);
        SQLiteDatabase db = dh.getWritableDatabase();
        db.insert("bodyW", null, values);
        dh.close();
    }

    /*
     * 描述：保存心电数据
     */
    public void saveEcgData()
    {
        // Nothing is written to storage. In measure mode 1 the heart rate is appended after the
        // samples, so it becomes the last element of the list.
        if (this.mMeasureMode == 1)
        {
            mEcgData.getEcg().add(mEcgData.getHr());// 标识
        }
    }

    /*
     * 描述：保存血糖数据
     */
    public void saveGluData(GluData mGluData2)
    {
        Log.e("DataHandle", "保存血糖数据");
        // One row per glucose reading goes into table gluW of the same database that saveBodyData
        // uses.
        ContentValues values = new ContentValues();
        values.put("time", mGluData2.getSystemTime());
        values.put("glu", mGluData2.getGlu());
        values.put("deviceid", mGluData2.getDeviceId());
        values.put("isup", mGluData2.getIsup());

        DatabaseHelper dh = new DatabaseHelper(mContext, "telroniaW", 2);
        SQLiteDatabase db = dh.getWritableDatabase();
        db.insert("gluW", null, values);
        dh.close();
    }

    /**
     * isHadScaned is left set here. Only onDiscoveryFinished clears it, so another bleScan runs
     * only after that callback.
     */
    public void stopScan()
    {
        if (mBleAdapter != null)
        {
            mBleAdapter.stopDiscovery();
        }
    }

    /**
     * The assembler's state lives in fields, so a frame split across two calls is still put
     * together. The hex string is only printed.
     */
    @Override
    public void onDataReceived(BluetoothIBridgeDevice device, byte[] buffer, int len)
    {
        final String str = Utils.stringToHex(buffer, len);

        System.out.println(str);

        for (int i = 0; i < len; i++)
        {
            // Each byte is sign-extended to int here. AddRecDatas masks it to the range 0 to 255
            // before storing it.
            AddRecDatas(buffer[i]);
        }
    }

    @Override
    public void onDeviceFound(BluetoothIBridgeDevice device)
    {
        // Takes the same lock as clearDevices while adding to mBleDevicesList. A device with a
        // matching name is added whether or not it is bonded, and a device with no name but an
        // address is also added.
        synchronized (this)
        {
            String btName = device.getDeviceName();
            if (btName != null)
            {
                btName = btName.toLowerCase();
                if ((btName.equals("telronia") || (btName == "telronia")
                        || btName.equals("TELRONIA") || (btName == "TELRONIA")
                        || btName.equals("Telronia") || (btName == "Telronia")
                        || btName.equals("yicheng") || (btName == "yicheng")
                        || btName.equals("YiCheng") || (btName == "YiCheng")))
                {
                    if (device.getBondStatus() != BluetoothIBridgeDevice.BondStatus.STATE_BONDED)// 此处是判断系统中是不是曾经与其配对过
                    {
                        // 未配对，则不需自动连接，需要搜索
                        mBleDevicesList.add(device);
                        Log.e("onDeviceFound",
                                "未配对的蓝牙设备：" + device.getDeviceName() + "::" + device.getDeviceAddress());
                    }
                    else
                    {
                        mBleDevicesList.add(device);
                    }
                }
            }
            else
            {
                String addr = device.getDeviceAddress();
                if (addr != null)
                {
                    mBleDevicesList.add(device);
                    device.getDeviceName();
                }
            }
        }

    }

    @Override
    public void onDiscoveryFinished()
    {
        // Acts only for a discovery started by bleScan, and clears the flag so that bleScan and
        // bluetoothScan can run again. An empty list reports DEVICE_NOTFOUND; otherwise connecting
        // starts from index 0.
        if (isHadScaned)
        {
            isHadScaned = false;
            if (android.os.Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.JELLY_BEAN_MR1)
            {
                Log.e("onDiscoveryFinished", "++++++++++++++++++++扫描结束");

                if (mBleDevicesList.size() == 0)
                {
                    mOnEcgHelperListener.onStateResponed(ExchangeInterface.DEVICE_NOTFOUND);
                }
                else
                {
                    mBtReceiverNo = 0;
                    int size = mBleDevicesList.size();

                    if (size > 0)
                    {
                        mBleReceiver = mBleDevicesList.get(mBtReceiverNo);
                        connectBluetooth(mBleReceiver);
                    }
                }
            }
        }
    }

    @Override
    public void onDeviceConnected(BluetoothIBridgeDevice device)
    {
        if (android.os.Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.JELLY_BEAN_MR1)
        {
            try
            {

                // Each connection restarts the handshake at the broadcast step with the stop flag
                // and timeout cleared. The per-step reply flags keep whatever values an earlier
                // connection left in them.
                mStep = STEP_BOCAST_SEARCH;
                isDeviceFindedThread = false;
                mDevFindTimeout = 0;
                /*
                 * 因为线程要在连接成功之后才能启动，所以此处集中执行
                 */
                Log.e("onDeviceConnected", "+++++++++++++++ connect success");
                // A Thread starts only once, so each connection runs the handshake on a new one.
                devThread = new Thread(devTask);
                devThread.start();
                Log.e("onDeviceConnected", "开启设备搜索线程");
            }
            catch (Exception e)
            {
                e.printStackTrace();
                // If starting the thread throws, the link is disconnected rather than left open
                // without a handshake.
                if (mBleReceiver.isConnected())
                {
                    mBleAdapter.disconnectDevice(mBleReceiver);
                }
            }
        }

    }

    @Override
    public void onDeviceDisconnected(BluetoothIBridgeDevice device, String exceptionMsg)
    {
        Log.e("onDeviceDisconnected", "+++++++++++++++设备已经断开");

        // isConnecting is cleared first so that connectBluetooth will accept the next device
        // below.
        isConnecting = false;
        devThreadStop();

        // Once a device has been settled on, a disconnect ends here and nothing else is tried.
        if (!isHadFinded)
        {
            if (android.os.Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.JELLY_BEAN_MR1)
            {
                int size = mBleDevicesList.size();
                // The next device is tried only when the list has two or more entries. With 3
                // devices, indexes 1 and 2 are tried in turn. Once the index passes the end, no
                // DEVICE_NOTFOUND is reported and control falls through to the bonded-list reset.
                // A single-entry list reports DEVICE_NOTFOUND directly.
                if (mBleDevicesList.size() > 1 && mBtReceiverNo < mBleDevicesList.size())
                {
                    Log.e("onDeviceDisconnected", "+++++++++++++++断开之后，开始下一个设备的连接");
                    mBtReceiverNo++;
                    if (mBtReceiverNo < size)
                    {
                        // 连接列表中的下一个设备
                        mBleReceiver = mBleDevicesList.get(mBtReceiverNo);
                        connectBluetooth(mBleReceiver);
                        return;
                    }
                }
                else
                {
                    mOnEcgHelperListener.onStateResponed(ExchangeInterface.DEVICE_NOTFOUND);
                }

                if (isBondConnect && !isHadScaned)// 如果是已经配对的设备，并且找不到合适的设备，则清空设备列表
                {
                    isBondConnect = false;
                    if (!mBleDevicesList.isEmpty())
                    {
                        mBleDevicesList.clear();
                    }
                }
            }
        }

    }

    @Override
    public void onDeviceConnectFailed(BluetoothIBridgeDevice device, String exceptionMsg)
    {
        // Walks the list the same way onDeviceDisconnected does, except that isHadFinded is not
        // checked and the handshake thread is stopped before the version test.
        devThreadStop();
        if (android.os.Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.JELLY_BEAN_MR1)
        {
            Log.e("onDeviceConnectFailed", "设备连接失败");

            isConnecting = false;
            int size = mBleDevicesList.size();

            if (mBleDevicesList.size() > 1 && mBtReceiverNo < mBleDevicesList.size())
            {
                mBtReceiverNo++;
                if (mBtReceiverNo < size)
                {
                    // 连接列表中的下一个设备
                    mBleReceiver = mBleDevicesList.get(mBtReceiverNo);
                    Log.e("onDeviceConnectFailed", "开始连接下一个设备");
                    connectBluetooth(mBleReceiver);
                    return;
                }
            }
            else
            {
                mOnEcgHelperListener.onStateResponed(ExchangeInterface.DEVICE_NOTFOUND);
            }

            if (isBondConnect && !isHadScaned)// 如果是已经配对的设备，并且找不到合适的设备，则清空设备列表
            {
                isBondConnect = false;
                if (!mBleDevicesList.isEmpty())
                {
                    mBleDevicesList.clear();
                }
                return;
            }
        }

        // Reached on API 17 and below, or when a pass over the list ends outside a bonded-only
        // run.
        Log.v("BluetoothIBridgeAdapter", "+++++++++++++++连接失败");
    }

    @Override
    public void onWriteFailed(BluetoothIBridgeDevice device, String exceptionMsg)
    {
        Log.v("BluetoothIBridgeAdapter", "+++++++++++++++写失败");
    }

    /**
     * Find device is already added.
     * 
     * @param device
     *            The device we plan to add.
     * @return True if exist. False if not exists.
     */
    private boolean deviceExisted(BluetoothIBridgeDevice device)
    {
        // Matching uses the device's equals. Null list entries are skipped, and a null argument or
        // an empty list gives false.
        if (device != null)
        {
            Iterator<BluetoothIBridgeDevice> iter = mBleDevicesList.iterator();
            while (iter.hasNext())
            {
                BluetoothIBridgeDevice d = iter.next();
                if (d != null && d.equals(device))
                {
                    return true;
                }
            }
        }
        return false;
    }

    public synchronized void clearDevices()
    {
        // Keeps only the connected devices, in their original order, by building a new list and
        // swapping the reference. mBtReceiverNo is not adjusted, so after the swap it may point at
        // a different device.
        if (mBleDevicesList != null)
        {
            ArrayList<BluetoothIBridgeDevice> newList = new ArrayList<BluetoothIBridgeDevice>();
            Iterator<BluetoothIBridgeDevice> iter = mBleDevicesList.iterator();
            while (iter.hasNext())
            {
                BluetoothIBridgeDevice d = iter.next();
                if (d != null && d.isConnected())
                {
                    newList.add(d);
                }
            }
            if (newList != null)
            {
                synchronized (mBleDevicesList)
                {
                    mBleDevicesList = newList;
                }
            }

        }
    }

    public void bleScan(boolean enableLe)
    {
        int leScan = 0;
        // Stops any running handshake before scanning. The scan starts only once until
        // onDiscoveryFinished clears isHadScaned, and it does not start after a device has been
        // settled on.
        devThreadStop();
        if (!isHadScaned)
        {
            isHadScaned = true;
            if (!isHadFinded)
            {
                try
                {
                    // This 300 ms sleep blocks the calling thread before the listener hears
                    // BLUETOOTH_SCANING.
                    Thread.sleep(300);
                }
                catch (InterruptedException e1)
                {
                    e1.printStackTrace();
                }
                Log.e("Blutooth Scan", "++++++++++++++++++++开始扫描2");
                mOnEcgHelperListener.onStateResponed(ExchangeInterface.BLUETOOTH_SCANING);
                // leScan is fixed at 0 in this method, so the classic discovery branch is the one
                // that runs.
                if (leScan != 0)
                {
                    if (mBleAdapter != null)
                    {
                        mBleAdapter.startLeScan();
                    }
                }
                else
                {
                    if (mBleAdapter != null)
                    {
                        Log.e("Blutooth Scan", "++++++++++++++++++++开始扫描3");

                        mBleAdapter.startDisoveryClassic();
                    }
                }
            }
        }
    }

    public int getXor(ArrayList<Integer> data)
    {
        // XOR of every element in order; an empty list gives 0. For 0x4f, 2 and 3 the result is
        // 0x4d, then 0x4e. Elements above 255 do not disturb the byte that is sent, because the
        // low byte of an XOR equals the XOR of the low bytes.
        int check = 0;

        int dataSize = data.size();

        for (int i = 0; i < dataSize; i++)
        {
            check = check ^ data.get(i);
        }
        return check;
    }

    /**
     * 描述：获取发送给体脂称的用户信息，包括运动模式、身高、体重、年龄、性别
     */
    public ArrayList<Integer> getUserInfo(BodyData data)
    {
        // Builds the frame sent in STEP_SEND_USERINO: 8 header bytes, 24 filler bytes, 8 profile
        // bytes, 32 zero bytes and the check. That makes 73 bytes in all, matching the length byte
        // 0x43 (67) plus 6.
        ArrayList<Integer> buf = new ArrayList<Integer>();

        buf.add(0x5f);
        buf.add(10);

        buf.add(mAddr0);// 源地址
        buf.add(mAddr1);
        buf.add(0x43);
        buf.add(mAddr2);// 目的地址
        buf.add(mAddr3);
        buf.add(250);// A5

        for (int i = 0; i < 24; i++)
        {
            buf.add(48);// 存储的卡号、卡名等，目前为空，发字符'0'
        }

        buf.add(data.getIsActivity());// 运动模式

        // Height and weight go out high byte first: a height of 170 is sent as 0x00 then 0xaa.
        buf.add((data.getHeight() >> 8) & 0xff);// 身高
        buf.add(data.getHeight() & 0xff);

        buf.add((data.getWeight() >> 8) & 0xff);// 体重
        buf.add(data.getWeight() & 0xff);

        // Age and sex are not masked here. bleSendBtdata keeps only their low 8 bits.
        buf.add(data.getAge());// 年龄
        buf.add(data.getSex());// 性别
        buf.add(0x00);

        for (int i = 0; i < 12; i++)
        {
            buf.add(0x00);// 预约体重管理：暂时没使用，不用此部分数据
        }

        for (int i = 0; i < 20; i++)
        {
            buf.add(0x00);// 体脂率、肌肉量等标准值，目前暂未使用
        }

        // The check covers the whole list, header included, so it must be the last element added.
        buf.add(getXor(buf));// 校验值在最后

        return buf;

    }

    // 延时方法
    private void threadDelayMs(int ms)
    {
        // An interrupt ends the sleep early, and catching the exception clears the thread's
        // interrupt status. devThreadStop's interrupt therefore only shortens the wait; the loop
        // itself stops on isDeviceFindedThread.
        try
        {
            Thread.sleep(ms);
        }
        catch (InterruptedException e)
        {
            e.printStackTrace();
        }

    }

    Runnable devTask = new Runnable()
    {

        @Override
        public void run()
        {
            // The loop ends when devThreadStop sets the stop flag or after 16 counted passes. With
            // the one-second wait in each broadcast pass, that is roughly 16 seconds in the
            // broadcast step. STEP_GET_READY and STEP_SEND_USERINO passes do not count toward the
            // timeout.
            while (!isDeviceFindedThread && mDevFindTimeout <= 15)
            {
                switch (mStep)
                {

                case STEP_BOCAST_SEARCH:// 广播搜索命令
                    Log.e("devThread", "发送广播命令");
                    isRecFEResponed = false;
                    mOnEcgHelperListener.onStateResponed(ExchangeInterface.DEVICE_SEARCHING);
                    threadDelayMs(1000);
                    // Because isBroadcastResponed is set just before the test, mStep is the only
                    // deciding condition. The broadcast therefore goes out every pass until a
                    // reply changes the step during the one-second wait.
                    isBroadcastResponed = true;
                    if (isBroadcastResponed && mStep == EcgController.STEP_BOCAST_SEARCH)
                    {
                        bleSendBtdata(getStepDatas(mStep));
                    }
                    mDevFindTimeout++;
                    break;

                case STEP_WORKING_MODE_GET:// 获取工作模式命令
                    Log.e("devThread", "发送工作模式查询命令");
                    mOnEcgHelperListener.onStateResponed(ExchangeInterface.DEVICE_GET_WORKMODE);
                    // The step is checked again because PocketAnalyze can change it at any moment
                    // while a reply is being received.
                    if (!isGetWorkingModeResponed && mStep == EcgController.STEP_WORKING_MODE_GET)
                    {
                        threadDelayMs(1000);
                        bleSendBtdata(getStepDatas(mStep));
                    }

                    mDevFindTimeout++;
                    break;
                case STEP_GET_READY:// 探查FE模式
                    if (!isRecFEResponed && mStep == EcgController.STEP_GET_READY)
                    {// 每隔1秒发送一次，直到收到回复
                        Log.e("devThread", "发送FE命令");
                        if (mStep == EcgController.STEP_GET_READY)
                        {
                            threadDelayMs(1000);

                            bleSendBtdata(getStepDatas(mStep));// 下发探查指令

                        }
                    }
                    // DATA_GET_READY is reported on every pass of this step, whether the probe was
                    // sent or skipped.
                    mOnEcgHelperListener.onStateResponed(ExchangeInterface.DATA_GET_READY);
                    break;
                case STEP_DATA_FIND:// 数据查询
                    Log.e("devThread", "发送数据查询命令");
                    mOnEcgHelperListener.onStateResponed(ExchangeInterface.DATA_GET);
                    if (!isDataFindResponed)
                    {// 每隔1秒发送一次，直到收到回复
                        threadDelayMs(1000);
                        bleSendBtdata(getStepDatas(mStep));
                    }
                    mDevFindTimeout++;
                    break;
                // The user-info frame is resent every second until the scale's 0xfe reply sets
                // isSendedUserinfo and moves the step to STEP_GET_READY.
                case STEP_SEND_USERINO:// 发送用户信息
                    if (!isSendedUserinfo)
                    {// 每隔1秒发送一次，直到收到回复
                        Log.e("devThread", "向体脂称发送用户信息");

                        threadDelayMs(1000);
                        bleSendBtdata(getUserInfo(mBodyData));
                    }
                    break;
                default:
                    break;
                }
            }
        }
    };
    /**
     * Replaced by a new Thread on each connection; devThreadStop acts on whichever one is current.
     */
    Thread devThread;

    public void devThreadStop()
    {
        // This acts only while the thread is alive (sleeping included), and only once per
        // connection, because only onDeviceConnected clears isDeviceFindedThread.
        if (devThread != null && devThread.isAlive() && !isDeviceFindedThread)
        {

            devThread.interrupt();
            isDeviceFindedThread = true;
            Log.e("DataHandle", "退出线程");
        }
    }

    /*
     * 描述：对数据逐字节接收，并存入接收缓冲数组 注意：
     * 1、dataLength是总数据长度（头+校验+包长+功能码+所有数据包）
     * ，不是当前接收进程控制变量。如果需要获取当前已接收数据长度，需要recNo减1
     * 2、如果校验失败，丢弃该包
     * 3、如果校验成功，进入包分析程序：PocketAnalyze(int[] data,int length)
     */
    public void AddRecDatas(int data)
    {
        // recNo numbers the frame bytes. Byte 0 needs a high nibble of 4 or 5, byte 4 gives the
        // total length as its value plus 6, and the byte at index total minus 1 is the checksum,
        // compared with the XOR of every earlier byte. With a length byte of 3 the frame has 9
        // bytes, and byte 8 must equal the XOR of bytes 0 to 7.
        int tmpData = data & 0xff;

        if (recNo == 0)
        {
            if (((data & 0xf0) == 0x40) || ((data & 0xf0) == 0x50))
            {// 如果文件head安全则接收，否则弃包
                recPacket[recNo] = tmpData;
                recNo++;
            }
            else
            {
                // A bad first byte is dropped on its own, so the next byte is tested as a header.
                // This lets the receiver find the start of the next frame after stray bytes.
                RecVariableInit();// 若接收头不安全，则初始化接收变量
                return;
            }
        }
        else if (recNo == 4)
        {
            recPacket[recNo] = tmpData;
            recNo++;
            dataLength = tmpData + 6;// 数据长度（头+校验+包长+功能码+所有数据包）
        }
        else
        {
            // Before byte 4 arrives dataLength is 0, so dataLength - 1 is -1 and no early byte can
            // be taken as the checksum.
            if ((dataLength - 1) == recNo)
            {
                recPacket[recNo] = tmpData;
                recNo++;
                if (check == tmpData)// 校验和
                {
                    // The frame is analyzed before RecVariableInit zeroes the buffer, because
                    // PocketAnalyze reads recPacket itself. A frame with a bad checksum is dropped
                    // whole.
                    PocketAnalyze(recPacket, dataLength);
                }
                RecVariableInit();
                return;
            }
            recPacket[recNo] = tmpData;
            recNo++;
        }
        // A rejected byte and the checksum byte return above and are never folded in here.
        check = check ^ tmpData;
    }

}
