/*
 * Stand-in for the gateway's side of the browser protocol (the real gateway server is not
 * available): the request framing (16-byte header + compressed Label tree), the Label tree
 * codec and the answer tree that app.ui.Controller reads. Host code (Java 8), not phone code.
 *
 * Formats (the browser's own: app.ui.PacketCodec, Bytes.compress, Controller):
 *   request body := 5B 00 01 C6, 12 x 00, compress(tree)
 *   compress     := int32 n (original length), tokens until n bytes: c 0..127 = c+1 literal
 *                   bytes follow; c 128..255 = copy (c & 127) + 3 bytes from uint16 d bytes back
 *   tree         := nested;  nested := int count, count x record
 *   record       := byte tag, byte type, value (1 int, 12 writeUTF, 13 int length + bytes,
 *                   14 nested)
 *   answer       := one tree, not compressed: 1 page stream B, 2 resources, 3 cache entries,
 *                   4 final URL S
 */
package gateway;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

final class Packet {
    static final int INT = 1;
    static final int STRING = 12;
    static final int BYTES = 13;
    static final int NESTED = 14;

    /** The fixed request header of Game.buildRequest and Controller.buildPageRequest. */
    static final byte[] HEADER = {0x5B, 0x00, 0x01, (byte) 0xC6, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};

    /** One record: tag, value type and value (Integer, String, byte[] or List of Node). */
    static final class Node {
        final int tag;
        final int type;
        final Object value;

        Node(int tag, int type, Object value) {
            this.tag = tag;
            this.type = type;
            this.value = value;
        }

        @SuppressWarnings("unchecked")
        List<Node> children() {
            return type == NESTED ? (List<Node>) value : new ArrayList<Node>();
        }

        /** The first child with the tag, or null. */
        Node child(int tag) {
            for (Node n : children()) {
                if (n.tag == tag) return n;
            }
            return null;
        }

        /** Every child with the tag (a repeated field), in order. */
        List<Node> all(int tag) {
            List<Node> out = new ArrayList<Node>();
            for (Node n : children()) {
                if (n.tag == tag) out.add(n);
            }
            return out;
        }

        String string(int tag) {
            Node n = child(tag);
            return n != null && n.value instanceof String ? (String) n.value : null;
        }

        int integer(int tag, int dflt) {
            Node n = child(tag);
            return n != null && n.value instanceof Integer ? ((Integer) n.value).intValue() : dflt;
        }
    }

    private Packet() {
    }

    /** The tree of a request body: checks the header, undoes the compression, decodes. */
    static Node readRequest(byte[] body) throws IOException {
        if (body.length < HEADER.length + 4) throw new IOException("short request (" + body.length + " bytes)");
        for (int i = 0; i < 4; i++) {
            if (body[i] != HEADER[i]) throw new IOException("not a browser request (header)");
        }
        byte[] packed = new byte[body.length - HEADER.length];
        System.arraycopy(body, HEADER.length, packed, 0, packed.length);
        return decode(decompress(packed));
    }

    /** Undoes Bytes.compress. */
    static byte[] decompress(byte[] in) throws IOException {
        try {
            int n = ((in[0] & 0xFF) << 24) | ((in[1] & 0xFF) << 16) | ((in[2] & 0xFF) << 8) | (in[3] & 0xFF);
            if (n < 0 || n > (64 << 20)) throw new IOException("bad length " + n);
            byte[] out = new byte[n];
            int o = 0;
            int i = 4;
            while (o < n) {
                int c = in[i++] & 0xFF;
                if (c < 128) {
                    System.arraycopy(in, i, out, o, c + 1);
                    i += c + 1;
                    o += c + 1;
                } else {
                    int len = (c & 127) + 3;
                    int from = o - (((in[i] & 0xFF) << 8) | (in[i + 1] & 0xFF));
                    i += 2;
                    if (from < 0) throw new IOException("bad distance");
                    while (len-- > 0) out[o++] = out[from++];
                }
            }
            return out;
        } catch (IndexOutOfBoundsException e) {
            throw new IOException("broken compressed data");
        }
    }

    /** Decodes one root (a nested value) into a Node with tag 0. */
    static Node decode(byte[] tree) throws IOException {
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(tree));
        return new Node(0, NESTED, readNested(in));
    }

    private static List<Node> readNested(DataInputStream in) throws IOException {
        int count = in.readInt();
        if (count < 0 || count > 100000) throw new IOException("bad count " + count);
        List<Node> list = new ArrayList<Node>(count);
        for (int i = 0; i < count; i++) {
            int tag = in.readByte();
            int type = in.readByte();
            Object value;
            switch (type) {
                case INT:
                    value = Integer.valueOf(in.readInt());
                    break;
                case STRING:
                    value = in.readUTF();
                    break;
                case BYTES:
                    byte[] b = new byte[in.readInt()];
                    in.readFully(b);
                    value = b;
                    break;
                case NESTED:
                    value = readNested(in);
                    break;
                default:
                    throw new IOException("value type " + type);
            }
            list.add(new Node(tag, type, value));
        }
        return list;
    }

    /** Encodes a root: its children as a nested value. */
    static byte[] encode(List<Node> root) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        writeNested(new DataOutputStream(bytes), root);
        return bytes.toByteArray();
    }

    @SuppressWarnings("unchecked")
    private static void writeNested(DataOutputStream out, List<Node> nodes) throws IOException {
        out.writeInt(nodes.size());
        for (Node n : nodes) {
            out.writeByte(n.tag);
            out.writeByte(n.type);
            switch (n.type) {
                case INT:
                    out.writeInt(((Integer) n.value).intValue());
                    break;
                case STRING:
                    out.writeUTF((String) n.value);
                    break;
                case BYTES:
                    byte[] b = (byte[]) n.value;
                    out.writeInt(b.length);
                    out.write(b);
                    break;
                case NESTED:
                    writeNested(out, (List<Node>) n.value);
                    break;
                default:
                    throw new IOException("value type " + n.type);
            }
        }
    }

    /** The answer Controller reads: 1 the page stream, 4 the page URL when given. */
    static byte[] answer(byte[] page, String finalUrl) throws IOException {
        List<Node> root = new ArrayList<Node>();
        if (page != null) root.add(new Node(1, BYTES, page));
        if (finalUrl != null) root.add(new Node(4, STRING, finalUrl));
        return encode(root);
    }
}
