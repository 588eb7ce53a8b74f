/*
 * Application class that exposes static helpers to the game engine: the downloads location, the
 * installed version code, an update check by version and launching the package installer for a
 * downloaded update file. The helpers that need a context take it from
 * Cocos2dxActivity.getContext() rather than from this class.
 */
package com.pelvidor.release;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.util.Log;

import androidx.core.content.FileProvider;

import java.io.File;

import org.cocos2dx.lib.Cocos2dxActivity;

public class jxApplication extends Application {
    @Override
    public void onTrimMemory(int level) {
        Log.d("memory", ">>app onTrimMemory: " + level);
        super.onTrimMemory(level);
    }

    public static String getDownloadFolder() {
        // On Q and later only the relative folder name is returned; before that it is an absolute
        // path under external storage.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q ? Environment.DIRECTORY_DOWNLOADS : Environment.getExternalStorageDirectory() + "/" + Environment.DIRECTORY_DOWNLOADS;
    }

    public static int getVersion() {
        int v = 0;
        try {
            // Reports 0 if the package lookup fails for any reason.
            v = Cocos2dxActivity.getContext().getPackageManager().getPackageInfo(Cocos2dxActivity.getContext().getPackageName(), 0).versionCode;
        } catch (Exception e) {
            // do nothing
        }
        return v;
    }

    public static String checkForUpdate(int version) {

        // Returns the downloads location when the given version is above 32, otherwise null.
        return version > 32 ? getDownloadFolder() : null;
    }

    private static Uri getUriFromFile(Context context, String file) {

        // Below N a plain file URI is used; from N on, a content URI from the FileProvider with
        // authority "<package>.provider" is used instead.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            return Uri.fromFile(new File(file));
        } else {
            return FileProvider.getUriForFile(context, context.getApplicationContext()
                    .getPackageName() + ".provider", new File(file));
        }
    }

    public static boolean startInstallUpdate(String file) {
        try {
            Log.d("path", file);
            Context ctx = Cocos2dxActivity.getContext();
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setDataAndType(getUriFromFile(ctx, file), "application/vnd.android.package-archive");
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // Grants read access so the installer can open the content URI; returns false if any
            // step throws.
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            ctx.startActivity(intent);
            return true;
        } catch (Exception e) {
            return false;
        }
    }
}
