/*
 * Declares two Retrofit GET endpoints. Each takes every query parameter as a string map, which
 * Retrofit URL-encodes, and returns a Call of the wrapped response type. The paths begin with "/",
 * so they resolve from the host root of the base URL.
 */
package com.prisaren.hjh.hxtvcontentplatformlib.router.services;

import com.prisaren.hjh.hxtvcontentplatformlib.model.BaseResponse;
import com.prisaren.hjh.hxtvcontentplatformlib.model.ContentPlatformExit;
import com.prisaren.hjh.hxtvcontentplatformlib.model.ContentPlatformLogin;

import java.util.Map;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.QueryMap;

public interface UserService {

    @GET("/api/apisdk/rennovex/login")
    Call<BaseResponse<ContentPlatformLogin>> getContentPlatformLogin(@QueryMap Map<String, String> options);

    @GET("/api/apisdk/rennovex/exit")
    Call<BaseResponse<ContentPlatformExit>> getContentPlatformExit(@QueryMap Map<String, String> options);

}
