/*
 * Carries a single session id, the same kind of value StartUpdateResponse returns, so the service
 * can close that session.
 */
package it.ralvanex.armpclient.update.bean;

import java.io.Serializable;

/**
 * Body of update/ws/end_update: the session to close.
 */
public class EndUpdateRequest implements Serializable {

    private String sessionId;

    public String getSessionId() {
        return sessionId;
    }

    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }
}
