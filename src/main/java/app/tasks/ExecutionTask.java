/*
 * A single Runnable that performs one of several deferred callbacks, chosen by kind, reading its
 * two untyped slots with casts that depend on that kind. ForwardingCompletionListener builds kinds
 * 0 to 2, which hand a ConnectTask to a listener or release a latch. Kinds 3 and 4 carry
 * connection and sign-in results to an API client. Kind 5 settles a TaskLoader result. Kinds 6 to
 * 9 and the default branch deliver billing timeouts, forward a purchase update or cancel a slow
 * Future. Slots holding the wrong types fail with ClassCastException only when run() executes.
 */
package app.tasks;

import android.os.IBinder;
import android.os.IInterface;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;

import androidx.lifecycle.r_2;

import api.ApiClientHandler;
import api.ApiKey;
import api.ApiManager;
import api.ServiceConnectionCallback;
import api.SignInCoordinator;

import async.LoadTask;

import billing.PurchaseController;

import callbacks.ResultCallback;

import client.ApiClient;

import com.google.android.gms.internal.play_billing.o_2;

import common.AccountAccessor;
import common.AccountAccessorProxy;
import common.AccountAccessorStub;
import common.Preconditions;
import common.ResolveAccountResponse;

import connection.ConnectionResult;

import executor.MainExecutor;

import java.util.ArrayList;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Future;

import live.LoadData;

import loader.TaskLoader;

import purchases.PurchaseCallbacks;

import result.BillingConnection;
import result.BillingResponse;
import result.BillingResponses;
import result.LogEvents;

import signin.SignInResponse;

public final class ExecutionTask implements Runnable {
    /**
     * Any value outside 0 to 9 takes the default Future-watchdog branch.
     */
    public final int kind;
    /**
     * Roles depend on kind: in kind 8 target is the BillingResponse and source the connection,
     * while in the default branch target is an optional Runnable and source a Future.
     */
    public final Object target;
    public final Object source;

    public ExecutionTask(int kind, Object target, Object source) {
        this.kind = kind;
        this.target = target;
        this.source = source;
    }

    // Takes the arguments in the opposite order; the flag only selects this overload.
    public ExecutionTask(int kind, Object source, Object target, boolean swapped) {
        this.kind = kind;
        this.source = source;
        this.target = target;
    }

    /**
     * Kind 1 checks that the task carries an exception, then counts down the waiter's one-count
     * latch. It holds the same lock that ForwardingCompletionListener checked before scheduling
     * this task.
     */
    private void notifyFailure() {
        ForwardingCompletionListener listener = (ForwardingCompletionListener) this.target;
        synchronized (listener.lock) {
            MultiTypeHolder awaiter = (MultiTypeHolder) listener.listener;
            if (awaiter != null) {
                Preconditions.checkNotNull(((ConnectTask) this.source).getException());
                ((CountDownLatch) awaiter.payload).countDown();
            }
        }
    }

    /**
     * Kind 2 reads the task result before counting down the same latch, so a thread waiting on it
     * is released once.
     */
    private void notifySuccess() {
        ForwardingCompletionListener listener = (ForwardingCompletionListener) this.target;
        synchronized (listener.lock) {
            MultiTypeHolder awaiter = (MultiTypeHolder) listener.listener;
            if (awaiter != null) {
                ((ConnectTask) this.source).getResult();
                ((CountDownLatch) awaiter.payload).countDown();
            }
        }
    }

