package app.ui;

import java.io.ByteArrayInputStream;

/**
 * Packet stream reader: Game hands one, made on the bytes of a page stream, to PacketCodec with the
 * DataInputStream it reads. Class id 12; it holds no static state.
 */
public final class PacketReader {
    /**
     * The stream is not kept; reading goes through the DataInputStream handed to PacketCodec.
     */
    public PacketReader(ByteArrayInputStream in) {
    }

    public static void cinitclone() {
    }

    public static void clears() {
    }
}
