/*
 * Declares an empty interface; implementing it adds no methods.
 */
package com.galvano.download_refactor.dinterface;

public interface IInnScanVirus {

}
