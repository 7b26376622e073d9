/*
 * Keeps cookies in a list that the caller passes in and can read afterwards. Each response cookie
 * replaces any stored cookie with the same name, and each request gets the whole list. The two
 * mode branches behave the same.
 */
package app.mediafire;

import java.util.ArrayList;
import java.util.List;

import okhttp3.Cookie;
import okhttp3.CookieJar;
import okhttp3.HttpUrl;

public final class InMemoryCookieJar implements CookieJar {
    public final int mode;
    public final List<Cookie> cookies;

    public InMemoryCookieJar(final ArrayList<Cookie> cookies, final int mode) {
        this.mode = mode;
        this.cookies = cookies;
    }

    @Override
    public final List<Cookie> loadForRequest(final HttpUrl url) {
        switch (mode) {
            case 0:
                // No domain, path or expiry matching is done, so every stored cookie is sent to
                // any URL.
                return cookies;
            default:
                return cookies;
        }
    }

    @Override
    public final void saveFromResponse(final HttpUrl url, final List<Cookie> responseCookies) {
        switch (mode) {
            case 0:
                cookiesLoop:
                for (final Cookie cookie : responseCookies) {
                    final String name = cookie.name();
                    for (final Cookie stored : this.cookies) {
                        if (name.equals(stored.name())) {
                            // The loop breaks right after the remove, so the list's iterator never
                            // advances over the changed list and no
                            // ConcurrentModificationException is raised.
                            cookies.remove(stored);
                            break;
                        }
                    }
                    // A cookie with no stored match is simply appended, so the list holds at most
                    // one cookie per name.
                    cookies.add(cookie);
                }
                return;
            default:
                cookiesLoop:
                for (final Cookie cookie : responseCookies) {
                    final String name = cookie.name();
                    for (final Cookie stored : this.cookies) {
                        if (name.equals(stored.name())) {
                            cookies.remove(stored);
                            break;
                        }
                    }
                    cookies.add(cookie);
                }
        }
    }
}
