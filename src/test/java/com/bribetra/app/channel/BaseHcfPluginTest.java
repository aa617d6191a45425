/*
 * Drives the base_hcf_plugin channel under Robolectric: the plugin is registered with a
 * HostRegistrar on a fresh Activity, method calls go in as argument maps, and the answers come
 * back as a list. Most answers are JSON text with success, data and message fields. Calls that go
 * through WeChat leave a query string on the installed wechat object and get no answer until
 * replyFromWechat pushes a response into the plugin's WeChat helper, so the tests read their
 * answer list only after that push.
 */
package com.bribetra.app.channel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.telephony.TelephonyManager;

import com.alipay.sdk.app.OpenAuthTask;
import com.tencent.mm.WechatAppStandIn;
import com.tencent.mm.opensdk.modelbiz.ChooseCardFromWXCardPackage;

import io.flutter.plugin.common.HostRegistrar;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class BaseHcfPluginTest {
    private static final String CHANNEL = "base_hcf_plugin";

    private ActivityController<Activity> controller;
    private HostRegistrar host;
    private WechatAppStandIn wechat;

    @Before
    public void setUp() {
        controller = Robolectric.buildActivity(Activity.class).setup();
        host = new HostRegistrar(controller.get());
        BaseHcfPlugin.registerWith(host);
        wechat = WechatAppStandIn.install(controller.get());
    }

    /**
     * The arguments are paired as key, value, key, value. An odd count throws
     * ArrayIndexOutOfBoundsException, and a key that is not a String throws ClassCastException.
     * The tests read the returned list again after a later reply, so it must fill in with answers
     * given after the call.
     */
    private List<Object> call(String method, Object... keysAndValues) {
        Map<String, Object> arguments = new HashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            arguments.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return host.invoke(CHANNEL, method, arguments);
    }

    /**
     * The JSON answers arrive as Strings; any other answer fails this cast.
     */
    private static JSONObject json(Object answer) throws Exception {
        return new JSONObject((String) answer);
    }

    private List<Object> chooseInvoiceTicket() {
        return call("chooseInvoiceTicket", "appid", "wx0123456789", "cardSign", "sign", "nonceStr", "nonce",
                "signType", "SHA1", "timestamp", 1700000000, "canMultiSelect", true);
    }

    /**
     * Plays WeChat's side: the response goes straight to the registered plugin's WeChat helper,
     * which is what answers a pending chooseInvoiceTicket call.
     */
    private void replyFromWechat(int errCode, String errStr, String cardItemList) {
        ChooseCardFromWXCardPackage.Resp resp = new ChooseCardFromWXCardPackage.Resp();
        resp.errCode = errCode;
        resp.errStr = errStr;
        resp.cardItemList = cardItemList;
        ((BaseHcfPlugin) host.handler(CHANNEL)).getWechatUtil().onResp(resp);
    }

    @Test
    public void platformVersionIsTheRelease() throws Exception {
        JSONObject answer = json(call("getPlatformVersion").get(0));
        assertTrue(answer.getBoolean("success"));
        // The data field is itself JSON text, so it is parsed a second time to reach version.
        assertEquals(Build.VERSION.RELEASE, new JSONObject(answer.getString("data")).getString("version"));
    }

    @Test
    public void imeiComesFromTheDeviceAndIsEmptyWhenRefused() {
        TelephonyManager telephonyManager = (TelephonyManager) controller.get().getSystemService(Context.TELEPHONY_SERVICE);
        Shadows.shadowOf(telephonyManager).setImei("861234567890123");
        assertEquals("861234567890123", call("getImei").get(0));

        Shadows.shadowOf(telephonyManager).setReadPhoneStatePermission(false);
        // Once the shadow denies phone-state permission, the answer is an empty string rather than
        // an error.
        assertEquals("", call("getImei").get(0));
    }

    @Test
    public void alipayAuthIsRefusedUnlessTheTestGrantsIt() throws Exception {
        JSONObject refused = json(call("alipayAuth", "url", "https://auth.example/a", "h5Bridge", false).get(0));
        assertFalse(refused.getBoolean("success"));
        JSONObject data = new JSONObject(refused.getString("data"));
        // With no granted result set, OpenAuthTask refuses, so the plugin reports failure with
        // code 4000 and a memo.
        assertEquals(OpenAuthTask.REFUSED, data.getInt("resultStatus"));
        assertTrue(data.getString("memo").length() > 0);

        Bundle granted = new Bundle();
        granted.putString("auth_code", "code-1");
        OpenAuthTask.setGrantedResultForTest(granted);
        try {
            JSONObject answer = json(call("alipayAuth", "url", "https://auth.example/a", "h5Bridge", true).get(0));
            assertTrue(answer.getBoolean("success"));
            data = new JSONObject(answer.getString("data"));
            assertEquals(9000, data.getInt("resultStatus"));
            assertEquals("code-1", data.getJSONObject("result").getString("auth_code"));
        } finally {
            // The granted bundle is static, so it is cleared even when an assertion fails;
            // otherwise it would leak into later tests.
            OpenAuthTask.setGrantedResultForTest(null);
        }
    }

    @Test
    public void chooseInvoiceTicketReachesWechatAndAnswersWithItsReply() throws Exception {
        List<Object> answers = chooseInvoiceTicket();
        // Nothing is answered before WeChat replies.
        assertTrue(answers.isEmpty());
        String query = wechat.queries.get(wechat.queries.size() - 1);
        assertTrue(query, query.startsWith("/chooseCardFromWX [wx0123456789,"));
        // Pins the order the plugin passes its values in: sign type, card sign, timestamp, nonce,
        // a null, the INVOICE card type, and 1 for canMultiSelect true.
        assertTrue(query, query.contains("SHA1, sign, 1700000000, nonce, null, INVOICE, 1"));

        replyFromWechat(0, null, "[{\"card_id\":\"c1\"}]");
        JSONObject answer = json(answers.get(0));
        assertTrue(answer.getBoolean("success"));
        assertEquals("[{\"card_id\":\"c1\"}]", answer.getString("data"));

        answers = chooseInvoiceTicket();
        replyFromWechat(-2, "cancelled", null);
        answer = json(answers.get(0));
        assertFalse(answer.getBoolean("success"));
        // On failure the message is errCode followed directly by errStr: -2 and cancelled give
        // -2cancelled.
        assertEquals("-2cancelled", answer.getString("message"));
    }

    @Test
    public void insertInvoiceTicketOpensTheUrlInWechat() throws Exception {
        List<Object> answers = call("insertInvoiceTicket", "appid", "wx0123456789", "authUrl", "https://invoice.example/auth?id=1");
        assertTrue(json(answers.get(0)).getBoolean("success"));
        String query = wechat.queries.get(wechat.queries.size() - 1);
        // The auth URL follows url%3D, the percent-encoded form of url=, after the appid and 2.
        assertTrue(query, query.startsWith("/openTypeWebview [wx0123456789, 2, url%3D"));
        assertTrue(query, query.contains("invoice.example"));
    }

    @Test
    public void anUnknownMethodIsNotImplementedOnce() {
        // Comparing with a one-element list checks that exactly one answer, NOT_IMPLEMENTED, is
        // given.
        assertEquals(List.of(HostRegistrar.NOT_IMPLEMENTED), call("noSuchMethod"));
    }

    @Test
    public void aReplyAfterTheActivityIsDestroyedReachesNoResult() {
        List<Object> answers = chooseInvoiceTicket();
        // Once the Activity is destroyed, a late WeChat reply must leave the pending call
        // unanswered.
        controller.pause().stop().destroy();
        replyFromWechat(0, null, "[]");
        assertTrue(answers.isEmpty());
    }
}
