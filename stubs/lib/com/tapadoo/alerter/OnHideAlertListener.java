// Stand-in for com.tapadoo.alerter.OnHideAlertListener (not served): called once the banner is gone.
package com.tapadoo.alerter;

public interface OnHideAlertListener {
    void onHide();
}
