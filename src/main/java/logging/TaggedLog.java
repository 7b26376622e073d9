/*
 * Wraps Android logging around a tag, a bracketed prefix built from extra tag names, and the
 * lowest priority enabled for that tag. format prepends the prefix, and warn logs the result
 * through Log.w.
 */
package logging;

import android.util.Log;

import java.util.Locale;

public final class TaggedLog {
    public int level;
    public String prefix;
    public String tag;

    public TaggedLog(String tag, String... tags) {
        String prefix;
        int length = tags.length;
        if (length == 0) {
            prefix = "";
        } else {
            StringBuilder sb = new StringBuilder();
            sb.append('[');
            for (int i = 0; i < length; i++) {
                String tagName = tags[i];
                // A length of 1 means only '[' so far, so commas go before the second and later
                // names: tags "net","io" give "[net,io] ".
                if (sb.length() > 1) {
                    sb.append(",");
                }
                sb.append(tagName);
            }
            sb.append("] ");
            prefix = sb.toString();
        }
        this.prefix = prefix;
        this.tag = tag;
        if (tag.length() > 23) {
            throw new IllegalArgumentException(String.format("tag \"%s\" is longer than the %d character maximum", tag, 23));
        }
        // lowest priority that is loggable for this tag
        int level = 2;
        // Priorities run from 2 (VERBOSE) to 7 (ASSERT); if none is loggable, level ends at 8.
        while (level <= 7 && !Log.isLoggable(this.tag, level)) {
            level++;
        }
        this.level = level;
    }

    public TaggedLog() {
    }

    public final String format(String message, Object... args) {
        // Without args the message is used as is, so a literal '%' needs no escaping.
        if (args.length > 0) {
            message = String.format(Locale.US, message, args);
        }
        return this.prefix.concat(message);
    }

    public final void warn(String message, Object... args) {
        Log.w(this.tag, format(message, args));
    }
}
