/*
 * Edits the connection held by SSHActivityManager on four swipeable pages: general settings, port
 * forwardings, terminal options and group membership. Each page is built from that shared
 * connection item and later validated and written back to it. The activity drives validation and
 * saving by walking the adapter's cached pages in order. Port forwarding entries are edited in a
 * dialog that finds the item being edited, and the listener to notify, through SSHActivityManager
 * rather than through its arguments. The options menu shows Connect for the quick-connect item and
 * OK and Cancel for any other.
 */
package com.obletec.vssh.ui.activities;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.app.NavUtils;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.GridLayout;
import android.text.InputType;
import android.text.TextUtils;
import android.text.method.PasswordTransformationMethod;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.AdapterContextMenuInfo;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import com.obletec.vssh.R;
import com.obletec.vssh.core.SSHActivityManager;
import com.obletec.vssh.core.SSHConnectionGroup;
import com.obletec.vssh.core.SSHConnectionItem;
import com.obletec.vssh.core.SSHConnectionItem.NetworkProtocol;
import com.obletec.vssh.core.SSHConnectionItem.PortForwardingType;
import com.obletec.vssh.core.SSHConnectionItem.SSHKeySequenceBackspaceKey;
import com.obletec.vssh.core.SSHConnectionItem.SSHKeySequenceFunctionKeys;
import com.obletec.vssh.core.SSHConnectionItem.SSHKeySequenceHomeEndKeys;
import com.obletec.vssh.core.SSHConnectionItem.SSHPortForwardingItem;
import com.obletec.vssh.core.SSHPrivateKeyItem;
import com.obletec.vssh.core.SSHSessionManager;
import com.obletec.vssh.ui.ObletecAlertDialogFragment;
import com.obletec.vssh.ui.ObletecDialogFragment;
import com.obletec.vssh.ui.ObletecFragment;
import com.obletec.vssh.ui.ObletecGridBuilder;
import com.obletec.vssh.ui.ObletecListFragment;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Hosts the pager. Its option handlers decide whether the edited item is only updated in memory or
 * also written to the stored connection list.
 */
