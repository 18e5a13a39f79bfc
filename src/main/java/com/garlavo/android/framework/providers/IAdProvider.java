/*
 * Contract for loading an advertisement from a URL into a given view.
 */
package com.garlavo.android.framework.providers;

import android.view.View;

public interface IAdProvider {
	
	public void loadAdvertisement(String adUrl, View contentView);
	
}
