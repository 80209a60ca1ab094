/*
 * Runs the plug-in the way a host would and prints what happens. It installs WeChat unless
 * wx.absent is set, prints the plug-in's identity and @YPlugin settings, and calls onInit with the
 * Robolectric application. It then reflectively invokes each public method whose @YFunction name
 * and parameter count match wx.call, passing the string arguments. Finally it waits for the
 * request the SDK sent to WeChat, optionally feeds a reply through notifyResult, and prints the
 * request and every result logged under RESULT_TAG. The reply must come after the call, so that
 * the result is reported under the called function's name.
 */
package com.renvanex.share.weChat;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.renvanex.ymnsdk.feature.YmnPluginWrapper;
import com.renvanex.ymnsdk.feature.protocol.YFunction;
import com.renvanex.ymnsdk.feature.protocol.YPlugin;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXImageObject;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXMusicObject;
import com.tencent.mm.opensdk.modelmsg.WXTextObject;
import com.tencent.mm.opensdk.modelmsg.WXVideoObject;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Method;
import java.util.Arrays;

/**
 * Plays the host app: loads the plug-in as YmnSdk does and calls one function by its
 * {@code @YFunction} name. System properties: wx.call ("name|arg|arg..."), wx.absent=true for a
 * phone without WeChat, wx.reply ("code|text") for WeChat's answer passed to notifyResult.
 */
@RunWith(RobolectricTestRunner.class)
public class ShareExample {

    @Test
    public void run() throws Exception {
        // Boolean.getBoolean is true only when wx.absent equals "true" ignoring case; any other
        // value or no property installs WeChat.
        if (!Boolean.getBoolean("wx.absent")) {
            WeChatApp.install(0x28000000);
        }
        WXShareInterface plugin = new WXShareInterface();
        YPlugin yPlugin = WXShareInterface.class.getAnnotation(YPlugin.class);
        System.out.println("plug-in id=" + plugin.getPluginId() + " name=" + plugin.getPluginName()
                + " version=" + plugin.getPluginVersion() + " sdk=" + plugin.getSdkVersion()
                + " entrance=" + yPlugin.entrance() + " strategy=" + yPlugin.strategy());
        plugin.onInit(RuntimeEnvironment.getApplication());

        // Limit -1 keeps trailing empty strings, so "wx_share_text|hello|" still gives two
        // arguments, the second empty; the default gives name wx_share_text and arguments "hello"
        // and "0".
        String[] call = System.getProperty("wx.call", "wx_share_text|hello|0").split("\\|", -1);
        // The arguments are all Strings and are passed to invoke as its argument array, so only
        // functions whose parameters are all String can be called without invoke throwing.
        Object[] args = Arrays.copyOfRange(call, 1, call.length);
        // getMethods also returns inherited public methods, which the annotation check filters
        // out; when nothing matches, no call is made and the run prints that WeChat received
        // nothing.
        for (Method method : WXShareInterface.class.getMethods()) {
            YFunction function = method.getAnnotation(YFunction.class);
            if (function != null && function.name().equals(call[0])
                    && method.getParameterCount() == args.length) {
                method.invoke(plugin, args);
            }
        }
        // Waits up to five seconds because shares with a URL path download before they send.
        SendMessageToWX.Req req = WeChatApp.received(5000);
        String reply = System.getProperty("wx.reply");
        if (reply != null) {
            // Limit 2 lets the text itself contain '|', e.g. "0|ok" gives code 0 and text "ok"; a
            // reply with no '|' leaves no parts[1], and indexing it throws.
            String[] parts = reply.split("\\|", 2);
            WXShareInterface.notifyResult(Integer.parseInt(parts[0]), parts[1]);
        }

        System.out.println(req == null ? "WeChat received nothing" : "WeChat received " + describe(req));
        // sendResult logs each result under RESULT_TAG, so these lines are what the host would
        // have been handed.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(YmnPluginWrapper.RESULT_TAG)) {
            System.out.println("host got " + item.msg);
        }
    }

    /**
     * Builds one line from the request; text and mediaUrl are filled only for their own media
     * types and print null otherwise.
     */
    private static String describe(SendMessageToWX.Req req) {
        WXMediaMessage msg = req.message;
        WXMediaMessage.IMediaObject media = msg.mediaObject;
        String text = media instanceof WXTextObject ? ((WXTextObject) media).text : null;
        String url = media instanceof WXMusicObject ? ((WXMusicObject) media).musicUrl
                : media instanceof WXVideoObject ? ((WXVideoObject) media).videoUrl
                : media instanceof WXWebpageObject ? ((WXWebpageObject) media).webpageUrl : null;
        String image = "none";
        if (media instanceof WXImageObject) {
            byte[] data = ((WXImageObject) media).imageData;
            Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
            // The image is reported only by its decoded size, e.g. "96x64", not by its bytes.
            image = bitmap.getWidth() + "x" + bitmap.getHeight();
        }
        return media.getClass().getSimpleName() + " scene=" + req.scene + " title=" + msg.title
                + " description=" + msg.description + " text=" + text + " mediaUrl=" + url
                + " image=" + image + " thumbnail=" + (msg.thumbData == null ? 0 : msg.thumbData.length)
                + " bytes";
    }
}
