/*
 * Checked exception that only carries a message supplied by the caller.
 */
package com.prisaren.hjh.hxtvcontentplatformlib.exceptions;

public class LibNotInitializedException extends Exception {

    public LibNotInitializedException(String msg) {
        super(msg);
    }
}
