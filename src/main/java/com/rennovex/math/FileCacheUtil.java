/*
 * Saves and reads back UTF-8 text in app-private files named by the caller. Failures are printed
 * rather than thrown, so callers must check for null on read.
 */
package com.rennovex.math;

import android.content.Context;

import java.io.DataInputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

/**
 * Text kept in a file of the app's private files folder.
 */
public class FileCacheUtil {

    /** Writes the text to the named file, opened with Context.openFileOutput's mode. */
    public static void setCache(String text, Context context, String name, int mode) {
        // mode is passed straight through. For example, MODE_PRIVATE replaces the file and
        // MODE_APPEND adds to it.
        try (FileOutputStream out = context.openFileOutput(name, mode)) {
            out.write(text.getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /** The named file's text, or null when it can't be read. */
    public static String getCache(Context context, String name) {
        try (FileInputStream in = context.openFileInput(name)) {
            // The buffer is sized from the file's length when it is opened. readFully either fills
            // it completely or throws.
            byte[] bytes = new byte[(int) in.getChannel().size()];
            new DataInputStream(in).readFully(bytes);
            return new String(bytes, StandardCharsets.UTF_8);
        } catch (IOException e) {
            e.printStackTrace();
            // Null also covers a missing file, because openFileInput throws FileNotFoundException
            // in that case.
            return null;
        }
    }
}
