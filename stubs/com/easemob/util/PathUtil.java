/*
 * Stand-in for the Easemob chat SDK's com.easemob.util.PathUtil: the folders for chat pictures and
 * voice recordings, under the app's files dir. appContext() gives the stand-in the application
 * (the SDK's init would; the app hands none over).
 */
package com.easemob.util;

import android.content.Context;

import java.io.File;

public class PathUtil {

    private static final PathUtil instance = new PathUtil();

    public static PathUtil getInstance() {
        return instance;
    }

    public File getImagePath() {
        return new File(appContext().getFilesDir(), "chat_image");
    }

    public File getVoicePath() {
        return new File(appContext().getFilesDir(), "chat_voice");
    }

    /** The running application, as Android's ActivityThread knows it. */
    public static Context appContext() {
        try {
            return (Context) Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
