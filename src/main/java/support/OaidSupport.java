/*
 * Reports whether a class can be loaded by name, turning its absence into false.
 */
package support;

/**
 * OAID comes from the MSA SDK, so it is supported only where that SDK is in the app.
 */
public final class OaidSupport {
    public static boolean isOaidSupported() {
        try {
            Class.forName("com.bun.miitmdid.core.MdidSdkHelper");
            return true;
        } catch (ClassNotFoundException e) {
            return false;
        }
    }
}
