/*
 * Builds one list row for each installed provider key, showing its name and version, a system name
 * line, an icon and an info button that opens a details dialog. Keys containing "ab-" are handled
 * as AnyBalanceProvider objects, and all other keys as deprecated_JSProvidersAPI objects. Provider
 * objects and icons are cached per key in static maps that every instance of the adapter shares.
 * The constructor clears the provider cache but keeps the icons. UpdateView clears both caches and
 * refreshes the most recently constructed adapter.
 */
package com.rentero.balance;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.rentero.balance.anybalance.AnyBalanceHistoryParser;
import com.rentero.balance.anybalance.AnyBalanceProvider;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class MainActivityProvidersArrayAdapter extends ArrayAdapter<String>
{

	/**
	 * Icon cache keyed by row label. It is static, so icons survive a new adapter instance and are
	 * dropped only by UpdateView.
	 */
	static HashMap<String, Drawable> images;
	/**
	 * Provider objects keyed by row label. The value type depends on whether the label contains
	 * "ab-", and the casts in getView rely on that split.
	 */
	public static HashMap<String, Object> mValues;
	/**
	 * The most recently constructed adapter, which is the one UpdateView notifies.
	 */
	static ArrayAdapter<String> adapter;
	static Handler handler = null;
	public ArrayList<String> values = null;
	LayoutInflater inflater;
	private final Context context;
	Vibrator vibrator;
	Resources res;
	Drawable DefaultDrawable;

	public MainActivityProvidersArrayAdapter(Context context, ArrayList<String> values)
	{
		super(context, R.layout.rowlayout, values);

		this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.context = context;
		this.values = values;
		if (images == null)
			images = new HashMap<String, Drawable>();
		// Clearing this map makes getView build each provider again on the next pass, while cached
		// icons are kept.
		if (mValues == null)
			mValues = new HashMap<String, Object>();
		else
			mValues.clear();
		handler = new Handler();
		adapter = this;
		vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
		res = context.getResources();
		DefaultDrawable = res.getDrawable(R.drawable.icon);

	}

	/**
	 * Recycles row views through a ViewHolder kept in the view's tag. Any exception is printed,
	 * and whatever convertView holds at that point is returned.
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		ViewHolder holder;
		AccountsTools AccountsTools;

		final String Label = values.get(position).toString();

		try
		{
			// Inflates and looks up child views only for new rows, so recycled rows skip
			// findViewById.
			if (convertView == null)
			{
				convertView = inflater.inflate(R.layout.rowlayout, parent, false);
				holder = new ViewHolder();

				holder.LabelTextView = (TextView) convertView.findViewById(R.id.label);
				holder.SystemNameTextView = (TextView) convertView.findViewById(R.id.SystemName);
				holder.LogoImageView = (ImageView) convertView.findViewById(R.id.icon);
				holder.InfoButton = (Button) convertView.findViewById(R.id.InfoButton);

				convertView.setTag(holder);
			} else
			{
				holder = (ViewHolder) convertView.getTag();
			}

			if (Label.contains("ab-"))
			{
				AnyBalanceProvider provider;

				provider = (AnyBalanceProvider) mValues.get(Label);
				// Provider objects are created lazily with a second argument of 0 and then cached,
				// so scrolling does not rebuild them.
				if (provider == null)
				{
					provider = new AnyBalanceProvider(Label, 0);
					mValues.put(Label, provider);
				}
				// Loads the default preferences here if UpdateService has not set them yet.
				if (UpdateService.DefaultSharedPreferences == null)
					UpdateService.DefaultSharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);

				holder.LabelTextView.setText(provider.m_name + " v" + provider.getFullVersion());
				// Copies the paint flags of the system name view, which clears the strike-through
				// a recycled row may still carry from the other branch.
				holder.LabelTextView.setPaintFlags(holder.SystemNameTextView.getPaintFlags());
				// If hasUpdate_<label> is 1, the label turns yellow and shows both versions, for
				// example "Name v3->v4", where 3 comes from getFullVersion and 4 from
				// hasUpdateVer_<label>. Otherwise the colour is set back to white, so recycled
				// rows do not keep the yellow.
				if (UpdateService.DefaultSharedPreferences.getInt("hasUpdate_" + Label, 0) == 1)
				{
					holder.LabelTextView.setTextColor(Color.YELLOW);
					holder.LabelTextView.setText(provider.m_name + " v" + provider.getFullVersion() + "->v" + UpdateService.DefaultSharedPreferences.getString("hasUpdateVer_" + Label, ""));
				} else
				{
					holder.LabelTextView.setTextColor(Color.WHITE);
				}

				holder.SystemNameTextView.setText(Label + " (" + provider.getShortAuthor() + ")");

				Drawable d = images.get(Label);
				// On a cache miss, the icon file is scaled through AccountsTools with size 50, or
				// the app icon is used. The result is cached under the label.
				if (d == null)
				{
					Bitmap bitmap;
					String IconPath = provider.getIconPath(false);
					// An empty icon path falls back to the default icon.
					boolean IconPathEmpty = TextUtils.isEmpty(IconPath);

					if (IconPathEmpty)
						bitmap = ((BitmapDrawable) context.getResources().getDrawable(R.drawable.icon)).getBitmap();
					else
					{
						AccountsTools = new AccountsTools();
						bitmap = AccountsTools.scaleBitmap(context, new File(provider.getIconPath(false)), 50, false);
					}

					d = new BitmapDrawable(context.getResources(), bitmap);
					images.put(Label, d);
				}
				holder.LogoImageView.setImageDrawable(d);

				// The provider is stored in the button's tag, and the listener reads it back from
				// the view, so a recycled row always opens the provider it currently shows.
				holder.InfoButton.setTag(provider);

				holder.InfoButton.setOnClickListener(new OnClickListener()
				{

					@Override
					public void onClick(View v)
					{
						try
						{
							vibrator.vibrate(30);

							final AnyBalanceProvider provider = (AnyBalanceProvider) v.getTag();
							String CountersString = "";
							List<?> co = provider.getCountersOrder();
							// Joins counter names with ", ". For example, counters a, b and c give
							// "a, b, c".
							for (int y = 0; y < co.size(); y++)
							{
								AnyBalanceProvider.CounterInfo current = (AnyBalanceProvider.CounterInfo) co.get(y);
								if (y != 0)
									CountersString += ", " + current.name;
								else
									CountersString += current.name;
							}
							String desc = provider.m_description.getHtmlDescription().trim();
							// Removes every angle-bracketed tag, so "<b>Hi</b>" becomes "Hi".
							desc = desc.replaceAll("<[^>]*>", "");

							String message = context.getString(R.string.dialog_author) + ": " + provider.getShortAuthor() + "\nE-mail: " + provider.getAuthorEmail() + "\n\n" + desc + "\n\n" + context.getString(R.string.config_activity_stats_counters) + ":\n" + CountersString;

							AnyBalanceHistoryParser historyParser = new AnyBalanceHistoryParser(provider, context);
							String history = historyParser.getHistory();
							// The history section is added only when the parser returns a
							// non-empty string.
							if (!TextUtils.isEmpty(history))
								message += "\n\n" + context.getString(R.string.dialog_history) + ":\n" + history;

							// The negative button opens a send chooser addressed to the provider
							// author, and the positive button only closes the dialog.
							AlertDialog.Builder InfoDialog = new AlertDialog.Builder(context).setIcon(Drawable.createFromPath(provider.getIconPath(false))).setMessage(message).setPositiveButton(R.string.dialog_close, null).setNegativeButton(R.string.dialog_send_to_developers, new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int id)
								{
									Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
									emailIntent.setType("text/plain");
									emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[]
									{ provider.getAuthorEmail() });

									String subject = "Feedback AnyBalance provider " + provider.m_name;

									emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, subject);
									emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, "");
									// FLAG_ACTIVITY_NEW_TASK lets the chooser start even when
									// context is not an Activity.
									context.startActivity(Intent.createChooser(emailIntent, "Feedback").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
								}
							}).setTitle(provider.m_name + " v" + provider.getFullVersion());

							InfoDialog.show();
						} catch (Exception e)
						{
							e.printStackTrace();
						}
					}
				});
			} else
			{
				deprecated_JSProvidersAPI prov = (deprecated_JSProvidersAPI) mValues.get(Label);
				if (prov == null)
				{
					prov = new deprecated_JSProvidersAPI(context, Label);
					mValues.put(Label, prov);
				}

				holder.LabelTextView.setText(prov.getProviderFriendlyName() + " " + prov.getProviderVersion());
				// Old JS providers are shown struck through
				holder.LabelTextView.setPaintFlags(holder.LabelTextView.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
				holder.SystemNameTextView.setText(prov.getProviderName());

				// Caches the icon returned by the JS API under the label, as the other branch
				// does.
				Drawable d = images.get(Label);
				if (d == null)
				{
					d = prov.getProviderIcon(prov.getProviderName());
					images.put(Label, d);
				}
				holder.LogoImageView.setImageDrawable(d);

				holder.InfoButton.setTag(prov);

				holder.InfoButton.setOnClickListener(new OnClickListener()
				{

					@Override
					public void onClick(View v)
					{
						try
						{
							vibrator.vibrate(30);

							deprecated_JSProvidersAPI prov = (deprecated_JSProvidersAPI) v.getTag();

							// The details come straight from the JS API, and the history section
							// is added even when it is empty.
							String message = "Автор: " + prov.getProviderAuthor() + "\nE-mail: " + prov.getProviderAuthorMail();
							message = message + "\n\n" + prov.getProviderDescription();
							message = message + "\n\nИстория версий:\n" + prov.getProviderHistory();

							AlertDialog.Builder InfoDialog = new AlertDialog.Builder(context).setIcon(prov.getProviderIcon(prov.getProviderName())).setMessage(message).setPositiveButton(R.string.dialog_close, null).setTitle(prov.getProviderFriendlyName() + " " + prov.getProviderVersion());

							InfoDialog.show();
						} catch (Exception e)
						{
							e.printStackTrace();
						}
					}
				});
			}
		} catch (Exception e)
		{
			e.printStackTrace();
		}

		return convertView;
	}

	/**
	 * Clears both caches, so the next getView call rebuilds every provider and icon, then notifies
	 * the last constructed adapter.
	 */
	public static void UpdateView()
	{
		try
		{

			if (images != null)
				images.clear();
			if (mValues != null)
				mValues.clear();

			adapter.notifyDataSetChanged();
		} catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Holds a row's child views so they are looked up only once per inflated row.
	 */
	static class ViewHolder
	{
		TextView LabelTextView;
		TextView SystemNameTextView;
		ImageView LogoImageView;
		Button InfoButton;
	}
}
