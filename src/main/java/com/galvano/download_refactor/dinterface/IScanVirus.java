/*
 * Empty interface that IDownloadObserver extends, adding no methods.
 */
package com.galvano.download_refactor.dinterface;

public interface IScanVirus{

}
