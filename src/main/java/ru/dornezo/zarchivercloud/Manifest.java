/*
 * Holds one permission name string as a nested constant.
 */
package ru.dornezo.zarchivercloud;

final public class Manifest {

    public static final class permission {

        public static final java.lang.String CLOUD = "ru.dornezo.zarchiver.permission.PLUGIN.CLOUD";
    }
}
