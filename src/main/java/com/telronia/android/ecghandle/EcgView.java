package com.telronia.android.ecghandle;
// SKELETON: to be written for real
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
public class EcgView extends View {
	public EcgView(Context context, AttributeSet attrs) { super(context, attrs); }
	public void setEcgData(boolean start, int value) {}
}
