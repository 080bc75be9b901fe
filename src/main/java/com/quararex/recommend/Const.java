package com.quararex.recommend;

/**
 * Text colours (ARGB) of the download button: download and update use the first, installed the
 * second.
 */
public class Const {
	public static final int DOWNLOAD_TEXT_COLOR = 0xffffffff;
	public static final int INSTALLED_TEXT_COLOR = 0xff666666;
}
