package JRPC;

/** This exception reports an XDR or RPC error. */

public class RPCError extends Exception {
  /** Constructor
   * @param message description of the error.
   */
  public RPCError(String message) {
    // Tests compare this message verbatim, for example "Request unsuccessful.".
    super(message);
  }
}
