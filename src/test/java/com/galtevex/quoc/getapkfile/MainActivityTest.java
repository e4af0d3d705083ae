/*
 * Robolectric tests of MainActivity through its real UI: the permission request, the progress
 * dialog, loading, sorting and filtering the app list, the exit on a second back press, the rate
 * dialog, and saving and sharing an APK. setUp swaps the AsyncTask executor for a queue, so
 * background work runs only when a test drains it with runBackground. Helpers measure and lay out
 * the RecyclerView so that rows exist as views before a test reads or clicks them. Tests check
 * visible text, dialogs, toasts, files and started intents, never MainActivity's fields.
 */
package com.galtevex.quoc.getapkfile;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Executor;

/**
 * Drives MainActivity as the phone would. Each app is installed both in Robolectric's package
 * manager and as a folder with a base.apk under PM_APPS, where stubs/pm finds it.
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Read when the class loads; if PM_APPS is unset, new File gets null and throws, so every test
     * fails at class initialization.
     */
    private static final File PM_APPS = new File(System.getenv("PM_APPS"));

    /**
     * FIFO of AsyncTask runnables, filled by the executor set in setUp and drained in order by
     * runBackground.
     */
    private final List<Runnable> mBackground = new ArrayList<>();
    private Application mApplication;

    @Before
    public void setUp() throws IOException {
        mApplication = RuntimeEnvironment.getApplication();
        // Background work waits here until runBackground, so a test sees the progress dialog.
        ShadowPausedAsyncTask.overrideExecutor(new Executor() {
            @Override
            public void execute(Runnable command) {
                mBackground.add(command);
            }
        });
        // Removes apps left by an earlier test, including base.apk files a test rewrote or
        // deleted, so each test starts with exactly these three.
        deleteAll(PM_APPS);
        // Listed by pm in folder order: android.sys, com.example.apple, com.zoo.
        installApp("com.zoo", "Zoo", 0);
        installApp("com.example.apple", "apple", 0);
        // FLAG_SYSTEM is what keeps Settings out of the default list; the other two are user apps.
        installApp("android.sys", "Settings", ApplicationInfo.FLAG_SYSTEM);
    }

    @Test
    public void startShowsProgressThenLoadsList() {
        shadowOf(mApplication).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Started as the launcher starts it, from the package's launch intent.
        Intent launch = mApplication.getPackageManager().getLaunchIntentForPackage(mApplication.getPackageName());
        // Confirms the manifest's launcher entry points at MainActivity.
        assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, launch).setup().get();

        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress instanceof ProgressDialog);
        assertTrue(progress.isShowing());

        // The list the RecyclerView is bound to changes only on the UI thread, in onPostExecute.
        RecyclerView list = activity.findViewById(R.id.list_packages);
        // Running the background task without idling the main looper leaves its onPostExecute
        // unrun, so the adapter still counts 0 rows, not even the placeholder.
        mBackground.remove(0).run();
        assertEquals(0, list.getAdapter().getItemCount());
        // Idling the main looper runs onPostExecute, which dismisses the dialog and fills the
        // list.
        runBackground();
        assertFalse(progress.isShowing());
        // 2 and not 3, because the system app is hidden by default.
        assertEquals("Total: 2", total(activity));
    }

    @Test
    public void permissionRefusalFinishesAndGrantLoads() {
        // Nothing is granted here, so setup ends with the permission request, which the test
        // answers by hand.
        MainActivity refused = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowActivity.PermissionsRequest request = shadowOf(refused).getLastRequestedPermission();
        assertEquals(1, request.requestCode);
        assertArrayEquals(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, request.requestedPermissions);
        refused.onRequestPermissionsResult(1, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_DENIED});
        assertTrue(refused.isFinishing());

        // This activity also lacks the grant in Robolectric; it loads only because the result it
        // receives says granted.
        MainActivity granted = Robolectric.buildActivity(MainActivity.class).setup().get();
        granted.onRequestPermissionsResult(1, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED});
        runBackground();
        assertFalse(granted.isFinishing());
        assertEquals("Total: 2", total(granted));
    }

    @Test
    public void backTwiceWithinTwoSecondsExits() {
        MainActivity activity = start();

        activity.onBackPressed();
        assertEquals("Please click BACK again to exit", ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
        // Idling exactly 2000 ms puts the next press outside the window, so it shows a second
        // toast instead of exiting.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
        activity.onBackPressed();
        assertEquals(2, ShadowToast.shownToastCount());
        assertFalse(activity.isFinishing());

        // No time has passed since the last press, so this one falls inside the window and
        // finishes the activity.
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void listShowsUserAppsSortedByLabel() {
        MainActivity activity = start();

        // pm lists apple before Zoo, so this order comes from sorting labels by character code:
        // uppercase Z (90) comes before lowercase a (97).
        assertEquals(Arrays.asList("com.zoo", "com.example.apple"), shownPackages(activity));
        assertEquals("Total: 2", total(activity));
    }

    @Test
    public void systemAppsCheckboxSwitchesListAndRefiltersQuery() {
        MainActivity activity = start();
        CheckBox checkSysApp = activity.findViewById(R.id.check_sys_app);

        checkSysApp.setChecked(true);
        // With system apps shown, the order is pm's folder order; sorted by label, Settings, Zoo,
        // apple would come out instead.
        assertEquals(Arrays.asList("android.sys", "com.example.apple", "com.zoo"), shownPackages(activity));
        assertEquals("Total: 3", total(activity));
        checkSysApp.setChecked(false);
        assertEquals(Arrays.asList("com.zoo", "com.example.apple"), shownPackages(activity));

        // sett matches only Settings, a system app, so while system apps are hidden nothing
        // matches; checking the box then applies the same query to the full list.
        searchView(activity).setQuery("sett", false);
        assertEquals("Total: 0", total(activity));
        checkSysApp.setChecked(true);
        assertEquals(Arrays.asList("android.sys"), shownPackages(activity));
    }

    @Test
    public void searchFiltersByNameOrPackageIgnoringCase() {
        MainActivity activity = start();
        SearchView searchView = searchView(activity);

        // Uppercase queries still match the lowercase names, so matching ignores case; EXAMPLE can
        // only match a package name, since apple's label lacks it.
        searchView.setQuery("ZOO", false);
        assertEquals(Arrays.asList("com.zoo"), shownPackages(activity));
        searchView.setQuery("EXAMPLE", true);
        assertEquals(Arrays.asList("com.example.apple"), shownPackages(activity));
        searchView.setQuery("xyz", false);
        assertEquals("Total: 0", total(activity));
        // The placeholder row remains, so the adapter counts 1 while the total reads 0.
        assertEquals(1, ((RecyclerView) activity.findViewById(R.id.list_packages)).getAdapter().getItemCount());
    }

    @Test
    public void rateOpensStoreOrSharesItsUrl() {
        MainActivity activity = start();
        String url = "http://play.google.com/store/apps/details?id=com.galtevex.quoc.getapkfile";

        shadowOf(activity).clickMenuItem(R.id.action_rate);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Is this app useful?", shadowOf(dialog).getMessage().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs work the click posted before the started intents are read.
        shadowOf(Looper.getMainLooper()).idle();
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(Uri.parse(url), view.getData());

        shadowOf(activity).clickMenuItem(R.id.action_rate);
        // The negative button shares the store link instead of opening it.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals("Share app via:", chooser.getStringExtra(Intent.EXTRA_TITLE));
        // The chooser carries the real ACTION_SEND intent in EXTRA_INTENT.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals(url, send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void tappingAppSavesApkAndSharesIt() throws IOException {
        MainActivity activity = start();
        File folder = new File(Environment.getExternalStorageDirectory(), "GetApkFile");

        // Row 1 is Zoo, first in label order; the file is read right after the click with no
        // runBackground, so the copy happens within the click itself.
        row(activity, 1).performClick();
        File saved = new File(folder, "App_com.zoo.apk");
        assertArrayEquals(Files.readAllBytes(new File(PM_APPS, "com.zoo/base.apk").toPath()),
                Files.readAllBytes(saved.toPath()));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Apk file is saved to:\n" + folder.getAbsolutePath(), shadowOf(dialog).getMessage().toString());

        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals("Share file via:", chooser.getStringExtra(Intent.EXTRA_TITLE));
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        // The APK is shared as a content URI under the app's authority and an apk path, not as a
        // file path.
        assertEquals(Uri.parse("content://com.galtevex.quoc.getapkfile/apk/App_com.zoo.apk"),
                send.getParcelableExtra(Intent.EXTRA_STREAM));
        assertFalse(dialog.isShowing());

        row(activity, 1).performClick();
        dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialog.isShowing());
    }

    @Test
    public void savingAgainReplacesCopyAndAppWithoutApkIsSkipped() throws IOException {
        MainActivity activity = start();
        File folder = new File(Environment.getExternalStorageDirectory(), "GetApkFile");

        row(activity, 1).performClick();
        // Rewriting base.apk between taps shows that the second save overwrites the first copy.
        writeApk("com.zoo", "a newer build");
        row(activity, 1).performClick();
        assertEquals("a newer build", new String(Files.readAllBytes(new File(folder, "App_com.zoo.apk").toPath())));

        new File(PM_APPS, "com.example.apple/base.apk").delete();
        // Row 2 is apple, whose base.apk was just deleted, so there is nothing to copy.
        row(activity, 2).performClick();
        assertFalse(new File(folder, "App_com.example.apple.apk").exists());
        // The saved dialog still shows even though no file was written.
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
    }

    private MainActivity start() {
        // Granting before setup lets onCreate skip the request and start loading; runBackground
        // then completes the load so the rows are ready.
        shadowOf(mApplication).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        runBackground();
        return activity;
    }

    private void runBackground() {
        // Runs the queued tasks in the order they were submitted, then idles the main looper so
        // their onPostExecute and anything they posted run.
        while (!mBackground.isEmpty()) {
            mBackground.remove(0).run();
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void installApp(String packageName, String label, int flags) throws IOException {
        PackageInfo packageInfo = new PackageInfo();
        packageInfo.packageName = packageName;
        packageInfo.applicationInfo = new ApplicationInfo();
        packageInfo.applicationInfo.packageName = packageName;
        // nonLocalizedLabel gives the app a label without a string resource; the list shows it and
        // sorts by it.
        packageInfo.applicationInfo.nonLocalizedLabel = label;
        packageInfo.applicationInfo.flags = flags;
        shadowOf(mApplication.getPackageManager()).installPackage(packageInfo);
        writeApk(packageName, "apk of " + packageName);
    }

    private void writeApk(String packageName, String content) throws IOException {
        File folder = new File(PM_APPS, packageName);
        folder.mkdirs();
        try (OutputStream out = new FileOutputStream(new File(folder, "base.apk"))) {
            out.write(content.getBytes());
        }
    }

    /**
     * Depth-first, because File.delete fails on a directory that is not empty; PM_APPS itself is
     * deleted too, and mkdirs in writeApk recreates it.
     */
    private static void deleteAll(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteAll(child);
            }
        }
        file.delete();
    }

    private static String total(MainActivity activity) {
        return ((TextView) activity.findViewById(R.id.total_count)).getText().toString();
    }

    private static SearchView searchView(MainActivity activity) {
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        return (SearchView) toolbar.getMenu().findItem(R.id.action_search).getActionView();
    }

    /** The row at the adapter position, laid out as the list shows it. */
    private static View row(MainActivity activity, int position) {
        RecyclerView list = activity.findViewById(R.id.list_packages);
        // RecyclerView creates row views only during layout, so without this fixed 480 by 2000 px
        // pass, findViewHolderForAdapterPosition gives null; a row laid out beyond 2000 px would
        // also give null.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 2000);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /** The package names the rows show, without the placeholder row. */
    private static List<String> shownPackages(MainActivity activity) {
        RecyclerView list = activity.findViewById(R.id.list_packages);
        List<String> packages = new ArrayList<>();
        // Starts at 1 to skip the ad row; each row call lays the list out again at the same size.
        for (int i = 1; i < list.getAdapter().getItemCount(); i++) {
            TextView packageName = row(activity, i).findViewById(R.id.tv_package_name);
            packages.add(packageName.getText().toString());
        }
        return packages;
    }
}
