package it.ralvanex.armpclient.update.bean;

/**
 * Enumeration that defines different update priorities.
 */
public enum UpdatePriority {
    
    /**
     * Declaration order fixes ordinal() and compareTo(); reordering changes both.
     */
    FORCED,
    
    STANDARD,
    
    CRITICAL;
    
}
