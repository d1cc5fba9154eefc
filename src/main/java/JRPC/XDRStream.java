package JRPC;

/** This class is the fundamental class that XDR encoding and decoding streams are built from.
 */

public class XDRStream {
   /** Fragment Header Last Fragment flag (final field bit). */
  static final int kLAST_FRAGMENT = 0x80000000;
  /** Stream Buffer */
  protected byte[] buffer;
  /** Allocation Size */
  protected int alloc_size;
  /** Buffer incoming pointer */
  protected int in;
  /** Buffer outgoing pointer */
  protected int out;
  /** Procedure number stored with the stream. */
  private int procedure_number = 0;

  /** Constructor
   */
  public XDRStream() {
    alloc_size = 1024;
    buffer = new byte[alloc_size];
    in = 0;
    out = 0;
  }

  /** Constructor
   * @param b Byte array to base XDRStream on.
   * @param length Number of bytes to base
   */
 public  XDRStream(byte[] b, int length) {
    alloc_size = 1024;
    // The caller's array is wrapped as it is, and in = length makes only its first length bytes
    // readable.
    buffer = b;
    in = length;
    out = 0;
  }


  /** Constructor
   * @param alloc Number of bytes to base allocation increments on.
   */
  public XDRStream(int alloc) {
    alloc_size = alloc;
    buffer = new byte[alloc_size];
    in = 0;
    out = 0;
  }

  /** Put a byte of data on the stream. */
  public void put_byte(byte b) {
    if (in >= buffer.length) {
      byte[] p = buffer;
      buffer = new byte[p.length+alloc_size];
      System.arraycopy(p, 0, buffer, 0, p.length);
    }
    buffer[in++] = b;
  }

  /** Put n bytes of data on the stream. Note: This method allows no exceptions. */
  public void put_bytes(byte[] b, int n) {
    // The buffer grows to at least in + n + 1, and the second call then takes the copy branch.
    // Example: length 1024, in 1000, n 2000 gives 3001.
    if (in + n >= buffer.length) {
      byte[] p = buffer;
      int size = p.length + alloc_size;
      if (size <= in + n) {
        size = in + n + 1;
      }
      buffer = new byte[size];
      System.arraycopy(p, 0, buffer, 0, p.length);
      put_bytes(b,n);
    } else {
      System.arraycopy(b, 0, buffer, in, n);
      in += n;
    }
  }

  /** <b>Internal Use Only.</b> Stores a procedure number with the stream.
   * @param proc the procedure number
   */
  public void put_procedure_number (int proc) {
    procedure_number = proc;
  }

  /** Gets a byte of data from the stream.
   * @return the byte of data
   * @exception RPCError XDR stream empty.
   */
  public byte get_byte() throws RPCError {
    if (out >= in) throw new RPCError("XDR stream empty.");
    byte b = buffer[out++];
    // Once every byte has been read, both pointers go back to zero so later puts reuse the buffer
    // from the start.
    if (out == in) reset();
    return (b);
  }

  /** Gets n bytes of data from the stream.
   * @param n number of array of bytes to get.
   * @return the array of bytes
   * @exception RPCError XDR stream empty.
   */
  public byte[] get_bytes(int n) throws RPCError {
    // Negative counts and counts beyond the unread bytes are refused before anything is copied.
    if ((n < 0) || (n > (in - out)))
      throw new RPCError("XDR stream empty.");
    byte[] b = new byte[n];
    System.arraycopy(buffer, out, b, 0, n);
    out += n;
    if (out == in) reset();
    return(b);
  }

  /** Get the size of the data set in the buffer.
   * @return the size of the data set in the buffer
   */
  public int get_length() {
    return (in - out);
  }

  public byte[] get_data() {
    // Returns a copy of only the unread bytes, from out to in.
    byte b[] = new byte[in - out];
    System.arraycopy(buffer, out, b, 0, in-out);
    return b;
  }

  /** <b>Internal Use Only.</b> Returns the procedure number stored with the stream.
   * @return the procedure number
   */
  public int get_procedure_number() {
    return (procedure_number);
  }

  /** Reset pointers */

