/*
 * Runnable that looks up one word in the provider's sensitive-word table and, if a callback is
 * set, passes it the boolean result.
 */
package com.galvano.browser.data_manage.provider.keyword_sensitive;

class ContainsWordTask implements Runnable {
    KeywordSensitiveProvider provider;
    KeywordSensitiveProvider.IsSensitiveWordCallback callback;
    String word;

    @Override
    public void run() {
        if (null != callback) {
            callback.onResult(provider.dbHelper.containsWord(word));
        } else {
            provider.dbHelper.containsWord(word);
        }
    }
}
