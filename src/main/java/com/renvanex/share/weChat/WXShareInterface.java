/*
 * Exposes WeChat sharing of text, images, music, video and web pages as plugin functions. onInit
 * builds and registers the IWXAPI client from the wx_Share_appId property and records whether the
 * installed WeChat supports timeline sharing; it must run first, because every public share entry
 * calls api.isWXAppInstalled(). Each entry stores its function name in the static methodName,
 * answers code 802 when WeChat is missing, parses its string arguments and hands off to a private
 * overload that builds a WXMediaMessage, chooses the scene and calls sendReq. Image and web-page
 * shares whose image path contains "http" first download the bitmap on a new thread through
 * returnBitMap and finish from its callback on that thread, while all other image loads, including
 * http thumbnails for music and video, run synchronously on the calling thread. notifyResult
 * reports back through the most recently constructed instance under the name of the last share
 * called.
 */
package com.renvanex.share.weChat;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.util.Log;

import com.renvanex.ymnsdk.feature.YmnPluginWrapper;
import com.renvanex.ymnsdk.feature.protocol.YFunction;
import com.renvanex.ymnsdk.feature.protocol.YPlugin;
import com.renvanex.ymnsdk.util.Logger;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXImageObject;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXMusicObject;
import com.tencent.mm.opensdk.modelmsg.WXTextObject;
import com.tencent.mm.opensdk.modelmsg.WXVideoObject;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * The static fields below are shared by every instance, so the last constructed object and the
 * last share function called decide where and under which name notifyResult reports.
 */
@YPlugin(entrance = YPlugin.Entrance.ACTIVITY, strategy = YPlugin.Policy.FORCE)
public class WXShareInterface extends YmnPluginWrapper {

    /**
     * Compared with getWXAppSupportAPI() in onInit; this hex value is the 553779201 named in the
     * fallback comments below.
     */
    private final static int TIMELINE_SUPPORTED_VERSION = 0x21020001;
    private IWXAPI api;
    /**
     * Static and only ever set to true in the shown code, so once any onInit sees a new enough
     * WeChat, later instances keep timeline sharing on.
     */
    private static boolean isSupportTimeLine = false;

    String myurl, mytitle, mydes, myWidth, myHeight, myShareFlag;

    public static final String WX_FUNCTION_SHARE_TEXT = "wx_share_text";
    public static final String WX_FUNCTION_SHARE_IMAGE = "wx_share_image";
    public static final String WX_FUNCTION_SHARE_MUSIC = "wx_share_music";
    public static final String WX_FUNCTION_SHARE_VIDEO = "wx_share_video";
    public static final String WX_FUNCTION_SHARE_WEBPAGE = "wx_share_webpage";
    /**
     * Values the shareFlag string must parse to; any other number makes the private overloads log
     * and return without sending anything or reporting a result.
     */
    public static final int WX_FLAG_SHARE_SESSION = 0;
    public static final int WX_FLAG_SHARE_TIMELINE = 1;
    public static final int WX_FLAG_SHARE_FAVORITE = 2;

    /**
     * Overwritten by each public share call, so if two shares overlap, a later notifyResult
     * carries the name of the newer one.
     */
    private static String methodName = "";
    /**
     * Set by the constructor; notifyResult relies on it being non-null.
     */
    private static WXShareInterface instance;

    public WXShareInterface() {
        // Publishes this object for the static notifyResult; constructing a second instance
        // redirects results to it.
        instance = this;
    }

    /**
     * Routes a result code and text through sendResult on the stored instance, tagged with the
     * current methodName; before any instance exists it only logs an error.
     */
    public static void notifyResult(int code, String result) {
        if (instance != null) {
            instance.sendResult(code, result, methodName);
        } else {
            Logger.e("WXShareInterface is null");
        }
    }

