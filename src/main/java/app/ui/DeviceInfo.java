package app.ui;

/** Fixed facts of the device sent with the requests. */
public final class DeviceInfo {
    /** {platform, model}: the model is the microedition.platform property. */
    public static final String[] platformAndModel = {"java", model()};
    /** Network type sent as net_type: 0 = not known. */
    public static final int netType = 0;

    private DeviceInfo() {
    }

    private static String model() {
        String p = null;
        // Any Throwable from reading the property, like a missing property, leaves the model
        // empty, never null.
        try {
            p = System.getProperty("microedition.platform");
        } catch (Throwable t) {
        }
        return p == null ? "" : p;
    }
}
