package com.rentero.balance;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

public class AccountConfigureFragmentAdapter extends FragmentPagerAdapter {
	/**Page titles, filled by AccountConfigureActivity from R.array.config_activity_pager_array.*/
	static String[] CONTENT;

	public AccountConfigureFragmentAdapter(FragmentManager fm) {
		super(fm);
	}

	/**Page 0 is the statistics, page 1 the settings, each of the AnyBalance or the old provider kind.*/
	@Override
	public Fragment getItem(int position) {
		// CONTENT must be filled before the pager asks for a page. An empty array throws here,
		// since the modulo divides by zero.
		String content = CONTENT[position % CONTENT.length];
		// A null ActiveProfile counts as an old provider.
		boolean anyBalance = AccountConfigureActivity.ActiveProfile != null && AccountConfigureActivity.ActiveProfile.contains("ab-");
		if (position == 0) {
			if (anyBalance)
				return AccountConfigureAnyBalanceFragmentStatistics.newInstance(content);
			return AccountConfigureFragmentStatistics.newInstance(content);
		}
		// Any position other than 0 gets a settings page.
		if (anyBalance)
			return new AccountPreferenceFragment();
		return AccountConfigureFragmentSettings.newInstance(content);
	}

	@Override
	public int getCount() {
		return CONTENT.length;
	}
}
