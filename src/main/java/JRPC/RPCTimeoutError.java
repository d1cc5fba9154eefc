package JRPC;

/** This exception reports that reading from the network timed out. */

public class RPCTimeoutError extends RPCError {
  /** Constructor
   * @param message description of the error.
   */
  public RPCTimeoutError(String message) {
    // This is an RPCError, so any handler of RPCError also catches timeouts.
    super(message);
  }
}
