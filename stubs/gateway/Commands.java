/*
 * Stand-in for the gateway's server commands: the browser's u: addresses (game.md §6.3) come as
 * requests without a URL whose fields start with command=... (Game.navigate). Each answers with a
 * page. The favourites and the saved links live in this process only (lost on restart).
 * Host code (Java 8), not phone code.
 *
 *   u:bsc  command=favo                     the favourites kept here, as links
 *   u:bsd  command=downloadFavo             the same
 *   u:bsu  command=uploadFavo, protocol, favoData, favoData2, ... ("title|url" each): keeps them
 *   u:cc   command=delck                    deletes the site cookies the browser holds (Cookies)
 *   u:zi   command=fullimg, url, zoom       the picture at url, zoomed (Pages.image)
 *   u:sf   command=saveto, page_url, link_url, img_url: keeps the links, shows the kept ones
 *   u:udw  command=download, url, ref       the download page of the file at url (Pages.download)
 */
package gateway;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

final class Commands {
    /** {title, url} of the uploaded favourites. */
    private static final List<String[]> favourites = Collections.synchronizedList(new ArrayList<String[]>());
    /** {time, page url, link url, image url} of the saved links. */
    private static final List<String[]> saved = Collections.synchronizedList(new ArrayList<String[]>());

    private Commands() {
    }

    static Gateway.Answer run(List<String[]> fields, String referer, Cookies cookies, String self) {
        String command = value(fields, "command");
        Gateway.log("POST command " + command + " " + describe(fields));
        if (command == null) return new Gateway.Answer(Pages.error(null, "A request without an address or command."), null);
        switch (command) {
            case "favo":
            case "downloadFavo":
                return new Gateway.Answer(favouritesPage("Favourites kept on the gateway:"), null);
            case "uploadFavo": {
                List<String[]> list = new ArrayList<String[]>();
                for (String[] f : fields) {
                    if (!f[0].startsWith("favoData") || f[1].length() == 0) continue;
                    int bar = f[1].lastIndexOf('|');
                    String title = bar == -1 ? f[1] : f[1].substring(0, bar);
                    String url = bar == -1 ? f[1] : f[1].substring(bar + 1);
                    if (url.length() > 0) list.add(new String[] {title, url});
                }
                synchronized (favourites) {
                    favourites.clear();
                    favourites.addAll(list);
                }
                return new Gateway.Answer(favouritesPage(list.size() + " favourites stored on the gateway:"), null);
            }
            case "delck": {
                int n = cookies.deleteAll();
                return new Gateway.Answer(Pages.message("Cookies", "Cookies deleted",
                        n + " site cookies were deleted.", "", "-> Back|ext:back"), null);
            }
            case "fullimg":
                return zoom(value(fields, "url"), value(fields, "zoom"), referer, cookies, self);
            case "saveto": {
                String page = value(fields, "page_url");
                String link = value(fields, "link_url");
                String img = value(fields, "img_url");
                saved.add(new String[] {new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date()), page, link, img});
                return new Gateway.Answer(savedPage(), null);
            }
            case "download":
                return download(value(fields, "url"), value(fields, "ref"), cookies, self);
            default:
                return new Gateway.Answer(Pages.error(null, "The gateway stand-in does not know the command " + command + "."),
                        null);
        }
    }

    private static PageWriter favouritesPage(String heading) {
        PageWriter w = new PageWriter();
        w.title("Favourites");
        Pages.heading(w, "Favourites");
        w.text(heading);
        w.newLine();
        synchronized (favourites) {
            if (favourites.isEmpty()) {
                w.text("(none: upload them from the favourites tab)");
                w.newLine();
            }
            for (String[] f : favourites) {
                w.link(f[0].trim().length() > 0 ? f[0] : f[1], f[1]);
                w.newLine();
            }
        }
        w.paragraph();
        w.link("Back", "ext:back");
        return w;
    }

    private static PageWriter savedPage() {
        PageWriter w = new PageWriter();
        w.title("Saved");
        Pages.heading(w, "Saved on the gateway");
        synchronized (saved) {
            for (int i = saved.size() - 1; i >= 0; i--) {
                String[] s = saved.get(i);
                w.text(s[0]);
                w.newLine();
                link(w, "Page: ", s[1]);
                link(w, "Link: ", s[2]);
                link(w, "Image: ", s[3]);
                w.paragraph();
            }
        }
        w.link("Back", "ext:back");
        return w;
    }

    private static void link(PageWriter w, String label, String url) {
        if (url == null || url.length() == 0) return;
        w.text(label);
        w.link(url, url);
        w.newLine();
    }

    private static Gateway.Answer zoom(String url, String zoom, String referer, Cookies cookies, String self) {
        if (url == null || url.length() == 0) return new Gateway.Answer(Pages.error(null, "No picture was chosen."), null);
        int z;
        try {
            z = Integer.parseInt(zoom);
        } catch (RuntimeException e) {
            z = 1;
        }
        Fetch.Result r = null;
        try {
            r = Fetch.open(Html.stripFragment(Gateway.mapPortal(url, self)), null, null, referer, cookies);
            if (r.status >= 400) return new Gateway.Answer(Pages.error(url, "The site answered: HTTP " + r.status), null);
            if (!r.type().startsWith("image/")) {
                r.close();
                return new Gateway.Answer(Pages.error(url, "Not a picture (" + r.type() + ")."), null);
            }
            Fetch.read(r, 8 << 20);
            return new Gateway.Answer(Pages.image(r.url, r.body, z), null);
        } catch (IOException e) {
            return new Gateway.Answer(Pages.error(url, Gateway.problem(e)), null);
        } finally {
            if (r != null) r.close();
        }
    }

    private static Gateway.Answer download(String url, String ref, Cookies cookies, String self) {
        if (url == null || url.length() == 0) return new Gateway.Answer(Pages.error(null, "No file was chosen."), null);
        Fetch.Result r = null;
        try {
            String target = Gateway.mapPortal(url, self);
            r = Fetch.open(Html.stripFragment(target), null, null, ref, cookies);
            if (r.status >= 400) return new Gateway.Answer(Pages.error(url, "The site answered: HTTP " + r.status), null);
            long length = r.length;
            r.close();
            return new Gateway.Answer(Gateway.downloadPage(r.url, r, length, self, ref), null);
        } catch (IOException e) {
            return new Gateway.Answer(Pages.error(url, Gateway.problem(e)), null);
        } finally {
            if (r != null) r.close();
        }
    }

    static String value(List<String[]> fields, String name) {
        for (String[] f : fields) {
            if (f[0].equals(name)) return f[1];
        }
        return null;
    }

    static String describe(List<String[]> fields) {
        StringBuilder b = new StringBuilder();
        for (String[] f : fields) {
            if (f[0].equals("command")) continue;
            if (b.length() > 0) b.append(", ");
            String v = f[1].length() > 60 ? f[1].substring(0, 60) + "..." : f[1];
            b.append(f[0]).append('=').append(v);
        }
        return b.toString();
    }
}
