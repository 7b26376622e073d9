/*
 * Every logging method has an empty body, so calls compile and run but produce no output.
 */
package ru.dornezo.zarchivercloud;

public class DebugLog {
    public static void v(String tag, String text) {
    }

    public static void d(String tag, String text) {
    }

    public static void i(String tag, String text) {
    }

    public static void w(String tag, String text) {
    }

    public static void e(String tag, String text) {
    }

    public static void e(Error e) {
    }

    public static void e(Throwable e) {
    }
}
