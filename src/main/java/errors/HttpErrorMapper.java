package errors;

import ru.dornezo.zarchivercloud.R;

/**
 * The message of an HTTP status that the providers name the same way; 0 for any other status,
 * whose caller shows its own text.
 */
public final class HttpErrorMapper {
    public static int errorResForStatus(int status) {
        switch (status) {
            case 401:
            case 403:
                return R.string.error_auth_needed;
            case 404:
                return R.string.error_file_not_found;
            case 507:
                return R.string.error_quota_low;
            default:
                return 0;
        }
    }
}
