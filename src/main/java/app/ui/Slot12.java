package app.ui;

import java.io.ByteArrayInputStream;

/**
 * Packet stream reader: the byte source under the DataInputStream a PacketCodec reads a page
 * stream from. Class id 12; it holds no static state.
 */
public final class Slot12 {
    private ByteArrayInputStream in;

    public Slot12(ByteArrayInputStream in) {
        this.in = in;
    }

    /** True while unread bytes are left. */
    public final boolean hasMore() {
        return this.in != null && this.in.available() > 0;
    }

    public static void cinitclone() {
    }

    public static void clears() {
    }
}
