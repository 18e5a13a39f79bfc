/*
 * Contract for showing an upgrade dialog in a BaseActivity, given the app's ConfigManager.
 */
package com.garlavo.android.framework.providers;

import com.garlavo.android.framework.activity.BaseActivity;
import com.garlavo.android.framework.config.ConfigManager;

public interface IDialogProvider {

	public void showUpgradeDialog(BaseActivity context, ConfigManager config);
}
