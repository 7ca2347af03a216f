package com.galvano.browser.core.apis;

import android.os.Message;

/**
 * Wraps only the Message carried by a window-creation request.
 */
public interface IKCreateWindowParams {

    /**
     * Getter of the message object.
     * @return Message
     */
    Message getMessage();

}
