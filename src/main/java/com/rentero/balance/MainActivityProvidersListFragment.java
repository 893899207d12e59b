/*
 * Shows the names of the entries in the providers directory as a list sorted without regard to
 * case, using MainActivityProvidersArrayAdapter. Tapping an "ab-" entry starts adding an account
 * for that provider, and tapping any other entry shows a warning that offers the catalogue or
 * deletion. A long press starts an action mode whose delete action removes every account using
 * that provider, deletes its directory and refreshes the list, the count and the accounts list.
 * Lifecycle callbacks fill the static fields context, fr and ProvidersCount, which the static
 * helpers rely on. For that reason SetAdapter can only run once onCreate and onCreateView have
 * both run.
 */
package com.rentero.balance;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockListFragment;
import com.actionbarsherlock.view.ActionMode;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.bugsense.trace.BugSenseHandler;
import com.rentero.balance.anybalance.AnyBalanceProvider;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Locale;

public final class MainActivityProvidersListFragment extends SherlockListFragment {
    /**
     * Bundle key under which mContent is saved and restored.
     */
    private static final String KEY_CONTENT = "MainActivityProvidersListFragment:Content";
    /**
     * Set in onCreateView and used by SetProfilesCountTextView, which needs the view to exist
     * first.
     */
    static TextView ProvidersCount;
    static ListFragment fr;
    static MainActivityProvidersArrayAdapter adapter;
    static ArrayList<String> AdapterList;
    static Context context;
    /**
     * Non-null while the delete action mode is open, which changes how a tap is handled.
     */
    static ActionMode mMode;
    ListView mListView;
    private static String mContent = "???";

    public static MainActivityProvidersListFragment newInstance(String content) {
        MainActivityProvidersListFragment fragment = new MainActivityProvidersListFragment();

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Stored before super.onCreate so static helpers have a context as early as possible.
        context = getActivity();
        super.onCreate(savedInstanceState);
        // SetAdapter attaches its adapter through this static reference.
        fr = this;
        if ((savedInstanceState != null) && savedInstanceState.containsKey(KEY_CONTENT)) {
            mContent = savedInstanceState.getString(KEY_CONTENT);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view;

        context = getActivity();
        view = inflater.inflate(R.layout.main_activity_providers_list, null);
        ProvidersCount = (TextView) view.findViewById(R.id.ProfilesCount);

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        context = getActivity();
        // Runs here rather than earlier because it needs fr, the list view and ProvidersCount to
        // exist.
        SetAdapter();
        mListView = MainActivityProvidersListFragment.this.getListView();
        mListView.setScrollingCacheEnabled(false);
        mListView.setLongClickable(true);
        // Single choice mode lets the action mode find the long-pressed row through
        // getCheckedItemPosition.
        mListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
                try {
                    // Outside action mode a tap acts on the item. Inside action mode a tap only
                    // changes the title.
                    if(mMode == null) {

                        String item = parent.getAdapter().getItem(position).toString();
                        if (item.contains("ab-")) {
                            final Intent destination = new Intent();

                            destination.putExtra("INTENT_START_FROM_PROV_SCREEN", true);
                            // The provider is built here only to read its display name for the
                            // extra.
                            AnyBalanceProvider prov = new AnyBalanceProvider(item, 0);
                            destination.putExtra("name", item);
                            destination.putExtra("friendly_name", prov.m_name);
                            MainActivity.addAccount(context, destination);

                        } else {
                            warn(item);
                        }
                        // Clears the choice so a normal tap leaves no row checked.
                        mListView.setItemChecked(position, false);
                        mListView.clearChoices();
                    } else {
                        String item = parent.getAdapter().getItem(position).toString();
                        mMode.setTitle(item);
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        });
        mListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            public boolean onItemLongClick(AdapterView<?> parent, final View view, int position, long id) {
                try {
                    // Checks the row first, because onActionItemClicked reads the key from the
                    // checked position.
                    mListView.setItemChecked(position, true);
                    // Action mode is started only once, and later long presses just change its
                    // title.
                    if (mMode == null)
                        mMode = getSherlockActivity().startActionMode(mActionModeCallback);
                    String item = parent.getAdapter().getItem(position).toString();
                    mMode.setTitle(item);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                return true;
            }
        });
    }

    /**
     * Shows the number of entries in the providers directory, not the list size, for example
     * "<label> 3" for three entries. The view is hidden when the list is null or empty.
     */
    static void SetProfilesCountTextView(ArrayList<String> mAdapterList) {
        int size;

        if (mAdapterList != null) {
            size = mAdapterList.size();
            if (size > 0) {
                ProvidersCount.setVisibility(View.VISIBLE);
                try {
                    File dir = new File(UpdateService.getProvidersDir(context));
                    File[] list = dir.listFiles();
                    ProvidersCount.setText(context.getString(R.string.main_activity_providers_in_db) + " " + list.length);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else
                ProvidersCount.setVisibility(View.GONE);
        } else
            ProvidersCount.setVisibility(View.GONE);
    }

    /**
     * Rebuilds the list from disk, sorts it and wraps it in a new adapter, whose constructor
     * clears the shared provider cache. Any exception here is discarded without output.
     */
    static void SetAdapter() {
        try {
            AdapterList = findInstalledProviders(context);
            if (AdapterList != null) {
                Collections.sort(AdapterList, new SortIgnoreCase());
                adapter = new MainActivityProvidersArrayAdapter(context, AdapterList);
                fr.setListAdapter(adapter);
                SetProfilesCountTextView(AdapterList);
            }
        } catch (Exception e) {
        }
    }

    /**
     * Shown for entries without "ab-". It either opens the catalogue or goes on to the delete
     * confirmation for this key.
     */
    void warn(final String key) {
        try {
            AlertDialog.Builder mDialog = new AlertDialog.Builder(context).setIcon(R.drawable.icon).setTitle(R.string.app_name).setMessage(R.string.error_warn_old_providers).setPositiveButton(R.string.menu_providers_catalogue, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    startActivity(new Intent(context, ProvidersCatalogActivity.class));
                }
            }).setNegativeButton(R.string.action_mode_delete_provider, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    deleteProviderAndAcc(key);
                }
            });

