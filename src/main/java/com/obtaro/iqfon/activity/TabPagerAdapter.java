/*
 * Supplies the main screen's view pager with a new fragment for each of five fixed pages: dialer,
 * recent calls, contacts, favourites and the More page.
 */
package com.obtaro.iqfon.activity;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import com.obtaro.iqfon.fragment.TabContactListFragment;
import com.obtaro.iqfon.fragment.TabDailerFragment;
import com.obtaro.iqfon.fragment.TabFavFragment;
import com.obtaro.iqfon.fragment.TabMoreFragment;
import com.obtaro.iqfon.fragment.TabRecentFragment;

/**
 * The main screen's five pages; page i is tab i + 1.
 */
public class TabPagerAdapter extends FragmentPagerAdapter {

	public TabPagerAdapter(FragmentManager fm) {
		super(fm);
	}

	@Override
	public Fragment getItem(int position) {
		switch (position) {
		case 0:
			return new TabDailerFragment();
		case 1:
			return new TabRecentFragment();
		case 2:
			return new TabContactListFragment();
		case 3:
			return new TabFavFragment();
		// Position 4 lands here, and so would any higher one, though getCount limits the pager to
		// positions 0 to 4.
		default:
			return new TabMoreFragment();
		}
	}

	@Override
	public int getCount() {
		return 5;
	}
}
