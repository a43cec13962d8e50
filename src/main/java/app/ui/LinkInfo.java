package app.ui;

/**
 * Builds the six-slot link record of a download: [0] url, [1] referring page, [2] and [4] spare,
 * [3] file name, [5] MIME type.
 */
public final class LinkInfo {
    private LinkInfo() {
    }

    /** Nulls become "", and an empty file name is taken from the last path segment of the url. */
    public static String[] build(String url, String page, String spare2, String fileName, String spare4, String mime) {
        String[] r = new String[] {url, page, spare2, fileName, spare4, mime};
        for (int i = 0; i < r.length; i++) {
            if (r[i] == null) r[i] = "";
        }
        // A url "dir/a.jar?x=1" gives "a.jar". A url ending in '/' leaves the name empty, and one
        // without '/' is used whole, less its query.
        if (r[3].length() == 0) {
            String s = r[0];
            int q = s.indexOf('?');
            if (q != -1) s = s.substring(0, q);
            r[3] = s.substring(s.lastIndexOf('/') + 1);
        }
        return r;
    }
}
