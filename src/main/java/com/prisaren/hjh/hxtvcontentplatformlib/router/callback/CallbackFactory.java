/*
 * Adapts a ParamCallback to Retrofit's Callback, so each call site handles only a body or a
 * failure text. The shared instance holds no state, and each call to callback() wraps one
 * ParamCallback.
 */
package com.prisaren.hjh.hxtvcontentplatformlib.router.callback;

import com.prisaren.hjh.hxtvcontentplatformlib.model.BaseResponse;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Turns a ParamCallback into Retrofit's Callback: every parsed body goes to onSuccess, whatever
 * its error code; an HTTP error, an empty body or no answer goes to onFailure.
 */
public class CallbackFactory {

    private static final CallbackFactory instance = new CallbackFactory();

    public static CallbackFactory getInstance() {
        return instance;
    }

    public <T extends BaseResponse> Callback<T> callback(final ParamCallback<T> callback) {
        return new Callback<T>() {
            @Override
            public void onResponse(Call<T> call, Response<T> response) {
                // A 2xx reply whose body came back null, such as an empty body, is handled like an
                // HTTP error.
                if (response.isSuccessful() && response.body() != null) {
                    callback.onSuccess(response.body());
                } else {
                    // For example, a 404 gives "HTTP 404 Not Found" when the server sends that
                    // reason phrase.
                    callback.onFailure("HTTP " + response.code() + " " + response.message());
                }
            }

            @Override
            public void onFailure(Call<T> call, Throwable t) {
                // valueOf turns a null exception message into the text "null", so onFailure never
                // receives null.
                callback.onFailure(String.valueOf(t.getMessage()));
            }
        };
    }
}
