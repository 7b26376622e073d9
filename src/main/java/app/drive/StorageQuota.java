package app.drive;

/**
 * Хранилище для статистики облачного сервиса
 */
public final class StorageQuota {
    /**
     * Both values are in bytes, as filled by getStorageQuota.
     */
    public long usedBytes;
    public long freeBytes;

    public StorageQuota(long used, long free) {
        usedBytes = used;
        freeBytes = free;
    }
}
