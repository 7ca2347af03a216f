/*
 * Schedules each IRequest on a handler bound to TaskExecutor's looper, runs its doRequest on
 * TaskExecutor after a delay, and schedules it again when the request reports success or error,
 * for as long as isContinue() returns true. A request sits in one of three stages: pending (a
 * delayed runnable is posted), waiting (held back while the waiting flag is set), or running
 * (doRequest has been dispatched). Every public method posts its work to the handler, so the maps
 * and the flag are read and changed on that one thread.
 */
package com.galvano.browser.home.view;

import android.os.Handler;

import com.galvano.browser.task.TaskExecutor;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class SequenceAutoRequest implements IRequest.OnRequestListener {
    private List<IRequest> mRunningRequest = new CopyOnWriteArrayList<IRequest>();
    private HashMap<IRequest, Runnable> mPenddingRequestTask =
            new HashMap<IRequest, Runnable>();
    private HashMap<IRequest, Runnable> mWaittingRequestTask =
            new HashMap<IRequest, Runnable>();
    private Handler mInformationFlowHandler = null ;
    private boolean mWaittingTaskStart = false;

    public SequenceAutoRequest() {
        mInformationFlowHandler = new Handler(TaskExecutor.getLooper());
    }

    /**
     * Success and error are handled the same way: the request leaves the running list and is
     * scheduled again, using its own getDelay().
     */
    @Override
    public void OnRequestOK(final IRequest request) {
        mInformationFlowHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mRunningRequest.contains(request)) {
                    mRunningRequest.remove(request);
                }
                doNextDelayRequest(request);
            }
        });

    }

    @Override
    public void OnRequestError(final IRequest request, String errorMsg) {
        mInformationFlowHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mRunningRequest.contains(request)) {
                    mRunningRequest.remove(request);
                }
                doNextDelayRequest(request);
            }
        });
    }

    public void StartRequest(final IRequest request, final long networkdelay) {
        mInformationFlowHandler.post(new Runnable() {
            @Override
            public void run() {
                // A request already pending, running or held is ignored, so calling StartRequest
                // twice for the same request schedules only one task.
                if ((mPenddingRequestTask.get(request) != null)
                                || mRunningRequest.contains(request)
                                || mWaittingRequestTask.get(request) != null) {
                    return;
                }

                if (request.isContinue()) {
                    doNextDelayRequest(request, networkdelay);
                }
            }
        });
    }

    public void CancelPenddingRequest(final IRequest request) {
        mInformationFlowHandler.post(new Runnable() {
            @Override
            public void run() {
                // Without a pending task, only a held task is dropped. Otherwise the delayed
                // callback is removed so it never fires. A request that is already running is not
                // touched.
                final Runnable oldTask = mPenddingRequestTask.get(request);
                if (oldTask == null) {
                    mWaittingRequestTask.remove(request);
                    return;
                }
                mPenddingRequestTask.remove(request);
                mInformationFlowHandler.removeCallbacks(oldTask);
                Runnable waitingTask = mWaittingRequestTask.get(request);
                mWaittingRequestTask.remove(request);
            }
        });
    }

    public void startWaitingTasks(final boolean start) {
        mInformationFlowHandler.post(new Runnable() {
            @Override
            public void run() {
                mWaittingTaskStart = start;
                // Clearing the flag releases every held task: each is recorded as pending and
                // posted with no delay. Setting the flag posts nothing.
                if (!mWaittingTaskStart && !mWaittingRequestTask.isEmpty()) {
                    for (Map.Entry<IRequest, Runnable> entry
                            : mWaittingRequestTask.entrySet()) {
                        mPenddingRequestTask.put(entry.getKey(), entry.getValue());
                        mInformationFlowHandler.post(entry.getValue());
                    }
                    mWaittingRequestTask.clear();
                }
            }
        });

    }

    private void doNextDelayRequest(IRequest request) {
        doNextDelayRequest(request, 0);
    }

    /**
     * This method keeps the request loop going, or ends it when isContinue() is false, which also
     * cancels the request.
     */
    private void doNextDelayRequest(final IRequest request, final long networkdelay) {
        if (null == request) {
            return;
        }

        final Runnable oldTask = mPenddingRequestTask.get(request);
        if (!request.isContinue()) {
            request.cancel();
            return;
        }

        Runnable task = new Runnable() {
            @Override
            public void run() {
                // The task removes the request's pending entry, marks it running and runs
                // doRequest off the handler thread. The request's OnRequestOK or OnRequestError
                // callback then schedules the next round.
                Runnable rtn = mPenddingRequestTask.get(request);
                if (rtn != this) {
                    mPenddingRequestTask.remove(request);
                } else {
                    mPenddingRequestTask.remove(request);
                }
                mRunningRequest.contains(request);
                mRunningRequest.add(request);
                TaskExecutor.execute(new Runnable() {
                    @Override
                    public void run() {
                        request.doRequest();
                    }
                });
            }
        };

        // While the waiting flag is set, every request type except UnBlocking is held instead of
        // posted.
        if ((mWaittingTaskStart)
                && request.getType() != IRequest.RunningType.UnBlocking) {
            mWaittingRequestTask.put(request, task);
            return;
        }

        mPenddingRequestTask.put(request, task);

        // A zero networkdelay means "use the request's own delay". For example, 0 with getDelay()
        // of 3000 waits 3000 ms, and 500 waits 500 ms.
        long delay = networkdelay == 0 ? request.getDelay() : networkdelay;

        mInformationFlowHandler.postDelayed(task, delay);

    }

}
