/*
 * Stand-in for android.support.v4.preference.PreferenceFragment, the support-v4 backport of
 * android.preference.PreferenceFragment (not served): a support Fragment that hosts a
 * PreferenceManager and its PreferenceScreen in a ListView. PreferenceManager's constructor
 * and dispatch methods and PreferenceScreen.bind are hidden APIs, reached by reflection.
 */
package android.support.v4.preference;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;

public abstract class PreferenceFragment extends Fragment {
	private static final int FIRST_REQUEST_CODE = 100;
	private PreferenceManager mPreferenceManager;
	private ListView mList;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		try {
			Constructor<PreferenceManager> c = PreferenceManager.class.getDeclaredConstructor(Activity.class, int.class);
			c.setAccessible(true);
			mPreferenceManager = c.newInstance(getActivity(), FIRST_REQUEST_CODE);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		mList = new ListView(getActivity());
		mList.setId(android.R.id.list);
		return mList;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		bindPreferences();
	}

	@Override
	public void onStop() {
		super.onStop();
		invoke(PreferenceManager.class, mPreferenceManager, "dispatchActivityStop", new Class<?>[0]);
	}

	@Override
	public void onDestroyView() {
		mList = null;
		super.onDestroyView();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		invoke(PreferenceManager.class, mPreferenceManager, "dispatchActivityDestroy", new Class<?>[0]);
	}

	public PreferenceManager getPreferenceManager() {
		return mPreferenceManager;
	}

	public PreferenceScreen getPreferenceScreen() {
		return (PreferenceScreen) invoke(PreferenceManager.class, mPreferenceManager, "getPreferenceScreen", new Class<?>[0]);
	}

	/**Inflates the xml resource into the current screen, creating the screen the first time.*/
	public void addPreferencesFromResource(int preferencesResId) {
		PreferenceScreen screen = (PreferenceScreen) invoke(PreferenceManager.class, mPreferenceManager, "inflateFromResource",
				new Class<?>[] {Context.class, int.class, PreferenceScreen.class}, getActivity(), preferencesResId, getPreferenceScreen());
		boolean changed = (Boolean) invoke(PreferenceManager.class, mPreferenceManager, "setPreferences", new Class<?>[] {PreferenceScreen.class}, screen);
		if (changed && mList != null)
			bindPreferences();
	}

	public Preference findPreference(CharSequence key) {
		return mPreferenceManager == null ? null : mPreferenceManager.findPreference(key);
	}

	private void bindPreferences() {
		PreferenceScreen screen = getPreferenceScreen();
		if (screen != null && mList != null)
			invoke(PreferenceScreen.class, screen, "bind", new Class<?>[] {ListView.class}, mList);
	}

	private static Object invoke(Class<?> cls, Object target, String name, Class<?>[] types, Object... args) {
		try {
			Method m = cls.getDeclaredMethod(name, types);
			m.setAccessible(true);
			return m.invoke(target, args);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}
}