    @Override
    public void onInit(Context context) {
        super.onInit(context);
        Logger.d("WXShareInterface", "WXShareInterface init first");

        // 通过WXAPIFactory工厂，获取IWXAPI的实例
        String appId = getPropertie("wx_Share_appId");
        //微信注册的appId
        api = WXAPIFactory.createWXAPI(context, appId, true);
        // Registration uses the same appId the client was created with, so both must come from the
        // one property read above.
        api.registerApp(appId);
        int wxSdkVersion = api.getWXAppSupportAPI();
        // For example, a client reporting 553779201 or more enables WXSceneTimeline; anything
        // lower leaves timeline requests falling back to the chat session scene.
        if (wxSdkVersion >= TIMELINE_SUPPORTED_VERSION) {
            isSupportTimeLine = true;
        }
    }

    @Override
    public void onContextChanged(Context context) {
        super.onContextChanged(context);
    }

    @YFunction(name = WX_FUNCTION_SHARE_TEXT)
    public void wxShareText(String mytext, String shareFlag) {
        Logger.e("WXShareInterface", "WXShareInterface init");
        methodName = WX_FUNCTION_SHARE_TEXT;
        // The installed check is the only path in these entries that reports a result directly;
        // invalid flags and load failures only log.
        if (!api.isWXAppInstalled()) {
            sendResult(802, "微信未安装！", methodName);
            return;
        }
        // parseInt throws NumberFormatException on a non-numeric flag such as "" or "one", and
        // that exception reaches the caller; "0", "1" and "2" select session, timeline and
        // favorites.
        wxShareText(mytext, Integer.parseInt(shareFlag));
    }

    /**
     * 分享本机文字
     *
     * @param mytext
     * @param shareFlag
     */
    private void wxShareText(String mytext, int shareFlag) {
        // 初始化一个WXTextObject对象
        WXTextObject textObj = new WXTextObject();
        textObj.text = mytext;
        // 用WXTextObject对象初始化一个WXMediaMessage对象
        WXMediaMessage msg = new WXMediaMessage();
        // The text is set both as the text object's content and as the message description.
        msg.mediaObject = textObj;
        msg.description = mytext;
        // 构造一个Req
        SendMessageToWX.Req req = new SendMessageToWX.Req();
        // The id is "text" followed by the current millisecond count, built by buildTransaction.
        req.transaction = buildTransaction("text"); // transaction字段用于唯一标识一个请求
        req.message = msg;
        // Scene mapping shared by every private overload: 0 is a chat session, 1 is the timeline
        // when supported and otherwise a chat session, 2 is favorites, and any other value returns
        // before sendReq.
        switch (shareFlag) {
            case WX_FLAG_SHARE_SESSION:
                req.scene = SendMessageToWX.Req.WXSceneSession;
                break;
            case WX_FLAG_SHARE_TIMELINE:
                if (isSupportTimeLine) {
                    req.scene = SendMessageToWX.Req.WXSceneTimeline;
                } else {
                    //api版本在553779201以下,不支持分享到朋友圈,所以设置为分享到好友
                    req.scene = SendMessageToWX.Req.WXSceneSession;
                }
                break;
            case WX_FLAG_SHARE_FAVORITE:
                req.scene = SendMessageToWX.Req.WXSceneFavorite;
                break;
            default:
                Log.e("WXShareInterface", "ShareFlag is Required!!!");
                return;
        }
        //调用api接口发送数据到微信
        if (api == null) {
            Log.e("WXShareInterface", "api is NUll!!!");
        }
        api.sendReq(req);
    }

    @YFunction(name = WX_FUNCTION_SHARE_IMAGE)
    public void wxShareImage(String url, String shareFlag, String width, String height) {
        // Set before the installed check so that the 802 result is already tagged with this
        // function's name.
        methodName = WX_FUNCTION_SHARE_IMAGE;
        if (!api.isWXAppInstalled()) {
            sendResult(802, "微信未安装！", methodName);
            return;
        }
        //判断url为网络路径还是本地路径
        if (url.contains("http")) {
            // These fields keep the arguments of the last call. The download callback uses this
            // call's own arguments, so a second share made before the image has arrived does not
            // change what the first one sends.
            this.myShareFlag = shareFlag;
            this.myHeight = height;
            this.myWidth = width;
            //异步去获取bitmap
            returnBitMap(url, new downCallBack() {
                @Override
                public void onCall(Bitmap bitmap) {
                    // The dimension and flag strings are parsed only when the download finishes,
                    // on the download thread.
                    wxShareImage(bitmap, Integer.parseInt(shareFlag), Integer.parseInt(width), Integer.parseInt(height));
                }
            });
        } else {
            wxShareImage(url, Integer.parseInt(shareFlag), Integer.parseInt(width), Integer.parseInt(height));
        }
    }

