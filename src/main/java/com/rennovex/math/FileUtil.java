/*
 * Tells whether a path names an existing file or folder, through an instance method.
 */
package com.rennovex.math;

import java.io.File;

public class FileUtil {

    public boolean isFileExist(String path) {
        return new File(path).exists();
    }
}
