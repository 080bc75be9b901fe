package com.quararex.tuita.misc;

/**
 * Some activity can be changed theme .
 */
public interface ThemeAble {
    /**
     * Lets an activity report whether it supports theme changes.
     */
    public boolean isChangeTheme();
}
