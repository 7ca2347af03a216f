package com.galvano.browser.model;

/**
 * A manager with a start and an end; both report 0 on success.
 */
public interface IManager {

    default int init() {
        return 0;
    }

    int release();
}
