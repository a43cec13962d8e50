package app.ui;

import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.io.HttpConnection;

// CookieJar.java — HTTP cookie store keyed by domain then path, with parent path and domain fallback.
public final class CookieJar {

  /** storage for cookies */
  Hashtable cookieStore;

  public CookieJar() {
    super();
    this.cookieStore = new Hashtable();
  }

  /** parse the Set-Cookie header and create Cookie(s) */
  public static Cookie[] parseSetCookie(String header, String domain) {
    // nothing to parse
    if (Bytes.isEmpty(header)) {
      return null;
    }

    Cookie attrs = new Cookie();

    // split attributes by ;
    String[] parts = Bytes.split(header, ";");

    // names and values of the cookies found, small initial capacity
    Vector names = new Vector(1);
    Vector values = new Vector(1);

    // for each element
    for (int idx = 0; idx < parts.length; idx++) {
      String part = parts[idx];
      int eq;

      // Only the first '=' splits name from value, so "a=b=c" gives name "a" and value "b=c".
      if (-1 != (eq = part.indexOf("=")) /* attribute value */) {
        String name = part.substring(0, eq /* begin */),
               value = part.substring(eq + 1, part.length() /* end */);

        name = name == null ? "" : name.trim();
        value = value == null ? "" : value.trim();

        // skip empty attribute names
        if (Bytes.isEmpty(name)) continue;

        String key = name.toLowerCase();

        // path
        if ("path".equals(key)) {
          attrs.path = value;

          // domain
        } else if ("domain".equals(key)) {
          attrs.domain = value;

          // expires
        } else if ("expires".equals(key)) {
          // cookie expire time
          attrs.expires = Bytes.parseDate(value);

          // max-age
        } else if ("max-age".equals(key)) {
          int age;

          // Zero, negative or unparsable ages leave maxAge unset; a positive age becomes an
          // absolute time, e.g. 60 gives now plus 60000 ms.
          if (0 < (age = Bytes.parseInt(value))) {
            // cookie expiration date
            attrs.maxAge = System.currentTimeMillis() + (age * 1000L /* ms */);
          }

        } else if (("version".equals(key)) || ("samesite".equals(key)) || ("comment".equals(key))
            || ("commenturl".equals(key)) || ("port".equals(key))
            || (!Bytes.isNotEmpty(name))) {
          // other attributes, not cookies
          continue;
        } else {
          // add cookie
          names.addElement(name);
          values.addElement(value);
        }
      } else if (Bytes.isNotEmpty(part /* attribute name */)) {

        // a part without value is a flag attribute (Secure, HttpOnly), not a cookie
        continue;
      }
    }

    // if domain not sent
    if (Bytes.isEmpty(attrs.domain)) {
      // Without a domain attribute the cookie belongs to the responding host; a foreign domain
      // attribute rejects the whole header.
      attrs.domain = domain;
    } else if (!domainMatches(domain, attrs.domain)) {
      // the domain attribute must cover the responding host
      return null;
    } else if (attrs.domain.charAt(0) != '.') {
      // a domain cookie is kept under ".domain", where the lookup of its subdomains finds it
      attrs.domain = "." + attrs.domain;
    }
    attrs.domain = stripPort(attrs.domain);

    // default path
    if (Bytes.isEmpty(attrs.path)) {
      attrs.path = "/";
    }

    // Every name found shares the header's single path, domain, expires and maxAge; a header with
    // only attributes yields an empty array, not null.
    Cookie[] cookies = new Cookie[names.size()];
    for (int idx = 0; idx < names.size(); idx++) {
      if (cookies[idx] == null) {
        cookies[idx] = new Cookie();
      }
      cookies[idx].domain = attrs.domain;
      cookies[idx].path = attrs.path;
      cookies[idx].expires = attrs.expires;
      cookies[idx].maxAge = attrs.maxAge;
      // fields from cookie splitter
      cookies[idx].name = (String) names.elementAt(idx);
      cookies[idx].value = (String) values.elementAt(idx);
    }
    names.removeAllElements();
    values.removeAllElements();
    return cookies;
  }

  private static boolean domainMatches(String host, String cookieDomain) {
    if (host == null || cookieDomain == null) return false;
    String h = stripPort(host).toLowerCase();
    String d = stripPort(cookieDomain).toLowerCase();
    if (d.startsWith(".")) d = d.substring(1);
    if (d.length() == 0) return false;
    // Matches the same host or a subdomain: host "a.b.com" matches domain ".b.com" or "b.com", but
    // "xb.com" does not, and a top-level domain such as "com" covers no other host.
    return h.equals(d) || (d.indexOf('.') != -1 && h.endsWith("." + d));
  }

  private static String stripPort(String host) {
    int colon;
    if (-1 != (colon = host.indexOf(':'))) {
      host = host.substring(0, colon);
    }
    return host;
  }

