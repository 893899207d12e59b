/*
 * Builds the settings page of the widget configuration screen: a live preview of the home-screen
 * widget above a scrolling list of display options. onCreate copies the widget id, context,
 * preferences and display density into static fields, and the static SetAppWidget reads them to
 * rebuild the preview. onCreateView builds every control in code. Each control writes its choice
 * straight into widget_prefs and then calls SetAppWidget, so the preview follows each change.
 * getCountersAdapter fills the three line-content spinners from the active profile's stored
 * balances, and the spinners store both a position and a counter name.
 */
package com.rentero.balance;

import android.app.WallpaperManager;
import android.appwidget.AppWidgetHost;
import android.appwidget.AppWidgetHostView;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar.LayoutParams;
import com.bugsense.trace.BugSenseHandler;
import com.rentero.balance.anybalance.AnyBalanceProvider;

import java.util.List;
import java.util.Locale;

/**
 * Settings page fragment. It keeps most of its state in static fields, so the static SetAppWidget
 * can be called from any listener. That means at most one live instance is assumed at a time, and
 * onCreate must run before any preview refresh.
 */
public final class WidgetConfigureActivityAnyBalanceFragmentSettings extends Fragment {
	/**
	 * Bundle key under which mContent is saved and restored. It is built from the class name,
	 * giving "<fully qualified class name>:Content".
	 */
	private static final String KEY_CONTENT = WidgetConfigureActivityAnyBalanceFragmentSettings.class.getName() + ":Content";
	private static String mContent = "???";
	/**
	 * These statics are written in onCreate and onCreateView and read by SetAppWidget. context,
	 * mAppWidgetHost and density must be set before the first preview refresh, or SetAppWidget
	 * fails and its catch swallows the failure.
	 */
	static AppWidgetHost mAppWidgetHost = null;
	static Context context;
	static SharedPreferences widget_prefs;
	static float density;
	static int mAppWidgetId = AppWidgetManager.INVALID_APPWIDGET_ID;
	/**
	 * Host id passed to the AppWidgetHost constructor in onCreate.
	 */
	int APPWIDGET_HOST_ID = 4852;
	/**
	 * Preview size in pixels. SetAppWidget assigns it from the orientation, and onCreateView reads
	 * mPreviewWidth right after its first SetAppWidget call to size the preview strip.
	 */
	private static int mPreviewWidth;
	private static int mPreviewHeight;
	private static AppWidgetHostView mAppWidgetView = null;
	/**
	 * Container that SetAppWidget empties and refills with a new host view on every refresh. It is
	 * created in onCreateView before the first refresh.
	 */
	private static LinearLayout mAppWidgetLinearLayout = null;
	// Spinners fire a selection callback once when first laid out; these counters let those initial calls be ignored.
	  private int mGalleryCount = 0;
	    /**
	     * The two counters form one shared budget, not a per-spinner count. Each spinner created
	     * adds one to mGalleryCount. Each listener call, from whichever spinner, uses up one skip
	     * until the two counts are equal, and only after that do listener calls refresh the
	     * preview.
	     */
	    private int mGalleryInitializedCount = 0;
	public static WidgetConfigureActivityAnyBalanceFragmentSettings newInstance(String content) {
		WidgetConfigureActivityAnyBalanceFragmentSettings fragmentSettings = new WidgetConfigureActivityAnyBalanceFragmentSettings();

		return fragmentSettings;

	}

	@Override
		public void onConfigurationChanged(Configuration newConfig) {
		// Rebuilds the preview so SetAppWidget can pick the portrait or landscape preview size for
		// the new orientation.
		SetAppWidget(mAppWidgetId);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Restores the saved content string only when the bundle actually carries the key;
		// otherwise mContent keeps its current static value.
		if ((savedInstanceState != null)
				&& savedInstanceState.containsKey(KEY_CONTENT)) {
			mContent = savedInstanceState.getString(KEY_CONTENT);

		}
		// Copies the widget id and the widget preferences from the hosting activity's static
		// fields. Every listener below writes into this widget_prefs instance.
		mAppWidgetId = WidgetConfigureActivity.mAppWidgetId;
		context = getActivity();
		// A host is needed so SetAppWidget can call createView and inflate a real view of the
		// widget for the preview.
		mAppWidgetHost = new AppWidgetHost(context, APPWIDGET_HOST_ID);
		density = context.getResources().getDisplayMetrics().density;
		widget_prefs = WidgetConfigureActivity.widget_prefs;
	}


	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Stays null if an exception is thrown before the layout is created. In that case the
		// method returns null from the catch path.
		RelativeLayout mRelativeLayout = null;
		try {
			context = getActivity();
			LayoutParams StdParams = new LayoutParams(LayoutParams.FILL_PARENT,
					LayoutParams.WRAP_CONTENT);
			LayoutParams FillParentParams = new LayoutParams(
					LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
			// Per-widget preferences file named "widget_" plus the widget id, e.g. "widget_42". It
			// is only read here, to find which profile the widget shows.
			SharedPreferences mw_prefs = context.getSharedPreferences(
					("widget_" + WidgetConfigureActivity.mAppWidgetId),
					Context.MODE_PRIVATE);
			int selectedId = mw_prefs.getInt(
					PreferencesKeys.PREFS_PROFILE_ID_IN_WIDGET, 0);

			// Profile id 0, which is also the default when nothing is stored, means no profile is
			// chosen. A centred message is shown instead of the settings, and none of the statics
			// below are touched.
			if (selectedId == 0) {
				LinearLayout layout = new LinearLayout(getActivity());
				layout.setLayoutParams(FillParentParams);
				layout.setGravity(Gravity.CENTER);
				TextView text = new TextView(getActivity());
				text.setGravity(Gravity.CENTER);
				text.setText(R.string.widget_configure_activity_empty_list);
				text.setTextAppearance(context,
						android.R.style.TextAppearance_Large);
				text.setTextColor(Color.WHITE);
				text.setPadding(20, 20, 20, 20);
				layout.addView(text);

				return layout;
			} else {
				mRelativeLayout = new RelativeLayout(context);
				// The ids let the RelativeLayout rules at the end place the scroll view below the
				// preview and align it with the bottom of this layout.
				mRelativeLayout.setId(7744);
				mRelativeLayout.setLayoutParams(FillParentParams);
				
				// The current wallpaper becomes the background, so the preview looks as it would
				// on the home screen. getFastDrawable may return null, and then the default
				// background is kept.
				Drawable wallpaperDrawable = WallpaperManager.getInstance(
						context).getFastDrawable();
				if (wallpaperDrawable != null)
					mRelativeLayout.setBackgroundDrawable(wallpaperDrawable);
				mAppWidgetLinearLayout = new LinearLayout(context);
				mAppWidgetLinearLayout.setId(2553);

				mAppWidgetLinearLayout.setGravity(Gravity.CENTER);
				// Must run before the addView below. The first call sets mPreviewWidth, which
				// sizes the preview strip. If the widget id has no provider info, mPreviewWidth
				// keeps its earlier value, 0 on a fresh process.
				SetAppWidget(mAppWidgetId);
				// Strip height is the preview width plus 30 dp of margin. For example, with
				// density 2 in portrait, SetAppWidget sets mPreviewWidth to 170, so the strip is
				// 170 + 60 = 230 px tall.
				mRelativeLayout.addView(mAppWidgetLinearLayout,
						new LayoutParams(LayoutParams.FILL_PARENT,
								(int) (mPreviewWidth + 30 * density)));

				LinearLayout m_LinLayout = new LinearLayout(context);
				m_LinLayout.setBackgroundColor(Color.rgb(40, 40, 40));
				m_LinLayout.setOrientation(LinearLayout.VERTICAL);
				TextView SeparatorTextView = new TextView(context,
						null,
						android.R.attr.listSeparatorTextViewStyle);
				// The section title is a literal string rather than a string resource.
				SeparatorTextView
						.setText("Настройки отображения");
				m_LinLayout.addView(SeparatorTextView, StdParams);
				
				// Clicking writes the new state at once with commit and refreshes the preview. No
				// spinner is involved, so the first-layout guard does not apply here.
				CheckBox ShowUnitsCheckBox = new CheckBox(context);
				ShowUnitsCheckBox
						.setText("Показывать единицы измерения");
				ShowUnitsCheckBox.setChecked(widget_prefs.getBoolean(
						PreferencesKeys.PREFS_WIDGET_SHOW_UNITS, false));
				ShowUnitsCheckBox.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						widget_prefs
								.edit()
								.putBoolean(PreferencesKeys.PREFS_WIDGET_SHOW_UNITS,
										((CheckBox) v).isChecked()).commit();
						SetAppWidget(mAppWidgetId);
					}
				});
				m_LinLayout.addView(ShowUnitsCheckBox, StdParams);

