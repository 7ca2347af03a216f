package com.galvano.browser.data_manage.provider.quick_access;

/**
 * One quick-access row as ItemStats counts it; the rows themselves travel as HomeSite.
 */
class QuickAccessEntry {
}
