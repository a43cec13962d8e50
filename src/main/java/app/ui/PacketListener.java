package app.ui;

/**
 * Told by a PacketCodec in mode 1 (Game.sendPacket with a listener) when a page has been parsed.
 */
public interface PacketListener {
    /**
     * Called after the page has been laid out and committed.
     */
    void pageParsed(ArrayUtil page);
}
