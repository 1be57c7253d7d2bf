/*
 * Reports the outcome of a web bundle upgrade check to MainActivity, which uses it to decide when
 * to load the login page.
 */
package com.tw.beldelio.controller;

public interface WebUpgradeCallback {
    void onNeedToUpgrade(boolean isForceUpdate);

    void onNoNeedToUpgrade();

    void onUpgradeSuccess();

    void onUpgradeFailed();
}