            mDialog.show();
        } catch (Exception e) {
        }
    }

    /**
     * Deletes depth-first, because File.delete does not remove a directory that still has
     * children.
     */
    void DeleteRecursive(File fileOrDirectory) {
        if (fileOrDirectory.isDirectory())
            for (File child : fileOrDirectory.listFiles())
                DeleteRecursive(child);

        fileOrDirectory.delete();
    }

    /**
     * Asks for confirmation. Nothing is deleted unless the positive button is pressed.
     */
    void deleteProviderAndAcc(final String key) {
        final AlertDialog.Builder DeleteProfileDialog;

        DeleteProfileDialog = new AlertDialog.Builder(context);
        DeleteProfileDialog.setIcon(R.drawable.icon);
        DeleteProfileDialog.setTitle(R.string.app_name);
        DeleteProfileDialog.setMessage(R.string.dialog_realy_delete_provider);

        DeleteProfileDialog.setPositiveButton(R.string.dialog_yes, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                SharedPreferences prefs;

                try {
                    File providerdir;

                    // The path is built by plain concatenation, so the directory string from
                    // getProvidersDir must end with a separator. Nothing happens if the result is
                    // not a directory.
                    providerdir = new File(UpdateService.getProvidersDir(context) + key + "/");
                    if (providerdir.isDirectory()) {
                        String profile;
                        ArrayList<Integer> list;
                        int current;

                        // Remove every account that uses this provider
                        list = UpdateService.getAllIDs(context);
                        for (int i = 0; i < list.size(); i++) {
                            try {
                                current = list.get(i);
                                // Each account ID has its own preferences file named after the ID.
                                // A failure on one account is printed and does not stop the
                                // others.
                                prefs = context.getSharedPreferences("" + current , Context.MODE_PRIVATE);
                                profile = prefs.getString(PreferencesKeys.PREFS_PROFILE, null);
                                if (TextUtils.equals(profile, key)) {
                                    new AccountsTools().deleteAccount(context, "" + current);
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                        // The directory is removed only after its accounts are gone.
                        DeleteRecursive(providerdir);
                        // Removes the key from the same list the adapter holds, so the notify call
                        // shows the change without reloading from disk.
                        AdapterList.remove(key);
                        adapter.notifyDataSetChanged();
                        SetProfilesCountTextView(AdapterList);
                        // Refreshes the accounts list, since accounts may have been deleted above.
                        MainActivityAccountsListFragment.SetAdapter();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        DeleteProfileDialog.setNegativeButton(R.string.dialog_no, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
            }
        });
        DeleteProfileDialog.show();
    }

    /**
     * Returns the name of every entry in the providers directory, files included, without
     * filtering. The list is empty if the path is not a directory.
     */
    static ArrayList<String> findInstalledProviders(Context context) {
        ArrayList<String> ProvidersArray;
        File providersFolder;

        ProvidersArray = new ArrayList<String>();
        providersFolder = new File(UpdateService.getProvidersDir(context));
        if (providersFolder.isDirectory()) {
            File[] installed = providersFolder.listFiles();

            for (int i = 0; i < installed.length; i++) {
                File current = installed[i];

                ProvidersArray.add(current.getName());
            }
            return (ProvidersArray);
        } else
            return (ProvidersArray);

    }

    /**
     * Callback for the long-press action mode, which offers a single delete item.
     */
    private ActionMode.Callback mActionModeCallback = new ActionMode.Callback() {

        public boolean onCreateActionMode(ActionMode mode, Menu menu) {

            menu.add(R.string.action_mode_delete_provider)
                    .setIcon(R.drawable.ic_menu_delete)
                    .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            return true;
        }

        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            return false; // Return false if nothing is done
        }

        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {

            try {
                // The key is taken from the checked row that the long press set.
                String key = (String) mListView.getItemAtPosition(mListView.getCheckedItemPosition());
                if (item.getTitle().equals(context.getString(R.string.action_mode_delete_provider)))
                    deleteProviderAndAcc( key );
                // Finishing the mode triggers onDestroyActionMode, which resets mMode and clears
                // the choice.
                mode.finish(); // Action picked, so close the CAB
            } catch (Exception e) {
                BugSenseHandler.sendException(e);
            }
            return true;
        }

        public void onDestroyActionMode(ActionMode mode) {
            // Resetting this makes taps behave normally again.
            mMode = null;
            mListView.clearChoices();
            mListView.requestLayout();
        }
    };

    /**
     * Lowercases with Locale.US so the order does not depend on the device locale. For example,
     * "ab-B" and "ab-a" compare as "ab-b" and "ab-a", so "ab-a" comes first.
     */
    public static class SortIgnoreCase implements Comparator<Object> {
        public int compare(Object o1, Object o2) {
            String s1 = (String) o1;
            String s2 = (String) o2;
            return s1.toLowerCase(Locale.US).compareTo(s2.toLowerCase(Locale.US));
        }
    }

    /**
     * Only mContent is saved, and onCreate restores it from the same key.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString(KEY_CONTENT, mContent);
    }
}
