package JRPC;

import java.io.IOException;
import java.net.DatagramSocket;
import java.net.ServerSocket;

/**
 * Serves one version of an RPC program over TCP and UDP on one port.
 * A subclass names its program and version and implements DoCall.
 */

public abstract class JRPCServer
{
  /* Program number served */
  int ServerProg;
  /* Version number served */
  int ServerVers;

  /**
   * Constructor. Starts serving UDP datagrams and TCP connections on the port,
   * each on threads of their own.
   *
   * @param prog program number.
   * @param vers version number.
   * @param port port number for TCP and UDP.
   * @exception IOException if the port cannot be opened.
   */

  public JRPCServer(int prog, int vers, int port) throws IOException
  {
    ServerProg = prog;
    ServerVers = vers;
    // TCP binds first so the port it gets, even when asked for 0, can also be bound for UDP.
    final ServerSocket tcp = new ServerSocket(port);
    // UDP datagrams are served on one thread of their own.
    new Thread(new ServerUDP(this, new DatagramSocket(tcp.getLocalPort()))).start();
    new Thread() {
      public void run() {
        try {
          // This loop ends only when accept throws, and that ends TCP serving silently.
          while (true) {
            // Each accepted connection gets its own thread, so one slow client does not block
            // accepting.
            new Thread(new ServerTCP(JRPCServer.this, tcp.accept())).start();
          }
        } catch (IOException e) {
        }
      }
    }.start();
  }

  /**
   * Runs a procedure: decodes its arguments, runs it and encodes its results.
   *
   * @param proc procedure number.
   * @param in XDR stream holding the arguments.
   * @param out XDR stream for the results.
   * @return false if the arguments cannot be decoded.
   */

  public abstract boolean DoCall(int proc, XDRStream in, XDRStream out);
}
