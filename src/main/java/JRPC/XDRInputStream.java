package JRPC;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.net.SocketTimeoutException;

/** This class facilitates reading of XDR from a stream. */

class XDRInputStream extends XDRStream {
  /** Reference to the stream being read.*/
  protected InputStream input;
  /** Bytes remaining of the current fragment of an xdr stream. */
  protected int bytesUnreadInCurrentFragment;
  /** True if the header of the last fragment has been read. */
  protected boolean lastDataFragmentHeaderWasRead;
  /** Buffer for XDR Fragment Header. */
  protected byte[] header;
  /** Reply header decoded by xdr_decode. */
  protected ReplyHeader reply_header;
  /** This field maintains the state. The underlying stream may be interrupted inbetween reading the fragment header.  
   *  In that case, we don't want to split up the bits of the four bytes that make up the fragment header, so 
   *  (1) we transfer the number of bytes received up to that point to this value and
   *  (2) then resume at this point as soon as the stream is cleaned.*/
  protected int bytesReadForHeaderBeforeInterrupt;
  /** Initial size of the buffer used by get_bytes; it grows as data arrives. */
  private static final int kREAD_CHUNK = 8192;

  /** Constructor
   *  @param inp Underlying input stream.
   *  @exception IOException if the stream is not readable.
   */
  public XDRInputStream(InputStream inp)
    throws IOException
  {
    // The inherited buffer is empty, since every read goes straight to input.
    super(0);
    // No buffer is needed because data is read directly from the stream.
    if (inp instanceof BufferedInputStream) {
      input = inp;
    } else {
      input = new BufferedInputStream(inp);
    }
    bytesUnreadInCurrentFragment = 0;
    // Starts as if the last fragment had been read, so no read happens until a caller runs clean()
    // and clears this flag.
    lastDataFragmentHeaderWasRead = true;
    header = new byte[4];
    reply_header = new ReplyHeader();
    bytesReadForHeaderBeforeInterrupt = 0;
  }
  
  /**
   * Has no effect; the value passed is ignored.
   */
  
  public void setTimeout (long time_in_ms)
  {
  }
 
  /** Closes the input stream.
   * @exception IOException if the stream cannot be closed.
   */
  public void close() throws IOException {
    input.close();
  }

  /** This operation is not supported by XDRInputStream.
   * @param b Ignored.
   * @exception IllegalStateException Always throws.
   */
  public void put_byte(byte b) 
    throws IllegalStateException
  {
    throw new IllegalStateException();
  }

  /** This operation is not supported by XDRInputStream.
   * @param b Ignored.
   * @param n Ignored.
   * @exception IllegalStateException Always throws.
   */
  public void put_bytes(byte[] b, int n) 
    throws IllegalStateException
  {
    throw new IllegalStateException();
  }

  /** <b>Internal Use Only.</b> Determines if stream is in a state such that reading on it will not cause an unnecessary stream read.
   * @return true if it is ok to read from the stream without causing unnecessary stream io. */
  public boolean isClean() { 
    // Clean means no header half read, the last fragment's header seen and its body fully
    // consumed.
    return ((bytesReadForHeaderBeforeInterrupt == 0) && 
	    lastDataFragmentHeaderWasRead &&
	    (bytesUnreadInCurrentFragment == 0));
  }
  
  /** This method read a single byte from the data stream, skipping to the next fragment if the current fragment has 
   *  been completely thawed.
   * @return byte read from stream.
   * @exception RPCError exception on network time-out, I/O error, etc. */
  public byte get_byte() throws RPCError {
    /* If bytes unread in current fragment have been exhausted, and this was not the last fragment, then
     * read the next fragment. */
    if ((bytesUnreadInCurrentFragment <= 0) && !lastDataFragmentHeaderWasRead) {
      readFragmentHeader();
    }
    int b;
    if (bytesUnreadInCurrentFragment <= 0) {
      throw new RPCError("No more data on the stream");
    }
    try {
      b = readInput();
      if (b == -1) {
	throw new RPCError("I/O Error (EOF).");
      }
      bytesUnreadInCurrentFragment--; 
    } catch (SocketTimeoutException e) { // Ding!
      throw new RPCTimeoutError(e.getMessage());
    } catch (InterruptedIOException e) { // Let the call know I've been interrupted.
      // The count is reduced by whatever the interrupted read had already taken, so it stays in
      // step with the stream.
      bytesUnreadInCurrentFragment -= e.bytesTransferred;
      throw new RPCInterruptedError();     
    } catch (RPCError e) { // Don't obscure any other RPC error.
      throw e;
    } catch (IOException e) {  // Catch all: I/O Problem.
      throw new RPCError("I/O Error (Server Problem).");
    }
    return((byte)(b & 0x000000FF));
  }

