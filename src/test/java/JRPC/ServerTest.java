package JRPC;

import static org.junit.Assert.*;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.Arrays;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * One server on one port is shared by every test, for both TCP and UDP.
 */
public class ServerTest {
  static final int PROG = 0x20000099, VERS = 1;
  static int port;

  /** Procedure 1 sums an array of ints (count, then the ints); procedure 2 answers n zero bytes;
   *  procedure 3 reads a string. */
  static class SumServer extends JRPCServer {
    SumServer(int port) throws IOException {
      super(PROG, VERS, port);
    }

    public boolean DoCall(int proc, XDRStream in, XDRStream out) {
      try {
        if (proc == 1) {
          int n = in.xdr_decode_int(), sum = 0;
          for (int i = 0; i < n; i++) sum += in.xdr_decode_int();
          out.xdr_encode_int(sum);
        } else if (proc == 2) {
          // The reply holds as many zero bytes as the count asks for. A large count can outgrow a
          // datagram.
          out.xdr_encode_opaque(new byte[in.xdr_decode_int()]);
        } else if (proc == 3) {
          in.xdr_decode_string();
        }
        // Every procedure number counts as run. Only a decoding failure returns false.
        return true;
      } catch (RPCError e) {
        return false;
      }
    }
  }

  /** Arguments: a count, then the ints (as many as the test wants); result: one int. */
  static class Ints implements XDRType {
    int count, result;
    int[] v;

    /**
     * count may differ from v.length, so tests can send short arguments or leave trailing ones
     * unread.
     */
    Ints(int count, int... v) {
      this.count = count;
      this.v = v;
    }

    public void xdr_encode(XDRStream x) {
      x.xdr_encode_int(count);
      for (int i : v) x.xdr_encode_int(i);
    }

    public void xdr_decode(XDRStream x) throws RPCError {
      result = x.xdr_decode_int();
    }
  }

  /** Makes a call through the client; returns 0 if it succeeds, else the accept status of the unsuccessful reply it raised. */
  static int call(JRPCClient c, int proc, XDRType args) throws Exception {
    try {
      c.call(proc, args, args);
      return 0;
    } catch (RPCError e) {
      assertEquals("Request unsuccessful.", e.getMessage());
      // The accept status comes from the reply header that the client's input stream keeps.
      return c.in.reply_header.ar_stat;
    }
  }

  static JRPCClient client(int prog, int vers) throws IOException {
    return new JRPCClient("localhost", port, prog, vers);
  }

  /** Sends one call as a datagram; decodes the reply's header into reply and returns the rest. */
  static XDRStream udpCall(ReplyHeader reply, int prog, int vers, int proc, Ints args) throws Exception {
    CallHeader h = new CallHeader();
    // A fixed xid of 7 is checked against the reply below.
    h.xid = 7;
    h.prog = prog;
    h.vers = vers;
    h.proc = proc;
    XDRStream x = new XDRStream();
    h.xdr_encode(x);
    args.xdr_encode(x);
    try (DatagramSocket s = new DatagramSocket()) {
      s.setSoTimeout(5000);
      s.send(new DatagramPacket(x.get_data(), x.get_length(), InetAddress.getLoopbackAddress(), port));
      // 65536 bytes holds any UDP payload.
      DatagramPacket p = new DatagramPacket(new byte[65536], 65536);
      s.receive(p);
      XDRStream r = new XDRStream(p.getData(), p.getLength());
      reply.xdr_decode(r);
      assertEquals(7, reply.xid);
      return r;
    }
  }

  @BeforeClass
  public static void start() throws IOException {
    // This borrows a free port from the system and releases it so SumServer can bind it for TCP
    // and UDP.
    try (ServerSocket s = new ServerSocket(0)) {
      port = s.getLocalPort();
    }
    // The server is never stopped. Its threads last for the whole test run.
    new SumServer(port);
  }

  @Test
  public void tcpServesSeveralCallsOnOneConnection() throws Exception {
    JRPCClient c = client(PROG, VERS);
    Ints small = new Ints(2, 40, 2);
    assertEquals(0, call(c, 1, small));
    assertEquals(42, small.result);
    // With count 0, procedure 2 answers an empty opaque. The next call on this connection must
    // still work.
    assertEquals(0, call(c, 2, new Ints(0, 5, 6))); // 5 and 6 are left unread
    int[] many = new int[5000]; // 20 KB of arguments: several fragments
    Arrays.fill(many, 3);
    Ints large = new Ints(5000, many);
    assertEquals(0, call(c, 1, large));
    assertEquals(15000, large.result);
  }

  @Test
  public void tcpShortArgumentsAnswerGarbageArgsAndServeOn() throws Exception {
    JRPCClient c = client(PROG, VERS);
    // The count says 3 ints but only 1 follows. Decoding runs out, so the reply status is 3
    // (GARBAGE_ARGS) and the connection stays usable.
    assertEquals(3, call(c, 1, new Ints(3, 1)));
    Ints next = new Ints(1, 5);
    assertEquals(0, call(c, 1, next));
    assertEquals(5, next.result);
  }

  @Test
  public void tcpReadsAnEmptyStringAtTheEndOfACall() throws Exception {
    XDRType empty = new XDRType() {
      public void xdr_encode(XDRStream x) {
        x.xdr_encode_string("");
      }

      public void xdr_decode(XDRStream x) {
      }
    };
    // An empty string is just a zero length with no data, and here it is the last thing in the
    // call.
    assertEquals(0, call(client(PROG, VERS), 3, empty));
  }

  @Test
  public void udpAnswersEachDatagram() throws Exception {
    ReplyHeader r = new ReplyHeader();
    try (DatagramSocket s = new DatagramSocket()) { // a truncated call is dropped; the next is answered
      // Four bytes cannot hold a call header.
      s.send(new DatagramPacket(new byte[4], 4, InetAddress.getLoopbackAddress(), port));
    }
    assertEquals(42, udpCall(r, PROG, VERS, 1, new Ints(2, 40, 2)).xdr_decode_int());
    assertEquals(0, r.ar_stat);
    udpCall(r, PROG, VERS, 1, new Ints(3, 1));
    assertEquals(3, r.ar_stat); // GARBAGE_ARGS
    udpCall(r, PROG, VERS, 2, new Ints(9000));
    assertEquals(4, r.ar_stat); // SYSTEM_ERR: the reply would not fit a datagram
  }

  @Test
  public void otherProgramsAndVersionsAreRefusedOnBoth() throws Exception {
    ReplyHeader r = new ReplyHeader();
    // arguments that DoCall would refuse: the reply codes must not depend on them
    assertEquals(1, call(client(PROG + 1, VERS), 1, new Ints(3))); // PROG_UNAVAIL
    udpCall(r, PROG + 1, VERS, 1, new Ints(3));
    assertEquals(1, r.ar_stat);
    JRPCClient c = client(PROG, VERS + 1);
    assertEquals(2, call(c, 1, new Ints(3))); // PROG_MISMATCH
    // A PROG_MISMATCH reply carries the supported version range. Here low and high are both VERS.
    assertEquals(VERS, c.in.reply_header.low);
    assertEquals(VERS, c.in.reply_header.high);
    udpCall(r, PROG, VERS + 1, 1, new Ints(3));
    assertEquals(2, r.ar_stat);
    assertEquals(VERS, r.low);
    assertEquals(VERS, r.high);
  }
}
