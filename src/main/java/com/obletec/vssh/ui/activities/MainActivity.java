/*
 * Builds the app's main screen: four action-bar tabs for connections, macros, keys and logs, each
 * backed by a fragment that a TabListener creates once and then attaches or detaches. The
 * fragments read their lists from the SSHSessionManager singleton. They refresh on their own
 * onStart, on local broadcasts such as "keys-changed", or when the activity calls reloadDataSet on
 * the fragments the listeners hold. Items chosen for editing are handed over through
 * SSHActivityManager before the edit activity or dialog starts. Between onStart and onStop the
 * activity is the listener for every open session view and turns their errors, alerts and status
 * lines into dialogs and toasts. Two static fields carry the selected tab and the one-time
 * autoconnect flag across activity instances in the same process.
 */
package com.obletec.vssh.ui.activities;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore.MediaColumns;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.ListFragment;
import android.support.v4.app.NavUtils;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.text.ClipboardManager;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.Toast;

import com.ipaulpro.afilechooser.utils.FileUtils;
import com.obletec.common.adapters.LiteExpandableListAdapter;
import com.obletec.common.adapters.LiteListAdapter;
import com.obletec.vssh.R;
import com.obletec.vssh.core.SSHActivityManager;
import com.obletec.vssh.core.SSHConnectionGroup;
import com.obletec.vssh.core.SSHConnectionItem;
import com.obletec.vssh.core.SSHMacroItem;
import com.obletec.vssh.core.SSHPreferences;
import com.obletec.vssh.core.SSHPrivateKeyItem;
import com.obletec.vssh.core.SSHPurchases;
import com.obletec.vssh.core.SSHSessionManager;
import com.obletec.vssh.ui.SSHSessionView;
import com.obletec.vssh.ui.ObletecActivity;
import com.obletec.vssh.ui.ObletecAlertDialogFragment;
import com.obletec.vssh.ui.fragments.AboutDialogFragment;
import com.obletec.vssh.ui.fragments.KeyEditDialogFragment;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import xmlwise.XmlParseException;

/**
 * Registered as listener on each session view in onStart and removed in onStop only while it is
 * still the registered listener, so session callbacks reach this screen only while it is started.
 */
