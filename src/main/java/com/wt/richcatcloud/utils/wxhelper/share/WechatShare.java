/*
 * Four public entry points each fix a scene, either chat (WXSceneSession) or Moments
 * (WXSceneTimeline), and hand on to shareLink or shareNetworkImage. Those build a WXMediaMessage
 * that send wraps in a SendMessageToWX request on WechatHelper's registered API. Links are sent on
 * the calling thread, while images are downloaded, decoded and sent from a new thread. Failures
 * are only printed, and no result of the share is returned to the caller.
 */
package com.wt.richcatcloud.utils.wxhelper.share;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXImageObject;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;
import com.wt.richcatcloud.utils.wxhelper.WechatHelper;

import java.io.InputStream;
import java.net.URL;

/**
 * Shares a link or a network image to a WeChat chat or to Moments through the WeChat SDK.
 */
public class WechatShare {

    public static void shareLinkToWechat(String title, String url, String description) {
        shareLink(title, url, description, SendMessageToWX.Req.WXSceneSession);
    }

    public static void shareLinkToWechatMoments(String title, String url) {
        // Moments gets no separate description, so the title fills that field too.
        shareLink(title, url, title, SendMessageToWX.Req.WXSceneTimeline);
    }

    public static void shareNetworkImageToWechat(String title, String imageUrl) {
        shareNetworkImage(title, imageUrl, SendMessageToWX.Req.WXSceneSession);
    }

    public static void shareNetworkImageToWechatMoments(String title, String imageUrl) {
        shareNetworkImage(title, imageUrl, SendMessageToWX.Req.WXSceneTimeline);
    }

    private static void shareLink(String title, String url, String description, int scene) {
        WXWebpageObject page = new WXWebpageObject();
        page.webpageUrl = url;
        WXMediaMessage msg = new WXMediaMessage(page);
        msg.title = title;
        msg.description = description;
        send(msg, ShareType.LINK, scene);
    }

    /** The image is fetched off the main thread, then sent with a small thumbnail. */
    private static void shareNetworkImage(String title, String imageUrl, int scene) {
        new Thread(() -> {
            try (InputStream in = new URL(imageUrl).openStream()) {
                Bitmap bitmap = BitmapFactory.decodeStream(in);
                // A body that BitmapFactory cannot decode ends the thread without sharing
                // anything.
                if (bitmap == null) return;
                WXMediaMessage msg = new WXMediaMessage(new WXImageObject(bitmap));
                msg.title = title;
                // The thumbnail is 120 px wide and keeps the aspect ratio, so a 600x400 image
                // gives 120x80. Math.max keeps the divisor at least 1.
                msg.setThumbImage(Bitmap.createScaledBitmap(bitmap, 120, 120 * bitmap.getHeight() / Math.max(1, bitmap.getWidth()), true));
                send(msg, ShareType.NETWORK_IMAGE, scene);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }).start();
    }

    private static void send(WXMediaMessage msg, int shareType, int scene) {
        SendMessageToWX.Req req = new SendMessageToWX.Req();
        // The transaction joins the share type and the current milliseconds, so each request of a
        // type gets its own tag.
        req.transaction = shareType + "_" + System.currentTimeMillis();
        req.message = msg;
        req.scene = scene;
        // The boolean that sendReq returns is not checked, so a failed send goes unnoticed.
        WechatHelper.getInstance().getApi().sendReq(req);
    }
}
