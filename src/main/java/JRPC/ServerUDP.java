package JRPC;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;

/**
 * Serves RPC calls arriving as UDP datagrams, dispatching
 * each call to the JRPCServer.
 */

class ServerUDP implements Runnable 
{
  /* Maximum size of a UDP message */
  static final int kUDPMSGSIZE = 8800;

  /* Reference to the server class (for dispatching calls) */
  JRPCServer Server;
  /* Reference to this server's socket */
  DatagramSocket sock;


  /**
   * Constructor.
   */

  public ServerUDP (JRPCServer myServer, DatagramSocket s) throws IOException
  {
    Server = myServer;
    sock = s;
  }


  /**
   * Main loop of UDP server. Processes an RPC call for each incoming datagram.
   */
  
  public final void run()
  {
    XDRStream xdrsout = new XDRStream();
    CallHeader call_header = new CallHeader();
    ReplyHeader reply_header = new ReplyHeader();
    reply_header.ar_verf = new Auth();
    reply_header.low = reply_header.high = Server.ServerVers;
    
    try
      {
	while (true)
	  {
	    // A new array is used for each datagram because xdrsin wraps the packet array directly;
	    // receive truncates datagrams longer than kUDPMSGSIZE.
	    DatagramPacket in = new DatagramPacket(new byte[kUDPMSGSIZE], kUDPMSGSIZE);
	    sock.receive(in);
	    XDRStream xdrsin = new XDRStream(in.getData(), in.getLength());
	    // No reply is sent for a call whose header cannot be decoded.
	    try { call_header.xdr_decode(xdrsin); } catch (RPCError e) { continue; } // drop a malformed call
	    reply_header.xid = call_header.xid;
	    reply_header.rp_stat = 0; // MSG_ACCEPTED
	    if (call_header.prog != Server.ServerProg)
	      { reply_header.ar_stat = 1; }  // PROG_UNAVAIL
	    else if (call_header.vers != Server.ServerVers)
	      { reply_header.ar_stat = 2; } // PROG_MISMATCH
	    else { reply_header.ar_stat = 0; } // SUCCESS
	    // xdrsout is reused for every datagram, so it must be emptied before the header is
	    // written.
	    xdrsout.reset();
	    reply_header.xdr_encode(xdrsout);
	    
	    if (reply_header.ar_stat == 0 && !Server.DoCall(call_header.proc, xdrsin, xdrsout)) {
	      xdrsout.reset(); 
	      reply_header.ar_stat = 3; // GARBAGE_ARGS
	      reply_header.xdr_encode(xdrsout);
	    }
	    
	    // A reply too large for one datagram is replaced by a bare SYSTEM_ERR header, which always
	    // fits.
	    if (xdrsout.get_length() > kUDPMSGSIZE)
	      {
		xdrsout.reset();
		reply_header.ar_stat = 4; // SYSTEM_ERR
		reply_header.xdr_encode(xdrsout);
	      }
	    DatagramPacket out = new DatagramPacket(xdrsout.get_data(),
						    xdrsout.get_length(),
						    in.getAddress(),
						    in.getPort());
	    // Any exception other than a bad call header, such as a closed socket, ends the thread
	    // without a trace.
	    sock.send(out);
	  }
      }
    catch (Exception e)
      {
      }
  }
}
