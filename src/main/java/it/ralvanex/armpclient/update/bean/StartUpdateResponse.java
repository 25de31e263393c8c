/*
 * Holds start_update's answer, where canUpdate falls back to false and sessionId to null when the
 * reply omits them.
 */
package it.ralvanex.armpclient.update.bean;

import java.io.Serializable;

/**
 * Reply of update/ws/start_update: whether an update session was opened, and its id.
 */
public class StartUpdateResponse implements Serializable {

    /**
     * False means no session was opened, and sessionId then has no use.
     */
    private boolean canUpdate;
    private String sessionId;

    public boolean isCanUpdate() {
        return canUpdate;
    }

    public void setCanUpdate(boolean canUpdate) {
        this.canUpdate = canUpdate;
    }

    public String getSessionId() {
        return sessionId;
    }

    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }
}
