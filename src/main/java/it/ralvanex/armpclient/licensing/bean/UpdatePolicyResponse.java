/*
 * Holds the update-policy reply's active flag, which stays false, the primitive default, when the
 * reply omits it.
 */
package it.ralvanex.armpclient.licensing.bean;

import java.io.Serializable;

/**
 * Reply of licensing/ws/update-policy.
 */
public class UpdatePolicyResponse implements Serializable {

    private boolean active;

    public boolean isActive() {
        return active;
    }

    public void setActive(boolean active) {
        this.active = active;
    }
}
