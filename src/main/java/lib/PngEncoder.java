/*
 * Turns an Image into the bytes of a PNG file. encode copies each row through getRGB into a raw
 * buffer, then writes the signature and three chunks: header, compressed pixels and end marker.
 * Each chunk closes with a CRC-32. zlib wraps either stored blocks or one fixed-Huffman block
 * between a two-byte header and the input's Adler-32. Partial output bytes live in bitBuffer and
 * bitCount, so each stream gets a fresh PngEncoder; only the CRC table is shared across calls.
 */
package lib;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Image;

/**
 * Writes an image as a PNG file (8-bit RGB) with its own deflate encoder, since CLDC has no
 * java.util.zip: level 0 stores the rows, higher levels compress them with fixed Huffman codes and
 * search further back for repeats.
 */
final class PngEncoder {
   /**
    * Built on the first update call and reused by every later chunk.
    */
   private static int[] crcTable;
   private final ByteArrayOutputStream out = new ByteArrayOutputStream();
   /**
    * Bits not yet making a whole byte, filled from the lowest bit up; bitCount stays below 8
    * between calls.
    */
   private int bitBuffer;
   private int bitCount;

   private PngEncoder() {
   }

   static byte[] encode(Image image, int level) throws IOException {
      int width = image.getWidth();
      int height = image.getHeight();
      int[] row = new int[width];
      // Each row takes one filter byte plus three per pixel, and alpha is dropped; for 240 x 320
      // that is 721 * 320 = 230720 bytes.
      byte[] raw = new byte[(width * 3 + 1) * height];
      int pos = 0;
      for(int y = 0; y < height; ++y) {
         image.getRGB(row, 0, width, 0, y, width, 1);
         raw[pos++] = 0;
         for(int x = 0; x < width; ++x) {
            raw[pos++] = (byte)(row[x] >> 16);
            raw[pos++] = (byte)(row[x] >> 8);
            raw[pos++] = (byte)row[x];
         }
      }

      ByteArrayOutputStream file = new ByteArrayOutputStream();
      DataOutputStream data = new DataOutputStream(file);
      data.write(new byte[]{(byte)137, 80, 78, 71, 13, 10, 26, 10});
      ByteArrayOutputStream header = new ByteArrayOutputStream();
      DataOutputStream fields = new DataOutputStream(header);
      fields.writeInt(width);
      fields.writeInt(height);
      // Bit depth 8, colour type 2 (truecolour), then compression, filter and interlace methods 0.
      fields.write(new byte[]{8, 2, 0, 0, 0});
      writeChunk(data, "IHDR", header.toByteArray());
      writeChunk(data, "IDAT", zlib(raw, level));
      writeChunk(data, "IEND", new byte[0]);
      return file.toByteArray();
   }

   private static void writeChunk(DataOutputStream data, String type, byte[] body) throws IOException {
      byte[] typeBytes = type.getBytes();
      data.writeInt(body.length);
      data.write(typeBytes);
      data.write(body);
      // The CRC covers the type and body but not the length, starts from all ones and is inverted
      // when written.
      int crc = update(update(-1, typeBytes), body);
      data.writeInt(~crc);
   }

   private static int update(int crc, byte[] bytes) {
      if(crcTable == null) {
         crcTable = new int[256];
         for(int n = 0; n < 256; ++n) {
            int c = n;
            for(int k = 0; k < 8; ++k) {
               c = (c & 1) != 0 ? 0xEDB88320 ^ (c >>> 1) : c >>> 1;
            }
            crcTable[n] = c;
         }
      }

      for(int i = 0; i < bytes.length; ++i) {
         crc = crcTable[(crc ^ bytes[i]) & 255] ^ (crc >>> 8);
      }

      return crc;
   }

   /** A zlib stream: header, deflate data, Adler-32 of the input. */
   static byte[] zlib(byte[] input, int level) {
      PngEncoder encoder = new PngEncoder();
      // 0x78 0x01 as a big-endian number is 30721 = 31 * 991, which meets zlib's rule that the
      // header is a multiple of 31.
      encoder.out.write(0x78);
      encoder.out.write(1);
      if(level <= 0) {
         encoder.stored(input);
      } else {
         encoder.compressed(input, level);
      }

      int a = 1;
      int b = 0;
      for(int i = 0; i < input.length; ++i) {
         // Reducing modulo 65521 on every byte keeps a and b far from int overflow.
         a = (a + (input[i] & 255)) % 65521;
         b = (b + a) % 65521;
      }

      int adler = b << 16 | a;
      for(int shift = 24; shift >= 0; shift -= 8) {
         // The Adler-32 goes out big-endian; write keeps only the low 8 bits of each shifted
         // value.
         encoder.out.write(adler >> shift);
      }

      return encoder.out.toByteArray();
   }

   private void stored(byte[] input) {
      int pos = 0;
      // The do-while still writes one final block of length 0 for empty input.
      do {
         int length = Math.min(65535, input.length - pos);
         // One byte carries BFINAL in bit 0 and BTYPE 00; it stays byte-aligned because only whole
         // header bytes precede it.
         this.out.write(pos + length >= input.length ? 1 : 0);
         this.out.write(length);
         this.out.write(length >> 8);
         this.out.write(~length);
         this.out.write(~length >> 8);
         this.out.write(input, pos, length);
         pos += length;
      } while(pos < input.length);
   }