  /** store cookie list */
  public final void storeCookies(Vector received) {
    if ((received == null) || (received.size() == 0)) return;

    for (int r = 0; r < received.size(); r++) {
      Cookie cookies[] = (Cookie[]) received.elementAt(r);

      for (int j = 0; j < cookies.length; j++) {
        Cookie cookie = cookies[j];

        Hashtable paths;
        if (this.cookieStore.containsKey(cookie.domain)) {
          paths = (Hashtable) this.cookieStore.get(cookie.domain);
        } else {
          paths = new Hashtable();
          this.cookieStore.put(cookie.domain, paths);
        }
        if (paths == null) continue;

        Vector list;
        // Cookies are keyed domain, then path, then a list of Cookie holding at most one per name.
        if (paths.isEmpty() || (!paths.containsKey(cookie.path))) {
          list = new Vector();
          paths.put(cookie.path, list);
        } else {
          list = (Vector) paths.get(cookie.path);
        }

        for (int k = 0; k < list.size(); k++) {
          // drop an older cookie of the same name
          if (((Cookie) list.elementAt(k)).name.equals(cookie.name)) {
            list.removeElementAt(k);
            break;
          }
        }

        // a cookie with the value 'deleted' is only removed
        if (!"deleted".equals(cookie.value)) {
          list.addElement(cookie);
        }
      }
    }
  }

  /** get cookies of a domain + path */
  public final String getCookies(String host, String path) {
    Vector found = new Vector();
    if (Bytes.isEmpty(path)) path = "/";

    this.collectCookies(stripPort(host), path, found);

    StringBuffer buffer = new StringBuffer();
    for (int r = 0; r < found.size(); r++) {
      buffer.append(((Cookie) found.elementAt(r)).toString());
    }
    // Each Cookie's toString is expected to end with a one-character separator, which is trimmed
    // from the last one.
    if (buffer.length() > 0) {
      // drop the trailing separator
      buffer.deleteCharAt(buffer.length() - 1);
    }
    return buffer.toString();
  }

  private void collectCookies(String host, String path, Vector found) {
    // no cookie if storage empty
    if (this.cookieStore.isEmpty()) return;

    int cut;
    do {
      Hashtable paths = (Hashtable) this.cookieStore.get(host);
      // skip the path walk if nothing is stored for this domain
      if ((paths != null) && (!paths.isEmpty())) {

        for (String current = path; ;) {
          if (paths.containsKey(current)) {
            Vector list = (Vector) paths.get(current);
            for (int i = 0; i < list.size(); i++) {
              Cookie cookie = (Cookie) list.elementAt(i);
              boolean add = true;

              long now = System.currentTimeMillis();

              // Both maxAge and expires are absolute milliseconds; a value of zero means unset,
              // and a cookie past either one is skipped but stays stored.
              if (cookie.maxAge > 0 /* age */
                  && (now - cookie.maxAge /* expire time */) > 0l) {
                add = false;
              }
              if (cookie.expires > 0l) {
                if ((now - cookie.expires) > 0l) {
                  add = false;
                }
              }
              if (add) found.addElement(list.elementAt(i));
            }
          }
          // walk up to the parent path
          if (current.equals("/") || current.length() <= 1) break;

          // Walks "/a/b" to "/a" then "/"; a path without '/' stops after its own lookup.
          if (-1 == (cut = current.lastIndexOf('/'))) break;

          current = cut == 0 ? "/" : current.substring(0, cut);
        }
      }

      // Walks "a.b.com" to ".a.b.com" (the host's own domain cookies), ".b.com" then ".com".
      if (host.length() > 0 && host.charAt(0) != '.') {
        host = "." + host;
        continue;
      }

      // no parent domain left
      if (-1 == (cut = host.indexOf('.', 1))) return;

      host = host.substring(cut, host.length());

    } while (true);
  }

  /** receive cookies from a http con and store */
  public final void receiveCookies(String domain, HttpConnection connection) {
    Vector received = new Vector();
    try {
      // Only the first 16 header fields are scanned; later Set-Cookie headers are lost.
      for (int r = 0; r < 0x10; r++) {
        String key /* name */ = connection.getHeaderFieldKey(r);

        if ((key == null) || (key.length() == 0)) continue;
        if (!"set-cookie".equals(key.toLowerCase())) continue;

        String value /* value */ = connection.getHeaderField(r);
        Cookie[] cookies = parseSetCookie(value, domain);
        if (cookies != null) {
          received.addElement(cookies);
        }
      }
      this.storeCookies(received);
    } catch (Throwable t /* exception */) {
      // ignore
    }
  }

  /** send cookies to a host */
  public final void sendCookies(String domain, String path, HttpConnection connection) {
    try {
      String header = this.getCookies(domain, path);
      if (Bytes.isNotEmpty(header)) {
        connection.setRequestProperty("Cookie", header);
      }
    } catch (Throwable ignored /* ignore */) {
    }
  }
}
