/*
 * Builds an information page that shows the app's version name and three resource strings (two
 * links and a phone number), each underlined through Html.fromHtml. The back button and any key
 * press both call goBack, which asks the ActivityInterface to show the previous page with a
 * push-right animation. The second constructor only wires the back button, which it finds in this
 * page's title view, and fills no text fields.
 */
package com.telronia.android.view;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.text.Html;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.fenvovo.sg.jk.R;
import com.telronia.android.Configs;
import com.telronia.android.control.MAnimation;
import com.telronia.android.model.ActivityInterface;
import com.telronia.android.model.BasePage;

public class ExplanationPage extends BasePage implements View.OnClickListener{
	private Context mContext;
	private ActivityInterface mAif;
	/**
	 * Passed to showPrevious on every back action; nothing else assigns it, so it stays 3.
	 */
	private int mFromViewFlag = 3;
	
	public ExplanationPage(final Context context, final View view, final ActivityInterface aif) {
		super(context, view, aif);
		
		mContext = context;
		mAif = aif;
		
		View btn_back = view.findViewById(R.id.btn_back);
		btn_back.setOnClickListener(this);
		
		String yicheng_url = mContext.getResources().getString(R.string.label_yicheng_url);
		String official_url = mContext.getResources().getString(R.string.label_official_url);
		String phone = mContext.getResources().getString(R.string.label_phone2);
		
		// Starts empty, so a failed lookup makes the version label read just "V".
		String ver_data = "";
		try {
			ver_data = getVersionName();
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		TextView tv_ver = (TextView)view.findViewById(R.id.tv_ver);
		// The <u> tag underlines the text; for example, versionName "1.2" is shown as an
		// underlined "V1.2".
		tv_ver.setText(Html.fromHtml("<u>" + "V" + ver_data + "</u>"));
		
		TextView tv_yicheng_url = (TextView)view.findViewById(R.id.tv_yicheng_url);
		tv_yicheng_url.setText(Html.fromHtml("<u>" + yicheng_url + "</u>"));
		
		TextView tv_official_url = (TextView)view.findViewById(R.id.tv_official_url);
		tv_official_url.setText(Html.fromHtml("<u>" + official_url + "</u>"));
		
		TextView tv_phone = (TextView)view.findViewById(R.id.tv_phone);
		tv_phone.setText(Html.fromHtml("<u>" + phone + "</u>"));
	}

	public ExplanationPage(Context context, View view, ActivityInterface aif,BasePage parent) {
		super(context, view, aif, parent);
		
		mContext = context;
		mAif = aif;
		
		// The back button is looked up in the title view for getMyViewPosition() rather than in
		// the page's own view.
		View btn_back = getTitleView(getMyViewPosition()).findViewById(R.id.btn_back);
		btn_back.setOnClickListener(this);
	}
	

	@Override
	public int getMyViewPosition() {
		return Configs.VIEW_POSITION_EXPLANATION;
	}
	
	@Override
	public void onStart() {
		
	}
	
	private void goBack() {
		mAif.showPrevious(mFromViewFlag, MAnimation.push_right_in, MAnimation.push_right_out);
	}
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		goBack();
		// Returns true for every key code, so all keys are consumed and each one goes back.
		return true;
	}

	@Override
	public void onClick(View v) {
		int vid = v.getId();
		
		switch(vid) {
		case R.id.btn_back:
			goBack();
			break;
		}
	}
	

	/**
	 * Reads versionName for the app's own package, where flag 0 asks for no extra package details;
	 * any exception is printed and "" is returned, so callers never see it thrown.
	 */
	private String getVersionName() throws Exception
	{
	    String version = "";
			try {
				PackageManager packageManager = mContext.getPackageManager();
			// getPackageName()是你当前类的包名，0代表是获取版本信息
			PackageInfo packInfo = packageManager.getPackageInfo(mContext.getPackageName(), 0);
			version = packInfo.versionName;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return version;
	}
	
	@Override
	public void onResume() {
		
	}

}
