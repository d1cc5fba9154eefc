package JRPC;

import java.io.IOException;
import java.io.OutputStream;

/* This class is a subclass of XDRStream designed for TCP transmissions. */

class XDROutputStream extends XDRStream {
  /**
   * 16384-byte buffer, transmitted once 8192 would be reached; chunks of 4096 or more bypass the
   * buffer.
   */
  protected static final int BUFFER_SIZE = 16*1024;
  protected static final int HIGH_WATER_MARK = BUFFER_SIZE/2; // Above this, buffered data is transmitted
  protected static final int LOW_WATER_MARK = HIGH_WATER_MARK/2; // Chunks at least this large are sent directly
  protected OutputStream output;
  protected boolean inErrorState;
  protected RPCError savedError;
  byte[] headerAsByteArray = new byte[4]; // For transmitting segment size
  /** Constructor
   *  @param os Underlying output stream.
   *  @exception IOException if the stream is not writable.
   */
  public XDROutputStream(OutputStream os) throws IOException {
    super(BUFFER_SIZE);
    output = os;
    inErrorState = false;
  }

  /** Closes the output stream.
   * @exception IOException if the stream cannot be closed.
   */
  public void close() throws IOException {
    output.close();
  }

  /** This operation is not supported by XDROutputStream.
   * @return Always throws.
   * @exception RPCError Always throws
   */
  public byte get_byte()  throws RPCError {
    throw new RPCError("Stream does not support get");
  }

  /** This operation is not supported by XDROutputStream.
   * @return Always throws.
   * @exception RPCError Always throws
   */
  public byte[] get_bytes() throws RPCError {
    throw new RPCError("Stream does not support get");
  }

  /** Puts a byte into the output stream.
   * Errors are saved and rethrown by the next transmit.
   * @param b Byte to put into the data cache.
   */
  public void put_byte(byte b) {
    // After the first failure, later puts are dropped silently and the saved error is thrown by
    // the next transmit.
    if (inErrorState) {
      return;
    }  
    try {
      ensure(1);
      buffer[in++] = b;
    } catch (RPCError e) {
      inErrorState = true;
      savedError = e;
    }
  }

  /** Puts an array of bytes into the output stream.
   * Errors are saved and rethrown by the next transmit.
   * @param b Bytes to put into the data cache.
   * @param n Number of bytes to put
   */
  public void put_bytes(byte[] b, int n) {
    if (inErrorState) {
      return;
    }
    if ((b.length == 0) || (n == 0)) {
      return;
    }
    try {
      int index = 0;
      // Buffered bytes are sent first so order is kept, then large pieces go straight from b in
      // fragments of at most BUFFER_SIZE. Example: in = 0, n = 20000 sends 16384 directly, then
      // copies 3616.
      if (((in + n) >= HIGH_WATER_MARK)) {
        if (in > 0) {
	    transmit(false);
        }
        while (n>=LOW_WATER_MARK) {
          int bytesToSend = (n>=BUFFER_SIZE)? BUFFER_SIZE: n;
  	      transmit(b, index, bytesToSend, false);
          n -= bytesToSend;
          index += bytesToSend;
        }
      }
      if (n > 0) {
  	    // Only a tail under LOW_WATER_MARK, or data that keeps in under HIGH_WATER_MARK, reaches
  	    // this copy, so it fits in the buffer.
  	    System.arraycopy(b, index, buffer, in, n);
	    in += n;
      }
    } catch (RPCError e) {
      inErrorState = true;
      savedError = e;
    }
  }

  /** Ensure there is enough space to put num_bytes bytes in the stream,
   * transmitting buffered data if necessary.
   * @param num_bytes Number of bytes to hold
   * @exception RPCError if transmitting fails
   */
  public void ensure(int num_bytes) throws RPCError {
    if (((in + num_bytes) > (buffer.length)) && (in > 0)) {
      // Buffered data leaves as a non-last fragment to make room; the record is finished later by
      // transmit(true).
      transmit(false);
      reset();
    }
  }
  
  /** This method is a specialization of the generic xdr_encode method.
   *  It encodes the call header and the data, and transmits the remaining
   *  buffered data as the last fragment.
   *  @param call_header the call header describing the output message.
   *  @param xdr the data part of the message being written.
   */
  public void xdr_encode(CallHeader call_header, XDRType xdr) throws IOException, RPCError {
    call_header.xdr_encode(this);
    xdr.xdr_encode(this);
    // The remainder always goes out as the last fragment, even when no bytes remain, so the
    // receiver sees the record end.
    transmit(true);
    output.flush();
  }

  /** Sends the buffered bytes as one fragment in the correct TCP format.
   ***/
  
  protected void transmit(boolean lastDataFragment) throws RPCError {
    transmit(buffer, 0, in-out, lastDataFragment);
    reset();
  }

  /** Sends an array of bytes as one fragment in the correct TCP format. Note: this method does not
   * set the 'in/out' pointers.
   ***/
  
  protected void transmit(byte[] byteBuffer, int startIndex, int numBytes, boolean lastDataFragment)
    throws RPCError {
    if (inErrorState) {
      // A deferred put error surfaces here, before any header is written.
      throw savedError;
    } 
    // numBytes must fit in 31 bits, since the top bit of the header marks the last fragment.
    int header = numBytes;
    if (lastDataFragment) {
      header |= kLAST_FRAGMENT;
    }
    headerAsByteArray[0] = (byte)((header >> 24) & 0xFF);
    headerAsByteArray[1] = (byte)((header >> 16) & 0xFF);
    headerAsByteArray[2] = (byte)((header >> 8) & 0xFF);
    headerAsByteArray[3] = (byte)((header) & 0xFF);
    try {
      output.write(headerAsByteArray);
      output.write(byteBuffer, startIndex, numBytes);
    } catch (IOException e) {
      throw new RPCError("I/O error");
    }
  }
  
}