  public void reset() {
    in = 0;
    out = 0;
  }

  public void reset_procedure_number() {
    procedure_number = 0;
  }


  public void dump() {
    int i = out;
    int j;
    final int length = in;
    while (true) {
      for (j = 0; j < 16; j++) {
        if ((i + j) >= length) {
	    System.out.print("   ");
	    continue;
      	}
      	// Each byte is printed as two hex digits, with a leading zero below 0x10.
      	final String l = Integer.toString(buffer[i + j] & 0x000000FF, 16);
      	if (l.length() == 1) System.out.print("0" + l + " ");
      	else System.out.print(l + " ");
      }
      System.out.print("   ");
      for (j = 0; ((j < 16) && ((i + j) < length)); j++) {
	final char c = (char)(buffer[i + j]);
	// Characters outside 32..122 print as a dot.
	if ((c < 32) || (c > 122)) System.out.print(".");
	else System.out.print(c);
      }
      System.out.println("");
      if ((i + j) >= length) {
        return;
      }
      i += 16;
    }
  }

  /* XDR ENCODE/DECODE METHODS */
  /** This method is used to encode on integer. */
  public void xdr_encode_int(int x) {
    put_byte((byte)((x >> 24) & 0x000000ff));
    put_byte((byte)((x >> 16) & 0x000000ff));
    put_byte((byte)((x >> 8) & 0x000000ff));
    put_byte((byte)(x & 0x000000ff));
  }
  
  /** This method is used to decode an integer data type. */
  public int xdr_decode_int() throws RPCError {
    // Java evaluates operands left to right, so the four bytes are taken in big-endian order: 00
    // 00 01 02 decodes to 258.
    return((get_byte() & 0x000000ff) << 24) |
          ((get_byte() & 0x000000ff) << 16) |
      	  ((get_byte() & 0x000000ff) << 8) |
	      get_byte() & 0x000000ff;
  }
  
  /** This method encodes a long data type. */
  public void xdr_encode_long(long x) {
    xdr_encode_int((int)(x >> 32));
    xdr_encode_int((int)(x&0x00000000FFFFFFFFL));
  }
  
  /** This method decodes a long value. */
  public long xdr_decode_long() throws RPCError {
    // Both halves are masked, since a negative low int would otherwise sign-extend and overwrite
    // the high 32 bits.
    return(((xdr_decode_int() & 0x00000000FFFFFFFFL) << 32) |
	   (xdr_decode_int() & 0x00000000FFFFFFFFL));
  }
  
  /** This method encodes a short data type. */
  public void xdr_encode_short(short x) {
    // A short fills a whole 4-byte XDR int, sign-extended; decoding keeps only the low 16 bits.
    xdr_encode_int(x);
  }
  
  /** This method decodes a short data type. */
  public short xdr_decode_short() throws RPCError {
    return((short)xdr_decode_int());
  }
  
  /* There is no such thing as a byte in XDR; therefore it gets
     encoded and decoded using the smallest intrinsic unit it does have */

  /** This method encodes <code>char</code> data types. */
  public void xdr_encode_char(char x) {
    // A char is widened without sign, so 0xFFFF is sent as 65535.
    xdr_encode_int(x);
  }
  
  /** This method decodes <code>char</code> data types. */
  public char xdr_decode_char() throws RPCError {
    return( (char)xdr_decode_int() );
  }
  
  /** This method encodes booleans as integers.
   *  FALSE => 0;  TRUE => 1.
   */
  public void xdr_encode_boolean(boolean x) {
    if (x) xdr_encode_int(1);
    else xdr_encode_int(0);
  }
  
  /* This method decodes booleans as integers. */
  public boolean xdr_decode_boolean() throws RPCError {
    int x = xdr_decode_int();
    // Any nonzero value decodes as true, not just 1.
    if (x==0) return(false);
    return(true);
  }
  
  /* Encode arrays of opaque data.
     Expects a byte array, and an array length. */

