/*
 * Marks a LifecycleOwner that can also hand out its StartStopHost.
 */
package lifecycle;

import androidx.lifecycle.LifecycleOwner;

import state.StartStopHost;

public interface OwnerHolder extends LifecycleOwner {
    StartStopHost getOwner();
}
