/*
 * Stand-in for the outside package it.actalis.ellips.capi.http.arubautils, which no registry
 * serves: a small working replacement over the JDK's HttpURLConnection, with only what the
 * licensing client calls.
 */
package it.actalis.ellips.capi.http.arubautils;

/**
 * A name and value sent with a request.
 */
public class Parameters {

    private String name;
    private String value;

    public Parameters() {
    }

    public Parameters(String name, String value) {
        this.name = name;
        this.value = value;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
