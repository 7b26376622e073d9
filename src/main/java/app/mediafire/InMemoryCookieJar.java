package app.mediafire;

import java.util.ArrayList;
import java.util.List;

import z1.j_2;
import z1.k_2;
import z1.o_2;

/**
 * The cookie jar is backed by a list the caller passes in and can read back after the requests
 * finish.
 */
public final class InMemoryCookieJar implements k_2 {
    public final int mode;
    public final List<j_2> cookies;

    /**
     * The list is stored as passed, not copied, so the caller sees every cookie this jar adds.
     */
    public InMemoryCookieJar(final ArrayList<j_2> cookies, final int mode) {
        this.mode = mode;
        this.cookies = cookies;
    }

    @Override
    public final List a(final o_2 url) {
        // Both branches return the whole list for every URL, so each stored cookie goes to every
        // request.
        switch (mode) {
            case 0:
                return cookies;
            default:
                return cookies;
        }
    }

    @Override
    public final void b(final o_2 url, final List list) {
        switch (mode) {
            case 0:
                cookiesLoop:
                for (final j_2 cookie : (List<j_2>) list) {
                    final String name = cookie.a;
                    for (final j_2 c : this.cookies) {
                        if (name.equals(c.a)) {
                            continue cookiesLoop;
                        }
                    }
                    cookies.add(cookie);
                }
                return;
            default:
                cookiesLoop:
                for (final j_2 cookie : (List<j_2>) list) {
                    final String name = cookie.a;
                    for (final j_2 c : this.cookies) {
                        if (name.equals(c.a)) {
                            continue cookiesLoop;
                        }
                    }
                    cookies.add(cookie);
                }
        }
    }
}
