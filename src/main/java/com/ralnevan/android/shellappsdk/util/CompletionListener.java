/*
 * Callback with no arguments that prefetchAsync invokes once caching has finished.
 */
package com.ralnevan.android.shellappsdk.util;

public interface CompletionListener {
	public void onComplete();
}
