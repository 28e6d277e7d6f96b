/*
 * Creates the page for a page ID: inflates its layout, wraps it in a BasePage subclass where one
 * applies, and returns both inside a PageObject. It also implements BleMessage by storing the
 * Bluetooth adapter and event handler given to setBluetooth, and passes itself to MainPage. Pages
 * built for the main position use whatever ActivityInterface was last set, while the explanation
 * and report branches restore the one given to the constructor before going on.
 */
package com.telronia.android.control;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.view.LayoutInflater;
import android.view.View;

import com.fenvovo.sg.jk.R;
import com.telronia.android.Configs;
import com.telronia.android.MainActivity;
import com.telronia.android.bluetooth.BleMessage;
import com.telronia.android.bluetooth.BtEventHandler;
import com.telronia.android.devdata.EcgData;
import com.telronia.android.ecghandle.DatabaseHelper;
import com.telronia.android.model.ActivityInterface;
import com.telronia.android.model.BasePage;
import com.telronia.android.model.PageObject;
import com.telronia.android.view.ExplanationPage;
import com.telronia.android.view.MainPage;
import com.galsadex.bluetooth.ibridge.BluetoothIBridgeAdapter;

public class PageManager implements BleMessage
{
    
    private BasePage mHistoryPage = null;
    private EcgData mEcgData;
    private BluetoothIBridgeAdapter mAdapter = null;
    private BtEventHandler          mBtEvent = null;
    private MainActivity mActivity = null;
    private LayoutInflater mInflater;
    private ActivityInterface mActivityInterface;
    /**
     * Static and overwritten by each new PageManager, so it holds the context of the most recently
     * built instance.
     */
    public static Context con;
    private ActivityInterface mMainActivity;
    private Context mContext;
    /**
     * Copied from MainActivity's static fields when the object is created; later changes there are
     * not seen here.
     */
    private int mWidth = MainActivity.mWidth;
    private int mHeight = MainActivity.mHeight;
    private float mDensity = MainActivity.mDensity;
    public PageManager(Context context, ActivityInterface activityInterface, MainActivity mactive)
    {
       
        mContext = context;
        mInflater = LayoutInflater.from(context);
        mActivityInterface = activityInterface;
        // Both start as the same interface; mMainActivity keeps it, while mActivityInterface can
        // be swapped through setActivityInterfaceObj.
        mMainActivity = activityInterface;
        mActivity = mactive;
        con = context;

    }


    /**
     * Only stores the pair; nothing here connects or scans.
     */
    @Override
    public void setBluetooth(BluetoothIBridgeAdapter adapter, BtEventHandler be)
    {
        mAdapter = adapter;
        mBtEvent = be;
    }

    /**
     * Affects pages created afterwards, but the explanation and report branches reset it to the
     * constructor's interface whenever that one is not null.
     */
    public void setActivityInterfaceObj(ActivityInterface activityInterface)
    {
        this.mActivityInterface = activityInterface;
    }