				// The background chooser is only added when the SDK level is above ECLAIR_MR1. On
				// older systems no spinner is created, so mGalleryCount is one lower.
				if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) {
					TextView WidgetBGTextView = new TextView(context);
					WidgetBGTextView
							.setText(R.string.widget_configure_activity_widget_back);
					WidgetBGTextView.setGravity(Gravity.LEFT);
					m_LinLayout.addView(WidgetBGTextView, StdParams);

					String[] WidgetBGitems = getResources().getStringArray(
							R.array.widget_configure_activity_bg_array);
					ArrayAdapter<String> WidgetBGAdapter = new ArrayAdapter<String>(
							context, android.R.layout.simple_spinner_item,
							WidgetBGitems);
					WidgetBGAdapter
							.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
					Spinner WidgetBGSpinner = new Spinner(context);
					// The count is raised for every spinner created, matching the one selection
					// callback the spinner fires when first laid out.
					mGalleryCount++;
					WidgetBGSpinner.setAdapter(WidgetBGAdapter);
					int BG = widget_prefs.getInt(
							PreferencesKeys.PREFS_WIDGET_BG, 0);
					// The stored background index picks an item from the string array, and
					// getPosition finds it again in the adapter. With no duplicate items this
					// equals the stored index. An index past the array's end throws, and the outer
					// catch stops building the page there.
					WidgetBGSpinner.setSelection(WidgetBGAdapter
							.getPosition(WidgetBGitems[BG]));
					WidgetBGSpinner
							.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
								public void onItemSelected(AdapterView<?> parent,
																	 View view, final int pos, long id) {
									// The guard skips calls until the shared budget is used up.
									// The stored value is left untouched on those calls, and the
									// preview is not rebuilt.
									if (mGalleryInitializedCount < mGalleryCount) {
										mGalleryInitializedCount++;
										return;
									}
					
									widget_prefs.edit().putInt(PreferencesKeys.PREFS_WIDGET_BG, pos).commit();

									SetAppWidget(mAppWidgetId);
								}

				

								@Override
								public void onNothingSelected(AdapterView<?> arg0) {
					
								}
							});
					m_LinLayout.addView(WidgetBGSpinner, StdParams);
				}

				TextView TextGravityTextView = new TextView(context);
				TextGravityTextView
						.setText(R.string.widget_configure_activity_text_align);
				TextGravityTextView.setGravity(Gravity.LEFT);
				m_LinLayout.addView(TextGravityTextView, StdParams);

				String[] TextGravityitems = getResources().getStringArray(
						R.array.widget_configure_activity_text_align_array);
				ArrayAdapter<String> TextGravityAdapter = new ArrayAdapter<String>(
						context, android.R.layout.simple_spinner_item,
						TextGravityitems);
				TextGravityAdapter
						.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
				Spinner TextGravitySpinner = new Spinner(context);
				mGalleryCount++;
				TextGravitySpinner.setAdapter(TextGravityAdapter);
				// The default alignment position is 2 when nothing has been stored, and it indexes
				// the text-align string array the same way the background index does.
				int TextAlign = widget_prefs.getInt(PreferencesKeys.TextAlign,
						2);
				TextGravitySpinner.setSelection(TextGravityAdapter
						.getPosition(TextGravityitems[TextAlign]));
				TextGravitySpinner
						.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
							public void onItemSelected(AdapterView<?> parent,
									View view, final int pos, long id) {
								if (mGalleryInitializedCount < mGalleryCount) {
									mGalleryInitializedCount++;
									return;
								}

								widget_prefs
										.edit()
										.putInt(PreferencesKeys.TextAlign, pos)
										.commit();

								SetAppWidget(mAppWidgetId);
							}

							@Override
							public void onNothingSelected(AdapterView<?> arg0) {
								
								

							}
						});
				m_LinLayout.addView(TextGravitySpinner, StdParams);

				TextView Show1TextView = new TextView(context);
				Show1TextView
						.setText(R.string.widget_configure_activity_firstline_text);
				Show1TextView.setGravity(Gravity.LEFT);
				m_LinLayout.addView(Show1TextView, StdParams);

				Spinner ShowCountersSpinner = new Spinner(context);
				mGalleryCount++;

				// One adapter is shared by the first-, second- and third-line spinners, so all
				// three offer the same list. Position 0 is always the "nothing" entry.
				ArrayAdapter<String> BalancesAdapter = getCountersAdapter(
						context, WidgetConfigureActivity.acc_prefs,
						WidgetConfigureActivity.widget_prefs);
				ShowCountersSpinner.setAdapter(BalancesAdapter);
				int count = BalancesAdapter.getCount();
				// The saved position is used only if it still fits the current list. Otherwise
				// position 0, "nothing", is selected, which happens when the profile now has fewer
				// counters. The first line defaults to position 1.
				int select = widget_prefs.getInt("AdapterPos1", 1);
				if (select < count)
					ShowCountersSpinner.setSelection(select);
				else
					ShowCountersSpinner.setSelection(0);
				ShowCountersSpinner
						.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
							public void onItemSelected(AdapterView<?> parent,
									View view, final int pos, long id) {
								// The counter name is cut at the first ": ". For example, "Main:
								// <change label>: 5" gives "Main", and "Main:: 100" gives "Main:",
								// because that first ": " starts at the second colon. The
								// "nothing" entry is stored as it stands.
								String item = (String) parent.getAdapter()
										.getItem(pos);
								if (!item.equals(getString(R.string.config_activity_stats_balance_nothing)))
									item = item.substring(0,
											item.indexOf(": "));
								widget_prefs
										.edit()
										.putInt("AdapterPos1", pos)
										.putString("AdapterBalanceName1", item)
										.commit();
								// The position and name are written before the guard, so the first
								// layout callback also saves them. Only the preview refresh is
								// skipped.
								if (mGalleryInitializedCount < mGalleryCount) {
									mGalleryInitializedCount++;
									return;
								}
								SetAppWidget(mAppWidgetId);
							}

							@Override
							public void onNothingSelected(AdapterView<?> arg0) {

							}
						});
				m_LinLayout.addView(ShowCountersSpinner, StdParams);

				TextView BalanceTextSizeTextView = new TextView(context);
				BalanceTextSizeTextView
						.setText(R.string.widget_configure_activity_firstline_textsize);
				BalanceTextSizeTextView.setGravity(Gravity.LEFT);
				m_LinLayout.addView(BalanceTextSizeTextView, StdParams);

				Spinner TextSizeSpinner = new Spinner(context);
				mGalleryCount++;
				// Each text-size spinner gets its own adapter. Position p stands for text size p +
				// 9.
				TextSizeSpinner.setAdapter(GetTextSizeAdapter());
				// The stored size minus 9 gives the position. The default 15 selects position 6,
				// the item "15".
				TextSizeSpinner.setSelection(widget_prefs
						.getInt(PreferencesKeys.PREFS_BALANCE_TEXT_SIZE, 15) - 9);
				TextSizeSpinner
						.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
							public void onItemSelected(AdapterView<?> parent,
									View view, int pos, long id) {
								if (mGalleryInitializedCount < mGalleryCount) {
									mGalleryInitializedCount++;
									return;
								}
								// Position plus 9 turns back into a size. For example, position 3
								// stores 12.
								widget_prefs
										.edit()
										.putInt(PreferencesKeys.PREFS_BALANCE_TEXT_SIZE,
												pos + 9).commit();
								SetAppWidget(mAppWidgetId);
							}

							@Override
							public void onNothingSelected(AdapterView<?> arg0) {

							}
						});
				m_LinLayout.addView(TextSizeSpinner, StdParams);

				TextView Show2TextView = new TextView(context);
				Show2TextView
						.setText(R.string.widget_configure_activity_secondline_text);
				Show2TextView.setGravity(Gravity.LEFT);
				m_LinLayout.addView(Show2TextView, StdParams);

				Spinner Show2Spinner = new Spinner(context);
				mGalleryCount++;
				// This reuses the first line's adapter, so positions mean the same entries across
				// all three line spinners.
				Show2Spinner.setAdapter(BalancesAdapter);

				// The second line defaults to position 3, and the same fall-back to 0 applies when
				// the list is shorter.
				select = widget_prefs.getInt("AdapterPos2", 3);
				if (select < count)
					Show2Spinner.setSelection(select);
				else
					Show2Spinner.setSelection(0);
				Show2Spinner
						.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
							public void onItemSelected(AdapterView<?> parent,
									View view, final int pos, long id) {
								String item = (String) parent.getAdapter()
										.getItem(pos);
								if (!item.equals(getString(R.string.config_activity_stats_balance_nothing)))
									item = item.substring(0,
											item.indexOf(": "));
								widget_prefs
										.edit()
										.putInt("AdapterPos2", pos)
										.putString("AdapterBalanceName2", item)
										.commit();
								if (mGalleryInitializedCount < mGalleryCount) {
									mGalleryInitializedCount++;
									return;
								}
								SetAppWidget(mAppWidgetId);
							}

							@Override
							public void onNothingSelected(AdapterView<?> arg0) {

							}
						});
				m_LinLayout.addView(Show2Spinner, StdParams);

				TextView ChangesTextSizeTextView = new TextView(context);
				ChangesTextSizeTextView
						.setText(R.string.widget_configure_activity_secondline_textsize);
				ChangesTextSizeTextView.setGravity(Gravity.LEFT);
				m_LinLayout.addView(ChangesTextSizeTextView, StdParams);

				Spinner ChangesTextSizeSpinner = new Spinner(context);
				mGalleryCount++;
				ChangesTextSizeSpinner.setAdapter(GetTextSizeAdapter());
				// The second-line size defaults to 12, which is position 3.
				ChangesTextSizeSpinner
						.setSelection(widget_prefs.getInt(
								PreferencesKeys.PREFS_CHANGES_TEXT_SIZE, 12) - 9);
				ChangesTextSizeSpinner
						.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
							public void onItemSelected(AdapterView<?> parent,
									View view, int pos, long id) {
								if (mGalleryInitializedCount < mGalleryCount) {
									mGalleryInitializedCount++;
									return;
								}
								widget_prefs
										.edit()
										.putInt(PreferencesKeys.PREFS_CHANGES_TEXT_SIZE,
												pos + 9).commit();
								SetAppWidget(mAppWidgetId);
							}

							@Override
							public void onNothingSelected(AdapterView<?> arg0) {

							}
						});
				m_LinLayout.addView(ChangesTextSizeSpinner, StdParams);

				TextView Show3TextView = new TextView(context);
				Show3TextView
						.setText(R.string.widget_configure_activity_thirdline_text);
				Show3TextView.setGravity(Gravity.LEFT);
				m_LinLayout.addView(Show3TextView, StdParams);

				Spinner Show3Spinner = new Spinner(context);
				mGalleryCount++;
				Show3Spinner.setAdapter(BalancesAdapter);

				// The third line defaults to position 0, the "nothing" entry.
				select = widget_prefs.getInt("AdapterPos3", 0);
				if (select < count)
					Show3Spinner.setSelection(select);
				else
					Show3Spinner.setSelection(0);
				Show3Spinner
						.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
							public void onItemSelected(AdapterView<?> parent,
									View view, final int pos, long id) {
								String item = (String) parent.getAdapter()
										.getItem(pos);
								if (!item.equals(getString(R.string.config_activity_stats_balance_nothing)))
									item = item.substring(0,
											item.indexOf(": "));
								widget_prefs
										.edit()
										.putInt("AdapterPos3", pos)
										.putString("AdapterBalanceName3", item)
										.commit();
								if (mGalleryInitializedCount < mGalleryCount) {
									mGalleryInitializedCount++;
									return;
								}
								SetAppWidget(mAppWidgetId);
							}

							@Override
							public void onNothingSelected(AdapterView<?> arg0) {

							}
						});
				m_LinLayout.addView(Show3Spinner, StdParams);

				TextView AddonBalanceTextSizeTextView = new TextView(context);
				AddonBalanceTextSizeTextView
						.setText(R.string.widget_configure_activity_thirdline_textsize);
				AddonBalanceTextSizeTextView.setGravity(Gravity.LEFT);
				m_LinLayout.addView(AddonBalanceTextSizeTextView, StdParams);

				Spinner AddonBalanceTextSizeSpinner = new Spinner(context);
				mGalleryCount++;
				AddonBalanceTextSizeSpinner.setAdapter(GetTextSizeAdapter());
				// The third-line size defaults to 11, which is position 2.
				AddonBalanceTextSizeSpinner.setSelection(widget_prefs
						.getInt(PreferencesKeys.PREFS_ADDONBALANCE_TEXT_SIZE, 11) - 9);
				AddonBalanceTextSizeSpinner
						.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
							public void onItemSelected(AdapterView<?> parent,
									View view, int pos, long id) {
								if (mGalleryInitializedCount < mGalleryCount) {
									mGalleryInitializedCount++;
									return;
								}

								widget_prefs
										.edit()
										.putInt(PreferencesKeys.PREFS_ADDONBALANCE_TEXT_SIZE,
												pos + 9).commit();
								SetAppWidget(mAppWidgetId);
							}

							@Override
							public void onNothingSelected(AdapterView<?> arg0) {

							}
						});
				m_LinLayout.addView(AddonBalanceTextSizeSpinner, StdParams);

				TextView MinusColorTextView = new TextView(context);
				MinusColorTextView
						.setText(R.string.widget_configure_activity_text_color_minus);
				MinusColorTextView.setGravity(Gravity.LEFT);
				m_LinLayout.addView(MinusColorTextView, StdParams);

				// A single colour adapter is reused by the minus, plus and both limit-colour
				// spinners. Positions 0 to 6 match the fixed colour order used in every mapping
				// below.
				String[] ColorsArray = getResources().getStringArray(
						R.array.widget_configure_activity_color_array);
				Spinner MinusColorSpinner = new Spinner(context);
				mGalleryCount++;
				ArrayAdapter<String> ColorAdapter = new ArrayAdapter<String>(
						context, android.R.layout.simple_spinner_item,
						ColorsArray);
				ColorAdapter
						.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
				MinusColorSpinner.setAdapter(ColorAdapter);
				int savedColor = widget_prefs.getInt(
						PreferencesKeys.PREFS_BALANCE_MINUS_COLOR, Color.RED);
				// The stored colour is mapped back to its position in the fixed order. A colour
				// that matches none of the seven gets no setSelection call, so the spinner keeps
				// its default first item.
				if (savedColor == Color.WHITE)
					MinusColorSpinner.setSelection(0);
				else if (savedColor == Color.BLACK)
					MinusColorSpinner.setSelection(1);
				else if (savedColor == Color.RED)
					MinusColorSpinner.setSelection(2);
				else if (savedColor == 0xffff7500)
					MinusColorSpinner.setSelection(3);
				else if (savedColor == Color.YELLOW)
					MinusColorSpinner.setSelection(4);
				else if (savedColor == Color.GREEN)
					MinusColorSpinner.setSelection(5);
				else if (savedColor == Color.BLUE)
					MinusColorSpinner.setSelection(6);

				MinusColorSpinner
						.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
							public void onItemSelected(AdapterView<?> parent,
									View view, final int pos, long id) {
								if (mGalleryInitializedCount < mGalleryCount) {
									mGalleryInitializedCount++;
									return;
								}
								// The position is mapped to a colour in the same order as the
								// selection code above, and any position above 6 falls back to
								// white. The collapsed spinner's text view, child 0, is tinted
								// with the chosen colour so the choice is visible in the list
								// itself.
								int color;
								if (pos == 0)
									color = Color.WHITE;
								else if (pos == 1)
									color = Color.BLACK;
								else if (pos == 2)
									color = Color.RED;
								else if (pos == 3)
									color = 0xffff7500;
								else if (pos == 4)
									color = Color.YELLOW;
								else if (pos == 5)
									color = Color.GREEN;
								else if (pos == 6)
									color = Color.BLUE;
								else
									color = Color.WHITE;
								((TextView) parent.getChildAt(0))
										.setTextColor(color);

								widget_prefs
										.edit()
										.putInt(PreferencesKeys.PREFS_BALANCE_MINUS_COLOR,
												color).commit();
								SetAppWidget(mAppWidgetId);
							}

							@Override
							public void onNothingSelected(AdapterView<?> arg0) {
								// Losing the selection still refreshes the preview, and nothing is
								// stored.
								SetAppWidget(mAppWidgetId);
							}
						});
				m_LinLayout.addView(MinusColorSpinner, StdParams);

				TextView PlusColorTextView = new TextView(context);
				PlusColorTextView
						.setText(R.string.widget_configure_activity_text_color_plus);
				PlusColorTextView.setGravity(Gravity.LEFT);
				m_LinLayout.addView(PlusColorTextView, StdParams);

				Spinner PlusColorSpinner = new Spinner(context);
				mGalleryCount++;
				// Same shared colour adapter. The plus colour defaults to green, which maps to
				// position 5.
				PlusColorSpinner.setAdapter(ColorAdapter);
				savedColor = widget_prefs.getInt(
						PreferencesKeys.PREFS_BALANCE_PLUS_COLOR, Color.GREEN);
				if (savedColor == Color.WHITE)
					PlusColorSpinner.setSelection(0);
				else if (savedColor == Color.BLACK)
					PlusColorSpinner.setSelection(1);
				else if (savedColor == Color.RED)
					PlusColorSpinner.setSelection(2);
				else if (savedColor == 0xffff7500)
					PlusColorSpinner.setSelection(3);
				else if (savedColor == Color.YELLOW)
					PlusColorSpinner.setSelection(4);
				else if (savedColor == Color.GREEN)
					PlusColorSpinner.setSelection(5);
				else if (savedColor == Color.BLUE)
					PlusColorSpinner.setSelection(6);
				PlusColorSpinner
						.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
							public void onItemSelected(AdapterView<?> parent,
									View view, int pos, long id) {
								// Unlike the other spinners, a skipped call here only leaves the
								// colour unsaved. SetAppWidget still runs, because it sits outside
								// the if/else.
								if (mGalleryInitializedCount < mGalleryCount) {
									mGalleryInitializedCount++;
								} else {
									int color;
									if (pos == 0)
										color = Color.WHITE;
									else if (pos == 1)
										color = Color.BLACK;
									else if (pos == 2)
										color = Color.RED;
									else if (pos == 3)
										color = 0xffff7500;
									else if (pos == 4)
										color = Color.YELLOW;
									else if (pos == 5)
										color = Color.GREEN;
									else if (pos == 6)
										color = Color.BLUE;
									else
										color = Color.WHITE;
									((TextView) parent.getChildAt(0))
											.setTextColor(color);

									widget_prefs
											.edit()
											.putInt(PreferencesKeys.PREFS_BALANCE_PLUS_COLOR,
													color).commit();
								}
								SetAppWidget(mAppWidgetId);
							}

							@Override
							public void onNothingSelected(AdapterView<?> arg0) {
								
							}
						});
				m_LinLayout.addView(PlusColorSpinner, StdParams);

