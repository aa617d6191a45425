/*
 * Sends WeChat invoice requests through one registered WeChat API object and routes WeChat's reply
 * to a card choice back to the caller that asked for it. Only one choose request is tracked at a
 * time: invoiceCallback holds the waiting caller until onResp or a failed send clears it. Each
 * request registers the API again under the given appid, and release drops both the callback and
 * the API.
 */
package com.bribetra.app.base_hcf_plugin.wechat

import android.app.Activity
import com.tencent.mm.opensdk.modelbase.BaseReq
import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mm.opensdk.modelbiz.ChooseCardFromWXCardPackage
import com.tencent.mm.opensdk.modelbiz.WXInvoiceAuthInsert
import com.tencent.mm.opensdk.openapi.IWXAPI
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler
import com.tencent.mm.opensdk.openapi.WXAPIFactory

/**
 * 微信 OpenSDK 发票工具，WXEntryActivity 把微信的回复交给它：api.handleIntent(intent, util)
 */
class WechatSDKUtil(private val activity: Activity) : IWXAPIEventHandler {
    private var api: IWXAPI? = null
    /**
     * A second chooseInvoiceTicket before the reply arrives replaces this callback, so the first
     * caller never hears back.
     */
    private var invoiceCallback: InvoiceCallback? = null

    interface InvoiceCallback {
        fun onSuccess(json: String)
        fun onError(errCode: Int, msg: String)
    }

    private fun registerApp(appid: String?): IWXAPI {
        // The previous API is detached first, so only the object for the latest appid stays
        // registered.
        api?.detach()
        val wxApi = WXAPIFactory.createWXAPI(activity, appid, false)
        wxApi.registerApp(appid)
        api = wxApi
        return wxApi
    }

    /**
     * 从微信卡包选择发票，结果在 onResp 中回调
     */
    fun chooseInvoiceTicket(appid: String?, cardSign: String?, nonceStr: String?, signType: String?,
                            timestamp: Int?, canMultiSelect: Boolean?, callback: InvoiceCallback) {
        val req = ChooseCardFromWXCardPackage.Req()
        req.appId = appid
        req.cardType = "INVOICE"
        req.cardSign = cardSign
        req.nonceStr = nonceStr
        req.signType = signType
        req.timeStamp = timestamp?.toString()
        // A null canMultiSelect counts as false and becomes "0"; a null timestamp leaves timeStamp
        // null.
        req.canMultiSelect = if (canMultiSelect == true) "1" else "0"
        // Stored before sending so that a reply arriving during sendReq still finds it; a failed
        // send clears it and reports ERR_SENT_FAILED at once.
        invoiceCallback = callback
        if (!registerApp(appid).sendReq(req)) {
            invoiceCallback = null
            callback.onError(BaseResp.ErrCode.ERR_SENT_FAILED, "微信请求发送失败")
        }
    }

    /**
     * 插入发票到微信卡包，返回请求是否已发给微信
     */
    fun insertInvoiceTicket(appid: String?, authUrl: String?): Boolean {
        val req = WXInvoiceAuthInsert.Req()
        req.url = authUrl
        return registerApp(appid).sendReq(req)
    }

    override fun onReq(req: BaseReq?) {
    }

    override fun onResp(resp: BaseResp?) {
        if (resp is ChooseCardFromWXCardPackage.Resp) {
            // Cleared before the callback runs, so a repeated reply finds nothing and returns.
            val callback = invoiceCallback ?: return
            invoiceCallback = null
            if (resp.errCode == BaseResp.ErrCode.ERR_OK) {
                // A null card list is passed on as an empty string.
                callback.onSuccess(resp.cardItemList.orEmpty())
            } else {
                callback.onError(resp.errCode, resp.errStr.orEmpty())
            }
        }
    }

    fun release() {
        invoiceCallback = null
        api?.detach()
        api = null
    }
}
