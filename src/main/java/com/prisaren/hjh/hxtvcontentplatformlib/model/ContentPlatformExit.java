/*
 * Gson fills the single msg field from an exit reply's data, and it stays null when the reply has
 * none.
 */
package com.prisaren.hjh.hxtvcontentplatformlib.model;

/**
 * Data of an exit: the platform's message.
 */
public class ContentPlatformExit {
    private String msg;

    public String getMsg() {
        return msg;
    }
}
