package com.galvano.browser.home.view;

/**
 * A repeating request run by SequenceAutoRequest: it reports each round to its listener.
 */
public interface IRequest {

    /**
     * Blocking requests wait while SequenceAutoRequest holds its waiting tasks; UnBlocking ones
     * still run.
     */
    enum RunningType {
        Blocking,
        UnBlocking
    }

    interface OnRequestListener {
        void OnRequestOK(IRequest request);

        void OnRequestError(IRequest request, String errorMsg);
    }

    boolean isContinue();

    void cancel();

    void doRequest();

    long getDelay();

    RunningType getType();
}
