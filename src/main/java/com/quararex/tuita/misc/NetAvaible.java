/*
 * Declares a network-availability query and a network-status action for implementers.
 */
package com.quararex.tuita.misc;

public interface NetAvaible {

	public abstract boolean isNetAvaible();
	public boolean doNetStatus();
	
}
