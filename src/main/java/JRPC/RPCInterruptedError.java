package JRPC;

/** This exception reports that reading from the network was interrupted. */

public class RPCInterruptedError extends RPCError {
  /** Constructor */
  public RPCInterruptedError() {
    // The message is fixed. Catch this subclass to tell an interruption apart from other
    // RPCErrors.
    super("Interrupted.");
  }
}
