/*
 * Holds two shared string constants: the app package name and a profile MIME type.
 */
package com.quararex.tuita.sync;

public class TuitaConsts {

    public static final String PACKAGE = "com.quararex.tuita";

    public static final String MIME_TYPE = "vnd.android.cursor.item/vnd.com.snda.tuita.profile";
}