// The limit-colouring section is only built when UpdateService.isLicensed reports true. Otherwise
// these four spinners are never created and mGalleryCount stays lower.
if(UpdateService.isLicensed(context)==true){
				TextView DBSeparatorTextView = new TextView(context,
						null,
						android.R.attr.listSeparatorTextViewStyle);
				DBSeparatorTextView
						.setText("Balance Widget Pro");
				m_LinLayout.addView(DBSeparatorTextView, StdParams);
				
				// All four limit spinners are created and counted before any is placed. The
				// checkbox listener needs them as final locals to enable or disable them, and the
				// counts must be in place before any layout callback arrives.
				final Spinner SecondLimitSpinner = new Spinner(context);
				mGalleryCount++;
				final Spinner SecondLimitColorSpinner = new Spinner(context);
				mGalleryCount++;
				final Spinner FirstLimitSpinner = new Spinner(context);
				mGalleryCount++;
				final Spinner FirstLimitColorSpinner = new Spinner(context);
				mGalleryCount++;
				final TextView FirstLimitTextView = new TextView(context);
				
				CheckBox ColorBalanceCheckBox = new CheckBox(context);
				ColorBalanceCheckBox
						.setText(R.string.widget_configure_activity_widget_colorize_widget_text);
				ColorBalanceCheckBox.setChecked(widget_prefs.getBoolean(PreferencesKeys.PREFS_COLOR_BALANCE_LIMITS,
						false));
				// The limit spinners start enabled only when limit colouring is already switched
				// on in the preferences.
				SecondLimitSpinner.setEnabled(ColorBalanceCheckBox.isChecked());
				SecondLimitColorSpinner.setEnabled(ColorBalanceCheckBox.isChecked());
				FirstLimitSpinner.setEnabled(ColorBalanceCheckBox.isChecked());
				FirstLimitColorSpinner.setEnabled(ColorBalanceCheckBox.isChecked());
				// Toggling the checkbox enables or disables all four limit controls, saves the
				// flag and refreshes the preview.
				ColorBalanceCheckBox.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						SecondLimitSpinner.setEnabled(((CheckBox)v).isChecked());
						SecondLimitColorSpinner.setEnabled(((CheckBox)v).isChecked());
						FirstLimitSpinner.setEnabled(((CheckBox)v).isChecked());
						FirstLimitColorSpinner.setEnabled(((CheckBox)v).isChecked());
						
						widget_prefs
								.edit()
								.putBoolean(PreferencesKeys.PREFS_COLOR_BALANCE_LIMITS,
										((CheckBox) v).isChecked()).commit();
						SetAppWidget(mAppWidgetId);
					}
				});
				m_LinLayout.addView(ColorBalanceCheckBox, StdParams);
				
				
				TextView SecondLimitTextView = new TextView(context);
				SecondLimitTextView
						.setText(R.string.widget_configure_activity_widget_if_balance_lower);
				SecondLimitTextView.setGravity(Gravity.LEFT);
				m_LinLayout.addView(SecondLimitTextView, StdParams);


                // There are 53 thresholds from -500 to 500. The steps are 50 beyond ±200 and 10 in
                // between. The second-limit and first-limit arrays hold identical values.
                final String[] SecondLimitArray = new String[]{"-500", "-450", "-400", "-350", "-300", "-250", "-200", "-190", "-180", "-170", "-160", "-150", "-140", "-130",
                        "-120", "-110", "-100", "-90", "-80", "-70", "-60", "-50", "-40", "-30", "-20", "-10",
                        "0", "10", "20", "30", "40", "50", "60", "70", "80", "90",
                        "100", "110", "120", "130", "140", "150", "160", "170", "180", "190",
                        "200", "250", "300", "350", "400", "450", "500"};
                ArrayAdapter<String> SecondLimitAdapter = new ArrayAdapter<String>(context,
                                android.R.layout.simple_spinner_item, SecondLimitArray);
                SecondLimitAdapter
                                .setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                SecondLimitSpinner.setAdapter(SecondLimitAdapter);
                // The stored threshold is found by its text. The default 30 is at position 29, and
                // 60 would be at position 32. getPosition returns -1 for a stored value not in the
                // list.
                SecondLimitSpinner.setSelection(SecondLimitAdapter
                                .getPosition(String.valueOf(widget_prefs.getInt(PreferencesKeys.PREFS_BALANCE_SECONDLIMIT, 30))));


                SecondLimitSpinner
                                .setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                                        public void onItemSelected(AdapterView<?> parent,
														   View view, int pos, long id) {
                                                // The threshold and the label of the first-limit row
                                                // are written before the guard. This is the only
                                                // place FirstLimitTextView gets its text, which is
                                                // why the first layout callback must still run it.
                                                // The resource string must contain a "|": for
                                                // example, with val -50 the label is the part before
                                                // the "|", then " -50", then the part after it.
                                                String item= SecondLimitArray[pos];
                                                int val= Integer.valueOf(item);
                                                widget_prefs.edit().putInt(PreferencesKeys.PREFS_BALANCE_SECONDLIMIT, val).commit();

                                                String[]v= context.getString(R.string.widget_configure_activity_widget_if_balance_lower2).split("\\|");
                                                FirstLimitTextView.setText(v[0] + " " + val + v[1]);

                                                // Only the preview refresh is subject to the shared
                                                // skip budget here; the threshold has already been
                                                // saved.
                                                if (mGalleryInitializedCount < mGalleryCount) {
                                                        mGalleryInitializedCount++;
                                                        return;
                                                }
                                                SetAppWidget(mAppWidgetId);
                                        }

                                        @Override
                                        public void onNothingSelected(AdapterView<?> arg0) {

                                        }
                                });
				m_LinLayout.addView(SecondLimitSpinner, StdParams);
				
				
				TextView SecondLimitColorTextView = new TextView(context);
				SecondLimitColorTextView
						.setText(R.string.widget_configure_activity_widget_text_willbe);
				SecondLimitColorTextView.setGravity(Gravity.LEFT);
				m_LinLayout.addView(SecondLimitColorTextView, StdParams);

				ColorAdapter
						.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
				SecondLimitColorSpinner.setAdapter(ColorAdapter);
				savedColor = widget_prefs.getInt(
						PreferencesKeys.PREFS_BALANCE_SECONDLIMIT_COLOR, Color.RED);
				if (savedColor == Color.WHITE)
					SecondLimitColorSpinner.setSelection(0);
				else if (savedColor == Color.BLACK)
					SecondLimitColorSpinner.setSelection(1);
				else if (savedColor == Color.RED)
					SecondLimitColorSpinner.setSelection(2);
				else if (savedColor == 0xffff7500)
					SecondLimitColorSpinner.setSelection(3);
				else if (savedColor == Color.YELLOW)
					SecondLimitColorSpinner.setSelection(4);
				else if (savedColor == Color.GREEN)
					SecondLimitColorSpinner.setSelection(5);
				else if (savedColor == Color.BLUE)
					SecondLimitColorSpinner.setSelection(6);

				SecondLimitColorSpinner
						.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
							public void onItemSelected(AdapterView<?> parent,
									View view, int pos, long id) {
								// The colour is mapped and the collapsed text tinted before the
								// guard, so the initial layout callback also colours the spinner's
								// own text. Saving and the refresh wait until the budget is used
								// up.
								int color;
								if (pos == 0)
									color = Color.WHITE;
								else if (pos == 1)
									color = Color.BLACK;
								else if (pos == 2)
									color = Color.RED;
								else if (pos == 3)
									color = 0xffff7500;
								else if (pos == 4)
									color = Color.YELLOW;
								else if (pos == 5)
									color = Color.GREEN;
								else if (pos == 6)
									color = Color.BLUE;
								else
									color = Color.WHITE;
								((TextView) parent.getChildAt(0))
										.setTextColor(color);
								if (mGalleryInitializedCount < mGalleryCount) {
									mGalleryInitializedCount++;
									return;
								}
								widget_prefs
										.edit()
										.putInt(PreferencesKeys.PREFS_BALANCE_SECONDLIMIT_COLOR,
												color).commit();
								SetAppWidget(mAppWidgetId);
							}

							@Override
							public void onNothingSelected(AdapterView<?> arg0) {
								
								
							}
						});
				m_LinLayout.addView(SecondLimitColorSpinner, StdParams);
				
				// Added without text of its own. The second-limit spinner's listener fills it in.
				FirstLimitTextView.setGravity(Gravity.LEFT);
				m_LinLayout.addView(FirstLimitTextView, StdParams);


                final String[] FirstLimitArray = new String[]{"-500", "-450", "-400", "-350", "-300", "-250", "-200", "-190", "-180", "-170", "-160", "-150", "-140", "-130",
                        "-120", "-110", "-100", "-90", "-80", "-70", "-60", "-50", "-40", "-30", "-20", "-10",
                        "0", "10", "20", "30", "40", "50", "60", "70", "80", "90",
                        "100", "110", "120", "130", "140", "150", "160", "170", "180", "190",
                        "200", "250", "300", "350", "400", "450", "500"};
                ArrayAdapter<String> FirstLimitAdapter = new ArrayAdapter<String>(context,
                                android.R.layout.simple_spinner_item, FirstLimitArray);
				FirstLimitAdapter
						.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
				FirstLimitSpinner.setAdapter(FirstLimitAdapter);
                // The first threshold defaults to 60, which is position 32 in the array.
                int firstlimit= widget_prefs.getInt(PreferencesKeys.PREFS_BALANCE_FIRSTLIMIT, 60);
                FirstLimitSpinner.setSelection(FirstLimitAdapter
                        .getPosition(String.valueOf(firstlimit)));


                FirstLimitSpinner
                                .setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                                        public void onItemSelected(AdapterView<?> parent,
														   View view, int pos, long id) {
                                                // Here the guard comes first, so skipped calls
                                                // neither save the threshold nor refresh the
                                                // preview.
                                                if (mGalleryInitializedCount < mGalleryCount) {
                                                        mGalleryInitializedCount++;
                                                        return;
                                                }
                                                String item= FirstLimitArray[pos];
                                                int val= Integer.valueOf(item);
                                                widget_prefs.edit().putInt(PreferencesKeys.PREFS_BALANCE_FIRSTLIMIT, val).commit();
                                                SetAppWidget(mAppWidgetId);
                                        }

                                        @Override
                                        public void onNothingSelected(AdapterView<?> arg0) {
                                        }
                                });
				m_LinLayout.addView(FirstLimitSpinner, StdParams);
				
				
				TextView FirstLimitColorTextView = new TextView(context);
				FirstLimitColorTextView
						.setText(R.string.widget_configure_activity_widget_text_willbe);
				FirstLimitColorTextView.setGravity(Gravity.LEFT);
				m_LinLayout.addView(FirstLimitColorTextView, StdParams);
			
				FirstLimitColorSpinner.setAdapter(ColorAdapter);
				// The first-limit colour defaults to yellow, which maps to position 4.
				int FirstLimitColor = widget_prefs.getInt(
						PreferencesKeys.PREFS_BALANCE_FIRSTLIMIT_COLOR, Color.YELLOW);
				if (FirstLimitColor == Color.WHITE)
					FirstLimitColorSpinner.setSelection(0);
				else if (FirstLimitColor == Color.BLACK)
					FirstLimitColorSpinner.setSelection(1);
				else if (FirstLimitColor == Color.RED)
					FirstLimitColorSpinner.setSelection(2);
				else if (FirstLimitColor == 0xffff7500)
					FirstLimitColorSpinner.setSelection(3);
				else if (FirstLimitColor == Color.YELLOW)
					FirstLimitColorSpinner.setSelection(4);
				else if (FirstLimitColor == Color.GREEN)
					FirstLimitColorSpinner.setSelection(5);
				else if (FirstLimitColor == Color.BLUE)
					FirstLimitColorSpinner.setSelection(6);

				FirstLimitColorSpinner
						.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
							public void onItemSelected(AdapterView<?> parent,
									View view, int pos, long id) {
								int color;
								if (pos == 0)
									color = Color.WHITE;
								else if (pos == 1)
									color = Color.BLACK;
								else if (pos == 2)
									color = Color.RED;
								else if (pos == 3)
									color = 0xffff7500;
								else if (pos == 4)
									color = Color.YELLOW;
								else if (pos == 5)
									color = Color.GREEN;
								else if (pos == 6)
									color = Color.BLUE;
								else
									color = Color.WHITE;
								((TextView) parent.getChildAt(0))
										.setTextColor(color);
								if (mGalleryInitializedCount < mGalleryCount) {
									mGalleryInitializedCount++;
									return;
								}
								widget_prefs
										.edit()
										.putInt(PreferencesKeys.PREFS_BALANCE_FIRSTLIMIT_COLOR,
												color).commit();
								SetAppWidget(mAppWidgetId);
							}

							@Override
							public void onNothingSelected(AdapterView<?> arg0) {
							
								
							}
						});
				m_LinLayout.addView(FirstLimitColorSpinner, StdParams);
}				
				// A final refresh once all controls exist, so the preview reflects the stored
				// settings even if every spinner callback was skipped.
				SetAppWidget(mAppWidgetId);

				// setFillViewport stretches the options list to at least the scroll view's height.
				// A zero fading edge length removes the fade at the scroll edges.
				ScrollView m_Scroll = new ScrollView(context);
				m_Scroll.addView(m_LinLayout, FillParentParams);
				m_Scroll.setFillViewport(true);
				m_Scroll.setFadingEdgeLength(0);

				RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
						LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
				// The options fill the space from just below the preview strip down to the bottom
				// of the root layout.
				lp.addRule(RelativeLayout.BELOW, mAppWidgetLinearLayout.getId());
				lp.addRule(RelativeLayout.ALIGN_BOTTOM, mRelativeLayout.getId());
				mRelativeLayout.addView(m_Scroll, lp);
			}
		} catch (Exception e) {
			// Any failure while building is reported through BugSenseHandler and printed. The
			// partly built root, or null, is still returned.
			BugSenseHandler.sendException(e);
			e.printStackTrace();
		}

		// This is null only when the exception happened before mRelativeLayout was created;
		// otherwise it holds whatever was added before the failure.
		return mRelativeLayout;
	}

	/**
	 * Builds a fresh adapter of text sizes for one spinner, using the static context set in
	 * onCreate.
	 */
	ArrayAdapter<String> GetTextSizeAdapter() {
		ArrayAdapter<String> TextSizeAdapter = null;
		try {
			// There are 17 sizes from 9 to 25, so position = size − 9 and the valid positions are
			// 0 to 16.
			String[] TextSizeitems = new String[] { "9", "10", "11", "12",
					"13", "14", "15", "16", "17", "18", "19", "20", "21", "22",
					"23", "24", "25" };
			TextSizeAdapter = new ArrayAdapter<String>(context,
					android.R.layout.simple_spinner_item, TextSizeitems);
			TextSizeAdapter
					.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		} catch (Exception e) {

		}
		// This is null only if building the adapter threw, because the empty catch hides the
		// cause.
		return TextSizeAdapter;
	}

	/**
	 * Builds the list of choosable balance lines for the active profile. Position 0 is always the
	 * "nothing" entry, followed by entries in the form "<name>: ..." whose prefix the spinner
	 * listeners cut out. Profiles containing "ab-" are read through AnyBalanceProvider; all others
	 * go through deprecated_JSProvidersAPI. On an exception the entries added so far are returned.
	 */
	public static ArrayAdapter<String> getCountersAdapter(final Context context, SharedPreferences acc_pf, SharedPreferences widget_pf) {
		final  ArrayAdapter<String> ShowCountersAdapter = new ArrayAdapter<String>(
				context, android.R.layout.simple_spinner_item);
		try {
			ShowCountersAdapter
					.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			// This entry is added first, so it always sits at position 0. That is the fall-back
			// the line spinners select when a saved position is out of range.
			ShowCountersAdapter
					.add(context.getString(R.string.config_activity_stats_balance_nothing));

			// The code below reads acc_pf, and the counter path also reads widget_pf, on every
			// call inside this branch.
			if (acc_pf != null || widget_pf != null) {
				String ActiveProfile = acc_pf.getString(
						PreferencesKeys.PREFS_PROFILE, "");
				// Profiles containing "ab-" take the counter-based path and return from inside it;
				// the legacy path below is not reached for them.
				if (ActiveProfile.contains("ab-")) {
					AnyBalanceProvider API=new AnyBalanceProvider(ActiveProfile, 0);
					final List<AnyBalanceProvider.CounterInfo> counters = API.getCountersOrder();

					AccountsTools Tools= new AccountsTools();
					for (int t = 0; t < counters.size(); t++) {
						final AnyBalanceProvider.CounterInfo Currinfo = counters.get(t);
						// Whether units are shown is read again for each counter, from the same
						// SharedPreferences, so every entry in one build uses the same setting.
						final boolean showUnits=widget_pf.getBoolean(
								PreferencesKeys.PREFS_WIDGET_SHOW_UNITS, false);
						final String current_val = Tools.getCounterValue(acc_pf, Currinfo, showUnits);
						// Each numeric counter adds eight entries. First comes its current value
						// after "::", then seven statistics: last change, day, month and all-time
						// expense and income. Each statistic is read from acc_pf under the counter
						// key plus a suffix, defaults to 0, and is formatted by
						// CounterInfo.validate. A non-numeric counter adds only its value entry.
						if (Currinfo.type== AnyBalanceProvider.CounterInfo.Type.NUMERIC) {
							ShowCountersAdapter.add(Currinfo.name
									+ ":: "
									+ current_val);
							// The float is turned into a string by concatenation before validate
							// formats it, with units added as showUnits asks.
							ShowCountersAdapter.add(Currinfo.name
									+ ": "
									+ context.getString(R.string.config_activity_stats_balance_lastchange)
									+ ": "
									+ (AnyBalanceProvider.CounterInfo.validate(acc_pf
									, Currinfo,
									(acc_pf.getFloat(Currinfo.key
									+ PreferencesKeys.PREFS_BALANCE_CURRENT_CHANGE,
									0.00f)) + "", true, showUnits)	));
							ShowCountersAdapter.add(Currinfo.name
									+ ": "
									+ context.getString(R.string.config_activity_stats_balance_day_expense)
									+ ": "
									+ (AnyBalanceProvider.CounterInfo.validate(acc_pf
									, Currinfo,
									(acc_pf.getFloat(Currinfo.key
									+ PreferencesKeys.PREFS_BALANCE_DAY_EXPENSE,
									0.00f))
									+ "", true, showUnits))
							);
							ShowCountersAdapter.add(Currinfo.name
									+ ": "
									+ context.getString(R.string.config_activity_stats_balance_day_income)
									+ ": "
									+ (AnyBalanceProvider.CounterInfo.validate(acc_pf
									, Currinfo,
									(acc_pf.getFloat(Currinfo.key
									+ PreferencesKeys.PREFS_BALANCE_DAY_INCOME, 0.00f))
									+ "", true, showUnits))
							);
							ShowCountersAdapter.add(Currinfo.name
									+ ": "
									+ context.getString(R.string.config_activity_stats_balance_month_expense)
									+ ": "
									+ (AnyBalanceProvider.CounterInfo.validate(acc_pf
									, Currinfo,
									(acc_pf.getFloat(Currinfo.key
									+ PreferencesKeys.PREFS_BALANCE_MONTH_EXPENSE,
									0.00f))
									+ "", true, showUnits))
							);
							ShowCountersAdapter.add(Currinfo.name
									+ ": "
									+ context.getString(R.string.config_activity_stats_balance_month_income)
									+ ": "
									+ (AnyBalanceProvider.CounterInfo.validate(acc_pf
									, Currinfo,
									(acc_pf.getFloat(Currinfo.key
									+ PreferencesKeys.PREFS_BALANCE_MONTH_INCOME,
									0.00f))
									+ "", true, showUnits))
							);
							ShowCountersAdapter.add(Currinfo.name
									+ ": "
									+ context.getString(R.string.config_activity_stats_balance_all_expense)
									+ ": "
									+ (AnyBalanceProvider.CounterInfo.validate(acc_pf
									, Currinfo,
									(acc_pf.getFloat(Currinfo.key
									+ PreferencesKeys.PREFS_BALANCE_ALL_EXPENSE,
									0.00f))
									+ "", true, showUnits))
							);
							ShowCountersAdapter.add(Currinfo.name
									+ ": "
									+ context.getString(R.string.config_activity_stats_balance_all_income)
									+ ": "
									+ (AnyBalanceProvider.CounterInfo.validate(acc_pf
									, Currinfo,
									(acc_pf.getFloat(Currinfo.key + PreferencesKeys.PREFS_BALANCE_ALL_INCOME,
									0.00f))
									+ "", true, showUnits))
							);

						}
						else
							ShowCountersAdapter.add(Currinfo.name
									+ ":: "
									+ current_val);



					}
					// Returns as soon as the counters are listed, so the legacy provider path
					// below is skipped for "ab-" profiles.
					return ShowCountersAdapter;


				}



				// Legacy path: the provider returns the names of the stored balances for the
				// profile, and each name is used as a key prefix into acc_pf.
				deprecated_JSProvidersAPI mJSProvidersAPI = new deprecated_JSProvidersAPI(context, ActiveProfile);

				String[] values = mJSProvidersAPI.getProviderBalances(ActiveProfile);

				// Each name whose stored balance is present adds eight entries in the same order
				// as the counter path. Each entry starts with "<name>: ", so the listeners cut the
				// name out the same way.
				for (int i = 0; i < values.length; i++) {
					String curr = values[i];
					String balance = acc_pf.getString(curr
							+ PreferencesKeys.PREFS_BALANCE, "err");
					// "err" is the default when no balance is stored under the name. Such names
					// add no entries at all.
					if (TextUtils.equals(balance, "err") != true) {
						ShowCountersAdapter.add(curr
								+ ": "
								+ acc_pf.getString(curr
								+ PreferencesKeys.PREFS_BALANCE, "0.00"));
						// Locale.US keeps a dot as the decimal separator, and "%.02f" rounds to
						// two places. For example, 12.5 gives "12.50". These labels are literal
						// strings rather than string resources.
						ShowCountersAdapter
								.add(String
										.format(Locale.US,
												curr
												+ ": Последнее изменение: %.02f",
												(acc_pf.getFloat(
														curr
														+ PreferencesKeys.PREFS_BALANCE_CURRENT_CHANGE,
														0.00f))));
						ShowCountersAdapter
								.add(String
										.format(Locale.US,
												curr
												+ ": Расход за сутки: %.02f",
												(acc_pf.getFloat(
														curr
														+ PreferencesKeys.PREFS_BALANCE_DAY_EXPENSE,
														0.00f))));
						ShowCountersAdapter
								.add(String
										.format(Locale.US,
												curr
												+ ": Пополнение за сутки: %.02f",
												(acc_pf.getFloat(
														curr
														+ PreferencesKeys.PREFS_BALANCE_DAY_INCOME,
														0.00f))));
						ShowCountersAdapter
								.add(String
										.format(Locale.US,
												curr
												+ ": Расход за месяц: %.02f",
												(acc_pf.getFloat(
														curr
														+ PreferencesKeys.PREFS_BALANCE_MONTH_EXPENSE,
														0.00f))));
						ShowCountersAdapter
								.add(String
										.format(Locale.US,
												curr
												+ ": Пополнение за месяц: %.02f",
												(acc_pf.getFloat(
														curr
														+ PreferencesKeys.PREFS_BALANCE_MONTH_INCOME,
														0.00f))));
						ShowCountersAdapter
								.add(String
										.format(Locale.US,
												curr
												+ ": Расход за все время: %.02f",
												(acc_pf.getFloat(
														curr
														+ PreferencesKeys.PREFS_BALANCE_ALL_EXPENSE,
														0.00f))));
						ShowCountersAdapter
								.add(String
										.format(Locale.US,
												curr
												+ ": Пополнение за все время: %.02f",
												(acc_pf.getFloat(
														curr
														+ PreferencesKeys.PREFS_BALANCE_ALL_INCOME,
														0.00f))));
					}

				}
			}
		} catch (Exception e) {
			// The failure is only printed. The caller still gets the adapter with the "nothing"
			// entry and any entries added before the failure.
			e.printStackTrace();
		}
		return ShowCountersAdapter;
	}

	/**
	 * Rebuilds the preview for the given widget id. The widget is updated first, then a fresh host
	 * view is created and sized for the current orientation, and it replaces the old preview. It
	 * depends on the statics set in onCreate and on mAppWidgetLinearLayout from onCreateView. Any
	 * exception, including one from missing statics, is swallowed, and the preview stays as it
	 * was.
	 */
	static void SetAppWidget(final int appWidgetId) {
		try {

			AppWidgetManager mngr = AppWidgetManager.getInstance(context);
			AppWidgetProviderInfo providerInfo = mngr
					.getAppWidgetInfo(appWidgetId);
			// The widget is updated through WidgetProvider before the new host view is created, so
			// the preview is built after the newly saved settings have been pushed out.
			WidgetProvider.updateAppWidget(context,
					new int[] { appWidgetId });
			// No provider info for the id means there is nothing to show. The previous preview and
			// the previous preview size are kept.
			if (providerInfo != null) {
				mAppWidgetView = mAppWidgetHost.createView(context, appWidgetId,
						providerInfo);
				// The preview is 85 × 105 dp in portrait and 105 × 90 dp in landscape. For
				// example, at density 1.5 portrait gives 127 × 157 px, because the casts truncate
				// 127.5 and 157.5.
				int ori = context.getResources().getConfiguration().orientation;
				if (ori == Configuration.ORIENTATION_PORTRAIT) {
					mPreviewWidth = (int) (85 * density);
					mPreviewHeight = (int) (density * 105);
				} else {
					mPreviewWidth = (int) (density * 105);
					mPreviewHeight = (int) (90 * density);
				}
				// The old host view is removed first, so the container only ever holds the latest
				// preview.
				mAppWidgetLinearLayout.removeAllViews();
				mAppWidgetLinearLayout.addView(mAppWidgetView, mPreviewWidth,
						mPreviewHeight);

			}
		} catch (Exception e) {}
	}


	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Saves the static content string under KEY_CONTENT, so onCreate can restore it from the
		// bundle.
		outState.putString(KEY_CONTENT, mContent);
	}
}
