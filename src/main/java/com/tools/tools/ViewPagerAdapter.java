/*
 * A pager adapter over a fixed array of page views with matching titles. instantiateItem adds the
 * page view itself to the pager and returns it as the page key, so isViewFromObject can compare by
 * identity. destroyItem removes the same view. titles must be at least as long as pages. No state
 * is saved or restored.
 */
package com.tools.tools;

import android.os.Parcelable;
import android.view.View;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

public class ViewPagerAdapter extends PagerAdapter {
	View[] pages;
	CharSequence[] titles;

	public ViewPagerAdapter(CharSequence[] titles, View[] pages)
	{
		this.pages = pages;
		this.titles = titles;
	}

	@Override
	public void destroyItem(View view, int position, Object object)
	{
		((ViewPager) view).removeView(pages[position]);
	}

	@Override
	public void startUpdate(View view)
	{
	}

	@Override
	public int getCount()
	{
		// A null pages array gives an empty pager.
		return pages != null ? pages.length : 0;
	}

	@Override
	public boolean isViewFromObject(View view, Object object)
	{
		return view == object;
	}

	@Override
	public void finishUpdate(View view)
	{
	}

	@Override
	public void restoreState(Parcelable p, ClassLoader c)
	{

	}

	@Override
	public Parcelable saveState()
	{
		return null;
	}

	@Override
	public CharSequence getPageTitle(int position)
	{
		return titles[position];
	}

	@Override
	public Object instantiateItem(View view, int position)
	{
		((ViewPager) view).addView(pages[position], 0);
		return pages[position];
	}

	public void setFirstPage(View v)
	{
		// Changes only the array slot, which is used the next time page 0 is instantiated.
		this.pages[0] = v;
	}
}