    /**
     * Kind 5. A cancelled or superseded task only matters if it is the loader's cancellingTask;
     * that slot is then cleared and executePendingTask starts the next task. The current,
     * non-cancelled task publishes its data unless the loader was abandoned.
     */
    private void deliverLoadResult() {
        LoadTask loadTask = (LoadTask) this.target;
        Object data = this.source;
        if (loadTask.cancelled.get()) {
            TaskLoader taskLoader = loadTask.loader;
            if (taskLoader.cancellingTask == loadTask) {
                SystemClock.uptimeMillis();
                taskLoader.cancellingTask = null;
                taskLoader.executePendingTask();
            }
        } else {
            TaskLoader taskLoader = loadTask.loader;
            if (taskLoader.task != loadTask) {
                if (taskLoader.cancellingTask == loadTask) {
                    SystemClock.uptimeMillis();
                    taskLoader.cancellingTask = null;
                    taskLoader.executePendingTask();
                }
            } else if (!taskLoader.abandoned) {
                SystemClock.uptimeMillis();
                // Cleared before publishing, so any later delivery from this task takes the
                // superseded branch above.
                taskLoader.task = null;
                LoadData liveData = taskLoader.liveData;
                if (liveData != null) {
                    // On the main looper the value is set directly; other threads go through
                    // pendingData and a main-thread post.
                    if (Looper.myLooper() == Looper.getMainLooper()) {
                        liveData.setValue(data);
                    } else {
                        boolean postTask;
                        synchronized (liveData.dataLock) {
                            // Only a write that finds pendingData equal to r_2.k posts the
                            // runnable. Writes that follow before that post runs just overwrite
                            // pendingData, so several background results share one post.
                            postTask = liveData.pendingData == r_2.k;
                            liveData.pendingData = data;
                        }
                        if (postTask) {
                            MainExecutor.getInstance().postToMainThread(liveData.postValueRunnable);
                        }
                    }
                }
            }
        }
        // Set on every path, including dropped and cancelled results.
        loadTask.status = 3;
    }

