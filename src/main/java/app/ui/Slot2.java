package app.ui;

/**
 * Class id 2. Only the type of the second argument of PacketCodec.start, which every
 * caller passes as null; it holds no state.
 */
public final class Slot2 {
    /**
     * Empty: with no static state there is nothing to create or free.
     */
    public static void cinitclone() {
    }

    public static void clears() {
    }
}
