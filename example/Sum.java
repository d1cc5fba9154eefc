import JRPC.*;
import java.io.IOException;

/**
 * Serves program 0x20000001 version 1 over TCP and UDP, and calls it over TCP.
 * Procedure 0 does nothing; procedure 1 takes an array of ints (count, then the ints)
 * and returns their sum.
 */

public class Sum
{
  /**
   * Sum's xdr_decode reads only the result, so a single Ints object can be passed as both the
   * arguments and the result of one call.
   */
  static final int PROG = 0x20000001, VERS = 1;

  /** Arguments of procedure 1, and its result. */
  static class Ints implements XDRType {
    int[] v;
    int sum;

    public void xdr_encode(XDRStream x) {
      x.xdr_encode_int(v.length);
      for (int i : v) x.xdr_encode_int(i);
    }

    /**
     * Decoding reads only the sum. The array goes out with the call, and the sum comes back with
     * the reply.
     */
    public void xdr_decode(XDRStream x) throws RPCError {
      sum = x.xdr_decode_int();
    }
  }

  static class Server extends JRPCServer {
    Server(int port) throws IOException {
      super(PROG, VERS, port);
    }

    public boolean DoCall(int proc, XDRStream in, XDRStream out) {
      try {
        if (proc == 1) {
          int n = in.xdr_decode_int(), sum = 0;
          // The sum is plain int addition, so it wraps on overflow.
          for (int i = 0; i < n; i++) sum += in.xdr_decode_int();
          out.xdr_encode_int(sum);
        }
        // Only procedures 0 and 1 count as run. Any other number returns false, just as failed
        // decoding does.
        return proc == 0 || proc == 1;
      } catch (RPCError e) {
        return false;
      }
    }
  }

  public static void main(String[] args) throws Exception {
    try {
      // With no arguments, args[0] throws. The catch below turns that into the usage message.
      if (args[0].equals("serve") && args.length == 2) {
        new Server(Integer.parseInt(args[1])); // serves on its own threads until stopped
        return;
      }
      if (args[0].equals("call") && args.length > 3) {
        Ints a = new Ints();
        // The ints start at args[3]. The length check above guarantees at least one int.
        a.v = new int[args.length - 3];
        for (int i = 0; i < a.v.length; i++) a.v[i] = Integer.parseInt(args[i + 3]);
        new JRPCClient(args[1], Integer.parseInt(args[2]), PROG, VERS).call(1, a, a);
        System.out.println(a.sum);
        return;
      }
    } catch (ArrayIndexOutOfBoundsException | NumberFormatException e) {
    }
    System.err.println("usage: java -cp target/classes example/Sum.java serve PORT | call HOST PORT N...");
    System.exit(2);
  }
}