    @Override
    public void run() {
        switch (this.kind) {
            case 0: {
                ForwardingCompletionListener forwarding = (ForwardingCompletionListener) this.target;
                synchronized (forwarding.lock) {
                    OnResultListener listener = (OnResultListener) forwarding.listener;
                    if (listener != null) {
                        listener.onComplete((ConnectTask) this.source);
                    }
                }
                return;
            }
            case 1: {
                this.notifyFailure();
                return;
            }
            case 2: {
                this.notifySuccess();
                return;
            }
            case 3: {
                // Kind 3 handles a connection result for one API client. It is ignored if the
                // manager no longer has a handler registered under callback.apiKey.
                ServiceConnectionCallback callback = (ServiceConnectionCallback) this.target;
                ApiClientHandler handler = (ApiClientHandler) ((ApiManager) callback.manager).clients.get((ApiKey) callback.apiKey);
                if (handler != null) {
                    ConnectionResult connectionResult = (ConnectionResult) this.source;
                    if (connectionResult.errorCode == 0) {
                        callback.connected = true;
                        ApiClient client = (ApiClient) callback.client;
                        // A client that needs sign-in fetches its remote service only after kind 4
                        // has stored an account accessor. Whichever of the connection result and
                        // the sign-in result arrives second makes the call.
                        if (client.requiresSignIn()) {
                            if (callback.connected) {
                                AccountAccessor accessor = (AccountAccessor) callback.accountAccessor;
                                if (accessor != null) {
                                    client.getRemoteService(accessor, (Set) callback.scopes);
                                }
                            }
                        } else {
                            // A client without sign-in is served at once with no accessor and its
                            // own scopes. A SecurityException disconnects it and reports
                            // ConnectionResult(10) to the handler.
                            try {
                                client.getRemoteService(null, client.getScopes());
                            } catch (SecurityException e) {
                                Log.e("GoogleApiManager", "Failed to get service from broker. ", e);
                                client.disconnect("Failed to get service from broker.");
                                handler.handleFailure(new ConnectionResult(10), null);
                            }
                        }
                    } else {
                        handler.handleFailure(connectionResult, null);
                    }
                }

                return;
            }
            case 4: {
                // Kind 4 handles a sign-in outcome. A failure of sign-in itself, or of account
                // resolution, is reported to coordinator.callback, and the sign-in client is
                // disconnected in every path.
                SignInResponse response = (SignInResponse) this.source;
                ConnectionResult connectionResult = response.connectionResult;
                SignInCoordinator coordinator = (SignInCoordinator) this.target;
                if (connectionResult.errorCode == 0) {
                    ResolveAccountResponse accountResponse = response.resolveAccountResponse;
                    Preconditions.checkNotNull(accountResponse);
                    ConnectionResult accountResult = accountResponse.connectionResult;
                    // Sign-in can succeed while account resolution fails; this path disconnects
                    // and returns instead of reaching the final disconnect below.
                    if (accountResult.errorCode != 0) {
                        String description = String.valueOf(accountResult);
                        Exception exception = new Exception();
                        Log.wtf("SignInCoordinator", "Sign-in succeeded with resolve account failure: ".concat(description), exception);
                        coordinator.callback.onFailure(accountResult);
                        coordinator.signInClient.disconnect();
                        return;
                    }

                    ServiceConnectionCallback callback = coordinator.callback;
                    IBinder binder = accountResponse.accountAccessorBinder;
                    AccountAccessor accessor = null;
                    // An in-process binder returns the AccountAccessor itself from
                    // queryLocalInterface, and a remote one is wrapped in AccountAccessorProxy. A
                    // null binder leaves accessor null, which is reported below as
                    // ConnectionResult(4).
                    if (binder != null) {
                        int code = AccountAccessorStub.CODE;
                        IInterface localInterface = binder.queryLocalInterface("com.google.android.gms.common.internal.IAccountAccessor");
                        if (localInterface instanceof AccountAccessor) {
                            accessor = (AccountAccessor) localInterface;
                        } else {
                            accessor = new AccountAccessorProxy(binder);
                        }
                    }

                    callback.getClass();
                    Set scopes;
                    // Accessor and scopes are stored so that a later kind 3 success can use them,
                    // and they are used now if the connection is already up.
                    if (accessor != null && (scopes = coordinator.scopes) != null) {
                        callback.accountAccessor = accessor;
                        callback.scopes = scopes;
                        if (callback.connected) {
                            ((ApiClient) callback.client).getRemoteService(accessor, scopes);
                        }
                    } else {
                        Log.wtf("GoogleApiManager", "Received null response from onSignInSuccess", new Exception());
                        callback.onFailure(new ConnectionResult(4));
                    }
                } else {
                    coordinator.callback.onFailure(connectionResult);
                }
                coordinator.signInClient.disconnect();

                return;
            }
            case 5: {
                deliverLoadResult();
                return;
            }
            case 6: {
                // Kind 6 is the task that MultiTypeHolder.onResult passes to submit. It logs a
                // TIMED_OUT event and delivers TIMED_OUT with h_2.i to the ResultCallback.
                BillingConnection connection = (BillingConnection) this.source;
                connection.getClass();
                BillingResponse timedOut = BillingResponses.TIMED_OUT;
                connection.log(LogEvents.create(24, 9, timedOut));
                com.google.android.gms.internal.play_billing.c_2 ignored = com.google.android.gms.internal.play_billing.e_2.f;
                com.google.android.gms.internal.play_billing.h_2 products = com.google.android.gms.internal.play_billing.h_2.i;
                ((ResultCallback) this.target).deliver(timedOut, products);
                return;
            }
            case 7: {
                BillingConnection connection = (BillingConnection) this.source;
                connection.getClass();
                BillingResponse timedOut = BillingResponses.TIMED_OUT;
                connection.log(LogEvents.create(24, 7, timedOut));
                // Callers always receive a new empty list with the timeout, never null.
                ArrayList emptyPurchases = new ArrayList();
                ((PurchaseCallbacks) this.target).onPurchasesLoaded(timedOut, emptyPurchases);
                return;
            }
            case 8: {
                // Kind 8 forwards the response with no purchase list to the broadcast manager's
                // PurchaseController, or only logs when none is set.
                BillingConnection connection = (BillingConnection) this.source;
                BillingResponse response = (BillingResponse) this.target;
                if ((PurchaseController) connection.broadcastManager.listener != null) {
                    ((PurchaseController) connection.broadcastManager.listener).onPurchasesUpdated(response, null);
                } else {
                    o_2.e("BillingClient", "No valid listener is set in BroadcastManager");
                }

                return;
            }
            case 9: {
                BillingConnection connection = (BillingConnection) this.source;
                connection.getClass();
                BillingResponse timedOut = BillingResponses.TIMED_OUT;
                connection.log(LogEvents.create(24, 3, timedOut));
                ((PurchaseCallbacks) this.target).onResponse(timedOut);
                return;
            }
            default: {
                // The default branch does nothing if the Future already finished or was cancelled.
                // Otherwise it cancels the Future with interruption allowed, logs, and runs the
                // optional target Runnable on this thread.
                Future future = (Future) this.source;
                if (!future.isDone() && !future.isCancelled()) {
                    future.cancel(true);
                    o_2.e("BillingClient", "Async task is taking too long, cancel it!");
                    Runnable onTimeout = (Runnable) this.target;
                    if (onTimeout != null) {
                        onTimeout.run();
                    }

                    return;
                }

                return;
            }
        }
    }
}
