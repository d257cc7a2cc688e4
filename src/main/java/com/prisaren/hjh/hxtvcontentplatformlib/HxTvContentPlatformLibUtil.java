/*
 * Keeps the library's static state and passes content-platform login and logout results to a Unity
 * scene. init stores the context weakly, the app credentials and the Unity object and method
 * names, then sends Unity an initial state of code 0 with empty strings. getContentPlatformLogin
 * collects device and network details and sends them through RouterAccount; on error code 0 it
 * stores the returned id and relation id and pushes the updated bean to Unity as JSON.
 * getContentPlatformExit sends the stored token and, on success, pushes code 2. init must run
 * first, because both calls read mContext and contentPlatformBean.
 */
package com.prisaren.hjh.hxtvcontentplatformlib;

import android.content.Context;
import android.util.Log;
import android.widget.Toast;

import com.google.gson.Gson;
import com.prisaren.hjh.hxtvcontentplatformlib.model.BaseResponse;
import com.prisaren.hjh.hxtvcontentplatformlib.model.ContentPlatformBean;
import com.prisaren.hjh.hxtvcontentplatformlib.model.ContentPlatformExit;
import com.prisaren.hjh.hxtvcontentplatformlib.model.ContentPlatformLogin;
import com.prisaren.hjh.hxtvcontentplatformlib.router.Router;
import com.prisaren.hjh.hxtvcontentplatformlib.router.callback.ParamCallback;
import com.prisaren.hjh.hxtvcontentplatformlib.utils.DeviceUtils;
import com.prisaren.hjh.hxtvcontentplatformlib.utils.NetworkUtils;
import com.unity3d.player.UnityPlayer;

import java.lang.ref.WeakReference;

public class HxTvContentPlatformLibUtil {

    private static final String LOG_HEADER = "---HXTvRennoVexLib:";
    /**
     * Held weakly so the library does not keep the context alive; get() returns null once it has
     * been collected, and every caller here passes that result on unchecked.
     */
    private static WeakReference<Context> mContext;
    private static String appId;
    private static String secret;
    /**
     * Set only by a successful login, then reused as the "id" query value of the exit request and
     * as loginId in the exit message.
     */
    private static String token;
    private static String familyId;
    private static String unityObjectNames;
    private static String methodNames;
    /**
     * The one bean that both callbacks change and serialise, created in init; a logout after a
     * login keeps the earlier fields unless it overwrites them.
     */
    private static ContentPlatformBean contentPlatformBean;

    public static void init(Context context, String appKey, String appSecret, String unityObjectName, String methodName) {
        mContext = new WeakReference<>(context);
        appId = appKey;
        secret = appSecret;
        unityObjectNames = unityObjectName;
        methodNames = methodName;
        contentPlatformBean = new ContentPlatformBean(0, "", "", "");
        DeviceUtils.getMac(context);
        sendUnityMsg(new Gson().toJson(contentPlatformBean));
    }

    public static void getContentPlatformLogin() {
        String mac = DeviceUtils.getMac(mContext.get());
        String device_type = DeviceUtils.getDeviceModel();
        // Removes any double quotes from the network name before it is sent as net_status.
        String net_status = NetworkUtils.getInstance(mContext.get()).getNetworkName().replace("\"", "");
        // Plain text: the query map encodes it.
        String merchant = "中国电信";
        String system_type = DeviceUtils.getDeviceVersion();
        String ip = NetworkUtils.getInstance(mContext.get()).getNetworkIP();
        // A fixed SDK version string sent with every login request.
        String sdk_version = "2.0.0";
        String app_version = DeviceUtils.getVersionName(mContext.get());
        Router.getRouterAccount().getContentPlatformLogin(new ParamCallback<BaseResponse<ContentPlatformLogin>>() {
            @Override
            public void onSuccess(BaseResponse<ContentPlatformLogin> loginResponse) {
                // Zero matches Errors.NO_ERROR; any other code is only logged, so Unity receives
                // no message.
                if (loginResponse.getErrorCode() == 0) {
                    token = loginResponse.getData().getId();
                    familyId = loginResponse.getData().getRelationId();
                    contentPlatformBean.setLoginCode(1);
                    contentPlatformBean.setLoginId(loginResponse.getData().getId());
                    contentPlatformBean.setLoginMsg("登录成功!");
                    contentPlatformBean.setFamilyId(loginResponse.getData().getRelationId());
                    String loginJson = new Gson().toJson(contentPlatformBean);
                    sendUnityMsg(loginJson);
                } else {
                    Log.e(LOG_HEADER, loginResponse.getErrorCode() + "--" + loginResponse.getErrorMsg());
                }
            }

            @Override
            public void onFailure(String message) {
                // Network or parse failures only show a toast and leave the bean and Unity
                // unchanged.
                Toast.makeText(mContext.get(), "网络不畅，请稍后再试", Toast.LENGTH_SHORT).show();
            }
        }, mac, device_type, net_status, merchant, system_type, ip, sdk_version, app_version);
    }

    public static void getContentPlatformExit() {
        Router.getRouterAccount().getContentPlatformExit(new ParamCallback<BaseResponse<ContentPlatformExit>>() {
            @Override
            public void onSuccess(BaseResponse<ContentPlatformExit> exitResponse) {
                if (exitResponse.getErrorCode() == 0) {
                    Log.e(LOG_HEADER, exitResponse.getData().getMsg());
                    // Code 2 marks the exited state; loginId and familyId are refilled from the
                    // values stored at login, which are null if no login has succeeded.
                    contentPlatformBean.setLoginCode(2);
                    contentPlatformBean.setLoginId(token);
                    contentPlatformBean.setFamilyId(familyId);
                    contentPlatformBean.setLoginMsg(exitResponse.getData().getMsg());
                    String exitJson = new Gson().toJson(contentPlatformBean);
                    sendUnityMsg(exitJson);
                } else {
                    Log.e(LOG_HEADER, exitResponse.getErrorCode() + "--" + exitResponse.getErrorMsg());
                }
            }

            @Override
            public void onFailure(String message) {
                Toast.makeText(mContext.get(), "网络不畅，请稍后再试", Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Sends to the object and method named in init; before init both names are null.
     */
    private static void sendUnityMsg(String msg) {
        UnityPlayer.UnitySendMessage(unityObjectNames, methodNames, msg);
    }


    public static Context getContext() {
        return mContext.get();
    }

    public static String getAppId() {
        return appId;
    }

    public static String getAppSecret() {
        return secret;
    }

    public static String getToken() {
        return token;
    }
}