  /** This method is a generic read operation.
   * @param n the number of bytes to be read from input.
   * @return an array of bytes read from input.
   * @exception RPCError network timeout, I/O error, etc.
   */
  public byte[] get_bytes(int n) throws RPCError {
    if (n < 0) {
      throw new RPCError("Invalid length.");
    }
    // The buffer starts at most kREAD_CHUNK bytes and grows only as data actually arrives, so a
    // large declared length is not allocated before the bytes exist.
    byte[] b = new byte[(n < kREAD_CHUNK) ? n : kREAD_CHUNK];
    int b_read = 0;
    int pos = 0;
    int bytes = 0;
    /* If bytes unread in current fragment have been exhausted, and this was not the last fragment, then
     * read the next fragment. */
    if ((bytesUnreadInCurrentFragment <= 0) && !lastDataFragmentHeaderWasRead) {
      readFragmentHeader();
    }
    if ((bytesUnreadInCurrentFragment <= 0) && (n > 0)) {
      throw new RPCError("No more data on the stream");
    }
    try {
      // The whole request lies inside the current fragment, so no header can appear among the
      // bytes read.
      if (bytesUnreadInCurrentFragment >= n) {
	while (b_read < n) {
	  if (b_read == b.length) b = growBuffer(b, n);
	  bytes = readInput(b, b_read, b.length-b_read);
	  if (bytes == -1) break;
	  bytesUnreadInCurrentFragment -= bytes;
	  b_read += bytes;
	}
	if ((bytes == -1) || (b_read != n))
	  throw new RPCError("I/O Error (EOF).");
      } else { // read in stages, read to end of fragment, read header, read to remaining n.
	while (pos < n) {
	  int numBytesToGet = (bytesUnreadInCurrentFragment < (n - pos))? bytesUnreadInCurrentFragment: (n - pos);
	  if (numBytesToGet <= 0) {
	    throw new RPCError("No more data on the stream");
	  }
	  b_read = 0;
	  while (b_read < numBytesToGet) {
	    if (pos + b_read == b.length) b = growBuffer(b, n);
	    int len = numBytesToGet - b_read;
	    // len is also capped at the free space in b, because growBuffer may have grown it to less
	    // than n.
	    if (len > b.length - (pos + b_read)) len = b.length - (pos + b_read);
	    bytes = readInput(b, pos+b_read, len);
	    if (bytes == -1) break;
	    bytesUnreadInCurrentFragment -= bytes;
	    b_read += bytes;
	  }
	  if ((bytes == -1) || (b_read != numBytesToGet))
	    throw new RPCError("I/O Error (EOF)");
	  pos += numBytesToGet;
	  // A finished fragment is followed by the next header before more data is read; after the
	  // last fragment no header is read.
	  if ((bytesUnreadInCurrentFragment <= 0) && !lastDataFragmentHeaderWasRead) {
	    readFragmentHeader();
	  }
	}
      }
      return(b);
    } catch (SocketTimeoutException e) { // Ding!
      throw new RPCTimeoutError(e.getMessage());
    } catch (InterruptedIOException e) { // Let the call know I've been interrupted.
      bytesUnreadInCurrentFragment -= e.bytesTransferred;
      throw new RPCInterruptedError();     
    } catch (RPCError e) { // Don't obscure any other RPC error.
      throw e;
    } catch (IOException e) {  // I/O Problem.
      throw new RPCError("I/O Error (Server Problem).");
    }
  }

  /** Stream-specific method to call type-specific XDR operation. Should clean out stream and then call
   *  type-specific <code>xdr_decode</code> operation, <code>out.xdr_decode(this)</code>.
   *  <b>Warning!</b> The caller must ensure that <code>call_header</code> is the same 
   *  <code>CallHeader</code> object used to encode an <code>XDROutputStream</code> object.
   * @param call_header a valid <code>CallHeader</code> object.
   * @exception RPCError message rejected, etc.
   */
  
