package com.appquanta.wkbase;

import android.app.Application;

import com.ixlara.book.d.AppConfig;
import com.ixlara.book.utils.AppInfo;

import org.json.JSONObject;

import java.io.InputStream;
import java.util.Scanner;

/**
 * The application: holds the app's JSON config, read once from the assets.
 */
public class WkFramework extends Application {
    static String confFile = "app_config.json";
    private JSONObject appJsonConf;
    private boolean confRead = false;

    @Override
    public void onCreate() {
        super.onCreate();
        AppInfo.init(this);
    }

    /**
     * Null when the config file is missing or not JSON.
     */
    public JSONObject getAppJsonConf() {
        // The file is read at most once. The flag is set before the attempt, so a failed read is
        // not retried and stays null.
        if (!confRead) {
            confRead = true;
            try (InputStream in = getAssets().open(confFile)) {
                // The "\A" delimiter makes the whole file one token. An empty file throws, and
                // that is caught as a failed read.
                appJsonConf = new JSONObject(new Scanner(in, "UTF-8").useDelimiter("\\A").next());
                // The default store URL is replaced only when the config has the key.
                AppConfig.storeUrl = appJsonConf.optString("storeUrl", AppConfig.storeUrl);
            } catch (Exception e) {
                appJsonConf = null;
            }
        }
        return appJsonConf;
    }
}