    public PageObject createPage(int pageID)
    {
        BasePage objPage = null;
        View layout = null;
        DatabaseHelper dbHelp;
       
        switch(pageID)
        {
        
            case Configs.VIEW_POSITION_MAIN:
            	System.out.println("MainPage");
    				// body_data is the default; BizCode 2 replaces it with layout_read2 and
    				// BizCode 6 with layout_read, so for example BizCode 3 keeps body_data.
    				layout = mInflater.inflate(R.layout.body_data, null);
    			if (MainActivity.BizCode == 2){
    				layout = mInflater.inflate(R.layout.layout_read2, null);
    			} 
    			if (MainActivity.BizCode == 6){
    				layout = mInflater.inflate(R.layout.layout_read, null);
    			}
    				// MainPage receives this manager and the activity as well as the current
    				// interface.
    				objPage = new MainPage(mContext, layout, mActivityInterface, this, mActivity);

                break ;
          
            case Configs.VIEW_POSITION_EXPLANATION:
                    // Undoes any setActivityInterfaceObj before building the page.
                    if(mMainActivity != null)
                    {
                        mActivityInterface = mMainActivity;
                    }
                    layout = mInflater.inflate(R.layout.layout_explanation, null);
                    objPage = new ExplanationPage(mContext, layout, mActivityInterface);
                break ;
                case Configs.VIEW_POSITION_REPORT:
                	// Keeps the record the history page reports as clicked, if a history page is
                	// set.
                	if(mHistoryPage != null)
                    {
                		mEcgData = mHistoryPage.GetClickedEcgData();
                    }
                    if(mMainActivity != null)
                    {
                        mActivityInterface = mMainActivity;
                    }
                    layout = mInflater.inflate(R.layout.layout_report_copy, null);
                    
                    {
                        // to get the Last record in ecg
                        dbHelp = new DatabaseHelper(mContext, "telroniaW", 2);
                        SQLiteDatabase db = dbHelp.getReadableDatabase();
                        // No selection or ordering is given, so the last row is the final one in
                        // the order SQLite returns them.
                        Cursor cursor = db.query("ecgW", new String[]{"id", "time", "path", "hr", "deviceid", "isup"}, null, null, null, null, null);
                        cursor.moveToLast();
                        EcgData aEcgItem = new EcgData();
                        aEcgItem.setId(cursor.getInt(cursor.getColumnIndex("id")));
                        aEcgItem.setSystemTime(cursor.getLong(cursor.getColumnIndex("time")));
                        aEcgItem.setPath(cursor.getString(cursor.getColumnIndex("path")));
                        aEcgItem.setHr(cursor.getInt(cursor.getColumnIndex("hr")));
                        aEcgItem.setDeviceId(cursor.getInt(cursor.getColumnIndex("deviceid")));
                        aEcgItem.setIsup(cursor.getInt(cursor.getColumnIndex("isup")));
                        // The cursor, database and helper are closed in that order once the row is
                        // copied into the EcgData.
                        cursor.close();
                        db.close();
                        dbHelp.close();
                    }
                    break;
            
            // The quote cases only inflate a layout here.
            case Configs.VIEW_POSITION_QUOTE_ONE:
                    layout = mInflater.inflate(R.layout.layout_quote_one, null);
                    break ;
                case Configs.VIEW_POSITION_QUOTE_TWO:
                    layout = mInflater.inflate(R.layout.layout_quote_two, null);
                    break ;
                case Configs.VIEW_POSITION_QUOTE_THREE:
                    layout = mInflater.inflate(R.layout.layout_quote_three, null);
                    break ;
                case Configs.VIEW_POSITION_QUOTE_FOUR:
                    // Without a break this case runs into default, whose break ends the switch
                    // just as the others do.
                    layout = mInflater.inflate(R.layout.layout_quote_four, null);
                default:break;
                case Configs.VIEW_POSITION_REPORTC:
            	if(mHistoryPage != null)
                {
            		mEcgData = mHistoryPage.GetClickedEcgData();
                }
                if(mMainActivity != null)
                {
                    mActivityInterface = mMainActivity;
                }
                layout = mInflater.inflate(R.layout.layout_report_copy, null);
                
                // Falls back to reading the last stored row when there is no history page or it
                // reports no clicked record.
                if (mHistoryPage != null)
                {
                    EcgData aEcgItem = mHistoryPage.GetClickedEcgData();
                    if (aEcgItem == null)
                    {
                        
                        // to get the Last record in ecg
                        dbHelp = new DatabaseHelper(mContext, "telroniaW", 2);
                        SQLiteDatabase db = dbHelp.getReadableDatabase();
                        Cursor cursor = db.query("ecgW", new String[]{"id", "time", "path", "hr", "deviceid", "isup"}, null, null, null, null, null);
                        cursor.moveToLast();
                        aEcgItem = new EcgData();
                        aEcgItem.setId(cursor.getInt(cursor.getColumnIndex("id")));
                        aEcgItem.setSystemTime(cursor.getLong(cursor.getColumnIndex("time")));
                        aEcgItem.setPath(cursor.getString(cursor.getColumnIndex("path")));
                        aEcgItem.setHr(cursor.getInt(cursor.getColumnIndex("hr")));
                        aEcgItem.setDeviceId(cursor.getInt(cursor.getColumnIndex("deviceid")));
                        aEcgItem.setIsup(cursor.getInt(cursor.getColumnIndex("isup")));
                        cursor.close();
                        db.close();
                        dbHelp.close();
                    }
                }
                else
                {
                    // to get the Last record in ecg
                    dbHelp = new DatabaseHelper(mContext, "telroniaW", 2);
                    SQLiteDatabase db = dbHelp.getReadableDatabase();
                    Cursor cursor = db.query("ecgW", new String[]{"id", "time", "path", "hr", "deviceid", "isup"}, null, null, null, null, null);
                    cursor.moveToLast();
                    EcgData aEcgItem = new EcgData();
                    aEcgItem.setId(cursor.getInt(cursor.getColumnIndex("id")));
                    aEcgItem.setSystemTime(cursor.getLong(cursor.getColumnIndex("time")));
                    aEcgItem.setPath(cursor.getString(cursor.getColumnIndex("path")));
                    aEcgItem.setHr(cursor.getInt(cursor.getColumnIndex("hr")));
                    aEcgItem.setDeviceId(cursor.getInt(cursor.getColumnIndex("deviceid")));
                    aEcgItem.setIsup(cursor.getInt(cursor.getColumnIndex("isup")));
                    cursor.close();
                    db.close();
                    dbHelp.close();
                }
            break;
        }
        // An unknown pageID reaches here through default with both still null and is rejected; a
        // PageObject is returned only when a branch produced both a page and a layout.
        if(objPage == null ||
                layout == null)
        {
            throw (new IllegalArgumentException("the Page is null or the View is null."));
        }
        return new PageObject(pageID, layout, objPage);
    }
}
