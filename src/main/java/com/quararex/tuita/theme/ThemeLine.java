package com.quararex.tuita.theme;

/**
 * One line of a handwriting theme, as read from a theme XML file by PullParseService.
 * Coordinates are in percent of the canvas.
 */
public class ThemeLine {

	int mId;
	int mLineType;
	/** ARGB */
	int mColor;
	int mWordNum;
	int mLineStartX;
	int mLineStartY;
	int mLineEndX;
	int mLineEndY;
	int mLineHeightY;

	public ThemeLine() {
	}

	public void setId(int id) {
		mId = id;
	}

	public int getLineType() {
		return mLineType;
	}

	public void setLineType(int lineType) {
		mLineType = lineType;
	}

	public int getColor() {
		return mColor;
	}

	public void setColor(int color) {
		mColor = color;
	}

	public void setWordNum(int wordNum) {
		mWordNum = wordNum;
	}

	public int getLineStartX() {
		return mLineStartX;
	}

	public void setLineStartX(int lineStartX) {
		mLineStartX = lineStartX;
	}

	public int getLineStartY() {
		return mLineStartY;
	}

	public void setLineStartY(int lineStartY) {
		mLineStartY = lineStartY;
	}

	public int getLineEndX() {
		return mLineEndX;
	}

	public void setLineEndX(int lineEndX) {
		mLineEndX = lineEndX;
	}

	public int getLineEndY() {
		return mLineEndY;
	}

	public void setLineEndY(int lineEndY) {
		mLineEndY = lineEndY;
	}

	public void setLineHeightY(int lineHeightY) {
		mLineHeightY = lineHeightY;
	}
}
