/*
 * Tests that XDRStream gives back, in order, every kind of value it encodes, and that decoding
 * beyond the encoded data throws RPCError. Each test writes to a stream and then reads from its
 * front, so the test expects get_length to fall to zero once all is read.
 */
package JRPC;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import org.junit.Test;

public class XDRStreamTest {

  @Test
  public void valuesRoundTrip() throws RPCError {
    XDRStream x = new XDRStream(16); // small allocation, so the buffer grows
    XDRboolean b = new XDRboolean();
    b.value = true;
    x.xdr_encode_int(-7);
    x.xdr_encode_long(0x123456789ABCDEFL);
    x.xdr_encode_short((short)-2);
    x.xdr_encode_char('Z');
    x.xdr_encode_boolean(false);
    x.xdr_encode_float(1.5f);
    x.xdr_encode_double(-2.25);
    x.xdr_encode_opaque(new byte[] {1, 2, 3}, 3);
    x.xdr_encode_opaque(new byte[] {4, 5, 6, 7, 8});
    x.xdr_encode_string("ab", 2);
    x.xdr_encode_string("xyz");
    x.xdr_encode_string_as_utf8("\u00e9\u20ac");
    b.xdr_encode(x);
    // Traced per item: 4+8+4+4+4+4+8, then 4 (3 bytes), 12 (length and 5 bytes), 4 (2 chars), 8
    // (length and 3 chars), 12 (length and 5 UTF-8 bytes), 4, total 80.
    assertEquals(80, x.get_length()); // opaque data and strings padded to 4 bytes

    PrintStream stdout = System.out;
    ByteArrayOutputStream printed = new ByteArrayOutputStream();
    // Captures dump output; the finally restores System.out even if dump throws.
    System.setOut(new PrintStream(printed));
    try {
      x.dump();
    } finally {
      System.setOut(stdout);
    }
    // -7 gives ff ff ff f9; the long's high four bytes follow.
    assertTrue(printed.toString().startsWith("ff ff ff f9 01 23 45 67 "));

    assertEquals(-7, x.xdr_decode_int());
    assertEquals(0x123456789ABCDEFL, x.xdr_decode_long());
    assertEquals(-2, x.xdr_decode_short());
    assertEquals('Z', x.xdr_decode_char());
    assertFalse(x.xdr_decode_boolean());
    assertEquals(1.5f, x.xdr_decode_float(), 0);
    assertEquals(-2.25, x.xdr_decode_double(), 0);
    assertArrayEquals(new byte[] {1, 2, 3}, x.xdr_decode_opaque(3));
    assertArrayEquals(new byte[] {4, 5, 6, 7, 8}, x.xdr_decode_opaque());
    assertEquals("ab", x.xdr_decode_string(2));
    assertEquals("xyz", x.xdr_decode_string());
    assertEquals("\u00e9\u20ac", x.xdr_decode_utf8_as_string());
    XDRboolean b2 = new XDRboolean();
    b2.xdr_decode(x);
    assertTrue(b2.value);
    assertEquals(0, x.get_length());
  }

  @Test
  public void readingPastTheEndRaisesRPCError() {
    XDRStream x = new XDRStream();
    x.xdr_encode_short((short)1);
    try {
      // The short took 4 bytes, fewer than the 8 a long needs.
      x.xdr_decode_long();
      fail();
    } catch (RPCError e) {
    }
    x.xdr_encode_int(8); // a length longer than the data that follows
    x.xdr_encode_int(0);
    try {
      x.xdr_decode_opaque();
      fail();
    } catch (RPCError e) {
    }
  }
}
