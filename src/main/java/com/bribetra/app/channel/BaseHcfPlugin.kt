/*
 * Connects a Flutter method channel named "base_hcf_plugin" to native Android features: OS
 * version, device IMEI, Alipay account authorization, and WeChat invoice selection and insertion.
 * onMethodCall picks a handler by method name, and most replies are JSON strings built by
 * buildJsonResponse. A single WechatSDKUtil is created on the first WeChat call, reused by later
 * calls, and released when an activity is destroyed. The constructor captures the registrar's
 * activity and registers lifecycle callbacks and an activity-result listener.
 */
package com.bribetra.app.channel

import android.app.Activity
import android.app.Application
import android.content.Intent
import android.os.Build
import android.os.Bundle
import com.alipay.sdk.app.OpenAuthTask
import com.bribetra.app.base_hcf_plugin.wechat.WechatSDKUtil
import com.bribetra.app.channel.device.DeviceInfo
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.MethodChannel.MethodCallHandler
import io.flutter.plugin.common.MethodChannel.Result
import io.flutter.plugin.common.PluginRegistry
import java.util.HashMap
import org.json.JSONException
import org.json.JSONObject

/** BaseHcfPlugin  */

class BaseHcfPlugin(registrar: PluginRegistry.Registrar) : MethodCallHandler {
    /**
     * Captured once at construction; SDK calls use it, and onActivityDestroyed compares against it
     * to decide when to stop lifecycle tracking.
     */
    private var activity: Activity
    /**
     * Created by chooseInvoiceTicket or insertInvoiceTicket and shared between them; other classes
     * can read it but only this class assigns it.
     */
    var wechatUtil: WechatSDKUtil? = null
        private set
    /**
     * Reply handle answered by ActivityResultHandler when an activity result with request code 12
     * arrives.
     */
    private var pendingResult: Result? = null


    class Messages {
        companion object MessagesCompanion {
            val successMessage = ""
            val failureMessage = ""
            val notImplementedMessage = "没有这个方法"
        }}

    companion object {
        /** Plugin registration.  */
        @JvmStatic
        fun registerWith(registrar: PluginRegistry.Registrar) {
            val channel = MethodChannel(registrar.messenger(), "base_hcf_plugin")
            channel.setMethodCallHandler(BaseHcfPlugin(registrar))
        }

    }

    /**
     * Example: success true, data "x", message "m" gives
     * {"data":"x","success":true,"message":"m"}; a null data leaves the data key out entirely.
     */
    private fun buildJsonResponse(success: Boolean, data: String?, message: String?): String {
        var json:JSONObject = JSONObject()
        if (data != null){
            json.put("data", data)
        }
        json.put("success", success)
        json.put("message", message)
        return json.toString()
    }

    /**
     * activity is a non-null var without an initializer, so it must be assigned here before the
     * object is used.
     */
    init {
        activity = registrar.activity()
        (registrar.context() as Application).registerActivityLifecycleCallbacks(LifecycleCallbacks())
        registrar.addActivityResultListener(ActivityResultHandler())
    }

    inner class ActivityResultHandler : PluginRegistry.ActivityResultListener {
        override fun onActivityResult(requestCode: Int, resultCode: Int, intent: Intent?): Boolean {
            // Only request code 12 is handled: RESULT_OK replies with the "data" extra, and any
            // other result code replies with error code "error", message "{}" and details
            // "cancel". Returning false lets other listeners see every result as well.
            if (requestCode == 12) {
                if (resultCode == Activity.RESULT_OK) {
                    pendingResult?.success(intent?.getStringExtra("data"))
                } else {
                    pendingResult?.error("error", "{}", "cancel")
                }
            }
            return false
        }
    }


    inner class LifecycleCallbacks :Application.ActivityLifecycleCallbacks {
        override fun onActivityPaused(activity: Activity) {
        }

        override fun onActivityResumed(activity: Activity) {
        }

        override fun onActivityStarted(activity: Activity) {
        }

        override fun onActivityDestroyed(activity: Activity) {
            // Runs on every destroyed activity in the application, not only the plugin's own.
            wechatUtil?.release()
            // Callbacks are unregistered only when the captured activity is destroyed.
            if (activity == this@BaseHcfPlugin.activity) {
                activity.application.unregisterActivityLifecycleCallbacks(this)
            }
        }

        override fun onActivitySaveInstanceState(activity: Activity, bundle: Bundle?) {
        }

        override fun onActivityStopped(activity: Activity) {
        }

        override fun onActivityCreated(activity: Activity, bundle: Bundle?) {
        }

    }


