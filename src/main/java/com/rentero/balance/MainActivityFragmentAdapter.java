/*
 * Supplies the main screen's pager pages, one for each title in the static CONTENT, which must be
 * filled before the pager asks for a page or the count.
 */
package com.rentero.balance;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

public class MainActivityFragmentAdapter extends FragmentPagerAdapter {
	/**Page titles, filled by MainActivity from R.array.main_activity_pager_array.*/
	static String[] CONTENT;

	public MainActivityFragmentAdapter(FragmentManager fm) {
		super(fm);
	}

	@Override
	public Fragment getItem(int position) {
		String content = CONTENT[position % CONTENT.length];
		// Position 0 is the accounts list and 1 the installed providers; 2 or any higher position
		// is the about page.
		if (position == 0)
			return MainActivityAccountsListFragment.newInstance(content);
		else if (position == 1)
			return MainActivityProvidersListFragment.newInstance(content);
		return MainActivityFragmentAbout.newInstance(content);
	}

	@Override
	public int getCount() {
		return CONTENT.length;
	}
}
