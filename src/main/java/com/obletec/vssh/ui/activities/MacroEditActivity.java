/*
 * Lets the user edit the macro held by SSHActivityManager on two pager pages. The General page
 * holds the name and script. The Variables page lists each variable found in the script, with the
 * values offered for it. Values live in a working copy, mValuesForVariables, keyed by each
 * variable's raw form, and every script change rebuilds the adapter's group and child lists from
 * it. OK validates every page, lets each page write back into the macro item and persists it
 * through SSHSessionManager. Connect does the same without persisting, then connects with the
 * current connection item.
 */
package com.obletec.vssh.ui.activities;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.app.NavUtils;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ExpandableListView.ExpandableListContextMenuInfo;
import android.widget.ExpandableListView.OnChildClickListener;
import android.widget.SimpleExpandableListAdapter;

import com.obletec.common.commands.CommandHelper;
import com.obletec.vssh.R;
import com.obletec.vssh.core.SSHActivityManager;
import com.obletec.vssh.core.SSHMacroItem;
import com.obletec.vssh.core.SSHSessionManager;
import com.obletec.vssh.ui.ObletecAlertDialogFragment;
import com.obletec.vssh.ui.ObletecFragment;
import com.obletec.vssh.ui.ObletecListFragment;
import com.obletec.vssh.ui.fragments.MacroValueEditDialogFragment;
import com.obletec.vssh.ui.fragments.MacroValueEditDialogFragment.MacroValueEditDialogFragmentListener;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Edits a macro's name and script and the values offered for its variables.
 */
public class MacroEditActivity extends ActionBarActivity {

	/**
	 * Group rows for the adapter, one map per variable found in the script, with "name" for
	 * display and "value" for the raw variable, which is also the key into mValuesForVariables.
	 */
	private List<Map<String, String>> mVariables = new ArrayList<>();
	/**
	 * Working copy of the values for each raw variable. Entries stay when a variable leaves the
	 * script, so retyping it brings its values back, but saveVariables writes only variables still
	 * in the script.
	 */
	private Map<String, List<Map<String, String>>> mValuesForVariables = new HashMap<>();
	/**
	 * Child rows for the adapter, index-aligned with mVariables. Each list holds the same value
	 * map objects as mValuesForVariables plus a trailing placeholder row.
	 */
	private List<List<Map<String, String>>> mVariableValues = new ArrayList<>();
	/**
	 * Built in onCreate after the first reloadVariables, so it is null during that call. The
	 * adapter keeps these list objects, which is why they are cleared and refilled in place rather
	 * than reassigned.
	 */
	private SimpleExpandableListAdapter mVariablesAdapter = null;
	/**
	 * The {@link android.support.v4.view.PagerAdapter} that will provide
	 * fragments for each of the sections. We use a
	 * {@link FragmentPagerAdapter} derivative, which will keep every
	 * loaded fragment in memory. If this becomes too memory intensive, it
	 * may be best to switch to a
	 * {@link android.support.v4.app.FragmentStatePagerAdapter}.
	 */
	SectionsPagerAdapter mSectionsPagerAdapter;

	/**
	 * The {@link ViewPager} that will host the section contents.
	 */
	ViewPager mViewPager;

	/**
	 * Page for the macro's name and script; it reads from and writes to the shared macro item
	 * directly.
	 */
	public static class GeneralSectionFragment extends ObletecFragment {

		@Override
		public boolean checkValues() {

			boolean isOk = false;

			EditText editName = (EditText) getView().findViewById(
					R.id.editName);
			String name = editName.getText().toString();

			// An empty name shows an error on the field and fails without asking the base class.
			if (TextUtils.isEmpty(name)) {
				showEditErrorMessage("Name cannot be empty", editName);
			} else {
				isOk = super.checkValues();
			}

			return isOk;
		}

