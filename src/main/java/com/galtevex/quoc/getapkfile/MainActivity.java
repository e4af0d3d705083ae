/*
 * Lists installed packages, copies a chosen app's APK to external storage and offers to share it.
 * On start it asks for write-storage permission, then CallAsyncTask gets package names from
 * ShellExecuter, resolves each through PackageManager and fills two source lists: user-installed
 * apps sorted by label, and every package that resolved. The adapter's list is rebuilt from one of
 * those sources whenever loading finishes, the system-apps checkbox changes or the search text
 * changes, and each rebuild puts a placeholder row first. selectPackage copies the chosen app's
 * file and shows a dialog whose share button sends it through a FileProvider URI.
 */
package com.galtevex.quoc.getapkfile;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.RecyclerView;

import com.galtevex.quoc.getapkfile.core.AppInfo;
import com.galtevex.quoc.getapkfile.core.ShellExecuter;
import com.google.android.gms.ads.MobileAds;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class MainActivity extends AppCompatActivity {

    private static final String APP_RATE_URL = "http://play.google.com/store/apps/details?id=com.galtevex.quoc.getapkfile";

    /**
     * Lists packages and copies files; each line it returns carries a "package:" prefix that
     * doInBackground strips before lookup.
     */
    private ShellExecuter mShellExecuter;
    /**
     * Non-system apps only, sorted by label and filled on the worker thread by CallAsyncTask.
     */
    private List<AppInfo> mListPackages;
    /**
     * The adapter holds this exact list, so every rebuild clears and refills it in place instead
     * of assigning a new one. Index 0 is always the placeholder row, which is why every count
     * shown is size() - 1.
     */
    private List<AppInfo> mListPackagesAdapter;
    /**
     * Every package that resolved, system apps included, kept in shell output order and never
     * sorted.
     */
    private List<AppInfo> mListFullPackages;
    private PackagesAdapter mAdapter;
    private TextView mTvCount;
    private RecyclerView mRecyclerView;
    private Context mContext;
    private CheckBox mCheckSysApp;
    private Toolbar mToolbar;

    // Search
    private MenuItem mSearch;
    private SearchView mSearchView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        mContext = MainActivity.this;

        mToolbar = findViewById(R.id.toolbar);
        setSupportActionBar(mToolbar);

        MobileAds.initialize(this, mContext.getResources().getString(R.string.admob_app_id));

        mRecyclerView = findViewById(R.id.list_packages);
        mTvCount = findViewById(R.id.total_count);
        mCheckSysApp = findViewById(R.id.check_sys_app);

        mShellExecuter = new ShellExecuter();

        mListPackages = new ArrayList<>();
        mListPackagesAdapter = new ArrayList<>();
        mListFullPackages = new ArrayList<>();

        mAdapter = new PackagesAdapter(this, mListPackagesAdapter);
        mRecyclerView.setAdapter(mAdapter);

        // With an empty query the list is rebuilt straight from the source that isChecked selects;
        // otherwise filterList reapplies the query and reads the checkbox state itself. It relies
        // on onCreateOptionsMenu having set mSearchView before the box is toggled.
        mCheckSysApp.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                String query = mSearchView.getQuery().toString();
                if (query.isEmpty()) {
                    mListPackagesAdapter.clear();
                    AppInfo appInfo = new AppInfo();
                    appInfo.setAppName("ads");
                    appInfo.setPackageName("ads");
                    mListPackagesAdapter.add(appInfo);

                    if (isChecked) {
                        mListPackagesAdapter.addAll(mListFullPackages);
                    } else {
                        mListPackagesAdapter.addAll(mListPackages);
                    }

                    mAdapter.notifyDataSetChanged();
                    // For example, the placeholder plus 12 apps gives a list of 13 and shows
                    // "Total: 12".
                    mTvCount.setText("Total: " + (mListPackagesAdapter.size() - 1));
                } else {
                    filterList(query);
                }
            }
        });

        // Loading waits for storage permission; request code 1 is the one
        // onRequestPermissionsResult matches.
        if (ContextCompat.checkSelfPermission(mContext, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    1);
        } else {
            new CallAsyncTask().execute();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                //If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0) {
                    Log.i("MainActivity", "abc:" + grantResults[0]);
                }
                // A denial, or a cancelled request with empty arrays, closes the activity; a grant
                // starts the same load onCreate would have started.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    new CallAsyncTask().execute();
                } else {
                    finish();
                }
                break;

            default:
                break;
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_main, menu);
        mSearch = menu.findItem(R.id.action_search);
        // The search view only exists after the menu is inflated, and both filterList callers read
        // its query.
        mSearchView = (SearchView) mSearch.getActionView();
        mSearchView.setQueryHint("Search");
        // Both a submit and each keystroke refilter the list; returning false leaves the default
        // SearchView handling in place.
        mSearchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String s) {
                filterList(s);
                return false;
            }

            @Override
            public boolean onQueryTextChange(String s) {
                filterList(s);
                return false;
            }
        });
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the rate item is handled, but any item still returns true and is treated as
        // consumed.
        switch (item.getItemId()) {
            case R.id.action_rate:
                AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
                builder
                        .setMessage("Is this app useful?")
                        .setPositiveButton(mContext.getResources().getString(R.string.rate),
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(APP_RATE_URL));
                                        startActivity(intent);
                                    }
                                })
                        .setNegativeButton(mContext.getResources().getString(R.string.share),
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        Intent intent = new Intent();
                                        intent.setAction(Intent.ACTION_SEND);
                                        intent.putExtra(Intent.EXTRA_TEXT, APP_RATE_URL);
                                        intent.setType("text/plain");
                                        startActivity(Intent.createChooser(intent, "Share app via:"));
                                        dialog.cancel();
                                    }
                                })
                        .show();
                break;
        }
        return true;
    }

    /**
     * The constructor runs on the thread that creates the task, which is the UI thread in both
     * callers, so the progress dialog shows before any work starts. Because the dialog can't be
     * cancelled, the screen stays blocked until onPostExecute dismisses it.
     */
    private class CallAsyncTask extends AsyncTask<String, Byte, Integer> {

        private ProgressDialog progress;

        public CallAsyncTask() {
            progress = new ProgressDialog(mContext);
            progress.setCanceledOnTouchOutside(false);
            progress.setCancelable(false);
            progress.setMessage(mContext.getResources().getString(R.string.waitting));
            progress.show();
        }

        @Override
        protected Integer doInBackground(String... strings) {
            // Runs on a worker thread, so it fills the source lists but leaves the adapter list
            // alone until onPostExecute.
            List<String> listPackageName = mShellExecuter.getListPackages();
            mListPackages.clear();
            for (int i = 0; i < listPackageName.size(); i++) {
                // For example, "package:com.example.notes" becomes "com.example.notes".
                String packageName = listPackageName.get(i).replace("package:", "");
                PackageManager packageManager = mContext.getPackageManager();
                AppInfo appInfo = new AppInfo();
                appInfo.setPackageName(packageName);
                try {
                    ApplicationInfo applicationInfo = packageManager.getApplicationInfo(packageName, PackageManager.GET_META_DATA);
                    String appName = (String) packageManager.getApplicationLabel(applicationInfo);
                    appInfo.setAppName(appName);
                    appInfo.setIcon(applicationInfo.loadIcon(packageManager));
                    appInfo.setFlags(applicationInfo.flags);

                    // An app with FLAG_SYSTEM set stays out of mListPackages but still goes into
                    // mListFullPackages.
                    if ((applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) != ApplicationInfo.FLAG_SYSTEM) {
                        mListPackages.add(appInfo);
                    }

                    mListFullPackages.add(appInfo);
                } catch (PackageManager.NameNotFoundException e) {
                    Log.e("MainActivity", e.getMessage());
                }
            }
            // The comparison is String.compareTo, which is case-sensitive, so a label "Zed" sorts
            // before "alpha".
            Collections.sort(mListPackages, new Comparator<AppInfo>() {
                @Override
                public int compare(AppInfo o1, AppInfo o2) {
                    return o1.getAppName().compareTo(o2.getAppName());
                }
            });

            return 0;
        }

        @Override
        protected void onPostExecute(Integer integer) {
            super.onPostExecute(integer);
            if (progress != null) {
                progress.dismiss();
            }
            // The same rebuild steps as filterList: clear, add the placeholder, add the source,
            // then notify and set the count.
            mListPackagesAdapter.clear();
            AppInfo appInfo = new AppInfo();
            appInfo.setAppName("ads");
            appInfo.setPackageName("ads");
            mListPackagesAdapter.add(appInfo);
            mListPackagesAdapter.addAll(mListPackages);
            mAdapter.notifyDataSetChanged();
            mTvCount.setText("Total: " + (mListPackagesAdapter.size() - 1));
        }
    }

    /**
     * Rebuilds the adapter list by a case-insensitive substring match on either the label or the
     * package name, taken from the source that the checkbox selects. For example, the query "NOTE"
     * matches the label "Notes" and also the package "com.example.notepad".
     */
    private void filterList(String query) {
        mListPackagesAdapter.clear();
        // The first row is a placeholder entry, not counted in the total
        AppInfo appInfo = new AppInfo();
        appInfo.setAppName("ads");
        appInfo.setPackageName("ads");
        mListPackagesAdapter.add(appInfo);

        // Unchecked means only non-system apps; checked searches every resolved package.
        if (!mCheckSysApp.isChecked()) {
            for (int i = 0; i < mListPackages.size(); i++) {
                if (mListPackages.get(i).getAppName().toLowerCase().contains(query.toLowerCase())
                        || mListPackages.get(i).getPackageName().toLowerCase().contains(query.toLowerCase())) {
                    mListPackagesAdapter.add(mListPackages.get(i));
                }
            }
        } else {
            for (int i = 0; i < mListFullPackages.size(); i++) {
                if (mListFullPackages.get(i).getAppName().toLowerCase().contains(query.toLowerCase())
                        || mListFullPackages.get(i).getPackageName().toLowerCase().contains(query.toLowerCase())) {
                    mListPackagesAdapter.add(mListFullPackages.get(i));
                }
            }
        }

        mAdapter.notifyDataSetChanged();
        mTvCount.setText("Total: " + (mListPackagesAdapter.size() - 1));
    }

    /**
     * Starts the copy first and only then shows the dialog with the folder path, so the dialog
     * does not wait for any result from copyFileToSdcard.
     */
    public void selectPackage(final AppInfo appInfo) {
        mShellExecuter.copyFileToSdcard(appInfo);

        // The folder is GetApkFile at the root of external storage; the share button below
        // rebuilds the full name as App_<package>.apk, so that name has to match what
        // copyFileToSdcard writes.
        final String pathFolder = new File(Environment.getExternalStorageDirectory(),
                "GetApkFile").getAbsolutePath();

        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        builder.setMessage("Apk file is saved to:\n" + pathFolder)
                .setPositiveButton(mContext.getResources().getString(R.string.share),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                File file = new File(pathFolder + "/App_" + appInfo.getPackageName() + ".apk");
                                // The authority passed is this app's package name, so a
                                // FileProvider must be declared in the manifest under that
                                // authority with a path that covers the GetApkFile folder, or
                                // getUriForFile throws.
                                Uri apkURI = FileProvider.getUriForFile(mContext,
                                        mContext.getPackageName(),
                                        file);

                                Intent shareIntent = new Intent();
                                shareIntent.setAction(Intent.ACTION_SEND);
                                shareIntent.putExtra(Intent.EXTRA_STREAM, apkURI);
                                shareIntent.setType("text/plain");
                                startActivity(Intent.createChooser(shareIntent, "Share file via:"));
                                dialog.dismiss();
                            }
                        })
                .setNegativeButton(mContext.getResources().getString(R.string.close),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        })
                .show();
    }

    /**
     * Set by the first back press and cleared 2000 ms later; a second press inside that window
     * performs the normal back action.
     */
    boolean doubleBackToExitPressedOnce = false;

    @Override
    public void onBackPressed() {
        if (doubleBackToExitPressedOnce) {
            super.onBackPressed();
            return;
        }

        doubleBackToExitPressedOnce = true;
        Toast.makeText(this, "Please click BACK again to exit", Toast.LENGTH_SHORT).show();

        // The Handler is created on the UI thread here, so the reset runs on the same thread that
        // reads the flag.
        new Handler().postDelayed(new Runnable() {

            @Override
            public void run() {
                doubleBackToExitPressedOnce = false;
            }
        }, 2000);
    }

    /**
     * Dialog
     */
    private Dialog createExtractSuccesDialog(final String message, final String nameFile) {

        // Builds a custom dialog but does not show it: message is the folder, shown in the text
        // and joined with nameFile by "/" to make the file to share. Any exception during setup
        // makes the method return null, so a caller has to check before calling show().
        try {
            Resources res = mContext.getResources();
            final Dialog dialog = new Dialog(mContext);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(R.layout.common_dialog);

            TextView tvDialogTitle = dialog.findViewById(R.id.tvDialogTitle);
            tvDialogTitle.setText(res.getString(R.string.app_name));
            // With cancel turned off, back presses and outside touches do nothing, and only the
            // two buttons close it.
            dialog.setCancelable(false);

            TextView tvDialogContent = dialog.findViewById(R.id.tvDialogContent);
            tvDialogContent.setText("Apk file is saved to:\n" + message);

            TextView tvLeftButton = dialog.findViewById(R.id.btnLeft);
            tvLeftButton.setText(res.getString(R.string.close));

            TextView tvRightButton = dialog.findViewById(R.id.btnRight);
            tvRightButton.setText(res.getString(R.string.share));

            tvLeftButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    dialog.dismiss();
                }
            });

            tvRightButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // For example, a message of ".../GetApkFile" and a nameFile of
                    // "App_com.example.notes.apk" give ".../GetApkFile/App_com.example.notes.apk".
                    File file = new File(message + "/" + nameFile);
                    // The same package-name authority as in selectPackage, so both share paths
                    // rely on one FileProvider declaration.
                    Uri apkURI = FileProvider.getUriForFile(mContext,
                            mContext.getPackageName(),
                            file);

                    Intent shareIntent = new Intent();
                    shareIntent.setAction(Intent.ACTION_SEND);
                    shareIntent.putExtra(Intent.EXTRA_STREAM, apkURI);
                    shareIntent.setType("text/plain");
                    startActivity(Intent.createChooser(shareIntent, "Share file via:"));
                    dialog.dismiss();
                }
            });

            return dialog;

        } catch (Exception e) {
            return null;
        }
    }
}
