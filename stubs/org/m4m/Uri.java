// Stand-in for m4m's Uri: a media location (here a file path).
package org.m4m;

public class Uri {
    private final String mString;

    public Uri(String uriString) {
        mString = uriString;
    }

    public String getString() {
        return mString;
    }
}
