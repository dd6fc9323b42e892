/*
 * Small replacement for the SlidingMenu library: the content, and beside it on the right the
 * menu (the behind view), which toggle() shows or hides. It does not slide, and has no shadow
 * or touch mode to draw or follow.
 */
package com.slidingmenu.lib;

import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;

public class SlidingMenu extends LinearLayout {

	public static final int LEFT = 0;
	public static final int RIGHT = 1;
	public static final int TOUCHMODE_NONE = 2;

	private View mMenu;
	private int mBehindOffset;

	public SlidingMenu(Context context) {
		super(context);
	}

	public void setContent(View content) {
		addView(content, 0, new LayoutParams(0, LayoutParams.MATCH_PARENT, 1));
	}

	public void setMenu(View menu) {
		mMenu = menu;
		menu.setVisibility(View.GONE);
		addView(menu, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
		setBehindOffset(mBehindOffset);
	}

	/** How much of the content stays in sight while the menu shows. */
	public void setBehindOffset(int pixels) {
		mBehindOffset = pixels;
		if (mMenu != null)
			mMenu.getLayoutParams().width = getResources().getDisplayMetrics().widthPixels - pixels;
	}

	public void toggle() {
		mMenu.setVisibility(mMenu.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
	}

	/** The menu always sits on the right, where this app asks for it. */
	public void setMode(int mode) {
	}

	public void setShadowWidthRes(int id) {
	}

	public void setShadowDrawable(int id) {
	}

	public void setFadeDegree(float degree) {
	}

	public void setTouchModeAbove(int mode) {
	}
}
