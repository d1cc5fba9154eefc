package JRPC;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;

/**
 * Serves RPC calls arriving on one TCP connection, dispatching
 * each call to the JRPCServer.
 */

class ServerTCP implements Runnable 
{
  /* Reference to the server class (for dispatching calls) */
  JRPCServer Server;
  /* Reference to this server's socket */
  Socket sock;

  /**
   * Constructor.
   */

  public ServerTCP(JRPCServer myServer, Socket s) 
  {
    Server = myServer;
    sock = s;
  }


  /**
   * Main loop for TCP server. Reads each call's record, in one fragment
   * or several, through the XDRInputStream.
   *
   * Any exception closes the connection.
   */
  
  public final void run() 
  {
    try
      {
	OutputStream outp = sock.getOutputStream();
	BufferedInputStream inp = new BufferedInputStream(sock.getInputStream());
	XDRInputStream xdrsin = new XDRInputStream(inp);
	CallHeader call_header = new CallHeader();
	ReplyHeader reply_header = new ReplyHeader();
	reply_header.ar_verf = new Auth();
	// low and high are sent only with PROG_MISMATCH; this server has a single version, so both
	// bounds are set once to it.
	reply_header.low = reply_header.high = Server.ServerVers;
	XDRStream xdrsout = new XDRStream();
	while (true)
	  {
	    xdrsin.clean(); // skip what the last call left unread
	    // clean() leaves the flag true, and get_byte refuses to read while it is; clearing it
	    // makes the next read take the fragment header of the new call.
	    xdrsin.lastDataFragmentHeaderWasRead = false;

	    call_header.xdr_decode(xdrsin);

	    reply_header.xid = call_header.xid;
	    reply_header.rp_stat = 0; // MSG_ACCEPTED
	    if (call_header.prog != Server.ServerProg)
	      { reply_header.ar_stat = 1; }  // PROG_UNAVAIL
	      else if (call_header.vers != Server.ServerVers)
		{ reply_header.ar_stat = 2; } // PROG_MISMATCH
	      else { reply_header.ar_stat = 0; } // SUCCESS
	      reply_header.xdr_encode(xdrsout);


	      // DoCall runs only for SUCCESS. If it fails, both streams are reset and only the header
	      // with GARBAGE_ARGS is re-encoded, so partial results are not sent.
	      if (reply_header.ar_stat == 0 && !Server.DoCall(call_header.proc, xdrsin, xdrsout)) {
		xdrsin.reset();
		xdrsout.reset();
		reply_header.ar_stat = 3; // GARBAGE_ARGS
		reply_header.xdr_encode(xdrsout);
	      }

	    int length = xdrsout.get_length();
	    if (length < 0) { throw new RPCError("TCP fragmentation error."); }
	    // Record marking puts the last-fragment flag in the top bit and the length in the low 31
	    // bits, so a 28-byte reply gets the header 80 00 00 1C.
	    length |= XDRStream.kLAST_FRAGMENT;   // reply is sent as a single fragment
	    byte[] header = new byte[4];
	    header[0] = (byte)((length >> 24) & 0xFF);
	    header[1] = (byte)((length >> 16) & 0xFF);
	    header[2] = (byte)((length >> 8) & 0xFF);
	    header[3] = (byte)((length >> 0) & 0xFF);
	    outp.write( header );
	    outp.write( xdrsout.get_data() );
	    xdrsout.reset();
	  }
      }
    catch (Exception e)
      {
	// Any exception, including a malformed call, ends the loop, closes the socket and lets the
	// thread finish.
	try { sock.close(); } catch (IOException i) {};
      }
  }
}
