/*
 * Empty class with no fields or methods, so it holds no state.
 */
package com.quararex.tuita.sync;

public class TuitaSyncAdapterService {

}
