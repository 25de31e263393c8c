/*
 * Serializable bean carrying three boolean flags from a ping reply, each exposed through a plain
 * getter and setter; every flag is false until set.
 */
package it.ralvanex.armpclient.licensing.bean;

import java.io.Serializable;

public class PingResponse implements Serializable {

	private boolean active;
	
    /**
     * This field and the next have package access, unlike active, so classes in the same package
     * can read and write them without the accessors.
     */
    boolean expiredCredential;
    
    boolean  configurationUpdated;
    

	public boolean isActive() {
		return active;
	}

	public void setActive(boolean active) {
		this.active = active;
	}

    public boolean isExpiredCredential() {
		return expiredCredential;
	}

	public void setExpiredCredential(boolean expiredCredential) {
		this.expiredCredential = expiredCredential;
	}

	public boolean isConfigurationUpdated() {
		return configurationUpdated;
	}

	public void setConfigurationUpdated(boolean configurationUpdated) {
		this.configurationUpdated = configurationUpdated;
	}
		
}