public class ConnectionEditActivity extends ActionBarActivity {

	
	/**
	 * Holds the single set of page fragments that both the pager and the save logic use, so
	 * validation runs on the instances the user edited.
	 */
	SectionsPagerAdapter mSectionsPagerAdapter;
	ViewPager mViewPager;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_connection_edit);
		
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		// Compares references, not contents, so only the exact quick-connect object counts as
		// quick connect, even if another item has the same values.
		boolean isQuickConnect = SSHActivityManager.getIntance().getConnectionItem() == SSHActivityManager.getIntance().getQuickConnectionItem();
		getSupportActionBar().setTitle(isQuickConnect ? "Quick connect" : "Connection");
		
		mSectionsPagerAdapter = new SectionsPagerAdapter(getSupportFragmentManager());
		mViewPager = (ViewPager) findViewById(R.id.pager);
		mViewPager.setAdapter(mSectionsPagerAdapter);
	}
	
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.activity_connection_edit, menu);
		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		boolean isQuickConnect = SSHActivityManager.getIntance().getConnectionItem() == SSHActivityManager.getIntance().getQuickConnectionItem();
		// Connect and OK/Cancel are mutually exclusive: a quick connection is used without being
		// stored, and a stored connection is saved without connecting.
		menu.findItem(R.id.menu_connect_connection).setVisible(isQuickConnect);
		menu.findItem(R.id.menu_ok_connection).setVisible(!isQuickConnect);
		menu.findItem(R.id.menu_cancel_connection).setVisible(!isQuickConnect);
		return super.onPrepareOptionsMenu(menu);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = true;
		switch(item.getItemId()) {
		case android.R.id.home:
			NavUtils.navigateUpFromSameTask(this);
			break;
		case R.id.menu_cancel_connection:
			NavUtils.navigateUpFromSameTask(this);
			break;
		case R.id.menu_ok_connection:
			// Navigation happens only when validation and the stored-list write both succeed;
			// otherwise the user stays on the page showing the error.
			if (saveConnectionItem(true)) {
				NavUtils.navigateUpFromSameTask(this);
			}
			break;
		case R.id.menu_connect_connection:
			// Passes false, so the page values go into the in-memory item only and the stored list
			// is not written before connecting.
			if (saveConnectionItem(false)) {
				SSHActivityManager.getIntance().connectTo(this,
						SSHActivityManager.getIntance().getConnectionItem(), false, null);
			}
			break;
		default:
			result = super.onOptionsItemSelected(item);
			break;
		}
		return result;
	}
	
	/**
	 * Stops at the first page that rejects its values and later pages are not checked. Pages that
	 * are neither ObletecFragment nor ObletecListFragment are skipped and count as valid.
	 */
	private boolean checkValues() {
		for (int i=0; i<mSectionsPagerAdapter.getCount(); ++i) {
			Fragment page  = mSectionsPagerAdapter.getItem(i);
			if (page instanceof ObletecFragment) {
				if (!((ObletecFragment)page).checkValues()) {
					// Scrolls to the failing page so the error message and focused field are
					// visible.
					mViewPager.setCurrentItem(i, true);
					return false;
				}
			} else
			if (page instanceof ObletecListFragment) {
				if (!((ObletecListFragment)page).checkValues()) {
					mViewPager.setCurrentItem(i, true);
					return false;
				}
			}
		}
		return true;
	}
	
	/**
	 * Every page is validated before any page writes, so a rejected value leaves the connection
	 * item untouched. A failure writing to the stored list is shown in a dialog and returns false,
	 * so the editor stays open.
	 */
	private boolean saveConnectionItem(boolean saveToList) {
		// Writes happen in page order after the full check, so each page's saveValues can assume
		// its own fields passed checkValues.
		if (checkValues()) {
			for (int i=0; i<mSectionsPagerAdapter.getCount(); ++i) {
				Fragment page  = mSectionsPagerAdapter.getItem(i);
				if (page instanceof ObletecFragment) {
					((ObletecFragment)page).saveValues();
				} else
				if (page instanceof ObletecListFragment) {
					((ObletecListFragment)page).saveValues();
				}
			}
			// The write to storage comes after all pages have updated the item, so the stored copy
			// contains every page's edits.
			if (saveToList) {
				try {
					SSHSessionManager.getInstance().saveNetworkConnection(SSHActivityManager.getIntance().getConnectionItem());
				} catch (IOException e) {
					e.printStackTrace();
					ObletecAlertDialogFragment.ErrorDialog(e.getLocalizedMessage()).show(getSupportFragmentManager(), "");
					return false;
				}
			}
			return true;
		}
		return false;		
	}
	
	
	/**
	 * Returns cached fragment instances instead of creating new ones in getItem. The activity can
	 * then reach the same objects the pager shows.
	 */
	private class SectionsPagerAdapter extends FragmentPagerAdapter {

		/**
		 * Null until first use. getPages creates the four pages once and replaces entries when the
		 * pager restores fragments.
		 */
		private Fragment[] pages = null;
		
		public SectionsPagerAdapter(FragmentManager fm) {
			super(fm);
		}
		
		private Fragment[] getPages() {
			// The array order fixes both the tab order and the order in which checkValues and
			// saveValues visit the pages.
			if (pages == null) {
				pages = new Fragment[]{
					new GeneralSectionFragment().setTitle("General"),
					new PortForwardingSectionFragment().setTitle("Port Forwarding"),
					new AdvancedSectionFragment().setTitle("Advanced"),
					new GroupsSectionFragment().setTitle("Groups"),
				};
			}
			return pages;
		}
		
		@Override
		public Fragment getItem(int position) {
			// Returns the cached instance, so repeated calls from the activity's loops do not
			// build new fragments.
			return getPages()[position];
		}

		/**
		 * After a restore, as on a rotation, the pager hands back the fragments that it kept. They
		 * take the cached pages' places and titles, so OK checks and saves the pages shown.
		 */
		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			Fragment page = (Fragment) super.instantiateItem(container, position);
			// A restored fragment has no title set, so it copies the title still held by the
			// cached page at that position before replacing it.
			if (page != getPages()[position]) {
				if (page instanceof ObletecFragment) {
					((ObletecFragment) page).setTitle(getPageTitle(position).toString());
				} else {
					((ObletecListFragment) page).setTitle(getPageTitle(position).toString());
				}
				// After this replacement, getPageTitle and the save loop use the restored
				// fragment.
				getPages()[position] = page;
			}
			return page;
		}

		@Override
		public int getCount() {
			return getPages().length;
		}
		
		@Override
		public CharSequence getPageTitle(int position) {
			// Reads the title from the cached page, which is why instantiateItem copies the title
			// before it swaps in a restored fragment.
			Fragment page = getPages()[position];
			if (page instanceof ObletecFragment) {
				return ((ObletecFragment)page).getTitle();
			} else
			if (page instanceof ObletecListFragment) {
				return ((ObletecListFragment)page).getTitle();
			}
			
			// Pages of any other type get an empty tab title.
			return "";
		}
	}

	
	/**
	 * Edits name, host, port, protocol, credentials, start-up flags and private key. Its fields
	 * stay null until fillView runs, and checkValues and saveValues test txtHost to detect that.
	 */
	public static class GeneralSectionFragment extends ObletecFragment {
		
		private Spinner spnProtocol = null;
		private Spinner spnPrivateKey = null;
		private EditText txtName = null;
		private EditText txtHost = null;
		private EditText txtPort = null;
		private EditText txtUsername = null;
		private EditText txtPassword = null;
		private CheckBox chkKeyForwarding = null;
		private CheckBox chkAutoconnect = null;
		private CheckBox chkNoShell = null;
		
		
		@Override
		public void onStart() {
			super.onStart();
			// Relies on fillView having assigned txtHost before the fragment starts.
			txtHost.requestFocus();
		}
		
		@Override
		public void fillView(ObletecGridBuilder builder, GridLayout rootView) {
			SSHConnectionItem connectionItem = SSHActivityManager.getIntance().getConnectionItem();
			final NetworkProtocol[] protocols = NetworkProtocol.values();
			// Index 0 is a placeholder string. Stored keys follow it, so spinner position k maps
			// to private key k-1.
			List<Object> keys = new ArrayList<Object>();
			keys.add("<no key>");
			keys.addAll(SSHSessionManager.getInstance().getPrivateKeys());
			
			//  *** Name ***
			//------------------------------------------------------------------------------
			builder.addTextLabel("Name:");
			txtName = builder.addEditView(connectionItem.getName(), "", true, 0, 0, null, 0, null);
			
			//  *** Connection ***
			//------------------------------------------------------------------------------
			builder.addSectionLabel("Connection");
			builder.addTextLabel("Protocol:");
			ArrayAdapter<NetworkProtocol> adapterProtocol = new ArrayAdapter<NetworkProtocol>(getActivity(), R.layout.list_item_spinner, protocols);
			adapterProtocol.setDropDownViewResource(R.layout.list_item_spinner_dropdown);
			// values() lists the constants in ordinal order and enums compare by ordinal, so
			// binarySearch finds the constant's position in the array, which is also its spinner
			// position.
			spnProtocol = builder.addSpinner(adapterProtocol, Arrays.binarySearch(protocols, connectionItem.getProtocol()), true);
			
			builder.addTextLabel("Host:");
			txtHost = builder.addEditView(connectionItem.getHost(), "", true, 0, 0, null, 0, txtName);
			builder.addTextLabel("Port:");
			// A stored port of 0 or less shows as an empty field whose hint is the protocol's
			// default port. saveValues maps empty back to 0, so the round trip keeps "use
			// default".
			txtPort = builder.addEditView(connectionItem.getPort() > 0 ? String.format("%d", connectionItem.getPort()) : "", 
					String.format("%d", SSHConnectionItem.getDefaultPort(connectionItem.getProtocol())), true, 0, InputType.TYPE_CLASS_NUMBER, null, 5, null);
			// This listener reads txtPassword, spnPrivateKey and chkKeyForwarding, which are
			// assigned further down. It depends on the spinner reporting its selection only after
			// fillView has finished.
			spnProtocol.setOnItemSelectedListener(new OnItemSelectedListener() {
				@Override
				public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
					NetworkProtocol protocol = (NetworkProtocol)parent.getItemAtPosition(pos);
					txtPort.setHint(String.format("%d", SSHConnectionItem.getDefaultPort(protocol)));
					// Password, key and key forwarding are editable only for SSH. For any other
					// protocol they are disabled but keep their values, and saveValues still
					// writes them.
					txtPassword.setEnabled(protocol == NetworkProtocol.SSH);
					spnPrivateKey.setEnabled(protocol == NetworkProtocol.SSH);
					chkKeyForwarding.setEnabled(protocol == NetworkProtocol.SSH);
				}

				@Override
				public void onNothingSelected(AdapterView<?> parent) {
					
				}
			});
			
			builder.addTextLabel("Username:");
			txtUsername = builder.addEditView(connectionItem.getUsername(), "", true, 0, 0, null, 0, txtHost);
			builder.addTextLabel("Password:");
			txtPassword = builder.addEditView(connectionItem.getPassword(), "", true, 0,
					InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_VARIATION_PASSWORD|InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS, 
					PasswordTransformationMethod.getInstance(), 0, txtUsername);
			
			builder.addTextLabel("Autoconnect:");
			chkAutoconnect = builder.addCheckBox(connectionItem.isAutoconnectOnStartup(), true);
			
			builder.addTextLabel("No shell (-N mode):");
			chkNoShell = builder.addCheckBox(connectionItem.isNoShell(), true);
			
			//  *** Security ***
			//------------------------------------------------------------------------------
			builder.addSectionLabel("Security");
			builder.addTextLabel("Private key:");
			// If the stored key name matches no listed key, indexOf returns -1 and the spinner
			// falls back to position 0, the "<no key>" entry.
			int index = keys.indexOf(SSHSessionManager.getInstance().keyByName(connectionItem.getPrivateKeyName()));
			ArrayAdapter<Object> adapterPrivateKey = new ArrayAdapter<Object>(getActivity(), R.layout.list_item_spinner, keys);
			adapterPrivateKey.setDropDownViewResource(R.layout.list_item_spinner_dropdown);
			spnPrivateKey = builder.addSpinner(adapterPrivateKey, (index < 0 ? 0 : index), true);
			builder.addTextLabel("Key forwarding:");
			chkKeyForwarding = builder.addCheckBox(connectionItem.isKeyForwarding(), true);
		}
		
		@Override
		public boolean checkValues() {
			// A page whose view was never built passes unchecked and, in saveValues, writes
			// nothing, leaving the item's loaded values as they were.
			if (txtHost != null) {
				String host = txtHost.getText().toString();
				if (TextUtils.isEmpty(host)) {
					showEditErrorMessage("Host cannot be empty", txtHost);
					return false;
				}
				String port = txtPort.getText().toString();
				if (!TextUtils.isEmpty(port)) {
					try {
						// Values outside 1-65535 are rejected. An empty field is allowed and
						// stands for the default port.
						int portNumber = Integer.parseInt(port);
						if (portNumber <= 0 || portNumber > 65535) {
							showEditErrorMessage("Invalid port", txtPort);
							return false;
						}
					} catch (NumberFormatException nfe) {
						showEditErrorMessage(String.format("Invalid port: %s", nfe.getMessage()), txtPort);
						return false;
					}
				}
				// The page rules run first. The base class check runs only after host and port
				// pass.
				return super.checkValues();
			}
			
			return true;
		}
		
		@Override
		public void saveValues() {
			if (txtHost != null) {
				SSHConnectionItem connectionItem = SSHActivityManager.getIntance().getConnectionItem();
				connectionItem.setName(txtName.getText().toString());
				connectionItem.setHost(txtHost.getText().toString());
				
				String port = txtPort.getText().toString();
				if (!TextUtils.isEmpty(port)) {
					// Safe to parse here because checkValues has already rejected non-numeric and
					// out-of-range ports. For example, "22" stores 22, and an empty field stores
					// 0.
					connectionItem.setPort(Integer.parseInt(port));
				} else {
					connectionItem.setPort(0);
				}
				
				connectionItem.setProtocol((NetworkProtocol)spnProtocol.getSelectedItem());
				connectionItem.setUsername(txtUsername.getText().toString());
				connectionItem.setPassword(txtPassword.getText().toString());
				connectionItem.setHost(txtHost.getText().toString());
				
				connectionItem.setKeyForwarding(chkKeyForwarding.isChecked());
				connectionItem.setAutoconnectOnStartup(chkAutoconnect.isChecked());
				connectionItem.setNoShell(chkNoShell.isChecked());
				
				// The "<no key>" placeholder is a String, not an SSHPrivateKeyItem, so choosing it
				// stores an empty key name.
				Object key = spnPrivateKey.getSelectedItem();
				if (key != null && key instanceof SSHPrivateKeyItem) {
					connectionItem.setPrivateKeyName(((SSHPrivateKeyItem)key).getName());
				} else {
					connectionItem.setPrivateKeyName("");
				}
			}
		}
	}
	
	
	/**
	 * Edits the terminal size, key sequences, terminal type, character set and autorun settings.
	 * Like the general page, it treats a null txtScreenWidth as "view not built" and then neither
	 * checks nor saves.
	 */
	public static class AdvancedSectionFragment extends ObletecFragment {
		
		private EditText txtScreenWidth = null;
		private EditText txtScreenHeight = null;

		private EditText txtAutorunScript = null;
		private EditText txtAutorunURL = null;
		
		private Spinner spnBackspaceKey = null;
		private Spinner spnHomeEndKeys = null;
		private Spinner spnFunctionKeys = null;
		private EditText txtTerminalType = null;
		private EditText txtCharSet = null;
		private ListView lvGroups = null;
				
		
		@Override
		public void fillView(ObletecGridBuilder builder, GridLayout rootView) {
			SSHConnectionItem connectionItem = SSHActivityManager.getIntance().getConnectionItem();
			
			//  *** Screen size ***
			//------------------------------------------------------------------------------
			builder.addSectionLabel("Screen");
			
			builder.addTextLabel("Width (cols):");
			// A width or height of 0 means automatic sizing. It shows as an empty field with the
			// hint "Auto", and saveValues stores an empty field as 0 again.
			txtScreenWidth = builder.addEditView(connectionItem.getScreenWidth() > 0 ? String.format("%d", connectionItem.getScreenWidth()) : "", 
					"Auto", true, 0, InputType.TYPE_CLASS_NUMBER, null, 3, null);
			builder.addTextLabel("Height (rows):");
			txtScreenHeight = builder.addEditView(connectionItem.getScreenHeight() > 0 ? String.format("%d", connectionItem.getScreenHeight()) : "", 
					"Auto", true, 0, InputType.TYPE_CLASS_NUMBER, null, 3, txtScreenWidth);


			//  *** Keyboard ***
			//------------------------------------------------------------------------------
			builder.addSectionLabel("Keyboard");
			final SSHKeySequenceBackspaceKey[] backspaceValues = SSHKeySequenceBackspaceKey.values();
			final SSHKeySequenceFunctionKeys[] functionValues = SSHKeySequenceFunctionKeys.values();
			final SSHKeySequenceHomeEndKeys[] homeEndValues = SSHKeySequenceHomeEndKeys.values();
			
			builder.addTextLabel("Backspace:");
			ArrayAdapter<SSHKeySequenceBackspaceKey> adapterBackspaceValues = new ArrayAdapter<SSHKeySequenceBackspaceKey>(getActivity(), R.layout.list_item_spinner, backspaceValues);
			adapterBackspaceValues.setDropDownViewResource(R.layout.list_item_spinner_dropdown);
			// The same ordinal binarySearch as for the protocol spinner selects the stored
			// backspace sequence. The home/end and function key spinners below work the same way.
			spnBackspaceKey = builder.addSpinner(adapterBackspaceValues, Arrays.binarySearch(backspaceValues, connectionItem.getKeySequenceBackpace()), true);
			builder.addTextLabel("Home & End:");
			ArrayAdapter<SSHKeySequenceHomeEndKeys> adapterHomeEndValues = new ArrayAdapter<SSHKeySequenceHomeEndKeys>(getActivity(), R.layout.list_item_spinner, homeEndValues);
			adapterHomeEndValues.setDropDownViewResource(R.layout.list_item_spinner_dropdown);
			spnHomeEndKeys = builder.addSpinner(adapterHomeEndValues, Arrays.binarySearch(homeEndValues, connectionItem.getKeySequenceHomeEnd()), true);
			builder.addTextLabel("Function keys:");
			ArrayAdapter<SSHKeySequenceFunctionKeys> adapterFunctionValues = new ArrayAdapter<SSHKeySequenceFunctionKeys>(getActivity(), R.layout.list_item_spinner, functionValues);
			adapterFunctionValues.setDropDownViewResource(R.layout.list_item_spinner_dropdown);
			spnFunctionKeys = builder.addSpinner(adapterFunctionValues, Arrays.binarySearch(functionValues, connectionItem.getKeySequenceFunction()), true);
			
			//  *** Connection ***
			//------------------------------------------------------------------------------
 			builder.addSectionLabel("Connection");
			builder.addTextLabel("Terminal type:");
			txtTerminalType = builder.addEditView(connectionItem.getTerminalType(), "", true, 0, InputType.TYPE_NULL, null, 0, txtScreenHeight);
			builder.addTextLabel("Character set:");
			txtCharSet = builder.addEditView(connectionItem.getCharSet(), "", true, 0, InputType.TYPE_NULL, null, 0, txtTerminalType);

			//  *** Autorun ***
			//------------------------------------------------------------------------------
			builder.addSectionLabel("Autorun");
			builder.addTextLabel("URL:");
			txtAutorunURL = builder.addEditView(connectionItem.getAutorunURL(), "", true, 0, InputType.TYPE_NULL, null, 0, txtScreenWidth);
			builder.addTextLabel("Script:");
			txtAutorunScript = builder.addMultiEditView(connectionItem.getAutorunScript(), txtScreenHeight, 0, true);
		}

		
		@Override
		public boolean checkValues() {
			// Width and height may be empty, meaning automatic. A filled value must parse and be
			// positive, with no upper bound. For example, "80" passes, "0" fails with "Invalid
			// columns number", and "8x" fails with the parse message.
			if (txtScreenWidth != null) {
				String w = txtScreenWidth.getText().toString();
				if (!TextUtils.isEmpty(w)) {
					try {
						int cols = Integer.parseInt(w);
						if (cols <= 0) {
							showEditErrorMessage("Invalid columns number", txtScreenWidth);
							return false;
						}
					} catch (NumberFormatException nfe) {
						showEditErrorMessage(String.format("Invalid columns number: %s", nfe.getMessage()), txtScreenWidth);
						return false;
					}
				} 
				String h = txtScreenHeight.getText().toString();
				if (!TextUtils.isEmpty(h)) {
					try {
						int rows = Integer.parseInt(h);
						if (rows <= 0) {
							showEditErrorMessage("Invalid rows number", txtScreenHeight);
							return false;
						}
					} catch (NumberFormatException nfe) {
						showEditErrorMessage(String.format("Invalid rows number: %s", nfe.getMessage()), txtScreenHeight);
						return false;
					}
				}
				return super.checkValues();
			}
			
			return true;
		}
		
		
		@Override 
		public void saveValues() {
			if (txtScreenWidth != null) {
				SSHConnectionItem connectionItem = SSHActivityManager.getIntance().getConnectionItem();
				connectionItem.setAutorunURL(txtAutorunURL.getText().toString());
				connectionItem.setAutorunScript(txtAutorunScript.getText().toString());
				
				// Parsing cannot fail here because checkValues accepted only empty or positive
				// integer text.
				String w = txtScreenWidth.getText().toString();
				if (!TextUtils.isEmpty(w)) {
					connectionItem.setScreenWidth(Integer.parseInt(w));
				} else {
					connectionItem.setScreenWidth(0);
				}
				
				String h = txtScreenHeight.getText().toString();
				if (!TextUtils.isEmpty(h)) {
					connectionItem.setScreenHeight(Integer.parseInt(h));
				} else {
					connectionItem.setScreenHeight(0);
				}
				
				connectionItem.setKeySequenceFunction((SSHKeySequenceFunctionKeys)spnFunctionKeys.getSelectedItem());
				connectionItem.setKeySequenceHomeEnd((SSHKeySequenceHomeEndKeys)spnHomeEndKeys.getSelectedItem());
				connectionItem.setKeySequenceBackpace((SSHKeySequenceBackspaceKey)spnBackspaceKey.getSelectedItem());
				connectionItem.setTerminalType(txtTerminalType.getText().toString());
				connectionItem.setCharSet(txtCharSet.getText().toString());
			}
		}
	}
	
	
	/**
	 * Shows all stored connection groups as a multi-choice list. It keeps the connection's group
	 * ids in mSelectedGroupds and writes them to the item only in saveValues. Group renames,
	 * additions and deletions are stored immediately through SSHSessionManager.
	 */
	public static class GroupsSectionFragment extends ObletecListFragment {
		private static final int MENU_ITEM_EDIT = 2001;
		private static final int MENU_ITEM_DELETE = 2002;
		
		/**
		 * A local copy of the manager's group list. It backs the adapter, so rows are added to and
		 * removed from this list and the adapter is notified.
		 */
		private List<SSHConnectionGroup> mGroups = null;
		/**
		 * Object ids of the checked groups, copied from the connection item. Stays null when there
		 * was no connection item, and saveValues then leaves the item's groups alone.
		 */
		private List<String> mSelectedGroupds = null;
		
		
		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
			View result = super.onCreateView(inflater, container, savedInstanceState);
			
			// SimpleAdapter reads each group as a map and shows its "title" value in a checked
			// text row.
			mGroups = new ArrayList<SSHConnectionGroup>(SSHSessionManager.getInstance().getConnectionGrups());
			SimpleAdapter adapter = new SimpleAdapter(getActivity(), mGroups, 
					android.R.layout.simple_list_item_checked, new String[] {"title"}, new int[] {android.R.id.text1});
			setListAdapter(adapter);
			
			return result;
		}
		
		@Override
		public void onActivityCreated(Bundle savedInstanceState) {
			super.onActivityCreated(savedInstanceState);
			
			registerForContextMenu(getListView());
			setHasOptionsMenu(true);
			setEmptyText("There is no connection groups");
			getListView().setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
			
			SSHConnectionItem connectionItem = SSHActivityManager.getIntance().getConnectionItem();
			// Check marks are set only after the choice mode is switched to multiple, which is why
			// this runs here and not in onCreateView.
			if (connectionItem != null) {
				mSelectedGroupds = new ArrayList<String>(connectionItem.getGroups());
				checkSelectedRows();
			}
		}

		/**
		 * Rebuilds every check mark from the stored ids, so checks follow groups by id instead of
		 * by row position. If B is deleted from [A, B, C] while C is checked, C moves to row 1 and
		 * stays checked.
		 */
		private void checkSelectedRows() {
			getListView().clearChoices();
			for (int i=0; i<mGroups.size(); ++i) {
				getListView().setItemChecked(i,
						mSelectedGroupds.contains(mGroups.get(i).getObjectId()));
			}
		}
		
		@Override
		public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
			super.onCreateOptionsMenu(menu, inflater);
			inflater.inflate(R.menu.activity_connection_edit_groups, menu);
		}
		
		@Override
		public void onCreateContextMenu(ContextMenu menu, View v, ContextMenuInfo menuInfo) {
			super.onCreateContextMenu(menu, v, menuInfo);
			menu.add(Menu.NONE, MENU_ITEM_EDIT, 0, "Edit");
			menu.add(Menu.NONE, MENU_ITEM_DELETE, 0, "Delete");
		}
		
		@Override
		public boolean onContextItemSelected(android.view.MenuItem item) {
			final AdapterContextMenuInfo info = (AdapterContextMenuInfo)item.getMenuInfo();
			// Looks the group up by the long-pressed row position before the switch, so both
			// actions work on that row.
			SSHConnectionGroup group = (SSHConnectionGroup)getListView().getItemAtPosition(info.position);
			
			switch (item.getItemId()) {
			case MENU_ITEM_EDIT:
				editItem(group);
				break;
			case MENU_ITEM_DELETE:
				try {
					// Storage is updated first. If it throws, the local list, the selection and
					// the check marks stay unchanged and only the error dialog appears.
					SSHSessionManager.getInstance().removeConnectionGroup(group);
					mGroups.remove(group);
					mSelectedGroupds.remove(group.getObjectId());
					// Runs after the removal so the remaining checks are re-applied at their new
					// positions.
					checkSelectedRows();
					((BaseAdapter)getListAdapter()).notifyDataSetChanged();
				} catch (IOException e) {
					e.printStackTrace();
					ObletecAlertDialogFragment.ErrorDialog(e.getLocalizedMessage()).show(getActivity().getSupportFragmentManager(), "");
				}
				break;
			}
			
			return super.onContextItemSelected(item);
		}
		
		/**
		 * Renames an existing group or names a new one through a text dialog. The same path stores
		 * the group and inserts it into the list when it is not there yet.
		 */
		private void editItem(final SSHConnectionGroup item) {
	        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
	        builder.setTitle("Title");

	        // Starts with the current name selected, so typing replaces it.
	        final EditText input = new EditText(getActivity());
	        input.setText(item.getName());
	        input.setInputType(InputType.TYPE_CLASS_TEXT);
	        input.selectAll();
	        builder.setView(input);

	        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
	        	@Override
	            public void onClick(DialogInterface dialog, int which) {
	        		// The name is set before saving, so if saving throws, the in-memory group
	        		// keeps the new name while the error dialog is shown.
	        		item.setName(input.getText().toString());
	        		try {
	        			SSHSessionManager.getInstance().saveConnectionGroup(item);
	        			// A new group is added to the visible list only after a successful save.
	        			// It starts unchecked, and the user checks it to assign it to this
	        			// connection.
	        			if (!mGroups.contains(item)) {
	        				mGroups.add(item);
	        			}
	        			((BaseAdapter)getListAdapter()).notifyDataSetChanged();
	        		} catch (IOException e) {
	        			e.printStackTrace();
	        			ObletecAlertDialogFragment.ErrorDialog(e.getLocalizedMessage()).show(getActivity().getSupportFragmentManager(), "");
	        		}
	            }
	        });
	        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
	        	@Override
	            public void onClick(DialogInterface dialog, int which) {
	        		dialog.cancel();
	            }
	        });

	        builder.show();
		}
		
		
		@Override
		public boolean onOptionsItemSelected(android.view.MenuItem item) {
			boolean result = true;
			
			switch (item.getItemId()) {
			case R.id.menu_add_group:
				// The new group exists only in this dialog until OK saves it. Cancel discards it.
				editItem(new SSHConnectionGroup("New group"));
				break;
			default:
				result = super.onOptionsItemSelected(item);
				break;
			}
			return result;
		}
		
		@Override
		public void onListItemClick(ListView l, View v, int position, long id) {
			// In multiple choice mode the list toggles the row's check before this callback, so
			// the value read here is the new state.
			boolean checked = l.isItemChecked(position);
			SSHConnectionGroup group = mGroups.get(position);
			if (checked) {
				mSelectedGroupds.add(group.getObjectId());
			} else {
				mSelectedGroupds.remove(group.getObjectId());
			}
		}
		
		@Override
		public void saveValues() {
			// Replaces the item's groups with the current selection. Deselecting every group
			// leaves the item with an empty group list.
			if (mSelectedGroupds != null) {
				SSHConnectionItem connectionItem = SSHActivityManager.getIntance().getConnectionItem();
				connectionItem.getGroups().clear();
				connectionItem.getGroups().addAll(mSelectedGroupds);
			}
		}
	}
	
	/**
	 * Lists the port forwardings returned by SSHActivityManager and edits them through
	 * AddPortForwardingDialogFragment. The adapter is built on that list itself, so changes made
	 * to it show after notifyDataSetChanged. saveValues copies it into the connection item.
	 */
	public static class PortForwardingSectionFragment extends ObletecListFragment {
		private static final int MENU_ITEM_EDIT = 2001;
		private static final int MENU_ITEM_DELETE = 2002;
		
		/**
		 * Receives the dialog's result. Both callbacks end by clearing the item and listener held
		 * in SSHActivityManager, so no edit state outlives the dialog.
		 */
		private AddPortForwardingDialogFragment.AddPortForwardingDialogListener mEditorListener =
				new AddPortForwardingDialogFragment.AddPortForwardingDialogListener() {
			@Override
			public void onPortForwardingSave(SSHPortForwardingItem item) {
				List<SSHPortForwardingItem> portForwardings = SSHActivityManager.getIntance().getConnectionPortForwardings();
				// An existing entry was edited in place and is already in the list, so only a new
				// item is appended. This prevents duplicates.
				if (!portForwardings.contains(item)) {
					portForwardings.add(item);
				}
				
				((BaseAdapter)getListAdapter()).notifyDataSetChanged();
				
				// Reuses the cancel path to clear the shared editing state after a save.
				onPortForwardingCancel(item);
			}
			@Override
			public void onPortForwardingCancel(SSHPortForwardingItem item) {
				SSHActivityManager.getIntance().setPortForwardingItem(null);
				SSHActivityManager.getIntance().setPortForwardingListener(null);
			}
		};
		
		
		
		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
			View result = super.onCreateView(inflater, container, savedInstanceState);

			// Binds the manager's list directly, so adds and removes done through that list need
			// only notifyDataSetChanged to show.
			SimpleAdapter adapter = new SimpleAdapter(getActivity(), SSHActivityManager.getIntance().getConnectionPortForwardings(), 
					android.R.layout.simple_list_item_1, new String[] {"title"}, new int[] {android.R.id.text1});
			setListAdapter(adapter);
			
			return result;
		}
		
		@Override
		public void onActivityCreated(Bundle savedInstanceState) {
			super.onActivityCreated(savedInstanceState);
			
			registerForContextMenu(getListView());
			setHasOptionsMenu(true);
			setEmptyText("To add new port forwarding select Add(+) menu item");
		}
		
		@Override
		public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
			super.onCreateOptionsMenu(menu, inflater);
			inflater.inflate(R.menu.activity_connection_edit_portforwarding, menu);
		}
		
		@Override
		public void onCreateContextMenu(ContextMenu menu, View v, ContextMenuInfo menuInfo) {
			super.onCreateContextMenu(menu, v, menuInfo);
			menu.add(Menu.NONE, MENU_ITEM_EDIT, 0, "Edit");
			menu.add(Menu.NONE, MENU_ITEM_DELETE, 0, "Delete");
		}
		
		@Override
		public boolean onContextItemSelected(android.view.MenuItem item) {
			final AdapterContextMenuInfo info = (AdapterContextMenuInfo)item.getMenuInfo();
			SSHPortForwardingItem portForwardingItem = (SSHPortForwardingItem)getListView().getItemAtPosition(info.position);
			
			switch (item.getItemId()) {
			case MENU_ITEM_EDIT:
				editItem(portForwardingItem);
				break;
			case MENU_ITEM_DELETE:
				// Removes the entry from the editing list only. The connection item changes when
				// saveValues runs on OK or Connect.
				List<SSHPortForwardingItem> portForwardings = SSHActivityManager.getIntance().getConnectionPortForwardings();
				portForwardings.remove(portForwardingItem);
				((BaseAdapter)getListAdapter()).notifyDataSetChanged(); 
				break;
			}
			
			return super.onContextItemSelected(item);
		}
		
		@Override
		public boolean onOptionsItemSelected(android.view.MenuItem item) {
			boolean result = true;
			
			switch (item.getItemId()) {
			case R.id.menu_add_port_forwarding:
				editItem(new SSHPortForwardingItem(PortForwardingType.Local));
				break;
			default:
				result = super.onOptionsItemSelected(item);
				break;
			}
			return result;
		}
		
		/**
		 * Hands the item and this page's listener to the dialog through SSHActivityManager. Both
		 * must be set before show, because the dialog reads the item while building its view.
		 */
		private void editItem(SSHPortForwardingItem item) {
			AddPortForwardingDialogFragment dialog = new AddPortForwardingDialogFragment();
			Bundle args = new Bundle();
			// An item not yet in the list counts as new, which makes the dialog label its confirm
			// button "Add" instead of "Save".
			args.putBoolean(AddPortForwardingDialogFragment.ARGUMENT_NEW, 
					!SSHActivityManager.getIntance().getConnectionPortForwardings().contains(item));
			dialog.setArguments(args);
			SSHActivityManager.getIntance().setPortForwardingItem(item);
			SSHActivityManager.getIntance().setPortForwardingListener(mEditorListener);
			dialog.show(getFragmentManager(), "");
		}
		
		@Override
		public void onListItemClick(ListView l, View v, int position,
				long id) {
			// A tap opens the editor on the tapped entry, the same as the Edit context action.
			SSHPortForwardingItem item = (SSHPortForwardingItem)l.getItemAtPosition(position);
			editItem(item);
		}
		
		@Override
		public void saveValues() {
			List<SSHPortForwardingItem> portForwardings = SSHActivityManager.getIntance().getConnectionPortForwardings();
			if (portForwardings != null) {
				SSHConnectionItem connectionItem = SSHActivityManager.getIntance().getConnectionItem();
				// Clears and refills the item's own list, so entries deleted in the editor are
				// also removed from the connection.
				connectionItem.getPortForwardings().clear();
				connectionItem.getPortForwardings().addAll(portForwardings);
			}
		}
	}
	
	/**
	 * Edits one port forwarding item taken from SSHActivityManager. On the confirm button it
	 * validates, writes into that same object and notifies the listener stored there. It cannot be
	 * cancelled by back or outside touch, so only its two buttons close it.
	 */
	public static class AddPortForwardingDialogFragment extends ObletecDialogFragment {
		
		public static final String ARGUMENT_NEW = "new";
		
		private EditText txtSourceHost = null;
		private EditText txtSourcePort = null;
		private EditText txtDestHost = null;
		private EditText txtDestPort = null;
		private TextView txtError = null;
		private Spinner spnPortForwardingType = null;
		
		
		// Button tags: -1 saves, -2 cancels
		private final OnClickListener mButtonListener = new OnClickListener() {
			@Override
			public void onClick(View v) {
				
				// The tag is unboxed to compare it with the button ids given to addButtons.
				if ((Integer)v.getTag() == -1) {
					if (checkValues()) {
						saveValues();
						dismiss();
						// The dialog is dismissed before the listener runs, and the listener
						// receives the same object saveValues just changed.
						if (SSHActivityManager.getIntance().getPortForwardingListener() != null) {
							SSHActivityManager.getIntance().getPortForwardingListener().
								onPortForwardingSave(SSHActivityManager.getIntance().getPortForwardingItem());
						}
					}
				} else 
				if ((Integer)v.getTag() == -2) {
					dismiss();
					if (SSHActivityManager.getIntance().getPortForwardingListener() != null) {
						SSHActivityManager.getIntance().getPortForwardingListener().
							onPortForwardingCancel(SSHActivityManager.getIntance().getPortForwardingItem());
					}
				}
			}
		};
		
		public void fillView(ObletecGridBuilder builder, GridLayout rootView) {
			SSHPortForwardingItem item = SSHActivityManager.getIntance().getPortForwardingItem();
			final PortForwardingType[] types = PortForwardingType.values();
			// Fixed at true, so every ternary below takes its separate-line branch: each port gets
			// its own "Port:" label and passes 0 where the inline layout would pass 100.
			final boolean separateLine = true;
			
			//  *** Source ***
			//------------------------------------------------------------------------------
			builder.addTextLabel("Source:");
			txtSourceHost = builder.addEditView(item.getLocalHost(), "host", separateLine, 0, InputType.TYPE_NULL, null, 0, null);
			if (separateLine) builder.addTextLabel("Port:");
			txtSourcePort = builder.addEditView((item.getLocalPort() > 0 ? String.valueOf(item.getLocalPort()) : ""), 
					"port", separateLine, (separateLine ? 0 : 100), InputType.TYPE_CLASS_NUMBER, null, 5, txtSourceHost);

			//  *** Destination ***
			//------------------------------------------------------------------------------
			builder.addTextLabel("Destination:");
			txtDestHost = builder.addEditView(item.getRemoteHost(), "host", separateLine, 0, InputType.TYPE_NULL, null, 0, txtSourcePort);
			if (separateLine) builder.addTextLabel("Port:");
			txtDestPort = builder.addEditView((item.getRemotePort() > 0 ? String.valueOf(item.getRemotePort()) : ""), 
					"port", separateLine, (separateLine ? 0 : 100), InputType.TYPE_CLASS_NUMBER, null, 5, txtDestHost);

			//  *** Type ***
			//------------------------------------------------------------------------------
			builder.addTextLabel("Type:");
			ArrayAdapter<PortForwardingType> adapterPortForwardingType = new ArrayAdapter<PortForwardingType>(getActivity(), R.layout.list_item_spinner, types);
			adapterPortForwardingType.setDropDownViewResource(R.layout.list_item_spinner_dropdown);
			// Preselects the item's type by ordinal binarySearch, as the connection page does for
			// protocols.
			spnPortForwardingType = builder.addSpinner(adapterPortForwardingType, Arrays.binarySearch(types, item.getType()), true);

			txtError = builder.addErrorLabel("");
			// isNew reads the ARGUMENT_NEW flag set by the page's editItem.
			builder.addButtons((isNew() ? "Add" : "Save"), -1, mButtonListener, 
					"Cancel", -2, mButtonListener);
		}
		
		
		@Override 
		public void showEditErrorMessage(String error, View focusView) {
			// Shows the message inside the dialog as well, because the dialog may hide other
			// feedback from the base class.
			txtError.setText(error);
			super.showEditErrorMessage(error, focusView);
		}
		
		
		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container,
				Bundle savedInstanceState)  {
			getDialog().setTitle("Port forwarding");
			// Disables both back-button and outside-touch dismissal, so the listener always
			// receives a save or cancel through the buttons.
			getDialog().setCancelable(false);
			setCancelable(false);	
			
			// Setup screen layout
			GridLayout gl = new GridLayout(getActivity());
			gl.setColumnCount(3);
			gl.setMinimumWidth(200);
			GridLayout.LayoutParams params = new GridLayout.LayoutParams();
			params.width = GridLayout.LayoutParams.MATCH_PARENT;
			params.height = GridLayout.LayoutParams.WRAP_CONTENT;
			params.leftMargin = 5;
			params.rightMargin = 5;
			params.topMargin = 5;
			params.bottomMargin = 5;
			gl.setLayoutParams(params);
			gl.setOrientation(GridLayout.HORIZONTAL);
			gl.setScrollContainer(true);
			gl.setVerticalScrollBarEnabled(true);
			gl.setHorizontalScrollBarEnabled(false);
			
			// Builds the form into a three-column grid created in code instead of from a layout
			// resource.
			fillView(new ObletecGridBuilder(getActivity(), gl), gl);
			
			return gl;
		}
		
		
		/**
		 * Rules per type: a source port is required for every type and must be positive. A source
		 * host is required unless the type is Remote. The destination host and port are required
		 * unless the type is Dynamic. For example, Dynamic with source "localhost", port "1080"
		 * and empty destination fields passes.
		 */
		private boolean checkValues() {
			Object type = spnPortForwardingType.getSelectedItem();
			if (type == null) {
				showEditErrorMessage("Type must be selected", spnPortForwardingType);
				return false;
			}
			
			// local
			if (type != PortForwardingType.Remote) {
				if (TextUtils.isEmpty(txtSourceHost.getText().toString())) {
					showEditErrorMessage("Source host cannot be empty", txtSourceHost);
					return false;
				}
			}
			// The emptiness check comes first, so the parse below only reports bad numbers. Unlike
			// the connection page, there is no 65535 upper limit here.
			if (TextUtils.isEmpty(txtSourcePort.getText().toString())) {
				showEditErrorMessage("Source port cannot be empty", txtSourcePort);
				return false;
			}
			
			String port = txtSourcePort.getText().toString();
			if (!TextUtils.isEmpty(port)) {
				try {
					if (Integer.parseInt(port) <= 0) {
						showEditErrorMessage("Invalid source port", txtSourcePort);
						return false;
					}
				} catch (NumberFormatException nfe) {
					showEditErrorMessage(String.format("Invalid source port: %s", nfe.getMessage()), txtSourcePort);
					return false;
				}
			}

			
			// remote
			if (type != PortForwardingType.Dynamic) {
				if (TextUtils.isEmpty(txtDestHost.getText().toString())) {
					showEditErrorMessage("Destination host cannot be empty", txtDestHost);
					return false;
				}
			}
			if (type != PortForwardingType.Dynamic) {
				if (TextUtils.isEmpty(txtDestPort.getText().toString())) {
					showEditErrorMessage("Destination port cannot be empty", txtDestPort);
					return false;
				}
			}
			
			// Runs for every type. A Dynamic entry may leave the destination port empty but may
			// not put a non-positive or non-numeric value there.
			port = txtDestPort.getText().toString();
			if (!TextUtils.isEmpty(port)) {
				try {
					if (Integer.parseInt(port) <= 0) {
						showEditErrorMessage("Invalid destination port", txtDestPort);
						return false;
					}
				} catch (NumberFormatException nfe) {
					showEditErrorMessage(String.format("Invalid destination port: %s", nfe.getMessage()), txtDestPort);
					return false;
				}
			}
			
			return true;
		}
		
		public void saveValues() {
			// Writes into the shared object itself. For an existing entry the list row already
			// refers to it, and only the adapter notification is still needed.
			SSHPortForwardingItem item = SSHActivityManager.getIntance().getPortForwardingItem();
			item.setType((PortForwardingType)spnPortForwardingType.getSelectedItem());
			item.setLocalHost(txtSourceHost.getText().toString());
			// An empty port is stored as 0, which fillView shows as an empty field again.
			if (!TextUtils.isEmpty(txtSourcePort.getText().toString())) {
				item.setLocalPort(Integer.parseInt(txtSourcePort.getText().toString()));
			} else {
				item.setLocalPort(0);
			}
			item.setRemoteHost(txtDestHost.getText().toString());
			if (!TextUtils.isEmpty(txtDestPort.getText().toString())) {
				item.setRemotePort(Integer.parseInt(txtDestPort.getText().toString()));
			} else {
				item.setRemotePort(0);
			}		
		}
		
		public boolean isNew() {
			// Expects arguments to be set. The page's editItem always sets them before showing the
			// dialog.
			return getArguments().getBoolean(ARGUMENT_NEW);
		}


		/**
		 * Implemented by the port forwarding page and stored in SSHActivityManager. The dialog
		 * calls exactly one of these methods when it is closed by its buttons.
		 */
		public interface AddPortForwardingDialogListener {
			public void onPortForwardingSave(SSHPortForwardingItem item);
			public void onPortForwardingCancel(SSHPortForwardingItem item);
		}
	}
}
