/*
 * Callback pair a login attempt reports to: one call for success, one with a failure message.
 */
package com.bravinex.module.util;

public interface SmackLoginCall {

    void loginSucceed();

    void loginFail(String msg);

}
