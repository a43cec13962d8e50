package app.ui;

/** One HTTP cookie of CookieJar. */
public final class Cookie {
    String name;
    String value;
    String domain;
    String path;
    /** Absolute times in ms; 0 = not set. */
    long expires;
    long maxAge;

    /**
     * Package-private: only classes of app.ui create cookies, and they fill the fields afterwards.
     */
    Cookie() {
    }

    /** "name=value;": the jar joins these and drops the last ';'. */
    public final String toString() {
        return new StringBuffer().append(name).append('=').append(value).append(';').toString();
    }
}
