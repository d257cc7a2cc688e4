/*
 * Checked exception that only carries a message supplied by the caller.
 */
package com.prisaren.hjh.hxtvcontentplatformlib.exceptions;

public class RequestParamsExceptions extends Exception {

    public RequestParamsExceptions(String msg) {
        super(msg);
    }
}
