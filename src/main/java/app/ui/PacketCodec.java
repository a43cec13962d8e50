package app.ui;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Label tree codec and page loader.
 *
 * Tree encoding (big-endian, DataOutputStream): a nested value is an int count followed by that
 * many records; a record is byte tag, byte valueType, then the value: 1 int, 12 writeUTF,
 * 13 int length + bytes, 14 a nested value. The root is written as its nested value only. Nodes
 * with a null value or present == false are not written; a repeated node (kind 3) is written once
 * per element of its next chain. Decoding places each record by the tag of the template child
 * with that tag, chains repeated ones and drops records whose tag the template lacks.
 *
 * Pages: an answer's page field and the bundled pages carry the page stream that PageBuilder writes;
 * it is handed to the page as ArrayUtil.load reads it.
 */
public final class PacketCodec {
    private ArrayUtil page;
    private DataInputStream in;
    /** 1 = tell the listener when finished; 0 and 2 = no listener. */
    private int mode;
    private PacketListener listener;

    /** Loads a bundled page (Game.openPageFromData). */
    public PacketCodec(Game game, DocumentPainter painter, ArrayUtil page, DataInputStream in, PacketReader reader) {
        // Mode 0: no listener is told.
        this(game, painter, page, in, reader, 0, null);
    }

    public PacketCodec(Game game, DocumentPainter painter, ArrayUtil page, DataInputStream in, PacketReader reader,
            int mode, PacketListener listener) {
        this.page = page;
        this.in = in;
        this.mode = mode;
        this.listener = listener;
    }

    /**
     * Readies the page for the stream: its rows go, as PageBuilder.create drops them, so a page loaded
     * again does not grow. resources is the answer's resource list; the stream carries its own
     * images, so it is not used.
     */
    public final void start(Label resources, Slot2 unused) {
        this.page.rows.removeAllElements();
    }

    /** Reads the page stream into the page; a broken stream throws. */
    public final void parse() throws IOException {
        this.page.load(this.in);
    }

    /** Lays the page out, marks it complete and tells the listener in mode 1. */
    public final void finish() {
        // Layout and commit come before the listener, so it only sees a finished page.
        this.page.layout();
        this.page.commit();
        if (this.mode == 1 && this.listener != null) {
            this.listener.pageParsed(this.page);
        }
    }

    // ── tree access ──────────────────────────────────────────────────────────

    /** Child i (by position) of a nested node, or null. */
    public static Label child(Label node, int i) {
        // Null for a missing node, a node that is not nested, or an index out of range.
        if (node == null || !(node.value instanceof Object[])) return null;
        Object[] children = (Object[]) node.value;
        return i >= 0 && i < children.length ? (Label) children[i] : null;
    }

    // ── decoding ─────────────────────────────────────────────────────────────

    /**
     * Decodes the content of cache entry key with the template: one tree per encoded root, in
     * order. Null when the entry or its content is missing; a broken root ends the list. Bytes.reset
     * drops the content after each reload, so a caller that passes the Game (resolveExtLink, which
     * runs later) gets it loaded again through Game.loadCachedEntry.
     */
    public static Vector extract(Hashtable cache, String key, Label template, Game game) {
        if (cache == null || key == null) return null;
        Label entry = (Label) cache.get(key);
        if (entry == null) return null;
        byte[] content = entry.content;
        // When the content has been dropped and no Game is given, the result is null.
        if (content == null && game != null) {
            Label loaded = Game.loadCachedEntry(key);
            content = loaded == null ? null : loaded.content;
        }
        if (content == null) return null;
        Vector trees = new Vector(1);
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(content));
        try {
            // Roots are read until the content's bytes are used up. A broken root keeps the trees
            // read before it.
            while (in.available() > 0) {
                trees.addElement(read(in, template));
            }
        } catch (Exception e) {
        }
        return trees;
    }

    /** Reads one encoded root shaped by the template. */
    public static Label read(DataInputStream in, Label template) throws IOException {
        Label root = new Label();
        if (template != null) {
            root.tag = template.tag;
            root.kind = template.kind;
        }
        root.valueType = 14;
        root.value = readNested(in, template);
        return root;
    }

    private static Object[] readNested(DataInputStream in, Label template) throws IOException {
        // Without a nested template every record is still read, to keep the stream in step, and
        // then dropped.
        Object[] shape = template != null && template.value instanceof Object[] ? (Object[]) template.value : new Object[0];
        Object[] nodes = new Object[shape.length];
        Label[] tails = new Label[shape.length];
        int count = in.readInt();
        for (int i = 0; i < count; i++) {
            byte tag = in.readByte();
            byte type = in.readByte();
            int slot = -1;
            // The first template child with a matching tag is used.
            for (int j = 0; j < shape.length; j++) {
                if (shape[j] != null && ((Label) shape[j]).tag == tag) {
                    slot = j;
                    break;
                }
            }
            Label childTemplate = slot < 0 ? null : (Label) shape[slot];
            Label node = new Label();
            node.tag = tag;
            node.valueType = type;
            // Records outside the template get kind 1.
            node.kind = childTemplate == null ? 1 : childTemplate.kind;
            switch (type) {
                case 1:
                    node.value = new Integer(in.readInt());
                    break;
                case 12:
                    node.value = in.readUTF();
                    break;
                case 13:
                    byte[] bytes = new byte[in.readInt()];
                    in.readFully(bytes);
                    node.value = bytes;
                    break;
                case 14:
                    // A nested value outside the template is read with no template, so its bytes
                    // are consumed.
                    node.value = readNested(in, childTemplate);
                    break;
                default:
                    // A value of unknown type has no known length, so reading cannot go on.
                    throw new IOException("value type " + type);
            }
            if (slot < 0) continue;
            // Repeated nodes (kind 3) are chained through next in arrival order. For other kinds a
            // later record replaces an earlier one.
            if (nodes[slot] != null && childTemplate.kind == 3) {
                tails[slot].next = node;
            } else {
                nodes[slot] = node;
            }
            tails[slot] = node;
        }
        return nodes;
    }

    // ── encoding ─────────────────────────────────────────────────────────────

    public static void write(DataOutputStream out, Label root) throws IOException {
        writeNested(out, root == null ? null : (Object[]) root.value);
    }

    private static void writeNested(DataOutputStream out, Object[] nodes) throws IOException {
        // The count goes first, so nodes are counted in a separate pass. That pass must skip
        // exactly the nodes the writing pass skips.
        int count = 0;
        for (int i = 0; nodes != null && i < nodes.length; i++) {
            // Every node of a next chain is written, whatever its kind.
            for (Label node = (Label) nodes[i]; node != null; node = node.next) {
                if (node.present && node.value != null) count++;
            }
        }
        out.writeInt(count);
        for (int i = 0; nodes != null && i < nodes.length; i++) {
            for (Label node = (Label) nodes[i]; node != null; node = node.next) {
                if (!node.present || node.value == null) continue;
                out.writeByte(node.tag);
                out.writeByte(node.valueType);
                switch (node.valueType) {
                    case 1:
                        out.writeInt(((Integer) node.value).intValue());
                        break;
                    case 12:
                        // writeUTF throws when the encoded string exceeds 65535 bytes.
                        out.writeUTF(node.value.toString());
                        break;
                    case 13:
                        byte[] bytes = (byte[]) node.value;
                        out.writeInt(bytes.length);
                        out.write(bytes);
                        break;
                    case 14:
                        writeNested(out, (Object[]) node.value);
                        break;
                    default:
                        throw new IOException("value type " + node.valueType);
                }
            }
        }
    }
}
