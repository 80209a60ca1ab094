/*
 * Stand-in for the WeChat app on the phone, for Robolectric: installs package com.tencent.mm with
 * WeChat's signature (read from the Open SDK by reflection) and a given Open SDK level, and reads
 * back what the SDK sent to it.
 */
package com.renvanex.share.weChat;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.os.Bundle;
import android.os.Looper;

import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;

import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;

public final class WeChatApp {

    private WeChatApp() {
    }

    /** Installs WeChat, reporting openSdkVersion as its com.tencent.mm.BuildInfo.OPEN_SDK_VERSION. */
    public static void install(int openSdkVersion) throws ReflectiveOperationException {
        Field signature = Class.forName("com.tencent.mm.opensdk.openapi.WXApiImplComm")
                .getDeclaredField("WX_APP_SIGNATURE");
        signature.setAccessible(true);
        PackageInfo info = new PackageInfo();
        info.packageName = "com.tencent.mm";
        info.signatures = new Signature[]{new Signature((String) signature.get(null))};
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = info.packageName;
        info.applicationInfo.metaData = new Bundle();
        info.applicationInfo.metaData.putInt("com.tencent.mm.BuildInfo.OPEN_SDK_VERSION", openSdkVersion);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
    }

    /**
     * The request that the SDK sent to WeChat, from the extras of the next started activity,
     * waiting up to waitMillis for shares that download first; null when nothing was sent.
     */
    public static SendMessageToWX.Req received(long waitMillis) throws InterruptedException {
        long end = System.currentTimeMillis() + waitMillis;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            if (intent != null) {
                return new SendMessageToWX.Req(intent.getExtras());
            }
            if (System.currentTimeMillis() >= end) {
                return null;
            }
            Thread.sleep(20);
        }
    }
}