    /**
     * 分享本机图片,  网络路径图片
     *
     * @param bitmap
     * @param shareFlag
     * @param width
     * @param height
     */
    private void wxShareImage(Bitmap bitmap, int shareFlag, int width, int height) {
        // The download could not be decoded: there is no image to send.
        if (bitmap == null) {
            // Returning here sends nothing and reports no result, so the caller gets no signal for
            // an undecodable image.
            return;
        }
        // 初始化一个WXImageObject对象
        WXImageObject imgObj;
        // A zero in either dimension keeps the source size; otherwise the image is scaled to
        // exactly width by height, so a 300x200 image with "100" and "100" becomes a distorted
        // 100x100.
        if (width == 0 || height == 0) {
            imgObj = new WXImageObject(bitmap);
        } else {
            Bitmap shareBitmap = Bitmap.createScaledBitmap(bitmap, width, height, true);
            imgObj = new WXImageObject(shareBitmap);
        }
        // 初始化一个WXMediaMessage对象
        WXMediaMessage msg = new WXMediaMessage();
        msg.mediaObject = imgObj;
        // 设置缩略图
        Bitmap thumbBmp = Bitmap.createScaledBitmap(bitmap, THUMB_SIZE, THUMB_SIZE, true);
        // The 32 * 1024 = 32768-byte budget drives the quality stepping in bmpToByteArray(Bitmap,
        // int).
        msg.thumbData = bmpToByteArray(thumbBmp, 32 * 1024);
        // Recycling only after both the image object and the thumbnail have been built from bitmap
        // keeps those steps from reading a recycled bitmap.
        bitmap.recycle();
        // 构造一个Req
        SendMessageToWX.Req req = new SendMessageToWX.Req();
        req.transaction = buildTransaction("img"); // transaction字段用于唯一标识一个请求
        req.message = msg;
        switch (shareFlag) {
            case WX_FLAG_SHARE_SESSION:
                req.scene = SendMessageToWX.Req.WXSceneSession;
                break;
            case WX_FLAG_SHARE_TIMELINE:
                if (isSupportTimeLine) {
                    req.scene = SendMessageToWX.Req.WXSceneTimeline;
                } else {//api版本在553779201以下,不支持分享到朋友圈,所以设置为分享到好友
                    req.scene = SendMessageToWX.Req.WXSceneSession;
                }
                break;
            case WX_FLAG_SHARE_FAVORITE:
                req.scene = SendMessageToWX.Req.WXSceneFavorite;
                break;
            default:
                Log.e("WXShareInterface", "ShareFlag is Required!!!");
                return;
        }
        //调用api接口发送数据到微信
        api.sendReq(req);
    }