public class MainActivity extends ObletecActivity implements
		SSHSessionView.SSHSessionViewListener {

	/**
	 * Request code for the account-link flow started from the sync prompt; onActivityResult
	 * matches it, and any other code falls through to the superclass.
	 */
	private static final int REQUEST_LINK_TO_DBX = 2001;

	/**
	 * Tags set on the tabs in onCreate, numbered 1 to 4 in the order the tabs are added.
	 */
	private static final Integer TAB_TAG_CONNECTIONS = 1;
	private static final Integer TAB_TAG_MACROS = 2;
	private static final Integer TAB_TAG_KEYS = 3;
	private static final Integer TAB_TAG_LOG = 4;

	/**
	 * Filled from the singleton in onCreate and used by onResume and the delete path.
	 */
	private SSHSessionManager sessionManager = null;
	/**
	 * Listeners are kept so the activity can reach their fragments for reloads; the log tab's
	 * listener is created inline and is not kept, so that tab is refreshed only by its own onStart
	 * and delete.
	 */
	private TabListener<ConnectionsFrament> mConnectionsTabListener = null;
	private TabListener<MacrosFrament> mMacrosTabListener = null;
	private TabListener<KeysFrament> mKeysTabListener = null;
	private SimpleAdapter mGroupsAdapter = null;
	/**
	 * Entry labelled "All" that loadConnectionGroups puts at index 0, ahead of the manager's
	 * groups.
	 */
	private SSHConnectionGroup mGroupNone = new SSHConnectionGroup("All");
	private List<SSHConnectionGroup> mConnectionGroups = new ArrayList<SSHConnectionGroup>();

	/**
	 * Static so the selection outlives a destroyed activity, for example across a rotation:
	 * onDestroy stores it and onCreate restores it, defaulting to 0, the Connections tab.
	 */
	private static int selectedTabIndex = 0;
	/**
	 * Static so autoconnect on startup runs at most once per process, not once per activity
	 * instance; System.exit from the menu resets it.
	 */
	private static boolean autorunDone = false;

	/**
	 * Refills the same list object in place (clear, then "All", then the manager's groups), so
	 * anything holding a reference to mConnectionGroups sees the new contents.
	 */
	private List<SSHConnectionGroup> loadConnectionGroups() {

		mConnectionGroups.clear();
		mConnectionGroups.add(mGroupNone);
		mConnectionGroups.addAll(SSHSessionManager.getInstance()
				.getConnectionGrups());

		return mConnectionGroups;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_main);

		if (sessionManager == null) {
			sessionManager = SSHSessionManager.getInstance();
		}

		// Tabs must be added after switching to tab navigation; adding the first tab selects it,
		// which runs its TabListener and adds the Connections fragment.
		ActionBar actionBar = getSupportActionBar();
		actionBar.setDisplayHomeAsUpEnabled(false);
		actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);

		// TAB1
		mConnectionsTabListener = new TabListener<ConnectionsFrament>(
				this, "connections", ConnectionsFrament.class);
		ActionBar.Tab tab = actionBar.newTab().setTag(TAB_TAG_CONNECTIONS)
				.setText("Connections").setTabListener(mConnectionsTabListener);
		actionBar.addTab(tab);

		// TAB2
		mMacrosTabListener = new TabListener<MacrosFrament>(this,
				"macros", MacrosFrament.class);
		tab = actionBar.newTab().setTag(TAB_TAG_MACROS).setText("Macros")
				.setTabListener(mMacrosTabListener);
		actionBar.addTab(tab);

		// TAB3
		mKeysTabListener = new TabListener<KeysFrament>(this,
				"keys", KeysFrament.class);
		tab = actionBar.newTab().setTag(TAB_TAG_KEYS).setText("Keys")
				.setTabListener(mKeysTabListener);
		actionBar.addTab(tab);

		// TAB4
		tab = actionBar
				.newTab()
				.setTag(TAB_TAG_LOG)
				.setText("Log")
				.setTabListener(
						new TabListener<LogFrament>(this,
								"logs", LogFrament.class));
		actionBar.addTab(tab);

		// Restores the tab that was selected when the last instance was destroyed; the tab's
		// listener attaches its fragment.
		actionBar.setSelectedNavigationItem(selectedTabIndex);
	}

	@Override
	protected void onDestroy() {

		// Read before super.onDestroy while the action bar is still usable; this is what the next
		// onCreate restores.
		selectedTabIndex = getSupportActionBar()
				.getSelectedNavigationIndex();

		super.onDestroy();
	}

	@Override
	protected void onStart() {
		// Disconnected sessions are closed before super.onStart starts the fragments, so the
		// Sessions group they reload in onStart lists no dead sessions.
		SSHActivityManager.getIntance().setInitialSessionView(null);
		SSHActivityManager.getIntance().closeDisconnectedSessions();

		super.onStart();

		// Claims every open session view so its errors, alerts and status lines come to this
		// activity while it is visible.
		for (SSHSessionView view : SSHActivityManager.getIntance()
				.getSessionViews()) {
			view.setListener(this);
		}
	}

	@Override
	public void onResume() {

		super.onResume();

		// The flag is set before the dialog is shown, so the sync prompt appears only once
		// whichever button is pressed; on the resume that shows it, autoconnect is skipped and
		// runs on a later resume.
		if (!SSHPreferences.getBoolean("sync-asked")
				&& !sessionManager.getSyncEnabled()) {
			SSHPreferences.setBoolean(true, "sync-asked");

			ObletecAlertDialogFragment.AlertDialog(
					"Synchronization",
					"Now it's possible to share your network connections, macros and keys with other vSSH and SSH Control apps (iPhone, iPad and Mac OS X versions) via Dropbox. Do you want to enable synchronization?",
					"Enabled Dropbox", "Cancel", null, null,
					new ObletecAlertDialogFragment.SSHAlertDialogListener() {
						@Override
						public void onAlertDialogPositiveClick(
								ObletecAlertDialogFragment dialog) {
							// Any earlier account link is dropped before starting a new one; the
							// result returns to onActivityResult under REQUEST_LINK_TO_DBX.
							SSHSessionManager.getInstance()
									.getDropboxAccountManager().unlink();
							SSHSessionManager
									.getInstance()
									.getDropboxAccountManager()
									.startLink(MainActivity.this.self(),
											REQUEST_LINK_TO_DBX);
						}

						@Override
						public void onAlertDialogNeutralClick(
								ObletecAlertDialogFragment dialog) {
						}

						@Override
						public void onAlertDialogNegativeClick(
								ObletecAlertDialogFragment dialog) {
						}
					}).show(getSupportFragmentManager(), null);
		} else if (!autorunDone) {
			// Posting defers autoconnect until after onResume returns. The flag is checked again
			// inside the runnable, so two posts queued before either runs still connect only once.
			Handler handler = new Handler();
			handler.post(new Runnable() {
				@Override
				public void run() {
					if (!autorunDone) {
						autorunDone = true;
						for (SSHConnectionItem item : SSHSessionManager
								.getInstance().getNetworkConnections()) {
							// Only bookmarks flagged for autoconnect are opened, each through the
							// same connectTo call used by a list click.
							if (item.isAutoconnectOnStartup()) {
								SSHActivityManager.getIntance().connectTo(
										MainActivity.this, item, false, null);
							}
						}
					}
				}
			});
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
		// Only views still pointing at this activity are cleared, so a view whose listener was
		// already taken by another screen keeps it.
		for (SSHSessionView view : SSHActivityManager.getIntance()
				.getSessionViews()) {
			if (view.getListener() == this) {
				view.setListener(null);
			}
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case REQUEST_LINK_TO_DBX:
			// A cancelled result still enables sync when an account is linked anyway, for example
			// one left linked from an earlier attempt.
			if (resultCode == Activity.RESULT_OK
					|| (resultCode == Activity.RESULT_CANCELED && SSHSessionManager
							.getInstance().getDropboxAccountManager()
							.hasLinkedAccount())) {
				try {
					// Both failures setSyncEnabled can raise, XML parse and I/O, are logged and
					// shown as the same error dialog.
					SSHSessionManager.getInstance().setSyncEnabled(true);
				} catch (XmlParseException e) {
					e.printStackTrace();
					ObletecAlertDialogFragment.ErrorDialog("Synchronization error", e.getLocalizedMessage())
							.show(getSupportFragmentManager(), null);
				} catch (IOException e) {
					e.printStackTrace();
					ObletecAlertDialogFragment.ErrorDialog("Synchronization error", e.getLocalizedMessage())
							.show(getSupportFragmentManager(), null);
				}
			}
			break;
		default:
			// Requests started by fragments, such as the key file chooser, carry a fragment index
			// in their upper bits, so they never equal 2001; the support library delivers them to
			// the fragment through this super call.
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		getMenuInflater().inflate(R.menu.activity_main, menu);
		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		// True marks the item as handled; only unknown ids take the superclass's answer.
		boolean ret = true;
		Intent intent;
		AboutDialogFragment dlg;

		switch (item.getItemId()) {
		case android.R.id.home:
			NavUtils.navigateUpFromSameTask(this);
			break;
		case R.id.menu_settings:
			intent = new Intent(this, SettingsActivity.class);
			startActivity(intent);
			break;
		case R.id.menu_about:
			dlg = new AboutDialogFragment();
			dlg.show(getSupportFragmentManager(), "");
			break;
		case R.id.menu_exit:
			// Ends the whole process, which also resets the static tab index and autorun flag.
			System.exit(0);
			break;
		default:
			ret = super.onOptionsItemSelected(item);
			break;
		}
		return ret;
	}

	/**
	 * The item travels through SSHActivityManager, so it must be set before the edit activity
	 * starts; the macro variant below follows the same order.
	 */
	void editConnectionItem(SSHConnectionItem item) {
		SSHActivityManager.getIntance().setConnectionItem(item);
		startActivity(new Intent(this, ConnectionEditActivity.class));
	}

	void editMacroItem(SSHMacroItem item) {
		SSHActivityManager.getIntance().setMacroItem(item);
		startActivity(new Intent(this, MacroEditActivity.class));
	}

	/**
	 * Any exception from removal is logged and shown as an error dialog, and the list is reloaded
	 * only when removal succeeded.
	 */
	void deleteConnectionItem(SSHConnectionItem item) {
		try {
			sessionManager.removeNetworkConnection(item);
			reloadConnectionList();
		} catch (Exception e) {
			e.printStackTrace();
			ObletecAlertDialogFragment.ErrorDialog(e.getMessage()).show(getSupportFragmentManager(), "");
		}
	}

	/**
	 * The fragment is null until its tab has been selected once; in that case there is nothing to
	 * refresh, and the fragment loads current data in its own onStart.
	 */
	private void reloadConnectionList() {
		if (mConnectionsTabListener != null
				&& mConnectionsTabListener.getFragment() != null) {
			mConnectionsTabListener.getFragment().reloadDataSet();
		}
	}

	private void reloadMacroList() {
		if (mMacrosTabListener != null
				&& mMacrosTabListener.getFragment() != null) {
			mMacrosTabListener.getFragment().reloadDataSet();
		}
	}

	private void reloadKeyList() {
		if (mKeysTabListener != null && mKeysTabListener.getFragment() != null) {
			mKeysTabListener.getFragment().reloadDataSet();
		}
	}

	@Override
	public void sessionViewError(SSHSessionView view, String title,
			String error) {
		ObletecAlertDialogFragment.ErrorDialog(title, error).show(getSupportFragmentManager(), "");
	}

	@Override
	public void sessionViewAlert(SSHSessionView view, String title,
			String text, String positiveButton, String negativeButton,
			String neutralButton, Object context,
			ObletecAlertDialogFragment.SSHAlertDialogListener listener) {
		ObletecAlertDialogFragment.AlertDialog(title, text, positiveButton, negativeButton, neutralButton,
				context, listener).show(getSupportFragmentManager(), "");
	}

	@Override
	public void sessionViewConnected(SSHSessionView view, boolean connected) {
		// The Connections tab lists both bookmarks and open sessions, so a change in connection
		// state refreshes it.
		reloadConnectionList();
	}

	@Override
	public void sessionViewDoubleTap(SSHSessionView view, float x, float y,
			boolean isTwice) {
	}

	@Override
	public void sessionViewTap(SSHSessionView view, float x, float y,
			boolean isTwice) {
	}

	@Override
	public void sessionViewRectSelected(SSHSessionView view, float x, float y,
			float width, float height) {
	}

	@Override
	public void sessionViewOpenURL(SSHSessionView view, String url) {
        // Opens the URL in whatever app handles ACTION_VIEW; if none exists, the exception is only
        // logged and the user sees nothing.
        Intent myIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        try {
            startActivity(myIntent);
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
        }
	}

	@Override
	public void sessionViewTitleChanged(SSHSessionView view, String title) {
		reloadConnectionList();
	}

	/**
	 * One toast is reused for every status line, so lines arriving while it is still on screen
	 * merge into one message.
	 */
	Toast toast = null;
	String toastText = "";

	@Override
	public void sessionViewDisplayStatus(SSHSessionView view, String status) {
		// While the toast is shown, a new status is appended on its own line; otherwise the text
		// restarts. Example: "Connecting" then "Authenticated" arriving while it is visible shows
		// both lines, and a later status after it hides shows alone.
		if (toast != null && toast.getView() != null
				&& toast.getView().isShown()) {
			toastText += "\n" + status;
		} else {
			toastText = status;
		}
		if (toast == null) {
			toast = Toast.makeText(this, toastText, Toast.LENGTH_SHORT);
			toast.setGravity(Gravity.CENTER, 0, 0);
		} else {
			toast.setText(toastText);
		}
		toast.show();
	}

	@Override
	protected void runtimeSwitchToFullVersion(boolean isFull) {
		super.runtimeSwitchToFullVersion(isFull);

		reloadConnectionList();
		reloadMacroList();
		reloadKeyList();
	}

	/**
	 * Lists private keys. In the lite version it shows at most 2 rows and blocks adding a third.
	 * Keys are added from a chosen file or the clipboard, edited in a KeyEditDialogFragment,
	 * viewed as text or deleted from a context menu.
	 */
	public static class KeysFrament extends ListFragment {

		/**
		 * Ids used only inside this fragment's context menu.
		 */
		private static final int MENU_ITEM_EDIT = 2001;
		private static final int MENU_ITEM_VIEW = 2002;
		private static final int MENU_ITEM_DELETE = 2003;

		/**
		 * Request code for the file chooser started from this fragment; its result comes back to
		 * this fragment's onActivityResult.
		 */
		private static final int FILE_CHOOSER_REQUEST_CODE = 1234;
		private static final String FILE_CHOOSER_TITLE = "Select private key file";

		public KeysFrament() {
			super();
		}

		/**
		 * The adapter is given the manager's key list in onActivityCreated, so a refresh only
		 * notifies it; before that the adapter is null and the call does nothing.
		 */
		public void reloadDataSet() {
			ListAdapter adapter = this.getListAdapter();
			if (adapter != null) {
				((BaseAdapter) adapter).notifyDataSetChanged();
			}
		}

		/**
		 * Registered for the local "keys-changed" broadcast in onActivityCreated and unregistered
		 * in onDestroy.
		 */
		private final BroadcastReceiver mDataChangedReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				reloadDataSet();
			}
		};

		/**
		 * Created with the fragment on the main thread; used to show error dialogs in a later
		 * message rather than inside onActivityResult, where a fragment transaction may be refused
		 * because the activity state is already saved.
		 */
		private Handler mAlertHandler = new Handler();

		/**
		 * On an I/O failure the list is left as it was and an error dialog is shown.
		 */
		void deletePrivateKeyItem(SSHPrivateKeyItem item) {
			try {
				SSHSessionManager.getInstance().removeKey(item);
				((BaseAdapter) getListAdapter()).notifyDataSetChanged();
			} catch (IOException e) {
				e.printStackTrace();
				ObletecAlertDialogFragment.ErrorDialog(e.getMessage()).show(getFragmentManager(), "");
			}
		}

		/**
		 * Save refreshes the list and then runs the cancel cleanup, so the item and listener held
		 * by SSHActivityManager are cleared whichever way the dialog closes.
		 */
		private KeyEditDialogFragment.KeyEditDialogFragmentListener mKeyEditorListener = new KeyEditDialogFragment.KeyEditDialogFragmentListener() {
			@Override
			public void onKeyEditSave(SSHPrivateKeyItem privateKeyItem) {
				((BaseAdapter) getListAdapter()).notifyDataSetChanged();
				onKeyEditCancel(privateKeyItem);
			}

			@Override
			public void onKeyEditCancel(SSHPrivateKeyItem privateKeyItem) {
				SSHActivityManager.getIntance().setPrivateKeyItem(null);
				SSHActivityManager.getIntance().setPrivateKeyListener(null);
			}
		};

		/**
		 * The dialog takes its item and listener from SSHActivityManager, so both are set before
		 * show.
		 */
		void editPrivateKeyItem(SSHPrivateKeyItem item) {
			KeyEditDialogFragment dialog = new KeyEditDialogFragment();
			SSHActivityManager.getIntance().setPrivateKeyItem(item);
			SSHActivityManager.getIntance().setPrivateKeyListener(
					mKeyEditorListener);
			dialog.show(getFragmentManager(), "");
		}

		private static String readFile(SSHSessionManager.SSHFile file) throws IOException {
			return file.readString();
		}

		/**
		 * Shows the key file's text in an alert with only a "Close" button; a read failure shows
		 * an error dialog instead.
		 */
		void viewPrivateKeyItem(SSHPrivateKeyItem item) {
			try {
				SSHSessionManager.SSHFile file = SSHSessionManager.getInstance()
						.directPathToPrivateKey(item);
				ObletecAlertDialogFragment.AlertDialog(item.getName(), readFile(file),
						"Close", null, null, getActivity(), null).
						show(getFragmentManager(), "");
			} catch (IOException e) {
				e.printStackTrace();
				ObletecAlertDialogFragment.ErrorDialog(e.getLocalizedMessage()).show(getFragmentManager(),
						"");
			}
		}

		@Override
		public void onStart() {
			super.onStart();
			reloadDataSet();
		}

		@Override
		public void onActivityCreated(Bundle savedInstanceState) {
			super.onActivityCreated(savedInstanceState);
			// A long press opens the context menu, and this fragment adds its own entries to the
			// options menu.
			registerForContextMenu(getListView());
			setHasOptionsMenu(true);

			List<SSHPrivateKeyItem> keyList = SSHSessionManager.getInstance()
					.getPrivateKeys();
			// Each row shows the adapter's "title" and "hidden-passphrase" fields in the two text
			// views of the built-in two-line layout.
			LiteListAdapter adapter = new LiteListAdapter(getActivity(),
					keyList, android.R.layout.simple_list_item_2, new String[] {
							"title", "hidden-passphrase" }, new int[] {
							android.R.id.text1, android.R.id.text2 });
			adapter.setCallback(new LiteListAdapter.LiteListAdapterCallback() {

				@Override
				public int maximumNumberOfRows() {
					// Returns -1 for the full version and 2 otherwise; 2 matches the add limit in
					// onOptionsItemSelected.
					return SSHPurchases.instance().isFullVersion() ? -1 : 2;
				}
			});
			setListAdapter(adapter);

			LocalBroadcastManager.getInstance(getActivity())
					.registerReceiver(mDataChangedReceiver,
							new IntentFilter("keys-changed"));
		}

		@Override
		public void onDestroy() {
			LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(
					mDataChangedReceiver);
			super.onDestroy();
		}

		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
		}

		@Override
		public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
			super.onCreateOptionsMenu(menu, inflater);
			inflater.inflate(R.menu.activity_main_keys, menu);
		}

		@Override
		public void onCreateContextMenu(ContextMenu menu, View v,
				ContextMenu.ContextMenuInfo menuInfo) {
			super.onCreateContextMenu(menu, v, menuInfo);
			menu.add(0, MENU_ITEM_EDIT, 0, "Edit").setIcon(
					R.drawable.menu_item_edit);
			menu.add(0, MENU_ITEM_VIEW, 0, "View").setIcon(
					R.drawable.menu_item_view);
			menu.add(0, MENU_ITEM_DELETE, 0, "Delete").setIcon(
					R.drawable.menu_item_discard);
		}

		@Override
		public boolean onContextItemSelected(MenuItem item) {
			AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item
					.getMenuInfo();
			// info.position indexes the list view's rows, the same positions the adapter was
			// given.
			SSHPrivateKeyItem privateKey = (SSHPrivateKeyItem) getListView()
					.getItemAtPosition(info.position);
			switch (item.getItemId()) {
			case MENU_ITEM_EDIT:
				editPrivateKeyItem(privateKey);
				break;
			case MENU_ITEM_VIEW:
				viewPrivateKeyItem(privateKey);
				break;
			case MENU_ITEM_DELETE:
				deletePrivateKeyItem(privateKey);
				break;
			default:
				break;
			}
			// The superclass result is returned even for items handled above.
			return super.onContextItemSelected(item);
		}

		@Override
		public boolean onOptionsItemSelected(MenuItem item) {
			boolean ret = true;

			switch (item.getItemId()) {
			case R.id.menu_add_key:
				// Lite check: with 2 keys already stored, a third is refused and the message is
				// formatted with that limit of 2; the paste path repeats the same check.
				if (!SSHPurchases.instance().isFullVersion()
						&& SSHSessionManager.getInstance().getPrivateKeys()
								.size() >= 2) {
					((ObletecActivity) getActivity())
							.showLiteVersionError(String
									.format("Maximum %d keys are supported in Lite app version. To add keys without limitations please buy Full version.",
											2));
					ret = false;
					break;
				}

				// Create the ACTION_GET_CONTENT Intent
				Intent getContentIntent = FileUtils.createGetContentIntent();
				Intent chooserIntent = Intent.createChooser(getContentIntent,
						FILE_CHOOSER_TITLE);
				try {
					startActivityForResult(chooserIntent,
							FILE_CHOOSER_REQUEST_CODE);
				} catch (ActivityNotFoundException e) {
					e.printStackTrace();
					ObletecAlertDialogFragment.ErrorDialog(e.getLocalizedMessage()).show(
							getActivity().getSupportFragmentManager(), "");
				}
				break;
			case R.id.menu_paste_key:
				if (!SSHPurchases.instance().isFullVersion()
						&& SSHSessionManager.getInstance().getPrivateKeys()
								.size() >= 2) {
					((ObletecActivity) getActivity())
							.showLiteVersionError(String
									.format("Maximum %d keys are supported in Lite app version. To add keys without limitations please buy Full version.",
											2));
					ret = false;
					break;
				}
				// Uses the older text ClipboardManager, whose hasText and getText read the current
				// clip as text.
				ClipboardManager clipboard = (ClipboardManager) getActivity()
						.getSystemService(Activity.CLIPBOARD_SERVICE);
				if (clipboard.hasText()) {
					try {
						// A null result opens no editor; otherwise the new key is handed to
						// SSHActivityManager and opened in the edit dialog.
						SSHPrivateKeyItem key = SSHSessionManager.getInstance()
								.addKeyWithContent(clipboard.getText());
						if (key != null) {
							SSHActivityManager.getIntance().setPrivateKeyItem(
									key);
							editPrivateKeyItem(key);
						}
					} catch (IOException e) {
						ObletecAlertDialogFragment.ErrorDialog(e.getLocalizedMessage()).show(
								getFragmentManager(), "error");
						e.printStackTrace();
					} catch (XmlParseException e) {
						ObletecAlertDialogFragment.ErrorDialog(e.getLocalizedMessage()).show(
								getFragmentManager(), "error");
						e.printStackTrace();
					}
				} else {
					// An empty clipboard gets its own message rather than an attempt to parse
					// nothing.
					ObletecAlertDialogFragment.ErrorDialog(
							"The clipboard is empty. Firstly, copy a key to the clipboard.")
							.show(getFragmentManager(), "error");
				}

				break;
			default:
				ret = false;
				break;
			}
			// Handled items return true; unknown ids return the superclass's answer.
			return ret ? ret : super.onOptionsItemSelected(item);
		}

		@Override
		public void onListItemClick(ListView l, View v, int position, long id) {
			SSHPrivateKeyItem item = (SSHPrivateKeyItem) l
					.getItemAtPosition(position);
			editPrivateKeyItem(item);
		}

		@Override
		public void onActivityResult(int requestCode, int resultCode, Intent data) {
			switch (requestCode) {
			case FILE_CHOOSER_REQUEST_CODE:
				if (resultCode == Activity.RESULT_OK) {
					final Uri uri = data.getData();
					try {
						String title = null;
						// The name comes from DISPLAY_NAME, then TITLE if that is empty, then the
						// URI's last path segment. Example: a provider with no usable name columns
						// for ".../files/id_rsa" gives "id_rsa".
						String[] proj = { MediaColumns.TITLE,
								MediaColumns.DISPLAY_NAME,
								MediaColumns.DATA };
						Cursor cursor = getActivity().getContentResolver()
								.query(uri, proj, null, null, null);
						if (cursor != null && cursor.moveToFirst()) {
							int column_index = cursor
									.getColumnIndexOrThrow(MediaColumns.DISPLAY_NAME);
							title = cursor.getString(column_index);
							if (TextUtils.isEmpty(title)) {
								column_index = cursor
										.getColumnIndexOrThrow(MediaColumns.TITLE);
								title = cursor.getString(column_index);
							}
						}
						// The cursor is closed whether or not it had a first row.
						if (cursor != null) {
							cursor.close();
						}
						if (TextUtils.isEmpty(title)) {
							title = uri.getLastPathSegment();
						}
						// The resolved title becomes the key's name when it is stored.
						SSHSessionManager.getInstance().addKeyWithUri(uri, title);
					} catch (IOException e) {
						final String message = e.getLocalizedMessage();
						mAlertHandler.post(new Runnable() {
							@Override
							public void run() {
								ObletecAlertDialogFragment.ErrorDialog(message).show(
										getActivity().getSupportFragmentManager(),
										"");
							}
						});
						e.printStackTrace();
					} catch (XmlParseException e) {
						final String message = e.getLocalizedMessage();
						mAlertHandler.post(new Runnable() {
							@Override
							public void run() {
								ObletecAlertDialogFragment.ErrorDialog(message).show(
										getActivity().getSupportFragmentManager(),
										"");
							}
						});
						e.printStackTrace();
					}
					((BaseAdapter) getListAdapter()).notifyDataSetChanged();
				}
				break;
			default:
				break;
			}
			// The superclass is called for every request code, including the one handled above.
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	/**
	 * Lists macros. In the lite version it shows at most 2 rows and blocks creating a third. Add,
	 * edit and click all go through the activity to MacroEditActivity, and delete goes through the
	 * manager and refreshes the list.
	 */
	public static class MacrosFrament extends ListFragment {

		private static final int MENU_ITEM_EDIT = 4001;
		private static final int MENU_ITEM_DELETE = 4003;

		public MacrosFrament() {
			super();
		}

		public void reloadDataSet() {
			ListAdapter adapter = this.getListAdapter();
			if (adapter != null) {
				((BaseAdapter) adapter).notifyDataSetChanged();
			}
		}

		/**
		 * Registered for the local "macros-changed" broadcast in onActivityCreated and
		 * unregistered in onDestroy.
		 */
		private final BroadcastReceiver mDataChangedReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				reloadDataSet();
			}
		};

		void deleteMacroItem(SSHMacroItem item) {
			try {
				SSHSessionManager.getInstance().removeMacros(item);
				reloadDataSet();
			} catch (IOException e) {
				e.printStackTrace();
				ObletecAlertDialogFragment.ErrorDialog(e.getMessage()).show(getFragmentManager(), "");
			}
		}

		/**
		 * Requires MainActivity as host; it stores the item in SSHActivityManager and starts
		 * MacroEditActivity.
		 */
		void editMacroItem(SSHMacroItem item) {
			((MainActivity) getActivity()).editMacroItem(item);
		}

		@Override
		public void onStart() {
			super.onStart();
			reloadDataSet();
		}

		@Override
		public void onActivityCreated(Bundle savedInstanceState) {
			super.onActivityCreated(savedInstanceState);
			registerForContextMenu(getListView());
			setHasOptionsMenu(true);

			List<SSHMacroItem> macroList = SSHSessionManager.getInstance()
					.getMacroses();
			LiteListAdapter adapter = new LiteListAdapter(getActivity(),
					macroList, R.layout.list_item_default,
					new String[] { "title" }, new int[] { android.R.id.text1 });
			adapter.setCallback(new LiteListAdapter.LiteListAdapterCallback() {

				@Override
				public int maximumNumberOfRows() {
					// Returns -1 for the full version and 2 otherwise, matching the create limit
					// below.
					return SSHPurchases.instance().isFullVersion() ? -1 : 2;
				}
			});

			setListAdapter(adapter);

			LocalBroadcastManager.getInstance(getActivity())
					.registerReceiver(mDataChangedReceiver,
							new IntentFilter("macros-changed"));
		}

		@Override
		public void onDestroy() {
			LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(
					mDataChangedReceiver);

			super.onDestroy();
		}

		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
		}

		@Override
		public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
			super.onCreateOptionsMenu(menu, inflater);
			inflater.inflate(R.menu.activity_main_macros, menu);
		}

		@Override
		public void onCreateContextMenu(ContextMenu menu, View v,
				ContextMenu.ContextMenuInfo menuInfo) {
			super.onCreateContextMenu(menu, v, menuInfo);
			menu.add(0, MENU_ITEM_EDIT, 0, "Edit").setIcon(
					R.drawable.menu_item_edit);
			menu.add(0, MENU_ITEM_DELETE, 0, "Delete").setIcon(
					R.drawable.menu_item_discard);
		}

		@Override
		public boolean onContextItemSelected(MenuItem item) {
			AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item
					.getMenuInfo();
			SSHMacroItem macro = (SSHMacroItem) getListView()
					.getItemAtPosition(info.position);
			switch (item.getItemId()) {
			case MENU_ITEM_EDIT:
				editMacroItem(macro);
				break;
			case MENU_ITEM_DELETE:
				deleteMacroItem(macro);
				break;
			default:
				break;
			}
			return super.onContextItemSelected(item);
		}

		@Override
		public boolean onOptionsItemSelected(MenuItem item) {
			boolean ret = true;

			switch (item.getItemId()) {
			case R.id.menu_add_macro:
				// Lite check: with 2 macros stored, creating another shows the limit message
				// instead of opening the editor.
				if (!SSHPurchases.instance().isFullVersion()
						&& SSHSessionManager.getInstance().getMacroses().size() >= 2) {
					((ObletecActivity) getActivity())
							.showLiteVersionError(String
									.format("Maximum %d macros are supported in Lite app version. To create macros without limitations please buy Full version.",
											2));
					break;
				}
				// A new macro with empty strings and an empty map is opened in the same editor
				// used for existing ones.
				editMacroItem(new SSHMacroItem("", "", new HashMap<>()));
				break;
			default:
				ret = false;
				break;
			}
			return ret ? ret : super.onOptionsItemSelected(item);
		}

		@Override
		public void onListItemClick(ListView l, View v, int position, long id) {
			SSHMacroItem item = (SSHMacroItem) l.getItemAtPosition(position);
			editMacroItem(item);
		}
	}

	/**
	 * Shows an expandable list with two groups: index 0 holds bookmarks filtered by the chosen
	 * connection group, and index 1 holds open session views. The options menu offers a group
	 * submenu, quick connect and add; the lite version caps bookmarks at 5 rows and blocks adding
	 * a sixth.
	 */
	public static class ConnectionsFrament extends Fragment {

		private static final int MENU_ITEM_CONNECT = 1001;
		private static final int MENU_ITEM_EDIT = 1002;
		private static final int MENU_ITEM_DELETE = 1003;
		private static final int MENU_ITEM_OPEN = 1004;
		private static final int MENU_ITEM_KILL = 1005;
		private static final int MENU_ITEM_COPY = 1006;

		/**
		 * Null or empty means no filter, the "All" entry; otherwise the object id of the chosen
		 * group.
		 */
		private String groupId = null;

		/**
		 * Final because the adapter holds this list; filtering refills it in place so the adapter
		 * always sees the current selection.
		 */
		private final List<SSHConnectionItem> mFilteredConnections = new ArrayList<>();

		public ConnectionsFrament() {
			super();
		}

		/**
		 * The filter is recomputed before notifying, so a group change or a connections broadcast
		 * shows the matching bookmarks.
		 */
		public void reloadDataSet() {
			this.applyConnectionsFilter();
			ExpandableListView listView = this.getListView();
			if (listView != null) {
				ExpandableListAdapter adapter = listView
						.getExpandableListAdapter();
				if (adapter != null) {
					((BaseExpandableListAdapter) adapter).notifyDataSetChanged();
				}
			}
		}

		private final BroadcastReceiver mDataChangedReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				reloadDataSet();
			}
		};

		/**
		 * Group changes only rebuild the options menu, since the group submenu is built from the
		 * group list in onCreateOptionsMenu.
		 */
		private final BroadcastReceiver mGroupsChangedReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				FragmentActivity activity = getActivity();
				if (activity != null) {
					activity.supportInvalidateOptionsMenu();
				}
			}
		};

		@Override
		public void onStart() {
			super.onStart();
			// Rebuilds the menu on start so the group submenu and its title match the current
			// groups and selection.
			getActivity().supportInvalidateOptionsMenu();
			reloadDataSet();
		}

		/**
		 * Returns null before onCreateView and after the view is destroyed, for example while the
		 * tab is detached; reloadDataSet then only refilters.
		 */
		private ExpandableListView getListView() {
			ExpandableListView ret = null;
			View v = this.getView();
			if (v != null) {
				ret = (ExpandableListView) v.findViewById(R.id.listview);
			}
			return ret;
		}

		/**
		 * Example: with groupId "g1" and bookmarks A in [g1] and B in [g2], only A is kept; with
		 * no groupId, both are kept.
		 */
		private void applyConnectionsFilter() {
			mFilteredConnections.clear();
			if (TextUtils.isEmpty(groupId)) {
				mFilteredConnections.addAll(SSHSessionManager.getInstance()
						.getNetworkConnections());
			} else {
				for (SSHConnectionItem connectionItem : SSHSessionManager
						.getInstance().getNetworkConnections()) {
					if (connectionItem.getGroups().contains(groupId)) {
						mFilteredConnections.add(connectionItem);
					}
				}
			}
		}

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container,
				Bundle savedInstanceState) {
			View rootView = inflater.inflate(R.layout.fragment_connections,
					container, false);
			ExpandableListView listView = (ExpandableListView) rootView
					.findViewById(R.id.listview);
			registerForContextMenu(listView);
			setHasOptionsMenu(true);

			this.applyConnectionsFilter();

			Map<String, String> bkGroup = new HashMap<String, String>();
			bkGroup.put("title", "Bookmarks");

			Map<String, String> sessGroup = new HashMap<String, String>();
			sessGroup.put("title", "Sessions");

			List<Map<String, String>> groupData = new ArrayList<Map<String, String>>();
			groupData.add(bkGroup);
			groupData.add(sessGroup);

			List<List<Map<String, Object>>> childData = new ArrayList<List<Map<String, Object>>>();
			// The raw casts pass lists of connection items and session views where the adapter
			// expects lists of maps. Index order must match groupData: bookmarks first, sessions
			// second.
			childData.add((List) mFilteredConnections);
			childData.add((List) SSHActivityManager.getIntance().getSessionViews());

			LiteExpandableListAdapter adapter = new LiteExpandableListAdapter(
					getActivity(), groupData,
					android.R.layout.simple_expandable_list_item_1,
					new String[] { "title" }, new int[] { android.R.id.text1 },
					childData, android.R.layout.simple_expandable_list_item_2,
					new String[] { "title", "description" }, new int[] {
							android.R.id.text1, android.R.id.text2 });
			adapter.setCallback(new LiteExpandableListAdapter.LiteExpandableListAdapterCallback() {

				@Override
				public int maximumNumberOfRows(int groupPosition) {
					// In the lite version only group 0, bookmarks, is capped, at 5 rows, matching
					// the add limit; sessions and the full version return -1.
					if (!SSHPurchases.instance().isFullVersion()) {
						switch (groupPosition) {
						case 0:
							return 5;
						default:
							break;
						}
					}
					return -1;
				}
			});
			listView.setAdapter(adapter);

			listView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
				@Override
				public boolean onChildClick(ExpandableListView parent, View v,
						int groupPosition, int childPosition, long id) {

					boolean ret = false;
					// The child is read back through its flat position, so the object is whatever
					// that row shows: a bookmark or a session view.
					int flatPosition = parent
							.getFlatListPosition(ExpandableListView
									.getPackedPositionForChild(groupPosition,
											childPosition));
					Object obj = parent.getItemAtPosition(flatPosition);
					if (obj instanceof SSHConnectionItem) {
						SSHConnectionItem item = (SSHConnectionItem) obj;
						SSHActivityManager.getIntance().connectTo(
								getActivity(), item, false, null);
						// A bookmark click reports itself handled; a session click opens the
						// session but still returns false.
						ret = true;
					} else if (obj instanceof SSHSessionView) {
						SSHSessionView view = (SSHSessionView) obj;
						SSHActivityManager.getIntance().openSession(
								getActivity(), view, false);
					}

					return ret;
				}
			});
			// Both groups start expanded so bookmarks and sessions are visible without a tap.
			listView.expandGroup(0);
			listView.expandGroup(1);

			return rootView;
		}

		@Override
		public void onActivityCreated(Bundle savedInstanceState) {
			super.onActivityCreated(savedInstanceState);

			// Both receivers are registered here and unregistered in onDestroy.
			LocalBroadcastManager.getInstance(getActivity()).registerReceiver(
					mDataChangedReceiver,
					new IntentFilter("connections-changed"));

			LocalBroadcastManager.getInstance(getActivity()).registerReceiver(
					mGroupsChangedReceiver,
					new IntentFilter("connections-groups-changed"));
		}

		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
		}

		@Override
		public void onDestroy() {
			LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(
					mDataChangedReceiver);
			LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(
					mGroupsChangedReceiver);

			super.onDestroy();
		}

		@Override
		public void onCreateOptionsMenu(final Menu menu, MenuInflater inflater) {
			super.onCreateOptionsMenu(menu, inflater);
			inflater.inflate(R.menu.activity_main_connections, menu);

			// The first submenu entry is the "All" option, and the group item's title shows the
			// current choice. It starts as "All" and is replaced in the loop below when a stored
			// groupId matches.
			final MenuItem groupItem = menu.findItem(R.id.menu_group);

			groupItem.setTitle(groupItem.getSubMenu().getItem(0).getTitle());

			groupItem
					.getSubMenu()
					.getItem(0)
					.setOnMenuItemClickListener(
							new MenuItem.OnMenuItemClickListener() {

								@Override
								public boolean onMenuItemClick(MenuItem i) {
									// Choosing "All" clears the filter and retitles the menu
									// before the list is reloaded.
									ConnectionsFrament.this.groupId = null;
									groupItem.setTitle(i.getTitle());
									reloadDataSet();
									return true;
								}
							});

			// Adds one submenu entry per group; choosing one stores its object id as the filter.
			// Since the menu is rebuilt on start and on group broadcasts, the title is reset here
			// to match the selection.
			for (final SSHConnectionGroup group : SSHSessionManager
					.getInstance().getConnectionGrups()) {
				MenuItem i = groupItem.getSubMenu().add(group.getName());
				i.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {

					@Override
					public boolean onMenuItemClick(MenuItem i) {
						ConnectionsFrament.this.groupId = group.getObjectId();
						groupItem.setTitle(i.getTitle());
						reloadDataSet();
						return true;
					}
				});

				if (TextUtils.equals(groupId, group.getObjectId())) {
					groupItem.setTitle(group.getName());
				}
			}
		}

		@Override
		public void onCreateContextMenu(ContextMenu menu, View v,
				ContextMenu.ContextMenuInfo menuInfo) {
			super.onCreateContextMenu(menu, v, menuInfo);

			ExpandableListView listView = getListView();
			// The long-pressed row's packed position is turned into a flat position to fetch its
			// object. Bookmarks get connect, edit, copy and delete; session views get open and
			// kill.
			int pos = listView
					.getFlatListPosition(((ExpandableListView.ExpandableListContextMenuInfo) menuInfo).packedPosition);
			Object obj = listView.getItemAtPosition(pos);
			if (obj instanceof SSHConnectionItem) {
				menu.add(0, MENU_ITEM_CONNECT, 0, "Connect").setIcon(
						R.drawable.menu_item_connect);
				menu.add(0, MENU_ITEM_EDIT, 0, "Edit").setIcon(
						R.drawable.menu_item_edit);
				menu.add(0, MENU_ITEM_COPY, 0, "Copy").setIcon(
						R.drawable.menu_item_copy);
				menu.add(0, MENU_ITEM_DELETE, 0, "Delete").setIcon(
						R.drawable.menu_item_discard);
			} else if (obj instanceof SSHSessionView) {
				menu.add(0, MENU_ITEM_OPEN, 0, "Open").setIcon(
						R.drawable.menu_item_connect);
				menu.add(0, MENU_ITEM_KILL, 0, "Kill").setIcon(
						R.drawable.menu_item_discard);
			}
		}

		@Override
		public boolean onContextItemSelected(MenuItem menuItem) {
			ExpandableListView.ExpandableListContextMenuInfo info = (ExpandableListView.ExpandableListContextMenuInfo) menuItem
					.getMenuInfo();
			ExpandableListView listView = getListView();
			int pos = listView.getFlatListPosition(info.packedPosition);
			Object obj = listView.getItemAtPosition(pos);
			// Each cast matches the type whose menu offered that id.
			switch (menuItem.getItemId()) {
			case MENU_ITEM_CONNECT:
				SSHActivityManager.getIntance().connectTo(getActivity(),
						(SSHConnectionItem) obj, false, null);
				break;
			case MENU_ITEM_EDIT:
				((MainActivity) getActivity())
						.editConnectionItem((SSHConnectionItem) obj);
				break;
			// Copy opens the editor on the object returned by copy() rather than on the listed
			// item.
			case MENU_ITEM_COPY:
				((MainActivity) getActivity())
						.editConnectionItem(((SSHConnectionItem) obj).copy());
				break;
			case MENU_ITEM_DELETE:
				((MainActivity) getActivity())
						.deleteConnectionItem((SSHConnectionItem) obj);
				break;
			case MENU_ITEM_OPEN:
				SSHActivityManager.getIntance().openSession(getActivity(),
						(SSHSessionView) obj, false);
				break;
			case MENU_ITEM_KILL:
				SSHActivityManager.getIntance().closeSession(
						(SSHSessionView) obj);
				// Killing a session changes the Sessions group, so the list is reloaded at once.
				reloadDataSet();
				break;
			default:
				break;
			}

			return super.onContextItemSelected(menuItem);
		}

		@Override
		public boolean onOptionsItemSelected(MenuItem item) {

			switch (item.getItemId()) {
			case R.id.menu_quick_connect:
				// Quick connect opens the editor on the item SSHActivityManager supplies rather
				// than a new one.
				SSHActivityManager
						.getIntance()
						.setConnectionItem(
								SSHActivityManager.getIntance()
										.getQuickConnectionItem());
				startActivity(new Intent(getActivity(),
						ConnectionEditActivity.class));
				break;
			case R.id.menu_add_connection:
				// Lite check: with 5 bookmarks stored, the sixth is refused with the limit
				// message.
				if (!SSHPurchases.instance().isFullVersion()
						&& SSHSessionManager.getInstance()
								.getNetworkConnections().size() >= 5) {
					((ObletecActivity) getActivity())
							.showLiteVersionError(String
									.format("Maximum %d bookmarks are supported in Lite app version. To create bookmarks without limitations please buy Full version.",
											5));
					break;
				}
				// A new item is created with the SSH protocol before the editor opens.
				SSHActivityManager.getIntance().setConnectionItem(
						new SSHConnectionItem(SSHConnectionItem.NetworkProtocol.SSH));
				startActivity(new Intent(getActivity(),
						ConnectionEditActivity.class));
				break;
			default:
				break;
			}

			// The superclass result is returned for every item, including those handled above.
			return super.onOptionsItemSelected(item);
		}

	}

	/**
	 * Lists log files from the manager, rebuilding the list on each start and after a delete. A
	 * row tap or "Open" hands the file to an external viewer through a content URI; "View" shows
	 * its text in a dialog.
	 */
	public static class LogFrament extends ListFragment {

		private static final int MENU_ITEM_DELETE = 3003;
		private static final int MENU_ITEM_OPEN = 3001;
		private static final int MENU_ITEM_INTERNAL_VIEW = 3002;

		void deleteLogItem(File item) {
			SSHSessionManager.getInstance().removeLogItemAtFile(item);
			reload();
		}

		/**
		 * Maps the whole file read-only and decodes it with the platform default charset; an empty
		 * file maps zero bytes and yields an empty string. The stream is closed in finally even
		 * when mapping fails.
		 */
		private static String readFile(File file) throws IOException {
			FileInputStream stream = new FileInputStream(file);
			try {
				FileChannel fc = stream.getChannel();
				MappedByteBuffer bb = fc.map(FileChannel.MapMode.READ_ONLY, 0,
						fc.size());
				/* Instead of using default, pass in a decoder. */
				return Charset.defaultCharset().decode(bb).toString();
			} finally {
				stream.close();
			}
		}

		void viewLogItem(File item) {
			try {
				ObletecAlertDialogFragment.AlertDialog(item.getName(), readFile(item), "Close", null, null,
						getActivity(), null).show(getFragmentManager(), "");
			} catch (IOException e) {
				e.printStackTrace();
				ObletecAlertDialogFragment.ErrorDialog(e.getLocalizedMessage())
						.show(getFragmentManager(), "");
			}
		}

		void openLogItem(File item) {
			Uri uri = Uri
					.parse(String.format("content://com.obletec.vssh.logprovider%s",
							item.getPath()));

			Intent intent = new Intent();
			intent.setAction(Intent.ACTION_VIEW);
			intent.setDataAndType(uri, "text/plain");
			try {
				// Request code 0 is not handled by any onActivityResult here; a missing viewer
				// shows an error dialog instead.
				startActivityForResult(intent, 0);
			} catch (ActivityNotFoundException e) {
				e.printStackTrace();
				ObletecAlertDialogFragment.ErrorDialog(e.getLocalizedMessage()).show(
						getActivity().getSupportFragmentManager(), "");
			}
		}

		@Override
		public void onStart() {
			super.onStart();
			reload();
		}

		/**
		 * A fresh adapter is set on every reload because the wrappers are rebuilt from the
		 * manager's current files each time.
		 */
		private void reload() {
			List<LogFileWrapper> list = new ArrayList<LogFileWrapper>();
			for (File object : SSHSessionManager.getInstance()
					.getLogFileObjects()) {
				list.add(new LogFileWrapper(object));
			}
			ArrayAdapter<LogFileWrapper> adapater = new ArrayAdapter<LogFileWrapper>(
					getActivity(), R.layout.list_item_default, list);
			setListAdapter(adapater);
		}

		@Override
		public void onActivityCreated(Bundle savedInstanceState) {
			super.onActivityCreated(savedInstanceState);
			registerForContextMenu(getListView());
		}

		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);

		}

		@Override
		public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
			super.onCreateOptionsMenu(menu, inflater);
		}

		@Override
		public void onCreateContextMenu(ContextMenu menu, View v,
				ContextMenu.ContextMenuInfo menuInfo) {
			super.onCreateContextMenu(menu, v, menuInfo);
			menu.add(0, MENU_ITEM_OPEN, 0, "Open").setIcon(
					R.drawable.menu_item_open);
			menu.add(0, MENU_ITEM_INTERNAL_VIEW, 0, "View").setIcon(
					R.drawable.menu_item_view);
			menu.add(0, MENU_ITEM_DELETE, 0, "Delete").setIcon(
					R.drawable.menu_item_discard);
		}

		/**
		 * ArrayAdapter shows each row with toString, so the wrapper shows the file name while
		 * keeping the File for the menu actions.
		 */
		private static class LogFileWrapper {
			private final File file;

			public File getFile() {
				return file;
			}

			public LogFileWrapper(File file) {
				this.file = file;
			}

			@Override
			public String toString() {
				return file.getName();
			}
		}

		@Override
		public boolean onContextItemSelected(MenuItem item) {
			AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item
					.getMenuInfo();
			// Rows hold wrappers, so the File is unwrapped before dispatching to open, view or
			// delete.
			File logItem = ((LogFileWrapper) getListView().getItemAtPosition(
					info.position)).getFile();
			switch (item.getItemId()) {
			case MENU_ITEM_OPEN:
				openLogItem(logItem);
				break;
			case MENU_ITEM_INTERNAL_VIEW:
				viewLogItem(logItem);
				break;
			case MENU_ITEM_DELETE:
				deleteLogItem(logItem);
				break;
			default:
				break;
			}
			return super.onContextItemSelected(item);
		}

		@Override
		public boolean onOptionsItemSelected(MenuItem item) {
			return super.onOptionsItemSelected(item);
		}

		@Override
		public void onListItemClick(ListView l, View v, int position, long id) {
			File item = ((LogFileWrapper) l.getItemAtPosition(position))
					.getFile();
			openLogItem(item);
		}

	}

	/**
	 * Ties one tab to one fragment: on first selection it reuses a fragment the manager already
	 * holds under the tag, or instantiates and adds one. Later selections reattach it, and
	 * unselecting detaches it, which drops its view but keeps the instance. Each selection
	 * invalidates the options menu so the shown fragment's items replace the previous tab's.
	 */
	private static class TabListener<T extends Fragment> implements
			ActionBar.TabListener {
		private T mFragment;
		private final ActionBarActivity mActivity;
		private final String mTag;
		private final Class<T> mClass;

		public TabListener(ActionBarActivity activity, String tag,
				Class<T> clz) {
			mActivity = activity;
			mTag = tag;
			mClass = clz;
		}

		@Override
		public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {
			// After activity recreation the fragment manager may already hold a fragment under
			// this tag; looking it up first avoids adding a second copy.
			if (mFragment == null) {
				mFragment = (T) mActivity.getSupportFragmentManager()
						.findFragmentByTag(mTag);
			}
			if (mFragment == null) {
				mFragment = (T) Fragment.instantiate(mActivity,
						mClass.getName());
				ft.add(R.id.main_activity_tab_container, mFragment, mTag);
			} else {
				ft.attach(mFragment);
			}
			mActivity.supportInvalidateOptionsMenu();
		}

		@Override
		public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {
			if (mFragment != null) {
				// Detach keeps the fragment in the manager, so reselecting the tab reattaches the
				// same instance with its fields, such as the connection group filter.
				ft.detach(mFragment);
			}
		}

		@Override
		public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {

		}

		/**
		 * Null until the tab is first selected; reload callers check for that.
		 */
		public T getFragment() {
			return mFragment;
		}
	}
}
