/*
 * Receives request results: onSuccess gets the parsed response, and onFailure gets an error
 * message.
 */
package com.prisaren.hjh.hxtvcontentplatformlib.router.callback;

import com.prisaren.hjh.hxtvcontentplatformlib.model.BaseResponse;

public interface ParamCallback<T extends BaseResponse> {
    void onSuccess(T tBaseResponse);

    void onFailure(String errorMsg);
}
