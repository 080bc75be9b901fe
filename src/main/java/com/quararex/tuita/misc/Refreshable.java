package com.quararex.tuita.misc;

/**
 * Some activity can be refreshed.
 */
public interface Refreshable {
    public void refresh(boolean needFresh);
    /**
     * DefaultMenu shows the refresh item only when this returns true.
     */
    public boolean isRefreshable( );
}
