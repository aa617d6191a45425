/*
 * Drives the plug-in from inside a Robolectric activity: the host registers it, then each channel
 * method is invoked by name and its answer list is printed. The IMEI and a WeChat object are put
 * in place before any call, so getImei and the two invoice methods have something to reach. The
 * invoice choice is completed by handing a WeChat response to the plug-in's WeChat util, and then
 * the activity is torn down.
 */
package com.bribetra.app.channel;

import android.app.Activity;
import android.content.Context;
import android.telephony.TelephonyManager;

import com.tencent.mm.WechatAppStandIn;
import com.tencent.mm.opensdk.modelbiz.ChooseCardFromWXCardPackage;

import io.flutter.plugin.common.HostRegistrar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;

import java.util.List;
import java.util.Map;

/** Runs the plug-in as a Flutter app would: registered by the host, then called over its channel. */
@RunWith(RobolectricTestRunner.class)
public class PluginExample {
    /**
     * Every invoke and the handler lookup below use this one channel name.
     */
    private static final String CHANNEL = "base_hcf_plugin";

    @Test
    public void run() {
        // setup() runs the activity through create, start and resume, so it is live when the
        // plug-in is registered against it.
        ActivityController<Activity> controller = Robolectric.buildActivity(Activity.class).setup();
        HostRegistrar host = new HostRegistrar(controller.get());
        BaseHcfPlugin.registerWith(host);
        TelephonyManager telephonyManager = (TelephonyManager) controller.get().getSystemService(Context.TELEPHONY_SERVICE);
        // The shadow returns this value to the IMEI query, so getImei answers with it instead of
        // an empty string.
        Shadows.shadowOf(telephonyManager).setImei("861234567890123");
        WechatAppStandIn wechat = WechatAppStandIn.install(controller.get());

        print("getPlatformVersion", host.invoke(CHANNEL, "getPlatformVersion", Map.of()));
        print("getImei", host.invoke(CHANNEL, "getImei", Map.of()));
        print("alipayAuth", host.invoke(CHANNEL, "alipayAuth", Map.of("url", "https://auth.example/login", "h5Bridge", true)));

        List<Object> chosen = host.invoke(CHANNEL, "chooseInvoiceTicket", Map.of("appid", "wx0123456789", "cardSign", "sign",
                "nonceStr", "nonce", "signType", "SHA1", "timestamp", 1700000000, "canMultiSelect", true));
        // Prints the last entry of wechat.queries, which is the request the choose call just sent.
        System.out.println("  WeChat received: " + wechat.queries.get(wechat.queries.size() - 1));
        ChooseCardFromWXCardPackage.Resp resp = new ChooseCardFromWXCardPackage.Resp();
        // errCode 0 equals ERR_OK, so onResp takes the success branch and passes cardItemList on
        // as a single JSON string.
        resp.errCode = 0;
        resp.cardItemList = "[{\"card_id\":\"invoice-1\",\"encrypt_code\":\"e1\"},{\"card_id\":\"invoice-2\",\"encrypt_code\":\"e2\"}]";
        ((BaseHcfPlugin) host.handler(CHANNEL)).getWechatUtil().onResp(resp);
        // chosen is printed only after the response is handed over, so it can include that reply.
        print("chooseInvoiceTicket", chosen);

        print("insertInvoiceTicket", host.invoke(CHANNEL, "insertInvoiceTicket",
                Map.of("appid", "wx0123456789", "authUrl", "https://invoice.example/auth?id=1")));
        System.out.println("  WeChat received: " + wechat.queries.get(wechat.queries.size() - 1));
        print("noSuchMethod", host.invoke(CHANNEL, "noSuchMethod", Map.of()));

        controller.pause().stop().destroy();
        System.out.println("activity destroyed");
    }

    private static void print(String method, List<Object> answers) {
        System.out.println(method + " -> " + answers);
    }
}
