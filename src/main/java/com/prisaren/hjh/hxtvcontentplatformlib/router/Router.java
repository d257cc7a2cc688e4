/*
 * Holds one shared Retrofit client and builds the query parameters that every platform call sends.
 * Callers take the Router, create their service interfaces from getRetrofit, and pass the map from
 * getRequestParams as the query. The Gson converter turns reply bodies into BaseResponse types,
 * and the Handler executor sends each callback to the main looper.
 */
package com.prisaren.hjh.hxtvcontentplatformlib.router;

import android.os.Handler;
import android.os.Looper;

import com.prisaren.hjh.hxtvcontentplatformlib.HxTvContentPlatformLibUtil;

import java.util.HashMap;
import java.util.Map;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * One Retrofit on the platform's base URL; callbacks run on the main thread, as they show toasts.
 */
public class Router {

    private static final String BASE_URL = "http://platform.example/";
    /**
     * Created eagerly when the class loads, so the Retrofit below is built once per process.
     */
    private static final Router router = new Router();

    private final Retrofit retrofit = new Retrofit.Builder()
            .baseUrl(BASE_URL)
            .addConverterFactory(GsonConverterFactory.create())
            .callbackExecutor(new Handler(Looper.getMainLooper())::post)
            .build();

    public static Router getRouter() {
        return router;
    }

    public static RouterAccount getRouterAccount() {
        return RouterAccount.INSTANCE;
    }

    public Retrofit getRetrofit() {
        return retrofit;
    }

    /**
     * Arguments alternate between key and value. The app key and secret given to init are added
     * so the platform can check them. A null value is left out, as the query map refuses it.
     */
    public Map<String, String> getRequestParams(String... keyThenValue) {
        Map<String, String> params = new HashMap<>();
        // The keys are put first, so a caller who passes app_key or app_secret as a key replaces
        // them.
        params.put("app_key", HxTvContentPlatformLibUtil.getAppId());
        params.put("app_secret", HxTvContentPlatformLibUtil.getAppSecret());
        // The loop reads whole pairs only, so an unpaired last key is dropped. For example,
        // ("a","1","b") gives a=1 and no b.
        for (int i = 0; i + 1 < keyThenValue.length; i += 2) {
            if (keyThenValue[i + 1] != null) {
                params.put(keyThenValue[i], keyThenValue[i + 1]);
            }
        }
        return params;
    }
}
