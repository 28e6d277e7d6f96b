/*
 * Title bars found in the container are stored in a map keyed by page position. setCurrentPos
 * switches bars instantly, while onChanged slides the incoming bar in and the outgoing bar out,
 * recording the outgoing position in mFromPos so the shared animation listener can hide that bar
 * when its slide-out ends. Both paths update mCurrentPos, which becomes the starting point of the
 * next onChanged.
 */
package com.telronia.android.control;

import android.content.Context;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import com.fenvovo.sg.jk.R;
import com.telronia.android.Configs;
import com.telronia.android.model.ActivityInterface;
import com.telronia.android.model.PageInterface;

import java.util.Hashtable;

/**
 * Shows one of three title bars, keyed by the read, select and contrast page IDs, and slides
 * between them.
 */
public class ContainerTitleBar
{
	private Hashtable<Integer, View> mTitleViews;
	
	private Animation mAnim_slide_leftIn;
	private Animation mAnim_slide_leftOut;
	private Animation mAnim_slide_rightIn;
	private Animation mAnim_slide_rightOut;
	/**
	 * Position of the bar being slid out, read by the listener when a slide-out ends; -1 until the
	 * first animated change.
	 */
	private int mFromPos;
	private int mCurrentPos;
	
	private Animation.AnimationListener mAnimListener = new Animation.AnimationListener()
	{
			
		@Override
		public void onAnimationStart(Animation animation)
		{
				
		}
			
		@Override
		public void onAnimationRepeat(Animation animation)
		{
				
		}
			
		@Override
		public void onAnimationEnd(Animation animation)
		{
			// Slide-in ends leave their bar visible; only the end of a slide-out hides a bar, the
			// one recorded in mFromPos.
			if(animation == mAnim_slide_leftOut
					|| animation == mAnim_slide_rightOut)
			{
				if(mTitleViews.containsKey(mFromPos))
				{
					mTitleViews.get(mFromPos).setVisibility(View.GONE);
				}
			}
		}
	};
	
	public ContainerTitleBar(Context context, View container, PageInterface observer, ActivityInterface pageControl)
	{
		mTitleViews = new Hashtable<Integer, View>();
		mFromPos = -1;
		mCurrentPos = -1;
		
		// here to initial all title bars;
		View views = container.findViewById(R.id.titlebar_read);
		// Hashtable rejects null values, so each of the three IDs must exist in the container or
		// the constructor throws NullPointerException.
		mTitleViews.put(Configs.VIEW_POSITION_READ, views);

		views = container.findViewById(R.id.titlebar_select);
		mTitleViews.put(Configs.VIEW_POSITION_SELECT, views);

		views = container.findViewById(R.id.titlebar_contrast);
		mTitleViews.put(Configs.VIEW_POSITION_CONTRAST, views);
		
		
		// here to animations
		mAnim_slide_leftIn = AnimationUtils.loadAnimation(context, R.anim.slide_in_left);
		mAnim_slide_leftIn.setAnimationListener(mAnimListener);
		mAnim_slide_leftOut = AnimationUtils.loadAnimation(context, R.anim.slide_out_left);
		mAnim_slide_leftOut.setAnimationListener(mAnimListener);
		
		mAnim_slide_rightIn = AnimationUtils.loadAnimation(context, R.anim.slide_in_right);
		mAnim_slide_rightIn.setAnimationListener(mAnimListener);
		mAnim_slide_rightOut = AnimationUtils.loadAnimation(context, R.anim.slide_out_right);
		mAnim_slide_rightOut.setAnimationListener(mAnimListener);
	}

	/**
	 * Switches without animation: returns at once if pos is already current and ignores a pos with
	 * no bar; otherwise hides the current bar, if any, and shows the new one.
	 */
	public void setCurrentPos(int pos)
	{
		if(mCurrentPos == pos) return;
		if(mTitleViews.containsKey(pos))
		{
			View v;
			if(mTitleViews.containsKey(mCurrentPos))
			{
				v = mTitleViews.get(mCurrentPos);
				v.setVisibility(View.GONE);
			}

			mCurrentPos = pos;
			v = mTitleViews.get(pos);
			v.setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * Forward passes (0,1), giving the incoming bar slide_in_right and the outgoing one
	 * slide_out_left; backward passes (1,0) and gets slide_in_left with slide_out_right.
	 */
	public void onChanged(int toPos, boolean isForward)
	{
		if(isForward)
		{
			onChanged(mCurrentPos, toPos, 0, 1);
		}else
		{
			onChanged(mCurrentPos, toPos, 1, 0);
		}
	}
	
	private int formatPos(int pos)
	{
		return pos;
	}
	
	private void onChanged(int fromPos, int toPos, int fromInto, int toInto)
	{
		fromPos = formatPos(fromPos);
		toPos = formatPos(toPos);
		// If either position has no bar nothing changes, not even mCurrentPos.
		if(!mTitleViews.containsKey(fromPos) || !mTitleViews.containsKey(toPos)) return;
		mCurrentPos = toPos;
		// The four animations are shared objects, so any run still in progress is stopped before
		// one is reused; a stopped slide-out still hides the bar it was sliding out.
		mAnim_slide_leftIn.cancel();
		mAnim_slide_leftOut.cancel();
		mAnim_slide_rightIn.cancel();
		mAnim_slide_rightOut.cancel();
		// Assigned after the cancels so that an end callback fired by them still reads the
		// previous outgoing position.
		mFromPos = fromPos;

		View fromView = mTitleViews.get(fromPos);
		View toView = mTitleViews.get(toPos);
		fromView.clearAnimation();
		toView.clearAnimation();
		Animation fromAnim;
		Animation toAnim;
		// Despite the names, fromAnim runs on the incoming view and toAnim on the outgoing one.
		if(fromInto > toInto)
		{
			fromAnim = mAnim_slide_leftIn;
			toAnim = mAnim_slide_rightOut;
		}else
		{
			fromAnim = mAnim_slide_rightIn;
			toAnim = mAnim_slide_leftOut;
		}
		toView.setVisibility(View.VISIBLE);
		// The incoming bar is made visible and raised above the outgoing one so it draws on top
		// while both slide.
		toView.bringToFront();
		toView.startAnimation(fromAnim);
		fromView.startAnimation(toAnim);
	}
	
	/**
	 * Returns null for a position with no bar.
	 */
	public View getTitleView(int viewId)
	{
		viewId = formatPos(viewId);
		if(mTitleViews.containsKey(viewId))
			return mTitleViews.get(viewId);
		else return null;
	}
}
