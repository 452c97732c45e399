/*
 * Makes one equal-width text tab per page of a ViewPager's adapter and keeps the tabs in step with
 * the pager. Tapping a tab sets the pager's current item, and a page change recolours the tabs
 * through markTab. onDraw underlines the tab that matches the pager's current item, so nothing is
 * marked or underlined until setViewPager has been called.
 */
package com.tools.tools;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.pelsaza.paid.R;

/**
 * A row of tabs, one per page title of a ViewPager. Tapping a tab shows its page; the current
 * page's tab is selected, coloured and underlined.
 */
public class PagerSlidingTabStrip extends LinearLayout {

	private ViewPager pager;
	private final Paint indicatorPaint = new Paint();
	private final int selectedColor;
	private final int unselectedColor;

	public PagerSlidingTabStrip(Context context) {
		this(context, null);
	}

	public PagerSlidingTabStrip(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(HORIZONTAL);
		// LinearLayout skips onDraw unless this is cleared, and the underline is drawn there.
		setWillNotDraw(false);
		selectedColor = DeviceSettings.getThemeColor(context, R.attr.color_imagetint_selected);
		unselectedColor = DeviceSettings.getThemeColor(context, R.attr.color_imagetint_unselected);
		indicatorPaint.setColor(selectedColor);
	}

	public void setViewPager(ViewPager viewPager) {
		pager = viewPager;
		// Drops the tabs from an earlier call, so calling this again does not stack a second set.
		removeAllViews();
		PagerAdapter adapter = viewPager.getAdapter();
		// With no adapter no tabs are made, and onDraw later finds no child to underline.
		int count = adapter == null ? 0 : adapter.getCount();
		for (int i = 0; i < count; i++) {
			final int position = i;
			TextView tab = new TextView(getContext());
			tab.setText(adapter.getPageTitle(i));
			tab.setGravity(Gravity.CENTER);
			tab.setSingleLine(true);
			tab.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
			tab.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					pager.setCurrentItem(position);
				}
			});
			// Zero width with weight 1 shares the width equally; for example, three tabs on a
			// 300px strip get 100px each.
			addView(tab, new LayoutParams(0, LayoutParams.MATCH_PARENT, 1f));
		}
		viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				markTab(position);
			}
		});
		markTab(viewPager.getCurrentItem());
	}

	private void markTab(int position) {
		for (int i = 0; i < getChildCount(); i++) {
			TextView tab = (TextView) getChildAt(i);
			tab.setSelected(i == position);
			tab.setTextColor(i == position ? selectedColor : unselectedColor);
		}
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (pager == null) return;
		// getChildAt gives null when the current item has no tab, such as when the pager has no
		// adapter.
		View tab = getChildAt(pager.getCurrentItem());
		if (tab == null) return;
		int height = getHeight();
		float lineHeight = DeviceSettings.dpToPx(getContext(), 3);
		// Draws a 3dp bar along the bottom edge, running from the selected tab's left edge to its
		// right edge.
		canvas.drawRect(tab.getLeft(), height - lineHeight, tab.getRight(), height, indicatorPaint);
	}
}
