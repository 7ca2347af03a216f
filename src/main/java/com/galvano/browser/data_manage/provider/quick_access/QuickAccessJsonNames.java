/*
 * Empty interface in the quick-access package; it declares no members.
 */
package com.galvano.browser.data_manage.provider.quick_access;

interface QuickAccessJsonNames {
}