    /**
     * 开始支付宝
     */
    private fun startAlipayAuth(methodCall: MethodCall, result: Result) {
        // Both url and h5Bridge are force-unwrapped, so a missing argument throws before any reply
        // is sent.
        var url = methodCall.argument<String>("url")!!
        var h5Bridge = methodCall.argument<Boolean>("h5Bridge")
        var target_id = "alipaysdk"
        //准备参数.
        val params = HashMap<String, String>()
        params["url"] = url
        //调用sdk登录.
        OpenAuthTask(activity).execute(
                target_id, OpenAuthTask.BizType.AccountAuth, params, object : OpenAuthTask.Callback {
            override fun onResult(resultCode: Int, memo: String?, resultBundle: Bundle?) {

                var resultObject = JSONObject()
                // Bundle entries are copied as strings; getString returns null for values that are
                // not strings, and put with a null value omits that key.
                val keys = resultBundle?.keySet()
                if (keys != null) {
                    for (key in keys) {
                        val value = resultBundle?.getString(key)
                        resultObject.put(key, value)
                    }
                }
                // Both branches send the same payload,
                // {"resultStatus":code,"memo":...,"result":{...}}, as the data string. A failed
                // authorization still goes through result.success, with success false.
                if (resultCode == OpenAuthTask.OK) {
                    var json = JSONObject()
                    json.put("resultStatus", resultCode)
                    json.put("memo", memo)
                    json.put("result", resultObject)
                    result.success(buildJsonResponse(true, json.toString(),Messages.successMessage ))
                } else {
                    var json = JSONObject()
                    json.put("resultStatus", resultCode)
                    json.put("memo", memo)
                    json.put("result", resultObject)
                    result.success(buildJsonResponse(false, json.toString(), Messages.failureMessage))
                }
            }
        },
                h5Bridge!!
        )
    }


    /**
     * 微信选择发票
     */
    private fun chooseInvoiceTicket(methodCall: MethodCall, result: Result) {
        // Lazy creation shared with insertInvoiceTicket, so both methods use the same instance.
        if (wechatUtil == null) {
            wechatUtil = WechatSDKUtil(activity)
        }
        try {
            val appid = methodCall.argument<String>("appid")
            val cardSign = methodCall.argument<String>("cardSign")
            val nonceStr = methodCall.argument<String>("nonceStr")
            val signType = methodCall.argument<String>("signType")
            val timestamp = methodCall.argument<Int>("timestamp")
            val canMultiSelect = methodCall.argument<Boolean>("canMultiSelect")
            wechatUtil!!.chooseInvoiceTicket(appid, cardSign, nonceStr, signType, timestamp, canMultiSelect, object : WechatSDKUtil.InvoiceCallback {

                override fun onSuccess(json: String) {
                    result.success(buildJsonResponse(true, json, Messages.successMessage))
                }

                override fun onError(errCode: Int, msg: String) {
                    // The message joins the code and text with no separator, e.g. errCode -1 and
                    // "fail" give "-1fail".
                    result.success(buildJsonResponse(false, null, errCode.toString() + msg))
                }
            })
        } catch (e: JSONException) {
            e.printStackTrace()
            result.success(buildJsonResponse(false,null,""))
        }

    }

    override fun onMethodCall(call: MethodCall, result: Result) {
        // Each branch answers its own result; getImei and insertInvoiceTicket reply synchronously,
        // while the Alipay and invoice-choosing paths reply later from SDK callbacks.
        if (call.method == "getPlatformVersion") {
            var json = JSONObject()
            json.put("version", Build.VERSION.RELEASE)
            result.success(buildJsonResponse(true, json.toString(), Messages.successMessage))
        } else if (call.method == "chooseInvoiceTicket") {
            chooseInvoiceTicket(call, result)
        } else if (call.method == "getImei") {
            // The IMEI is returned as is, not wrapped in the JSON envelope the other methods use.
            val imei = DeviceInfo.getImei(activity)
            result.success(imei)
        } else if (call.method == "alipayAuth") {
            startAlipayAuth(call, result)
        } else if (call.method == "insertInvoiceTicket") {
            if (wechatUtil == null) {
                wechatUtil = WechatSDKUtil(activity)
            }
            val appid = call.argument<String>("appid")
            val authUrl = call.argument<String>("authUrl")
            // The Boolean from the SDK call becomes the success flag and also selects the message;
            // no data is included.
            val sent = wechatUtil!!.insertInvoiceTicket(appid, authUrl)
            result.success(buildJsonResponse(sent, null, if (sent) Messages.successMessage else Messages.failureMessage))
        }else {
            // Unknown method names get the standard notImplemented reply; notImplementedMessage is
            // not sent.
            result.notImplemented()

        }

    }
}