  void xdr_decode(CallHeader call_header, XDRType out) throws RPCError {
    // Replies with another xid are skipped whole: each pass discards the rest of the previous
    // record and decodes the next reply header.
    do {
      clean();
      lastDataFragmentHeaderWasRead = false;
      /* DecodeReplyHeader */
      reply_header.xdr_decode(this);
    } while (reply_header.xid != call_header.xid);
    // A denied reply or a non-SUCCESS accept status stops here, before out sees any data.
    if (reply_header.rp_stat != 0) {
      throw new RPCError("Request rejected.");
    }
    
    if (reply_header.ar_stat != 0) {
      throw new RPCError("Request unsuccessful.");
    }
    
    /* DecodeReply */
    out.xdr_decode(this);
    /* If bytes unread in current fragment have been exhausted, and this was not the last fragment, 
     * then read the next fragment. */
    if ((bytesUnreadInCurrentFragment <= 0) && !lastDataFragmentHeaderWasRead) {
      // Trailing fragment headers are taken first, so a reply that ends exactly at a fragment
      // boundary still counts as clean.
      readFragmentHeader();
    }
    // Bytes left over after out has decoded mean the reply is longer than out expects, and the
    // whole call fails.
    if (!isClean()) {
      int i = 0;
      try { 
	i = input.available();
      } catch (IOException e) {
	e.printStackTrace();
	System.out.println(i);
      }
      throw new RPCError("Reply corrupted.");
    }
  }

  /* Internal Methods */

  /** This method assumes that bytes numBytesAlreadyRead of the fragment header have already been read. */
  protected void readFragmentHeader(int numBytesAlreadyRead) throws RPCError {
    int numRead = numBytesAlreadyRead;
    int b = -1;
    try {
      while (numRead < 4) { 
	b = readInput(header, numRead, 4-numRead);
	if (b == -1) break;
	numRead += b;
      }
    } catch (SocketTimeoutException e) { // Ding!
      throw new RPCTimeoutError(e.getMessage());
    } catch (InterruptedIOException e) { // Let the call state know how much has been read.
      // The header bytes already read stay in header, and clean() resumes from this count so the
      // four bytes are not split.
      bytesReadForHeaderBeforeInterrupt = numRead + e.bytesTransferred;
      throw new RPCInterruptedError();     
    } catch (IOException e) {  // All other I/O errors
      throw new RPCError("I/O Error (Server Problem).");
    }
    if ((b == -1) || (numRead != 4)) {
      throw new RPCError("I/O Error (EOF).");
    }
    bytesReadForHeaderBeforeInterrupt = 0;
    // Example: 80 00 00 10 gives a last fragment of 16 bytes; with the top bit clear the fragment
    // is not last and further headers follow.
    bytesUnreadInCurrentFragment = ((header[0] & 0x000000FF) << 24) |
      ((header[1] & 0x000000FF) << 16) |
      ((header[2] & 0x000000FF) << 8)  |
      (header[3] & 0x000000FF);
    if ((bytesUnreadInCurrentFragment & kLAST_FRAGMENT) != 0) {
      bytesUnreadInCurrentFragment &= ~kLAST_FRAGMENT;
      lastDataFragmentHeaderWasRead = true;
    }
  }

  /** Calls readFragmentHeader(int) with 0 as the starting byte count.
   * @see #readFragmentHeader(int)
   */
  protected void readFragmentHeader() throws RPCError {
    readFragmentHeader(0);
  }

  /** This method cleans out the input stream by reading and discarding the rest
   *  of the current message, including any remaining fragments, so that the
   *  stream is ready to decode another message.
   *  @see #isClean
   */
  protected void clean() throws RPCError {
    if (isClean()) return;
    // A half-read header must be finished first, or its remaining bytes would be taken as data.
    if (bytesReadForHeaderBeforeInterrupt != 0) {
      readFragmentHeader(bytesReadForHeaderBeforeInterrupt);
    }
    while (!isClean()) {
      if (bytesUnreadInCurrentFragment > 0) {
	// The rest of the fragment is read and discarded; get_bytes also reads any headers that
	// follow.
	get_bytes(bytesUnreadInCurrentFragment);
      } else if (!lastDataFragmentHeaderWasRead) {
	readFragmentHeader();
      }
    }
  }

  private int readInput() throws IOException {
    return(input.read());
  }

  private static byte[] growBuffer(byte[] b, int n) {
    // Doubles until more than half of n, then jumps to n; for n = 100000: 8192, 16384, 32768,
    // 65536, 100000.
    int size = (b.length > n / 2) ? n : b.length * 2;
    byte[] p = new byte[size];
    System.arraycopy(b, 0, p, 0, b.length);
    return p;
  }

  private int readInput(byte[] b, int off, int len) throws IOException {
    return(input.read(b, off, len));
  }
}
