/*
 * An interface the application implements to hear, once, how an update ended.
 */
package it.ralvanex.armpclient.update;

/**
 * Told by the updater how an update ended: true when the updater tool was launched.
 */
public interface EndUpdateNotifier {

    void notify(boolean updated);
}
