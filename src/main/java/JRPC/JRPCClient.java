package JRPC;

import java.io.IOException;
import java.net.Socket;

/**
 * Calls one version of an RPC program over a TCP connection.
 */

public class JRPCClient
{
  /* Stream the calls are sent on */
  XDROutputStream out;
  /* Stream the replies are read from */
  XDRInputStream in;
  /* Header of the current call, used to encode it and to decode its reply */
  CallHeader call_header = new CallHeader();

  /**
   * Constructor. Opens the TCP connection to the server.
   *
   * @param host host name or address of the server.
   * @param port port number of the server.
   * @param prog program number.
   * @param vers version number.
   * @exception IOException if the connection cannot be opened.
   */

  public JRPCClient(String host, int port, int prog, int vers) throws IOException
  {
    // One connection serves every call made through this client, for the client's whole life.
    Socket socket = new Socket(host, port);
    out = new XDROutputStream(socket.getOutputStream());
    in = new XDRInputStream(socket.getInputStream());
    call_header.prog = prog;
    call_header.vers = vers;
  }

  /**
   * Calls a procedure: sends the call with its arguments and decodes the results of its reply.
   *
   * @param proc procedure number.
   * @param args arguments of the call.
   * @param result decodes the results.
   * @exception IOException if the call cannot be sent.
   * @exception RPCError if the reply is rejected, unsuccessful or cannot be read.
   */

  public void call(int proc, XDRType args, XDRType result) throws IOException, RPCError
  {
    // Each call gets a fresh xid. The counter starts at 0, so the first call uses 1, and int
    // overflow wraps.
    call_header.xid++;
    call_header.proc = proc;
    // The call is written first, then its reply is read before returning, so calls on one
    // connection run strictly in turn.
    out.xdr_encode(call_header, args);
    in.xdr_decode(call_header, result);
  }
}
