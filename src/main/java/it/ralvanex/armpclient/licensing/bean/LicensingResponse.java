/*
 * Holds the sign reply as read by the shared mapper, which ignores properties this bean lacks. Any
 * property the reply leaves out keeps its field null, so data and sign are null in an error reply
 * that omits them.
 */
package it.ralvanex.armpclient.licensing.bean;

import java.io.Serializable;

/**
 * Reply of licensing/ws/sign: status "OK" with the signed MachineID and its signature in Base64, or an error.
 */
public class LicensingResponse implements Serializable {

    /**
     * Compared with "OK", and any other value means error carries the reason.
     */
    private String status;
    private String error;
    private String data;
    private String sign;

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getError() {
        return error;
    }

    public void setError(String error) {
        this.error = error;
    }

    public String getData() {
        return data;
    }

    public void setData(String data) {
        this.data = data;
    }

    public String getSign() {
        return sign;
    }

    public void setSign(String sign) {
        this.sign = sign;
    }
}
