/*
 * Lets the user pick a launchable app to run alongside Total Vario and stores the pick as the
 * companion app. loadAppLists queries the package manager for launcher activities and for
 * activities that accept a geo: view intent. refreshAppList then rebuilds filteredApps from those
 * results, sorts it by label and notifies the adapter. Unless "show all" is checked, an app is
 * kept only if its package contains one of the service's comma-separated parallelApps tags or it
 * is one of those geo viewers. The app's own package is always left out.
 */
package com.rennevik.totalvario.ui;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.TextView;

import app.base.BaseServiceActivity;
import app.ui.actions.AppSelectAdapter;

import de.deacbwing.totalvario.beta.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

public class AppSelectActivity
    extends BaseServiceActivity
{
    public static final int ZERO_INDEX = 0;
    public ListView appListView = null;
    public TextView helpText = null;
    public CheckBox showAllCheckBox = null;

    public PackageManager packageManager = null;
    public List<ResolveInfo> allApps = null;
    public ArrayList<String> geoViewerPackages = null;
    public List<ResolveInfo> filteredApps = null;
    public AppSelectAdapter appAdapter = null;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        this.packageManager = getPackageManager();

        setTitle("Configure Secondary App");
        setContentView(R.layout.activity_appselect);
        // RESULT_OK is set up front, so the caller gets it whether or not an app is picked.
        setResult(RESULT_OK);

        this.helpText = (TextView)findViewById(R.id.help);
        this.helpText.setText("Select the app to run in parallel with Total Vario");

        this.showAllCheckBox = (CheckBox)findViewById(R.id.showAll);
        this.showAllCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
        {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
            {
                refreshAppList();
            }
        });

        this.appListView = (ListView)findViewById(R.id.item_list);
        this.appListView.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            public void onItemClick(AdapterView<?> parent, View view,
                int position, long id)
            {
                ResolveInfo info = appAdapter.getItem(position);
                if (info != null)
                {
                    ActivityInfo activityInfo = info.activityInfo;
                    // Stored as the package name and the activity class name joined by a single
                    // space.
                    getSettingsManager().setCompanionApp(activityInfo.applicationInfo.packageName + " " + activityInfo.name);

                    AppSelectActivity.this.finish();
                }
            }
        });

        this.filteredApps = new ArrayList<ResolveInfo>();
        // The adapter is built on the filteredApps list itself. refreshAppList therefore clears
        // and refills that list rather than replacing it, and a new list object would leave the
        // adapter showing stale items.
        this.appAdapter = new AppSelectAdapter(AppSelectActivity.this, R.layout.list_row_app, filteredApps, true);
        appListView.setAdapter(this.appAdapter);

        // Lists are loaded before the first refresh. refreshAppList would also load them itself if
        // either list were still null.
        loadAppLists();
        refreshAppList();

        getSettingsManager().addListener(this);
        getAppState().addListener(this);
    }

    public final void loadAppLists()
    {
        // load list of all apps in the phone that can be launched from a launcher
        Intent appsIntent = new Intent(Intent.ACTION_MAIN, null);
        appsIntent.addCategory(Intent.CATEGORY_LAUNCHER);
        this.allApps = this.packageManager.queryIntentActivities(appsIntent, 0);

        // load list of all apps that qualify as map viewer for the phone
        Uri temp = Uri.parse(String.format(Locale.US, "geo:%.7f,%.7f?z=%d", 50.0, 0.0, 12));
        Intent map = new Intent(Intent.ACTION_VIEW, temp);
        List<ResolveInfo> maps = packageManager.queryIntentActivities(map, 0);
        this.geoViewerPackages = new ArrayList<String>();
        for (ResolveInfo currentInfo: maps)
        {
            geoViewerPackages.add(currentInfo.activityInfo.packageName);
        }
    }

    public final void refreshAppList()
    {
        String unfilteredString = getServiceHelper().parallelApps;
        // Spaces are stripped before splitting, so "a, b" becomes the tags "a" and "b". Tags are
        // matched against the lowercased package name, so a tag containing capitals never matches.
        // With an empty setting, split yields one empty tag, which every package name contains.
        String filteredString = unfilteredString.replace(" ", "");
        String[] applicationFilterTags = filteredString.split(",");

        if ((this.allApps == null) || (this.geoViewerPackages == null))
        {
            loadAppLists();
        }

        this.filteredApps.clear();
        boolean filterTagFound, appIsInstalled;
        for (ResolveInfo info : allApps)
        {
            // skip Total Vario itself
            if (info.activityInfo.packageName.toLowerCase(Locale.US).equals("de.deacbwing.totalvario.beta"))
            {
                // Dropped even when "show all" is checked.
                continue;
            }

            // With "show all" checked, both filters are skipped and every remaining launcher app
            // is added.
            if (!this.showAllCheckBox.isChecked())
            {
                filterTagFound = false;

                // loop over application filter tags to check if current app provided name matches one of them
                for (String currentTag: applicationFilterTags)
                {
                    if (info.activityInfo.packageName.toLowerCase(Locale.US).contains(currentTag))
                    {
                        filterTagFound = true;
                        break;
                    }
                }

                // filterTagFound is now true if one of the filter tags is part of current app provided name
                appIsInstalled = false;
                // appIsInstalled becomes true only when the package equals one of the geo-viewer
                // packages, compared case-sensitively.
                for (String geoViewerApp : geoViewerPackages)
                {
                    if (info.activityInfo.packageName.equals(geoViewerApp))
                    {
                        appIsInstalled = true;
                        break;
                    }
                }

                // ignore current app if it matches no filter tag and is no map viewer, unless all apps are requested
                if ((filterTagFound == false) && (appIsInstalled == false))
                {
                    continue;
                }
            }

            this.filteredApps.add(info);
        }

        // Sorting by each entry's display label happens after filtering, then the adapter is told
        // to redraw.
        Collections.sort(this.filteredApps, new ResolveInfo.DisplayNameComparator(this.packageManager));
        this.appAdapter.notifyDataSetChanged();
    }

    @Override
    public void onBackPressed()
    {
        // Back simply closes the list, leaving the stored companion app unchanged.
        this.finish();
    }
}
