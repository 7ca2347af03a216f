/*
 * Holds only an empty nested listener interface with nothing to implement.
 */
package com.galvano.browser.screen.controller;

public class DownloadTaskNumController {

    public static interface DownloadTaskNumChangeListener {
    
    }

}
