package logging;

import android.util.Log;

import java.util.Locale;

public final class TaggedLog {
    public int level;
    public String prefix;
    public String tag;

    public TaggedLog(String str, String... strArr) {
        String buildTaggedMessage;
        int length = strArr.length;
        if (length == 0) {
            buildTaggedMessage = "";
        } else {
            StringBuilder sb = new StringBuilder();
            sb.append('[');
            for (int i2 = 0; i2 < length; i2++) {
                String str2 = strArr[i2];
                // A length above 1 means a tag already follows the bracket, so commas go only
                // between tags; ("a","b") gives "[a,b] ".
                if (sb.length() > 1) {
                    sb.append(",");
                }
                sb.append(str2);
            }
            sb.append("] ");
            buildTaggedMessage = sb.toString();
        }
        this.prefix = buildTaggedMessage;
        this.tag = str;
        // The fields are set before this check; 23 characters is the Android log tag limit.
        if (str.length() > 23) {
            throw new IllegalArgumentException(String.format("tag \"%s\" is longer than the %d character maximum", str, 23));
        }
        // lowest priority that is loggable for this tag
        int i3 = 2;
        while (i3 <= 7 && !Log.isLoggable(this.tag, i3)) {
            i3++;
        }
        // Stays 8 when no level from VERBOSE (2) to ASSERT (7) is loggable.
        this.level = i3;
    }

    public TaggedLog() {
    }

    public final String format(String str, Object... objArr) {
        // Without arguments the message is used as is, so a literal % needs no escaping.
        if (objArr.length > 0) {
            str = String.format(Locale.US, str, objArr);
        }
        return this.prefix.concat(str);
    }

    public final void warn(String str, Object... objArr) {
        Log.w(this.tag, format(str, objArr));
    }
}
