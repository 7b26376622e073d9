/*
 * Mirrors a lifecycle into host.started: it becomes true after ON_START and false after ON_STOP,
 * and every other event leaves the flag unchanged.
 */
package lifecycle;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleEventObserver;
import androidx.lifecycle.LifecycleOwner;

import state.StartStopHost;

public final class StartStopObserver implements LifecycleEventObserver {
    public final StartStopHost owner;

    public StartStopObserver(StartStopHost owner) {
        this.owner = owner;
    }

    @Override
    public final void onStateChanged(LifecycleOwner source, Lifecycle.Event event) {
        StartStopHost host = this.owner;
        // ON_STOP is dispatched before ON_DESTROY, so a destroyed owner also reads as not started.
        if (event == Lifecycle.Event.ON_START) {
            host.started = true;
        } else if (event == Lifecycle.Event.ON_STOP) {
            host.started = false;
        }
    }
}
