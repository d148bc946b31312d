/*
 * Resolves files under the app's private "updates" directory: find looks for a name at its top
 * level first and then one folder below, and readText reads a whole file as UTF-8, expanding a
 * "~/" prefix to that directory. Both get the context from TarotApp, so TarotApp's onCreate must
 * have run before either is called.
 */
package com.misatra.tarot;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

public class FileStore {

    private static File updatesDir() {
        return TarotApp.getContext().getDir("updates", Context.MODE_PRIVATE);
    }

    // the file of that name in the updates folder or in a folder directly in it
    public static File find(String name) {
        File dir = updatesDir();
        File file = new File(dir, name);
        if (file.exists())
            return file;
        File[] subs = dir.listFiles();
        if (subs != null) {
            for (File sub : subs) {
                file = new File(sub, name);
                if (sub.isDirectory() && file.exists())
                    return file;
            }
        }
        return null;
    }

    // "~/" stands for the updates folder
    public static String readText(String path) {
        File file = path.startsWith("~/") ? new File(updatesDir(), path.substring(2)) : new File(path);
        try (FileInputStream in = new FileInputStream(file)) {
            return new String(in.readAllBytes(), "UTF-8");
        } catch (IOException ex) {
            // A missing or unreadable file gives null instead of an exception, so every caller
            // must check for it.
            return null;
        }
    }
}
