package errors;

import ru.dornezo.zarchivercloud.R;

/**
 * Maps an HTTP status to the string resource that explains it, or 0 when there is none.
 */
public final class HttpErrorMapper {

    public static int errorResForStatus(int status) {
        switch (status) {
            case 401:
            case 403:
                return R.string.error_authentication;
            case 404:
                return R.string.error_not_found;
            case 507:
                return R.string.error_insufficient_storage;
            default:
                return 0;
        }
    }
}
