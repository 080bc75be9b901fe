package com.quararex.tuita.misc;

/**
 * Implemented by components that switch between low-power and normal behaviour.
 */
public interface PowerSavable {

    /**
     * Announce a power saving state.
     * 
     * @param save
     *            If it equals true, the category of the state is low power
     *            consumption. Otherwise it is a energetic state.
     */
    public void savePower(boolean save);

}