    /**
     * 分享图片,assets下图片  本地路径图片
     *
     * @param url
     * @param shareFlag
     * @param width
     * @param height
     */
    private void wxShareImage(String url, int shareFlag, int width, int height) {
        // Any load or decode failure inside this block is caught below, so nothing is sent and no
        // result is reported.
        try {
            Bitmap bitmap;
            // 初始化一个WXImageObject对象
            WXImageObject imgObj;
            // The checks run in order: "http" anywhere opens a URL stream on this thread,
            // "mnt/sdcard" or "data/data" reads a file, and a name ending in ".png" or ".jpg"
            // opens an asset; for example "/mnt/sdcard/a.jpg" is read as a file because the second
            // test matches first.
            if (url.contains("http")) {
                bitmap = BitmapFactory.decodeStream(new URL(url).openStream());
            } else if (url.contains("mnt/sdcard") || url.contains("data/data")) {
                bitmap = BitmapFactory.decodeFile(url);
            } else if (url.endsWith(".png") || url.endsWith(".jpg")) {
                bitmap = BitmapFactory.decodeStream(getContext().getAssets().open(url));
            } else {  // 如果url不为手机全路径也不为assets路径  则抛出异常
                // A name such as "logo.webp" matches none of the rules and ends up in the
                // IOException catch below.
                throw new FileNotFoundException("请检查缩略图地址传参!!");
            }
            if (bitmap == null) {
                // decodeFile and decodeStream return null for data they cannot decode, and this
                // turns that into the same caught failure.
                throw new FileNotFoundException(url);
            }
            if (width == 0 || height == 0) {
                imgObj = new WXImageObject(bitmap);
            } else {
                Bitmap shareBitmap = Bitmap.createScaledBitmap(bitmap, width, height, true);
                imgObj = new WXImageObject(shareBitmap);
            }
            // 初始化一个WXMediaMessage对象
            WXMediaMessage msg = new WXMediaMessage();
            msg.mediaObject = imgObj;
            // 设置缩略图
            Bitmap thumbBmp = Bitmap.createScaledBitmap(bitmap, THUMB_SIZE, THUMB_SIZE, true);
            // Unlike the downloaded variant, this thumbnail has no byte budget: the 128x128 square
            // is stored as quality-100 JPEG, and passing true recycles thumbBmp.
            msg.thumbData = bmpToByteArray(thumbBmp, true);
            bitmap.recycle();
            // 构造一个Req
            SendMessageToWX.Req req = new SendMessageToWX.Req();
            req.transaction = buildTransaction("img"); // transaction字段用于唯一标识一个请求
            req.message = msg;
            switch (shareFlag) {
                case WX_FLAG_SHARE_SESSION:
                    req.scene = SendMessageToWX.Req.WXSceneSession;
                    break;
                case WX_FLAG_SHARE_TIMELINE:
                    if (isSupportTimeLine) {
                        req.scene = SendMessageToWX.Req.WXSceneTimeline;
                    } else {//api版本在553779201以下,不支持分享到朋友圈,所以设置为分享到好友
                        req.scene = SendMessageToWX.Req.WXSceneSession;
                    }
                    break;
                case WX_FLAG_SHARE_FAVORITE:
                    req.scene = SendMessageToWX.Req.WXSceneFavorite;
                    break;
                default:
                    Log.e("WXShareInterface", "ShareFlag is Required!!!");
                    return;
            }
            //调用api接口发送数据到微信
            api.sendReq(req);
        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @YFunction(name = WX_FUNCTION_SHARE_MUSIC)
    public void wxShareMusic(String musicUrl, String title, String description, String url, String shareFlag) {
        methodName = WX_FUNCTION_SHARE_MUSIC;
        if (!api.isWXAppInstalled()) {
            sendResult(802, "微信未安装！", methodName);
            return;
        }
        // The same parse rule as the text entry applies; the flag must be numeric or the exception
        // reaches the caller.
        wxShareMusic(musicUrl, title, description, url, Integer.parseInt(shareFlag));
    }

    /**
     * 分享音乐
     *
     * @param musicUrl
     * @param title
     * @param description
     * @param url
     */
    private void wxShareMusic(String musicUrl, String title, String description, String url, int shareFlag) {
        // 初始化一个WXMusicObject对象
        WXMusicObject music = new WXMusicObject();
        // The music link is passed through unchanged; only the thumbnail below is loaded or
        // converted here.
        music.musicUrl = musicUrl;

        // 用WXMusicObject对象初始化一个WXMediaMessage对象
        WXMediaMessage msg = new WXMediaMessage();
        msg.mediaObject = music;
        msg.title = title;
        msg.description = description;

        //设置缩略图
        try {
            Bitmap bitmap;
            // The thumbnail path uses the same three rules as the image loader, but a failure here
            // only drops the thumbnail.
            if (url.contains("http")) {
                bitmap = BitmapFactory.decodeStream(new URL(url).openStream());
            } else if (url.contains("mnt/sdcard") || url.contains("data/data")) {
                bitmap = BitmapFactory.decodeFile(url);
            } else if (url.endsWith(".png") || url.endsWith(".jpg")) {
                bitmap = BitmapFactory.decodeStream(getContext().getAssets().open(url));
            } else {
                throw new FileNotFoundException("请检查缩略图地址传参!!");
            }
            // Unlike the image share, the bitmap is not pre-scaled: for a 500x300 source,
            // bmpToByteArray keeps the left 300x300 square and draws it as a 128x128 JPEG.
            msg.thumbData = bmpToByteArray(bitmap, true);  // 因为传进来的是一个新的bitmap对象  所以不用判断了,需要回收
        } catch (MalformedURLException e) {
            // After either catch, execution continues below, so the music is still shared, without
            // thumbData.
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

    // 构造一个Req
        SendMessageToWX.Req req = new SendMessageToWX.Req();
        req.transaction = buildTransaction("music"); //transaction字段用于唯一标识一个请求
        req.message = msg;
        switch (shareFlag){
            case WX_FLAG_SHARE_SESSION:
                req.scene = SendMessageToWX.Req.WXSceneSession;
                break;
            case WX_FLAG_SHARE_TIMELINE:
                if(isSupportTimeLine){
                    req.scene = SendMessageToWX.Req.WXSceneTimeline;
                }else {//api版本在553779201以下,不支持分享到朋友圈,所以设置为分享到好友
                    req.scene = SendMessageToWX.Req.WXSceneSession;
                }
                break;
            case WX_FLAG_SHARE_FAVORITE:
                req.scene = SendMessageToWX.Req.WXSceneFavorite;
                break;
            default:
                Log.e("WXShareInterface", "ShareFlag is Required!!!");
                return;
        }

        // 调用api接口发送数据到微信
        api.sendReq(req);
    }

    @YFunction(name = WX_FUNCTION_SHARE_VIDEO)
    public void wxShareVideo(String videoUrl, String title, String description, String url, String shareFlag) {
        methodName = WX_FUNCTION_SHARE_VIDEO;
        if (!api.isWXAppInstalled()) {
            sendResult(802, "微信未安装！", methodName);
            return;
        }
        // The string flag is parsed here, before the thumbnail is loaded on this thread.
        wxShareVideo(videoUrl, title, description, url, Integer.parseInt(shareFlag));
    }

    /**
     * 分享video
     *
     * @param videoUrl
     * @param title
     * @param description
     * @param url
     * @param shareFlag
     */
    private void wxShareVideo(String videoUrl, String title, String description, String url, int shareFlag) {
        // 初始化一个WXVideoObject，填写url
        WXVideoObject video = new WXVideoObject();
        video.videoUrl = videoUrl;

        // 用 WXVideoObject 初始化一个 WXMediaMessage 对象
        WXMediaMessage msg = new WXMediaMessage(video);
        // The video object is passed to the WXMediaMessage constructor, while the text and music
        // paths assign mediaObject after construction.
        msg.title = title;
        msg.description = description;

        //设置缩略图
        try {
            Bitmap bitmap;
            if (url.contains("http")) {
                bitmap = BitmapFactory.decodeStream(new URL(url).openStream());
            } else if (url.contains("mnt/sdcard") || url.contains("data/data")) {
                bitmap = BitmapFactory.decodeFile(url);
            } else if (url.endsWith(".png") || url.endsWith(".jpg")) {
                bitmap = BitmapFactory.decodeStream(getContext().getAssets().open(url));
            } else {
                throw new FileNotFoundException("请检查缩略图地址传参!!");
            }
            // A null decode result gives null thumbData through bmpToByteArray's null check, and
            // the share still goes out.
            msg.thumbData = bmpToByteArray(bitmap, true);  // 因为传进来的是一个新的bitmap对象  所以不用判断了,需要回收
        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        // 构造一个Req
        SendMessageToWX.Req req = new SendMessageToWX.Req();
        // The transaction id is "video" followed by the current millisecond count.
        req.transaction = buildTransaction("video");
        req.message = msg;
        switch (shareFlag){
            case WX_FLAG_SHARE_SESSION:
                req.scene = SendMessageToWX.Req.WXSceneSession;
                break;
            case WX_FLAG_SHARE_TIMELINE:
                if(isSupportTimeLine){
                    req.scene = SendMessageToWX.Req.WXSceneTimeline;
                }else {//api版本在553779201以下,不支持分享到朋友圈,所以设置为分享到好友
                    req.scene = SendMessageToWX.Req.WXSceneSession;
                }
                break;
            case WX_FLAG_SHARE_FAVORITE:
                req.scene = SendMessageToWX.Req.WXSceneFavorite;
                break;
            default:
                Log.e("WXShareInterface", "ShareFlag is Required!!!");
                return;
        }

        api.sendReq(req);
    }

    @YFunction(name = WX_FUNCTION_SHARE_WEBPAGE)
    public void wxShareWebPage(String url, String title, String description, String thumbUrl, String shareFlag) {
        methodName = WX_FUNCTION_SHARE_WEBPAGE;
        if(!api.isWXAppInstalled()){
            sendResult(802, "微信未安装！", methodName);
            return;
        }
        // Only thumbUrl decides the path; the page url itself is never fetched.
        if (thumbUrl.contains("http")) {
            this.myShareFlag = shareFlag;
            this.mytitle = title;
            this.mydes = description;
            this.myurl = url;
            returnBitMap(thumbUrl, new  downCallBack() {
                @Override
                public void onCall(Bitmap bitmap) {
                    // A null bitmap from a failed decode still shares the page, just without a
                    // thumbnail (see the overload below).
                    wxShareWebPage(url, title, description, bitmap, Integer.parseInt(shareFlag));
                }
            });
        } else {
            wxShareWebPage(url, title, description, thumbUrl, Integer.parseInt(shareFlag));
        }
    }

    /**
     * 分享网页   网络路径图片
     *
     * @param url
     * @param title
     * @param description
     * @param bitmap
     * @param shareFlag
     */
    private void wxShareWebPage(String url, String title, String description, Bitmap bitmap, int shareFlag) {
        // 初始化一个WXWebpageObject对象，填写url
        WXWebpageObject webpage = new WXWebpageObject();
        // The link opened from the shared card; it is sent as given.
        webpage.webpageUrl = url;    // 这里是点击链接以后跳转链接

        // 用 WXWebpageObject 初始化一个 WXMediaMessage 对象
        WXMediaMessage msg = new WXMediaMessage(webpage);
        msg.title = title;           // 这里是微信分享的标题
        msg.description = description; // 这里是微信分享的详细描述
        // Scaled and held to the same 32 KB budget as the image thumbnail; a download that could
        // not be decoded is sent without thumbData. Unlike the local-path variant, the bitmap is
        // not recycled here.
        if (bitmap != null) {
            msg.thumbData = bmpToByteArray(Bitmap.createScaledBitmap(bitmap, THUMB_SIZE, THUMB_SIZE, true), 32 * 1024);
        }

        // 构造一个Req
        SendMessageToWX.Req req = new SendMessageToWX.Req();
        req.transaction = buildTransaction("webpage"); // transaction字段用于唯一标识一个请求
        req.message = msg;
        switch (shareFlag){
            case WX_FLAG_SHARE_SESSION:
                req.scene = SendMessageToWX.Req.WXSceneSession;
                break;
            case WX_FLAG_SHARE_TIMELINE:
                if(isSupportTimeLine){
                    req.scene = SendMessageToWX.Req.WXSceneTimeline;
                }else {//api版本在553779201以下,不支持分享到朋友圈,所以设置为分享到好友
                    req.scene = SendMessageToWX.Req.WXSceneSession;
                }
                break;
            case WX_FLAG_SHARE_FAVORITE:
                req.scene = SendMessageToWX.Req.WXSceneFavorite;
                break;
            default:
                Log.e("WXShareInterface", "ShareFlag is Required!!!");
                return;
        }

        // Runs on the download thread when reached through returnBitMap.
        api.sendReq(req);
    }

    /**
     * 分享网页   本地路径图片
     *
     * @param url
     * @param title
     * @param description
     * @param thumbUrl   URL地址  本机地址  assets下地址
     * @param shareFlag
     */
    private void wxShareWebPage(String url, String title, String description, String thumbUrl, int shareFlag) {
        // 初始化一个WXWebpageObject对象，填写url
        WXWebpageObject webpage = new WXWebpageObject();
        webpage.webpageUrl = url;    // 这里是点击链接以后跳转链接

        // 用 WXWebpageObject 初始化一个 WXMediaMessage 对象
        WXMediaMessage msg = new WXMediaMessage(webpage);
        msg.title = title;           // 这里是微信分享的标题
        msg.description = description; // 这里是微信分享的详细描述

        try {
            Bitmap bitmap;
            // 设置缩略图
            if (thumbUrl.contains("http")) {
                // An http thumbnail here would be loaded synchronously, on the caller's thread.
                bitmap = BitmapFactory.decodeStream(new URL(thumbUrl).openStream());
            } else if (thumbUrl.contains("mnt/sdcard") || thumbUrl.contains("data/data")) {
                bitmap = BitmapFactory.decodeFile(thumbUrl);
            } else if (thumbUrl.endsWith(".png") || thumbUrl.endsWith(".jpg")) {
                bitmap = BitmapFactory.decodeStream(getContext().getAssets().open(thumbUrl));
            } else {
                throw new FileNotFoundException("请检查缩略图地址传参!!");
            }
            // A 1000x800 thumbnail, for example, becomes the top-left 800x800 drawn at 128x128.
            msg.thumbData = bmpToByteArray(bitmap, true);  // 因为传进来的是一个新的bitmap对象  所以不用判断了,需要回收
        } catch (MalformedURLException e) {
            // As with music and video, a thumbnail failure still lets the page be shared without
            // thumbData.
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        // 构造一个Req
        SendMessageToWX.Req req = new SendMessageToWX.Req();
        req.transaction = buildTransaction("webpage"); // transaction字段用于唯一标识一个请求
        req.message = msg;
        switch (shareFlag){
            case WX_FLAG_SHARE_SESSION:
                req.scene = SendMessageToWX.Req.WXSceneSession;
                break;
            case WX_FLAG_SHARE_TIMELINE:
                if(isSupportTimeLine){
                    req.scene = SendMessageToWX.Req.WXSceneTimeline;
                }else {//api版本在553779201以下,不支持分享到朋友圈,所以设置为分享到好友
                    req.scene = SendMessageToWX.Req.WXSceneSession;
                }
                break;
            case WX_FLAG_SHARE_FAVORITE:
                req.scene = SendMessageToWX.Req.WXSceneFavorite;
                break;
            default:
                Log.e("WXShareInterface", "ShareFlag is Required!!!");
                return;
        }

        // The request carries either the loaded thumbnail or none, depending on the try block
        // above.
        api.sendReq(req);
    }

    private String buildTransaction(final String type) {
        // Produces the type followed by the millisecond clock, or the clock alone for a null type;
        // two calls in the same millisecond get the same id.
        return (type == null) ? String.valueOf(System.currentTimeMillis()) : type + System.currentTimeMillis();
    }

    /**
     * Written by the download thread with the most recent decoded image, or null when decoding
     * failed.
     */
    Bitmap bitmap;

    /**
     * 获取网络路径中的图片
     *
     * @param url
     * @param callBack 获取成功后回调
     */
    public void returnBitMap(final String url, final downCallBack callBack) {
        // Each call starts its own thread, so concurrent shares download in parallel and their
        // callbacks may finish in any order.
        new Thread(new Runnable() {
            public void run() {
                URL myFileUrl = null;
                try {
                    myFileUrl = new URL(url);
                } catch (MalformedURLException e) {
                    e.printStackTrace();
                    // A malformed address ends the thread without calling the callback, so that
                    // share never happens and no result is sent.
                    return;
                }
                try {
                    // setDoInput(true) and connect() prepare the GET whose body is decoded below.
                    HttpURLConnection conn = (HttpURLConnection) myFileUrl.openConnection();
                    conn.setDoInput(true);
                    conn.connect();
                    InputStream is = conn.getInputStream();
                    // decodeStream yields null for content it cannot decode, and that null is
                    // still passed to the callback.
                    Bitmap bitmap = BitmapFactory.decodeStream(is);
                    WXShareInterface.this.bitmap = bitmap;
                    // The stream is closed before the callback so the share's work does not hold
                    // the connection open.
                    is.close();
                    callBack.onCall(bitmap);
                } catch (IOException e) {
                    // A network or HTTP error also skips the callback, leaving the share silently
                    // unsent.
                    e.printStackTrace();
                }
            }
        }).start();
    }

    /**
     * Single-method callback that receives the decoded bitmap, or null, on the download thread.
     */
    interface downCallBack {
        void onCall(Bitmap bitmap);
    }

    /**
     * 将Bitmap转换成目标数组，宽或高不符合条件，则截取左上角的正方形区域
     *
     * @param cmpBitmap
     * @param needRecycle true则回收传进来的对象  不回收false
     * @return
     */
    private byte[] bmpToByteArray(Bitmap cmpBitmap, boolean needRecycle) {
        // The thumbnail is the top-left square whose side is the shorter edge, scaled down to at
        // most THUMB_SIZE. For example, 300x200 gives the left 200x200 as a 128x128 JPEG and
        // 60x30 the left 30x30. A bitmap that could not be decoded gives no thumbnail.
        if (cmpBitmap == null) {
            // Callers that hit this case store a null thumbData, so the message is sent without a
            // thumbnail.
            return null;
        }
        // Both width and height take the shorter edge, so the source rectangle is always a square
        // anchored at the top left.
        int width = cmpBitmap.getHeight() > cmpBitmap.getWidth() ? cmpBitmap.getWidth() : cmpBitmap.getHeight();
        int height = cmpBitmap.getHeight() > cmpBitmap.getWidth() ? cmpBitmap.getWidth() : cmpBitmap.getHeight();
        // RGB_565 has no alpha channel, so transparent areas come out opaque in the thumbnail.
        Bitmap bitmap = Bitmap.createBitmap(Math.min(width, THUMB_SIZE), Math.min(height, THUMB_SIZE), Bitmap.Config.RGB_565);
        Canvas canvas = new Canvas(bitmap);
        while (true) {
            // 从original中获取width*height大小的区域
            canvas.drawBitmap(cmpBitmap, new Rect(0, 0, width, height), new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight()), null);
            // The source is recycled only after drawing, because drawBitmap reads its pixels.
            if (needRecycle) {
                cmpBitmap.recycle();
            }
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            // JPEG at quality 100; the result has no byte limit, unlike the other bmpToByteArray.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, output);
            // The intermediate bitmap is no longer needed once its JPEG bytes are in output.
            bitmap.recycle();
            byte[] result = output.toByteArray();
            try {
                output.close();
                // Returns on the first pass once the stream has closed.
                return result;
            } catch (Exception e) {
                width = cmpBitmap.getHeight();
                height = cmpBitmap.getHeight();
            }
        }
    }

    /**
     * Image-share and downloaded web-page thumbnails are always scaled to 128x128, whatever the
     * aspect ratio of the source; other thumbnails are at most 128x128.
     */
    private static final int THUMB_SIZE = 128;

    /**
     * 将Bitmap压缩成字节数组，超过指定字节数时逐步降低JPEG质量
     *
     * @param bitmap
     * @param maxBytes
     * @return
     */
    public static byte[] bmpToByteArray(final Bitmap bitmap, final int maxBytes) {
        // options holds the next JPEG quality to try and is lowered by 10 after each try.
        int options = 100;
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        // PNG is tried first, so a 128x128 thumbnail whose PNG fits within 32768 bytes is returned
        // as PNG and JPEG is never used.
        bitmap.compress(Bitmap.CompressFormat.PNG, options, output);
        // The loop tries JPEG at quality 100, 90 and so on down to 20; it stops once options
        // reaches 10, so 20 is the lowest quality used.
        while (output.toByteArray().length > maxBytes && options != 10) {
            output.reset(); // 清空output
            bitmap.compress(Bitmap.CompressFormat.JPEG, options, output); // 按options%的质量压缩，结果存放到output中
            options -= 10;
        }
        // If even quality 20 stays above maxBytes, those bytes are returned anyway, over the
        // limit.
        return output.toByteArray();
    }

    @Override
    public String getPluginId() {
        // Fixed plugin id, name, plugin version and SDK version returned as constants by these
        // four overrides.
        return "8";
    }

    @Override
    public String getPluginName() {
        return "share";
    }

    @Override
    public int getPluginVersion() {
        return 12;
    }

    @Override
    public String getSdkVersion() {
        return "5.5.8";
    }
}
