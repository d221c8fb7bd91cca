/*
 * Callback that receives the text body of each incoming chat message.
 */
package com.bravinex.module.util;

public interface SmackReceiveCall {

    void receive(String body);

}
