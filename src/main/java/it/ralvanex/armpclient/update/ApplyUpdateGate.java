/*
 * Contract that decides whether an update of a given priority may be applied.
 */
package it.ralvanex.armpclient.update;

import it.ralvanex.armpclient.update.bean.UpdatePriority;

public interface ApplyUpdateGate {

    boolean canApply(UpdatePriority updatePriority);
}