		@Override
		public void saveValues() {

			EditText editName = (EditText) getView().findViewById(
					R.id.editName);
			EditText editScript = (EditText) getView().findViewById(
					R.id.editScript);
			SSHMacroItem macroItem = SSHActivityManager.getIntance().getMacroItem();
			// The script text is stored as the macro item's value.
			macroItem.setName(editName.getText().toString());
			macroItem.setValue(editScript.getText().toString());

		}

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container,
				Bundle savedInstanceState) {

			View rootView = inflater.inflate(
					R.layout.fragment_macro_edit_general, container, false);

			// The fields are refilled from the macro item each time the view is created.
			SSHMacroItem macroItem = SSHActivityManager.getIntance().getMacroItem();

			EditText editName = (EditText) rootView.findViewById(R.id.editName);
			EditText editScript = (EditText) rootView
					.findViewById(R.id.editScript);

			editName.setText(macroItem.getName());
			editScript.setText(macroItem.getValue());

			// Each change to the script rebuilds the variable list, so the Variables page follows
			// the script as it is typed.
			editScript.addTextChangedListener(new TextWatcher() {

				@Override
				public void onTextChanged(CharSequence s, int start,
						int before, int count) {

					Activity activity = getActivity();

					// getActivity returns null while the fragment is detached, so the rebuild is
					// skipped then.
					if (activity != null) {
						((MacroEditActivity) activity).reloadVariables(s);
					}
				}

				@Override
				public void beforeTextChanged(CharSequence s, int start,
						int count, int after) {
				}

				@Override
				public void afterTextChanged(Editable s) {
				}
			});

			return rootView;
		}
	}

	/**
	 * Page listing the script's variables as groups with their values as children. Clicks and
	 * context menu actions are forwarded to the activity, which owns the data.
	 */
	public static class VariablesSectionFragment extends ObletecFragment {

		/**
		 * Ids for this page's context menu entries; onContextItemSelected acts only on these two.
		 */
		private static final int MENU_ITEM_EDIT = 3001;
		private static final int MENU_ITEM_DELETE = 3002;

		@Override
		public boolean checkValues() {
			return super.checkValues();
		}

		@Override
		public void saveValues() {

			Activity activity = getActivity();

			// The activity holds the working copy of the values, so writing them back is left to
			// it.
			if (activity != null) {
				((MacroEditActivity) activity).saveVariables();
			}
		}

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container,
				Bundle savedInstanceState) {

			View rootView = inflater.inflate(
					R.layout.fragment_macro_edit_variables, container, false);

			ExpandableListView listView = (ExpandableListView) rootView
					.findViewById(R.id.listview);

			final Activity activity = getActivity();

			if (activity != null) {
				// The list shares the activity's adapter, so changes the activity makes show here
				// after notifyDataSetChanged.
				listView
						.setAdapter(((MacroEditActivity) activity).mVariablesAdapter);
				listView
						.setOnChildClickListener(new OnChildClickListener() {

							@Override
							public boolean onChildClick(ExpandableListView parent, View v,
									int groupPosition, int childPosition, long id) {

								// Packed positions are turned into flat positions so that
								// getItemAtPosition returns the adapter's group map for the
								// variable and its child map for the clicked value.
								Map<String, String> variable = (Map<String, String>) parent
										.getItemAtPosition(parent
												.getFlatListPosition(ExpandableListView
														.getPackedPositionForGroup(groupPosition)));

								Map<String, String> value = (Map<String, String>) parent
										.getItemAtPosition(parent
												.getFlatListPosition(ExpandableListView
														.getPackedPositionForChild(groupPosition, childPosition)));

								// The placeholder row opens the dialog with a new empty map, so
								// saving adds a value. Any other row opens the dialog with the
								// stored map itself.
								if ("add".equals(value.get("internal"))) {
									((MacroEditActivity) activity)
											.editVariableValue(
													variable.get("value"), new HashMap<String, String>());
								} else {
									((MacroEditActivity) activity).editVariableValue(variable.get("value"), value);
								}

								return true;
							}
						});
			}

			// Long presses on rows reach onCreateContextMenu below.
			registerForContextMenu(listView);

			return rootView;
		}

		@Override
		public void onCreateContextMenu(ContextMenu menu, View v,
				ContextMenuInfo menuInfo) {

			super.onCreateContextMenu(menu, v, menuInfo);

			ExpandableListView listView = (ExpandableListView) getView()
					.findViewById(R.id.listview);
			ExpandableListContextMenuInfo info = (ExpandableListContextMenuInfo) menuInfo;

			// The packed position may point at a group or a child; getItemAtPosition returns the
			// matching map either way.
			Map<String, String> value = (Map<String, String>) listView
					.getItemAtPosition(listView
							.getFlatListPosition(info.packedPosition));

			// Variable rows and the placeholder row get no Edit or Delete entries.
			if (ExpandableListView.getPackedPositionType(info.packedPosition) == ExpandableListView.PACKED_POSITION_TYPE_CHILD
					&& !"add".equals(value.get("internal"))) {
				MenuItem item;
				item = menu.add(0, MENU_ITEM_EDIT, 0, "Edit");
				item.setIcon(R.drawable.menu_item_edit);
				item = menu.add(0, MENU_ITEM_DELETE, 0, "Delete");
				item.setIcon(R.drawable.menu_item_discard);

			}
		}

		@Override
		public boolean onContextItemSelected(MenuItem item) {

			ExpandableListView listView = (ExpandableListView) getView()
					.findViewById(R.id.listview);
			ExpandableListContextMenuInfo info = (ExpandableListContextMenuInfo) item
					.getMenuInfo();
			// The group index is taken from the packed position, so the owning variable is found
			// even though the menu was opened on a child row.
			int groupPosition = ExpandableListView.getPackedPositionGroup(info.packedPosition);

			Map<String, String> variable = (Map<String, String>) listView
					.getItemAtPosition(listView
							.getFlatListPosition(ExpandableListView
									.getPackedPositionForGroup(groupPosition)));

			Map<String, String> value = (Map<String, String>) listView
					.getItemAtPosition(listView
							.getFlatListPosition(info.packedPosition));

			// onCreateContextMenu adds Edit and Delete only for real value rows, so both cases act
			// on a stored value map.
			switch (item.getItemId()) {
			case MENU_ITEM_EDIT: {
				Activity activity = getActivity();
				if (activity != null) {
					((MacroEditActivity) activity).editVariableValue(variable.get("value"), value);
				}
				break;
			}
			case MENU_ITEM_DELETE: {
				Activity activity = getActivity();
				if (activity != null) {
					((MacroEditActivity) activity).deleteVariableValue(variable.get("value"), value);
				}
				break;
			}
			}

			// The base result is returned even when one of the entries was handled.
			return super.onContextItemSelected(item);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_macro_edit);

		ActionBar bar = getSupportActionBar();
		bar.setDisplayHomeAsUpEnabled(true);
		bar.setTitle("Macro");

		// Create the adapter that will return a fragment for each of the
		// sections of the activity.
		mSectionsPagerAdapter = new SectionsPagerAdapter(
				getSupportFragmentManager());

		// Set up the ViewPager with the sections adapter.
		mViewPager = (ViewPager) findViewById(R.id.pager);
		mViewPager.setAdapter(mSectionsPagerAdapter);

		// The macro to edit is read from SSHActivityManager and dereferenced at once, so it must
		// be set before this activity is created.
		final SSHMacroItem macroItem = SSHActivityManager.getIntance().getMacroItem();

		mValuesForVariables.clear();
		// The lists and their maps are copied, so edits reach the macro only through saveVariables.
		for (Map.Entry<String, List<Map<String, String>>> entry : macroItem.getVariableValues().entrySet()) {
			List<Map<String, String>> values = new ArrayList<>();
			for (Map<String, String> value : entry.getValue())
				values.add(new HashMap<>(value));
			mValuesForVariables.put(entry.getKey(), values);
		}
		// Builds the groups from the stored script before the adapter exists; reloadVariableValues
		// skips its notify while mVariablesAdapter is null.
		reloadVariables(macroItem.getValue());

		// Groups show "name" in one text line. Children show "name" and "value" in two lines, and
		// the placeholder row has only a name.
		mVariablesAdapter = new SimpleExpandableListAdapter(this, mVariables,
				android.R.layout.simple_expandable_list_item_1,
				new String[] { "name" }, new int[] { android.R.id.text1 },
				mVariableValues, android.R.layout.simple_expandable_list_item_2,
				new String[] { "name", "value" }, new int[] {
						android.R.id.text1, android.R.id.text2 });

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.activity_macro_edit, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		// Items handled here report true; all others take the base class's answer.
		boolean isOk = true;

		switch (item.getItemId()) {

		// Home and Cancel leave without saving anything.
		case android.R.id.home:
			// This ID represents the Home or Up button.
			NavUtils.navigateUpFromSameTask(this);
			break;

		case R.id.menu_cancel_connection:
			NavUtils.navigateUpFromSameTask(this);
			break;

		// OK leaves only if saving worked, so a validation error or a failed write keeps the
		// editor open.
		case R.id.menu_ok_connection:
			if (saveMacroItem(true)) {
				NavUtils.navigateUpFromSameTask(this);
			}
			break;

		case R.id.menu_connect_connection:
			// Connect writes the edits into the macro item without persisting them, then connects
			// with the connection item from SSHActivityManager; this activity is not left here.
			if (saveMacroItem(false)) {
				final SSHActivityManager conManager = SSHActivityManager.getIntance();
				conManager.connectTo(this, conManager.getConnectionItem(), false, null);
			}
			break;

		default:
			isOk = super.onOptionsItemSelected(item);

		}

		return isOk;
	}

	/**
	 * Validates all pages, then has each page write its fields into the current macro item. The
	 * macro is persisted through SSHSessionManager only when saveToList is true; a failed write is
	 * shown and returns false, so the editor stays open.
	 */
	private boolean saveMacroItem(boolean saveToList) {

		boolean isOk = false;

		// Nothing is written unless every page passes; checkValues also turns the pager to the
		// first failing page.
		if (checkValues()) {

			// Pages save in pager order: General writes the name and script, then Variables writes
			// the values.
			for (int i = 0; i < mSectionsPagerAdapter.getCount(); i++) {
				Fragment fragment = mSectionsPagerAdapter.getItem(i);

				if (fragment instanceof ObletecFragment) {
					((ObletecFragment) fragment).saveValues();
				} else if (fragment instanceof ObletecListFragment) {
					((ObletecListFragment) fragment).saveValues();
				}
			}

			if (saveToList) {
				try {
					SSHSessionManager.getInstance().saveMacro(SSHActivityManager.getIntance().getMacroItem());
				} catch (IOException e) {
					e.printStackTrace();
					ObletecAlertDialogFragment.ErrorDialog(e.getLocalizedMessage()).show(getSupportFragmentManager(),
							"");
					// isOk is still false here, so the caller does not navigate away.
					return isOk;
				}
			}

			isOk = true;
		}

		return isOk;
	}

	/**
	 * Checks pages in order and stops at the first failure, scrolling the pager to it so its error
	 * is visible. It returns true only when each page passes.
	 */
	private boolean checkValues() {

		boolean isOk = false;

		for (int i = 0; i < mSectionsPagerAdapter.getCount(); i++) {
			Fragment fragment = mSectionsPagerAdapter.getItem(i);

			if (fragment instanceof ObletecFragment) {
				if (!((ObletecFragment) fragment).checkValues()) {
					mViewPager.setCurrentItem(i, true);
					return isOk;
				}
			} else if (fragment instanceof ObletecListFragment) {
				if (!((ObletecListFragment) fragment).checkValues()) {
					mViewPager.setCurrentItem(i, true);
					return isOk;
				}
			}
		}

		isOk = true;

		return isOk;
	}

	/**
	 * A {@link FragmentPagerAdapter} that returns a fragment corresponding to
	 * one of the sections/tabs/pages.
	 */
	private class SectionsPagerAdapter extends FragmentPagerAdapter {

		/**
		 * Created on first use and then reused, so getItem returns the same fragment for a
		 * position each time; page titles come from these instances.
		 */
		private Fragment[] pages = null;

		public SectionsPagerAdapter(FragmentManager fm) {
			super(fm);
		}

		private Fragment[] getPages() {

			if (pages == null) {
				pages = new Fragment[] {
						new GeneralSectionFragment()
								.setTitle("General"),
						new VariablesSectionFragment()
								.setTitle("Variable values") };
			}

			return pages;
		}

		@Override
		public Fragment getItem(int position) {
			return getPages()[position];
		}

		/**
		 * After a restore, as on a rotation, the pager hands back the fragments that it kept. They
		 * take the cached pages' places and titles, so OK checks and saves the pages shown.
		 */
		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			Fragment page = (Fragment) super.instantiateItem(container, position);
			// Both pages are ObletecFragment subclasses, so the cast holds for every position.
			if (page != getPages()[position]) {
				((ObletecFragment) page).setTitle(getPageTitle(position).toString());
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

			// A page of any other type gets an empty title.
			CharSequence pageTitle = "";
			Fragment fragment = getPages()[position];

			if (fragment instanceof ObletecFragment) {
				pageTitle = ((ObletecFragment) fragment).getTitle();
			} else if (fragment instanceof ObletecListFragment) {
				pageTitle = ((ObletecListFragment) fragment).getTitle();
			}

			return pageTitle;
		}
	}

	/**
	 * Rebuilds the group rows from the variable names found in s, then rebuilds the child rows. A
	 * name such as %dir% is shown as dir, while %dir% stays the key for its values.
	 */
	private void reloadVariables(CharSequence s) {

		mVariables.clear();
		for (String var : CommandHelper.commandVariableNames(s)) {
			Map<String, String> curGroupMap = new HashMap<>();
			curGroupMap.put("name", var.replace("%", ""));
			curGroupMap.put("value", var);
			mVariables.add(curGroupMap);
		}

		reloadVariableValues();
	}

	/**
	 * Rebuilds the child lists in group order, so mVariableValues stays index-aligned with
	 * mVariables. The stored list is copied, so the placeholder never enters mValuesForVariables.
	 * For example, two stored values give three rows, and a variable with nothing stored gets only
	 * the placeholder.
	 */
	private void reloadVariableValues() {

		mVariableValues.clear();
		for (Map<String, String> var : mVariables) {
			List<Map<String, String>> varValues = mValuesForVariables.get(var.get("value"));
			if (varValues == null) {
				varValues = new ArrayList<>();
			} else {
				varValues = new ArrayList<>(varValues);
			}

			// Trailing placeholder row for adding a new value
			Map<String, String> addValue = new HashMap<>();
			addValue.put("name", "+ Add value");
			addValue.put("internal", "add");
			varValues.add(addValue);

			mVariableValues.add(varValues);
		}

		if (mVariablesAdapter != null) {
			mVariablesAdapter.notifyDataSetChanged();
		}
	}

	/**
	 * Opens the value dialog, tagged with the variable name. On save, the returned map is appended
	 * to that variable's list, which is created if needed, unless an equal map is already there.
	 * Handing back the same map object that was passed in therefore adds nothing. The child rows
	 * are then rebuilt.
	 */
	private void editVariableValue(final String variable, Map<String, String> editValue) {

		MacroValueEditDialogFragment.instanctinate(editValue,
				new MacroValueEditDialogFragmentListener() {

					@Override
					public void onMacroValueEditSave(Map<String, String> value) {

						List<Map<String, String>> values = mValuesForVariables
								.get(variable);

						if (values == null) {
							values = new ArrayList<>();
							mValuesForVariables.put(variable, values);
						}

						if (!values.contains(value)) {
							values.add(value);
						}

						reloadVariableValues();
					}

					@Override
					public void onMacroValueEditCancel() {
					}
				}).show(getSupportFragmentManager(), variable);
	}

	private void deleteVariableValue(String variable, Map<String, String> value) {

		// The shown rows hold the stored maps themselves, so remove finds the clicked value by
		// equality. A variable with no stored list is left as it is.
		List<Map<String, String>> values = mValuesForVariables.get(variable);

		if (values != null) {
			values.remove(value);

			reloadVariableValues();
		}
	}

	/**
	 * Replaces the macro's variable values with a new map holding only variables that occur in the
	 * current script and have stored values. The lists put into that map are the working lists
	 * themselves, without the placeholder row.
	 */
	public void saveVariables() {

		SSHMacroItem macroItem = SSHActivityManager.getIntance().getMacroItem();

		Map<String, List<Map<String, String>>> variableValues = new HashMap<>();

		for (Map<String, String> variableMap : mVariables) {

			String variable = variableMap.get("value");

			List<Map<String, String>> values = mValuesForVariables
					.get(variable);
			if (values != null) {
				variableValues.put(variable, values);
			}
		}

		macroItem.setVariableValues(variableValues);
	}
}