  /** This method encodes a byte array.
   *  @param data Data to be encoded.
   *  @param n Length of the array
   */
  public void xdr_encode_opaque(byte[] data, int n)  {
    // Data is padded with zeros to a multiple of 4: n = 5 writes 5 bytes plus 3 zeros.
    int n2 = ((n+3)/4)*4;  /* round off number of 4-byte alignment units */
    put_bytes(data,n);
    for (int i = 0; i < n2-n; i++) {
      put_byte((byte)0);
    }
  }
  
  /* Decode arrays of opaque data.
     Notice: Expects length of array to be passed in! */

  /** This method decodes a byte array.
   *  @param n the length of the array
   */
  public byte[] xdr_decode_opaque(int n) throws RPCError {
    int n2 = ((n+3)/4)*4;  /* round off number of 4-byte alignment units */
    byte[] data = get_bytes(n);
    // The padding bytes are read and discarded, never checked.
    for (int i = 0; i < n2-n; i++) {
      get_byte();
    }
    return(data);
  }

  /** This method encodes arrays of opaque data.
   *  @param data input array
   */
  public void xdr_encode_opaque(byte[] data)  {
    xdr_encode_int(data.length);
    xdr_encode_opaque(data,data.length);
  }
  
  /** This method decodes arrays of opaque data.
   */
  public byte[] xdr_decode_opaque() throws RPCError {
    int n = xdr_decode_int();
    // A zero length returns an empty array without reading; a negative one makes get_bytes throw.
    if (n != 0) return(xdr_decode_opaque(n));
    return(new byte[0]);
  }
  
  /* Encode 32-bit IEEE floating point data (JAVA float is IEEE 32 bits) */
  
  public void xdr_encode_float(float data) {
    xdr_encode_int(Float.floatToIntBits(data));
  }
  
  /* Decode 32-bit IEEE floating point data */
  
  public float xdr_decode_float() throws RPCError {
    return(Float.intBitsToFloat(xdr_decode_int()));
  }
  
  /* Encode 64-bit IEEE floating point data (JAVA double is IEEE 64 bits) */
  
  public void xdr_encode_double(double data) {
    xdr_encode_long(Double.doubleToLongBits(data));
  }
  
  /* Decode 64-bit IEEE floating point data */
  
  public double xdr_decode_double() throws RPCError {
    return(Double.longBitsToDouble(xdr_decode_long()));
  }
  
  /* Encode n characters as XDR string of n characters (no length) */
  
  public void xdr_encode_string(String s,int n) {
    byte[] b = new byte[n];
    for (int i=0; i<n; i++)
      b[i] = (byte)(s.charAt(i));
    xdr_encode_opaque(b,n);
  }
  
  /* Decode XDR string of size n */
  
  public String xdr_decode_string(int n) throws RPCError {
    byte[] b = xdr_decode_opaque(n);
    // One byte per character, as xdr_encode_string(String, int) writes them
    return(new String(b, java.nio.charset.StandardCharsets.ISO_8859_1));
  }
  
  /* Encode a Java string as a variable length XDR string:
     the length followed by one byte per character. */
  
  public void xdr_encode_string(String s) {
    final int n = s.length();
    // The char count is also the byte count, because each char is written as one byte.
    xdr_encode_int(n);
    xdr_encode_string(s,n);
  }
  
  /* Decode a variable length XDR string.
     Built on xdr_decode_string(int) */
  
  public String xdr_decode_string()  throws RPCError {
    int n = xdr_decode_int();
    return(xdr_decode_string(n));
  }

  /* Decode a utf-8 encoded variable-length string of octets */

  public String xdr_decode_utf8_as_string() throws IllegalStateException, RPCError {
    byte[] b = xdr_decode_opaque();
    try {
      // UTF-8 is always available in Java, so the catch only turns the checked exception into an
      // unchecked one.
      return(new String(b, "UTF-8"));
    } catch (Exception e) {
      throw new IllegalStateException(e.getMessage());
    }
  }

  /* Encode a variable-length string as a variable-length string of utf-8 encoded octets */

  public void xdr_encode_string_as_utf8(String s) throws IllegalStateException {
    try {
      xdr_encode_opaque(s.getBytes("UTF-8"));
    } catch (Exception e) {
      throw new IllegalStateException(e.getMessage());
    }
  }
}
