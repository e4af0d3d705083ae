/*
 * Wraps the pm shell command: executeCommand runs it through ProcessBuilder and returns its output
 * lines, and the public methods read those lines. copyFileToSdcard asks pm for an app's APK path,
 * strips the package: prefix and streams that file into a GetApkFile folder on external storage.
 * Failures are logged and swallowed, so callers get an empty or partial list, or no file, and
 * never an exception.
 */
package com.galtevex.quoc.getapkfile.core;

import android.os.Environment;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Runs the phone's package manager command, pm, and copies APK files out of the app folders.
 */
public class ShellExecuter {

    private static final String PACKAGE_PREFIX = "package:";

    /**
     * The lines of "pm list packages" as they come, e.g. "package:com.example.app".
     */
    public List<String> getListPackages() {
        return executeCommand("pm", "list", "packages");
    }

    /**
     * Copies the app's APK, found with "pm path", to GetApkFile/App_<package>.apk on external
     * storage, replacing an earlier copy. Nothing is copied when pm knows no path.
     */
    public void copyFileToSdcard(AppInfo appInfo) {
        List<String> paths = executeCommand("pm", "path", appInfo.getPackageName());
        // An empty list also comes back when pm cannot be started; when pm prints several path
        // lines, only the first is copied.
        if (paths.isEmpty() || !paths.get(0).startsWith(PACKAGE_PREFIX)) {
            return;
        }
        // For example "package:/data/app/x/base.apk" becomes "/data/app/x/base.apk".
        File source = new File(paths.get(0).substring(PACKAGE_PREFIX.length()));
        File folder = new File(Environment.getExternalStorageDirectory(), "GetApkFile");
        // The result is not checked: if the folder cannot be made, opening the target below fails
        // and is logged.
        folder.mkdirs();
        File target = new File(folder, "App_" + appInfo.getPackageName() + ".apk");
        try (InputStream in = new FileInputStream(source);
             OutputStream out = new FileOutputStream(target)) {
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
        } catch (IOException e) {
            Log.e("ShellExecuter", "Cannot copy " + source + ": " + e.getMessage());
        }
    }

    private List<String> executeCommand(String... command) {
        List<String> lines = new ArrayList<>();
        try {
            // Merging stderr into stdout lets pm's error text come back as ordinary lines, and
            // draining one stream to its end keeps the process from blocking on a full pipe.
            Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
            BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
            String line;
            while ((line = reader.readLine()) != null) {
                lines.add(line);
            }
            // The exit code is ignored, so a failing pm still yields whatever it printed.
            process.waitFor();
        } catch (IOException | InterruptedException e) {
            // Lines read before the failure are still returned.
            Log.e("ShellExecuter", "Cannot run " + command[0] + ": " + e.getMessage());
        }
        return lines;
    }
}
