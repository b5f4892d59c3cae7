// Stand-in for the SlidingMenu library's com.slidingmenu.lib.SlidingMenu: a plain layout that takes
// over the activity's window content, keeps a menu layout behind it and slides the content aside to
// show the menu. Only what util/SlidingMenuWrapper calls; the touch mode, shadow and fade setters
// just keep their values (there is no dragging and no shadow drawing).
package com.slidingmenu.lib;

import android.app.Activity;
import android.content.Context;
import android.content.res.TypedArray;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class SlidingMenu extends FrameLayout {

	/** attachToActivity style: the whole window content (action bar included) slides. */
	public static final int SLIDING_WINDOW = 0;

	/** Touch modes as passed to setTouchModeAbove. */
	public static final int TOUCHMODE_MARGIN = 0;
	public static final int TOUCHMODE_FULLSCREEN = 1;

	private static final int ANIMATION_DURATION = 250;

	private final FrameLayout menuContainer;
	private final FrameLayout contentContainer;
	private boolean menuShowing = false;

	private int touchModeAbove = TOUCHMODE_MARGIN;
	private int shadowWidth;
	private int shadowDrawableRes;
	private float fadeDegree;
	private int behindOffset;
	private int behindWidth;

	public SlidingMenu(Context context) {
		super(context);
		// the menu lies behind, the content above it
		menuContainer = new FrameLayout(context);
		menuContainer.setVisibility(View.INVISIBLE);
		addView(menuContainer, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		contentContainer = new FrameLayout(context);
		addView(contentContainer, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
	}

	/**
	 * Moves the window's decor content into this view (above the menu) and puts this view in its
	 * place, so views of the menu are found with Activity.findViewById. Can be called before
	 * setContentView: the content frame moves along. Only SLIDING_WINDOW is handled.
	 */
	public void attachToActivity(Activity activity, int slideStyle) {
		ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
		View decorChild = decor.getChildAt(0);
		decor.removeView(decorChild);

		// the content needs an opaque background, otherwise the menu behind shows through
		TypedArray a = activity.getTheme().obtainStyledAttributes(new int[] { android.R.attr.windowBackground });
		int background = a.getResourceId(0, 0);
		a.recycle();
		if (background != 0) {
			decorChild.setBackgroundResource(background);
		}

		contentContainer.addView(decorChild, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		decor.addView(this, 0, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
	}

	/**
	 * Inflates the menu layout behind the content, replacing any earlier menu.
	 */
	public void setMenu(int layoutRes) {
		menuContainer.removeAllViews();
		LayoutInflater.from(getContext()).inflate(layoutRes, menuContainer, true);
	}

	public boolean isMenuShowing() {
		return menuShowing;
	}

	public void showMenu(boolean animate) {
		menuShowing = true;
		menuContainer.setVisibility(View.VISIBLE);
		contentContainer.animate().cancel();
		if (animate) {
			contentContainer.animate().translationX(getMenuWidth()).setDuration(ANIMATION_DURATION);
		} else {
			contentContainer.setTranslationX(getMenuWidth());
		}
	}

	public void showContent() {
		showContent(true);
	}

	public void showContent(boolean animate) {
		menuShowing = false;
		contentContainer.animate().cancel();
		if (animate) {
			contentContainer.animate().translationX(0).setDuration(ANIMATION_DURATION).withEndAction(new Runnable() {
				public void run() {
					if (!menuShowing) {
						menuContainer.setVisibility(View.INVISIBLE);
					}
				}
			});
		} else {
			contentContainer.setTranslationX(0);
			menuContainer.setVisibility(View.INVISIBLE);
		}
	}

	public void setTouchModeAbove(int touchModeAbove) {
		this.touchModeAbove = touchModeAbove;
	}

	public void setShadowWidthRes(int resId) {
		shadowWidth = getResources().getDimensionPixelSize(resId);
	}

	public void setShadowDrawable(int resId) {
		shadowDrawableRes = resId;
	}

	public void setFadeDegree(float fadeDegree) {
		this.fadeDegree = fadeDegree;
	}

	/**
	 * Width of the content still visible when the menu shows (used when no menu width is set).
	 */
	public void setBehindOffsetRes(int resId) {
		behindOffset = getResources().getDimensionPixelSize(resId);
		updateMenuLayout();
	}

	/**
	 * Width of the menu; takes precedence over the behind offset.
	 */
	public void setBehindWidthRes(int resId) {
		behindWidth = getResources().getDimensionPixelSize(resId);
		updateMenuLayout();
	}

	private void updateMenuLayout() {
		LayoutParams lp;
		if (behindWidth > 0) {
			lp = new LayoutParams(behindWidth, LayoutParams.MATCH_PARENT);
		} else {
			lp = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
			lp.rightMargin = behindOffset;
		}
		menuContainer.setLayoutParams(lp);
	}

	private int getMenuWidth() {
		if (menuContainer.getWidth() > 0) {
			return menuContainer.getWidth();
		}
		return (behindWidth > 0) ? behindWidth : Math.max(0, getWidth() - behindOffset);
	}

	/**
	 * With the menu open, a touch on the part of the content still visible closes the menu.
	 */
	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		return menuShowing && ev.getX() >= contentContainer.getTranslationX();
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (!menuShowing || ev.getX() < contentContainer.getTranslationX()) {
			return super.onTouchEvent(ev);
		}
		if (ev.getActionMasked() == MotionEvent.ACTION_UP) {
			showContent(true);
		}
		return true;
	}
}
