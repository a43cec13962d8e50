package app.ui;

/**
 * Generic node. One class serves five roles, each using its own group of fields:
 * a protocol tree node (PacketCodec), a Dialog menu node, a server-cache entry, a history entry
 * and a file-browser row seed.
 */
public final class Label {
    // Protocol tree node: tag = field number inside the parent; kind 1 optional, 2 required,
    // 3 repeated (chained through next); valueType 1 Integer, 12 String, 13 byte[], 14 Object[] of
    // child Labels placed by position (null = absent).
    public byte tag;
    public byte kind;
    public byte valueType;
    public Object value;
    /**
     * next chains the values of a repeated protocol field and, together with prev, the sibling
     * ring of a menu node.
     */
    public Label next;
    /** False marks an empty placeholder group that is not written. */
    public boolean present = true;

    // Server-cache entry: name is the cache key ("null" for the default entry), value its
    // String value, attributes {String url without "http://", Long load time}, lifetime the TTL
    // in seconds, content the encoded packets (PacketCodec), state 1 = stale.
    public String name;
    public Object[] attributes;
    public int lifetime;
    public byte[] content;
    public byte state;

    /** History page kind, cache entry type, menu action code (-128 = none) or file-browser row type. */
    public byte type;

    // History entry and file-browser row seed.
    public String title;
    public String url;
    public String path;

    // Dialog menu node: a circular sibling ring (next/prev) under parent; left/top/width/height
    // are the painted bounds (-1 = not painted); layout 1 = this level scrolls; group -1 = none.
    public String text;
    public int command;
    public Label parent;
    public Label firstChild;
    public Label prev;
    public boolean enabled;
    public byte layout;
    public short left = -1;
    public short top = -1;
    public short width = -1;
    public short height = -1;
    public int group = -1;

    /**
     * All fields keep their defaults; only present, left, top, width, height and group start
     * nonzero.
     */
    public Label() {
    }
}