   private void compressed(byte[] input, int level) {
      // Level 1 follows up to 8 earlier positions per hash, level 9 up to 72.
      int chainLimit = level * 8;
      int[] head = new int[1 << 15];
      int[] prev = new int[1 << 15];
      for(int i = 0; i < head.length; ++i) {
         head[i] = -1;
      }

      // BFINAL 1, then BTYPE 1 (fixed Huffman) in two bits, low bit first.
      this.bits(1, 1);
      this.bits(1, 2);
      int pos = 0;
      while(pos < input.length) {
         int bestLength = 0;
         int bestDistance = 0;
         if(pos + 2 < input.length) {
            int hash = ((input[pos] & 255) << 10 ^ (input[pos + 1] & 255) << 5 ^ input[pos + 2] & 255) & 32767;
            int candidate = head[hash];
            // Deflate distances cannot exceed 32768, so older candidates end the walk.
            for(int chain = 0; candidate >= 0 && pos - candidate <= 32768 && chain < chainLimit; ++chain) {
               int length = 0;
               while(length < 258 && pos + length < input.length && input[candidate + length] == input[pos + length]) {
                  ++length;
               }

               if(length > bestLength) {
                  bestLength = length;
                  bestDistance = pos - candidate;
               }

               candidate = prev[candidate & 32767];
            }

            // The position is added only after searching, so it cannot match itself.
            prev[pos & 32767] = head[hash];
            head[hash] = pos;
         }

         if(bestLength >= 3) {
            this.length(bestLength);
            this.distance(bestDistance);
            // Positions inside the match are hashed too, so later matches can start there.
            for(int end = pos + bestLength, p = pos + 1; p < end && p + 2 < input.length; ++p) {
               int hash = ((input[p] & 255) << 10 ^ (input[p + 1] & 255) << 5 ^ input[p + 2] & 255) & 32767;
               prev[p & 32767] = head[hash];
               head[hash] = p;
            }

            pos += bestLength;
         } else {
            this.literal(input[pos++] & 255);
         }
      }

      this.literal(256);
      // Any leftover bits are written with zero high bits.
      if(this.bitCount > 0) {
         this.out.write(this.bitBuffer);
      }
   }

   private static final int[] LENGTH_BASE = {3, 4, 5, 6, 7, 8, 9, 10, 11, 13, 15, 17, 19, 23, 27, 31, 35, 43, 51, 59, 67, 83, 99, 115, 131, 163, 195, 227, 258};
   private static final int[] DISTANCE_BASE = {1, 2, 3, 4, 5, 7, 9, 13, 17, 25, 33, 49, 65, 97, 129, 193, 257, 385, 513, 769, 1025, 1537, 2049, 3073, 4097, 6145, 8193, 12289, 16385, 24577};

   private void length(int length) {
      int code = LENGTH_BASE.length - 1;
      while(LENGTH_BASE[code] > length) {
         --code;
      }

      this.literal(257 + code);
      // Length 20 finds base 19 at code 12, symbol 269, and (12 - 4) / 4 = 2 extra bits holding 1;
      // code 28 is exactly 258 with none.
      int extra = code < 8 || code == 28 ? 0 : (code - 4) / 4;
      this.bits(length - LENGTH_BASE[code], extra);
   }

   private void distance(int distance) {
      int code = DISTANCE_BASE.length - 1;
      while(DISTANCE_BASE[code] > distance) {
         --code;
      }

      this.huffman(code, 5);
      // Distance 100 finds base 97 at code 13, sent as 5 fixed bits, then 13 / 2 - 1 = 5 extra
      // bits holding 3.
      this.bits(distance - DISTANCE_BASE[code], code < 4 ? 0 : code / 2 - 1);
   }

   /** A literal or length symbol in the fixed Huffman code. */
   private void literal(int symbol) {
      // Fixed code ranges: 0–143 take 8 bits from 0x30, 144–255 take 9 from 0x190, 256–279 take 7
      // from 0, and 280 and up take 8 from 0xC0. For example 'A' (65) becomes 0x71.
      if(symbol < 144) {
         this.huffman(0x30 + symbol, 8);
      } else if(symbol < 256) {
         this.huffman(0x190 + symbol - 144, 9);
      } else if(symbol < 280) {
         this.huffman(symbol - 256, 7);
      } else {
         this.huffman(0xC0 + symbol - 280, 8);
      }
   }

   /** Huffman codes go out from their highest bit. */
   private void huffman(int code, int length) {
      for(int i = length - 1; i >= 0; --i) {
         this.bits(code >> i & 1, 1);
      }
   }

   private void bits(int value, int count) {
      for(int i = 0; i < count; ++i) {
         // Extra bits and block headers go out low bit first, unlike huffman, which sends a code
         // from its highest bit.
         this.bitBuffer |= (value >> i & 1) << this.bitCount;
         if(++this.bitCount == 8) {
            this.out.write(this.bitBuffer);
            this.bitBuffer = 0;
            this.bitCount = 0;
         }
      }
   }
}
