package com.galvano.browser.model;

import com.galvano.browser.base.ISubject;

/**
 * The browser settings as a subject its observers hear from.
 */
public interface ISettingsModel extends ISubject {

    boolean isSaveHistory();
}
