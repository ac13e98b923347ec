package com.obletec.vssh.ui.fragments;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import com.obletec.vssh.R;
import com.obletec.vssh.ui.GroupedListAdapter;
import com.obletec.vssh.ui.ObletecAlertDialogFragment;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AboutDialogFragment extends ObletecAlertDialogFragment

{
	/**
	 * Map keys shared by the row maps and the adapters; KEY_TITLE and KEY_DESCRIPTION feed the two
	 * text views, and only license rows carry KEY_LICENSE_FILE and KEY_LICENSE_TITLE.
	 */
	private static final String KEY_TITLE = "title";
	private static final String KEY_DESCRIPTION = "description";
	private static final String KEY_LICENSE_FILE = "license-file";
	private static final String KEY_LICENSE_TITLE = "license-title";
	
	private String appVersion()
	{
		String version;
		try 
		{
			// Flags 0 ask for basic package info only, which is enough for versionName; looking up
			// the app's own package should not normally fail, but if it does the text falls back
			// to "unknown".
			PackageInfo pInfo = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0);
			version = pInfo.versionName;
		} 
		catch (PackageManager.NameNotFoundException e) 
		{
			e.printStackTrace();
			version = "unknown";
		}
		return version;
	}
	
	private String appName()
	{
		// Resolves the application's label through its string resource id.
		return getActivity().getString(getActivity().getApplicationInfo().labelRes);
	}
	
	private String appId()
	{
		return getActivity().getApplicationInfo().packageName;
	}
	public AboutDialogFragment()
	{
		// The labels "E-mail", "Close" and "Web" are matched to the listener's positive, negative
		// and neutral callbacks, which send mail, do nothing extra and open the web page.
		configureAlertDialog(this,"About", 
				null,
				0,
				"E-mail", "Close", "Web", getObletecContext(), new SSHAlertDialogListener() 
				{

					@Override
					public void onAlertDialogPositiveClick(ObletecAlertDialogFragment dialog) 
					{
						Intent intent = new Intent(Intent.ACTION_SEND); 
						intent.setType("text/html");
						intent.putExtra(Intent.EXTRA_EMAIL, new String[]{ "support@vendor.example" });
						// The subject joins package id, version and app name, e.g. id "a.b.c",
						// version "1.0" and name "App" give "[a.b.c][1.0] App".
						intent.putExtra(Intent.EXTRA_SUBJECT, String.format("[%s][%s] %s",appId(), appVersion(), appName()));
						intent.putExtra(Intent.EXTRA_TEXT, ""); 
						
						try
						{
							// With no app that handles ACTION_SEND this throws
							// ActivityNotFoundException, which is turned into an error dialog
							// rather than a crash.
							startActivity(intent);
						}
						catch (ActivityNotFoundException e)
						{
							e.printStackTrace();
							ErrorDialog(e.getLocalizedMessage()).show(getActivity().getSupportFragmentManager(), "");
						}
					}
					
					@Override
					public void onAlertDialogNeutralClick(ObletecAlertDialogFragment dialog) 
					{
						// Same pattern as the e-mail button: a missing browser is reported in an
						// error dialog.
						Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.vendor.example"));
						try
						{
							startActivity(intent);
						}
						catch (ActivityNotFoundException e)
						{
							e.printStackTrace();
							ErrorDialog(e.getLocalizedMessage()).show(getActivity().getSupportFragmentManager(), "");
						}
						
					}
					
					// Close has no action of its own.
					@Override
					public void onAlertDialogNegativeClick(ObletecAlertDialogFragment dialog) 
					{

					}
				});
	}
	
	@Override
	protected AlertDialog.Builder onCreateDialogBuilder(Bundle savedInstanceState) 
	{
		
		// The version section holds one row: the app name as title and "version X" as description.
		Map<String,String> mapVersion = new HashMap<String,String>();
		mapVersion.put(KEY_TITLE, appName());
		mapVersion.put(KEY_DESCRIPTION, String.format("version %s", appVersion()));
		
		List<Map<String, String>> versionList = new ArrayList<Map<String,String>>();
		versionList.add(mapVersion);
		
		Map<String,Object> mapCopyright = new HashMap<String,Object>();
		mapCopyright.put(KEY_TITLE, "Copyright © 2012-2015 Acme Software");
		
		// Each license row stores its raw resource id and the title for the license dialog; the
		// presence of KEY_LICENSE_FILE is what makes a row open a license when tapped.
		Map<String,Object> mapLicensePutty = new HashMap<String,Object>();
		mapLicensePutty.put(KEY_DESCRIPTION, "This software uses PuTTY source code under the MIT license (tap to read more)");
		mapLicensePutty.put(KEY_LICENSE_FILE, R.raw.license_putty);
		mapLicensePutty.put(KEY_LICENSE_TITLE, "PuTTY");
		
		
		Map<String,Object> mapLicenseAFileChooser = new HashMap<String,Object>();
		mapLicenseAFileChooser.put(KEY_DESCRIPTION, "This software uses aFileChooser library under the Apache License 2.0 license (tap to read more)");
		mapLicenseAFileChooser.put(KEY_LICENSE_FILE, R.raw.license_afilechooser);
		mapLicenseAFileChooser.put(KEY_LICENSE_TITLE, "aFileChooser");
		
		List<Map<String, Object>> licenseList = new ArrayList<Map<String,Object>>();
		licenseList.add(mapCopyright);
		licenseList.add(mapLicensePutty);
		licenseList.add(mapLicenseAFileChooser);
		
		final ListView listView = new ListView(getActivity()); 
		 
		//First Section - Version Info
		final ListAdapter versionAdapter = new SimpleAdapter(getActivity(), 
																 versionList,
																 R.layout.list_item_about_version,
																 new String[] {KEY_TITLE,KEY_DESCRIPTION},
																 new int[] {android.R.id.text1, android.R.id.text2});
		
		//Second Section - Licenses Info
		final ListAdapter licenseAdapter = new SimpleAdapter(getActivity(), 
																licenseList,
																R.layout.list_item_about_license,
																new String[] {KEY_TITLE,KEY_DESCRIPTION},
																new int[] {android.R.id.text1, android.R.id.text2});
		
		// Joins both adapters into one list with a section header layout; the first section gets a
		// null header and the second a blank string.
		final ListAdapter adapter = new GroupedListAdapter(	getActivity(),
															new ListAdapter[] { versionAdapter, licenseAdapter },
														 	new String[] { null, "   " },
														 	R.layout.list_item_about_section,
														 	android.R.id.text1 );

		listView.setAdapter(adapter);
		listView.setOnItemClickListener( new AdapterView.OnItemClickListener() 
		{

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) 
			{
				// Items come from the grouped adapter, so the instanceof check lets through only
				// row maps and ignores anything else it returns.
				Object itemObject = parent.getItemAtPosition(position);
				
				if (itemObject instanceof Map<?, ?>)
				{
					@SuppressWarnings("unchecked")
					Map<String,Object> mapItem = (Map<String,Object>)itemObject;
					if (mapItem.containsKey(KEY_LICENSE_FILE))
					{
						// The cast holds because only license rows put a value under this key, and
						// that value is an R.raw id.
						Integer license = (Integer)mapItem.get(KEY_LICENSE_FILE);
						
						// Opens the license text bundled in res/raw; the reader decodes it with
						// the platform default charset.
						InputStream in_s = getActivity().getResources().openRawResource(license);
						BufferedReader reader = new BufferedReader(new InputStreamReader(in_s));
						StringBuilder licenseText = new StringBuilder();
						
						try 
						{
							// readLine drops line endings, so each line gets its own back.
							for(;;) 
							{
							    String line = reader.readLine();
							    if (null == line) 
							    	break;
							    licenseText.append(line).append('\n');
							}
							reader.close();
							in_s.close();
							
							// Shows the full license text under the row's title with a single
							// "Close" button.
							AlertDialog(	(String)mapItem.get(KEY_LICENSE_TITLE),
											licenseText.toString(),
											"Close", 
											null, 
											null, 
											getActivity(), 
											null).show(getFragmentManager(), "");
						} catch (IOException e) 
						{
							e.printStackTrace();
							ErrorDialog(e.getLocalizedMessage()).show(getFragmentManager(), "");
						}

					}
				}
				
			}
		});
		
		// The base builder supplies title and buttons; the list becomes the dialog's content view.
		return super.onCreateDialogBuilder(savedInstanceState).setView(listView); 
	}
		
}
