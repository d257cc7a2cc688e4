/*
 * A generic envelope that Gson fills from each platform reply. CallbackFactory passes every parsed
 * body on whatever its code, so callers check getErrorCode before they trust getData.
 */
package com.prisaren.hjh.hxtvcontentplatformlib.model;

/**
 * Every platform answer: an error code (0 is success, else one of router.Errors), its message and
 * the data of the call. Gson fills the fields by name.
 */
public class BaseResponse<T> {
    private int errorCode;
    private String errorMsg;
    private T data;

    public int getErrorCode() {
        return errorCode;
    }

    public String getErrorMsg() {
        return errorMsg;
    }

    public T getData() {
        return data;
    }
}
