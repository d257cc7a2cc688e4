/*
 * Builds and sends the account requests through Retrofit. The enum's single constructor runs on
 * first use of INSTANCE and creates UserService from Router's Retrofit instance. Each method
 * builds a query map with getRequestParams, passing keys and values in alternating order, and
 * sends device_id as the MD5 hash of a MAC address. Each call is enqueued asynchronously, and
 * CallbackFactory wraps the caller's ParamCallback so results arrive later.
 */
package com.prisaren.hjh.hxtvcontentplatformlib.router;

import com.prisaren.hjh.hxtvcontentplatformlib.HxTvContentPlatformLibUtil;
import com.prisaren.hjh.hxtvcontentplatformlib.model.BaseResponse;
import com.prisaren.hjh.hxtvcontentplatformlib.model.ContentPlatformExit;
import com.prisaren.hjh.hxtvcontentplatformlib.model.ContentPlatformLogin;
import com.prisaren.hjh.hxtvcontentplatformlib.router.callback.CallbackFactory;
import com.prisaren.hjh.hxtvcontentplatformlib.router.callback.ParamCallback;
import com.prisaren.hjh.hxtvcontentplatformlib.router.services.UserService;
import com.prisaren.hjh.hxtvcontentplatformlib.utils.DeviceUtils;
import com.prisaren.hjh.hxtvcontentplatformlib.utils.MD5Util;

import retrofit2.Call;

/**
 * <p>用户模块相关请求<p/>
 */
public enum RouterAccount {

    /**
     * A single-element enum, so the JVM creates exactly one instance, and it does so lazily.
     */
    INSTANCE;

    private UserService service;

    RouterAccount() {
        // Created once, from whatever Retrofit setup Router holds at that moment; later changes to
        // Router do not reach this service.
        service = Router.getRouter().getRetrofit().create(UserService.class);
    }

    public void getContentPlatformLogin(ParamCallback<BaseResponse<ContentPlatformLogin>> callback,
                                        String mac, String device_type, String net_status, String merchant, String system_type, String ip, String sdk_version, String version) {
        // Arguments alternate between key and value: eight pairs, with the MAC hashed before it is
        // sent.
        Call<BaseResponse<ContentPlatformLogin>> call = service.getContentPlatformLogin(Router.getRouter()
                .getRequestParams("device_id", MD5Util.getMD5String(mac),
                        "device_type", device_type,
                        "net_status", net_status,
                        "merchant", merchant,
                        "system_type", system_type,
                        "ip", ip,
                        "sdk_version", sdk_version,
                        "version", version
                ));
        call.enqueue(CallbackFactory.getInstance().callback(callback));
    }

    public void getContentPlatformExit(ParamCallback<BaseResponse<ContentPlatformExit>> callback) {
        // Exit hashes getWireMacAddr rather than the MAC used at login, so device_id matches only
        // when both return the same address; id is the login token, which is null if no login has
        // succeeded.
        Call<BaseResponse<ContentPlatformExit>> call = service.getContentPlatformExit(Router.getRouter()
                .getRequestParams("device_id", MD5Util.getMD5String(DeviceUtils.getWireMacAddr()),
                        "id", HxTvContentPlatformLibUtil.getToken()
                ));
        call.enqueue(CallbackFactory.getInstance().callback(callback));
    }

}
