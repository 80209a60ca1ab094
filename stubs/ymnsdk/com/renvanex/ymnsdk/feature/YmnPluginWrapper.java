/*
 * Stand-in for the host app's plug-in SDK (YmnSdk), which is not served: only what
 * WXShareInterface calls, so that the plug-in builds and runs without the host.
 */
package com.renvanex.ymnsdk.feature;

import android.content.Context;

import com.renvanex.ymnsdk.util.Logger;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

public abstract class YmnPluginWrapper {

    /** The log tag under which sendResult hands results on, in place of the host. */
    public static final String RESULT_TAG = "YmnSdkResult";

    private Context context;

    public void onInit(Context context) {
        this.context = context;
    }

    public void onContextChanged(Context context) {
        this.context = context;
    }

    public Context getContext() {
        return context;
    }

    /** Reads the host app's plug-in settings: key=value lines of ymnsdk.properties in its assets. */
    public String getPropertie(String key) {
        Properties properties = new Properties();
        try (InputStream in = context.getAssets().open("ymnsdk.properties")) {
            properties.load(in);
        } catch (IOException e) {
            Logger.e("YmnPluginWrapper", "ymnsdk.properties: " + e);
        }
        return properties.getProperty(key);
    }

    /** Hands a result to the host; with no host SDK here, it is logged under RESULT_TAG. */
    public void sendResult(int code, String result, String functionName) {
        Logger.d(RESULT_TAG, "code=" + code + " result=" + result + " function=" + functionName);
    }

    public abstract String getPluginId();

    public abstract String getPluginName();

    public abstract int getPluginVersion();

    public abstract String getSdkVersion();
}
