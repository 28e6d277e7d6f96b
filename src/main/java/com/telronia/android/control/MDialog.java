/*
 * Drives a dialog that is part of the container's layout, found as layout_dialog, rather than a
 * separate window: show and dismiss only toggle its visibility. The setters return this for
 * chaining and do nothing when the dialog view or the relevant child is missing. Clicks on either
 * button go to the listener set by setOnClickListener, or dismiss the dialog when none is set.
 */
package com.telronia.android.control;

import android.content.Context;
import android.text.method.ScrollingMovementMethod;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.fenvovo.sg.jk.R;

public class MDialog implements View.OnClickListener
{
       
    private TextView mTitleView;
    private TextView mContentView;
       
    private Button mBtnOk;
    private Button mBtnCancel;
       
    private View.OnClickListener mListener; // 监听发生在 按钮被点击后
    private View mDialogView;
       
    public MDialog(Context context, View container)
    {
        mDialogView = container.findViewById(R.id.layout_dialog);
        System.out.println("[MDialog]mDialogView="+mDialogView);
        if(mDialogView != null)
        {
            mTitleView = (TextView) mDialogView.findViewById(R.id.tv_title);
            mContentView = (TextView) mDialogView.findViewById(R.id.tv_content);
            // Lets long message text scroll inside the content view.
            mContentView.setMovementMethod(ScrollingMovementMethod.getInstance());
            mBtnOk = (Button) mDialogView.findViewById(R.id.btn_ok);
            mBtnCancel = (Button) mDialogView.findViewById(R.id.btn_cancel);
            mBtnOk.setOnClickListener(this);
            mBtnCancel.setOnClickListener(this);
        }
    }
       
       
    /**
     * -1 means keep the current title; setMessage(int) uses the same sentinel, and the button
     * setters treat it as hide.
     */
    public MDialog setTitle(int resId)
    {
        if(resId != -1 && mTitleView != null)
        {
            mTitleView.setText(resId);
        }
        return this;
    }
       
    public MDialog setTitle(String title)
    {
        if(title != null && mTitleView != null)
        {
            mTitleView.setText(title);
        }
        return this;
    }
       
    public MDialog setMessage(int resId)
    {
        if(resId != -1 && mContentView != null)
        mContentView.setText(resId);
        return this;
    }
       
    public MDialog setMessage(String msg)
    {
        if(msg != null && mContentView != null)
        {
        	// A string message always resets gravity to LEFT, so setMsgGravity has to be called
        	// after setMessage(String) to take effect.
        	mContentView.setGravity(Gravity.LEFT);
            mContentView.setText(msg);
        }
        return this;
    }
       
    public MDialog setMsgGravity(int mode)
    {
        if(mContentView != null)
        {
        	mContentView.setGravity(mode);
        }
        return this;
    }
       
    /**
     * -1 hides the button; any other resource ID shows it with that text. Buttons must be set
     * again before each show because dismiss hides both.
     */
    public MDialog setPositiveButton(int resId)
    {
        if(mBtnOk != null)
        {
            if(resId == -1) mBtnOk.setVisibility(View.GONE);
            else
            {
                mBtnOk.setVisibility(View.VISIBLE);
                mBtnOk.setText(resId);
            }
        }
        return this;
    }
       
    public MDialog setNegativeButton(int resId)
    {
        if(mBtnCancel != null)
        {
            if(resId == -1 ) mBtnCancel.setVisibility(View.GONE);
            else
            {
                mBtnCancel.setVisibility(View.VISIBLE);
                mBtnCancel.setText(resId);
            }
        }
        return this;
    }
       
    public MDialog setOnClickListener(View.OnClickListener listener)
    {
        this.mListener = listener;
        return this;
    }
       
    public void show()
    {
        if(mDialogView != null) mDialogView.setVisibility(View.VISIBLE);
    }
       
    /**
     * True only while the dialog view is VISIBLE.
     */
    public boolean isShow()
    {
        return mDialogView.getVisibility() == View.VISIBLE;
    }
    
    /**
     * Restores CENTER gravity for a message later set by resource ID, and hides both buttons.
     */
    public void dismiss()
    {
        if(mContentView != null)
        {
        	mContentView.setGravity(Gravity.CENTER);
        }
        if(mDialogView != null) mDialogView.setVisibility(View.GONE);
        if(mBtnOk != null)
        {
            mBtnOk.setVisibility(View.GONE);
        }
        if(mBtnCancel != null)
        {
            mBtnCancel.setVisibility(View.GONE);
        }
           
    }
    /**
     * A listener replaces the default dismiss, so it must call dismiss itself; v is the clicked
     * button.
     */
    @Override
    public void onClick(View v)
    {
        if(mListener != null) mListener.onClick(v);
        else dismiss();
    }
}
