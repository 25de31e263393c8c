/*
 * Implemented by the application and driven by the updater through plain setters, with setValue
 * taking an int or a double.
 */
package it.ralvanex.armpclient.update;

/**
 * Progress listener handed in by the application, for example a progress bar.
 */
public interface ProgressIndicator {

    void setMinimum(int minimum);

    void setMaximum(int maximum);

    void setValue(int value);

    void setValue(double value);

    void setState(String state);
}
