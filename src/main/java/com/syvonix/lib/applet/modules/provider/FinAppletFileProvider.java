/*
 * Maps a local file to a shareable content Uri whose authority is the app's package name plus
 * ".finapplet.provider".
 */
package com.syvonix.lib.applet.modules.provider;

import android.content.Context;
import android.net.Uri;
import android.support.v4.content.FileProvider;

import java.io.File;

public class FinAppletFileProvider extends FileProvider {

    public static Uri toContentUri(Context context, File file) {
        return getUriForFile(context, context.getPackageName() + ".finapplet.provider", file);
    }

}
