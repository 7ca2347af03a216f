/*
 * Empty interface with no methods or constants; it only marks types.
 */
package com.galvano.browser.data_manage.manager;

public interface IGetDateEvent {
}
