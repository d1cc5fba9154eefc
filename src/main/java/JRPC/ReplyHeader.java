package JRPC;

/** This class handles XDR encoding/decoding of an RPC reply header */

class ReplyHeader implements XDRType {
  int xid;             // transaction id
  int rp_stat;         // reply status
  // for reply status==MSG_ACCEPTED (=0)
  Auth ar_verf;        // verifier (from server)
  int ar_stat;         // accept status
  // if (rp_stat == MSG_ACCEPTED && ar_stat == PROG_MISMATCH)
  int low, high;       // low and high version number
  // for reply status==MSG_DENIED (=1)
  int rj_stat;         // reject status
  // if (rp_stat == MSG_DENIED && rj_stat == RPC_MISMATCH)
  // low and high already exist
  int rj_why;          // why the message was rejected


  /**
   * XDR encodes the reply header.
   * Encoding a reply header is the opposite of decoding a reply header.
   *
   * @param xdrs XDR stream to encode to.
   * @see #xdr_decode*/
  
  public void xdr_encode(XDRStream xdrs) {
    xdrs.xdr_encode_int(xid);
    // The message type is always written as 1 (REPLY), the only value xdr_decode accepts, so both
    // sides must keep that number.
    xdrs.xdr_encode_int(1);
    xdrs.xdr_encode_int(rp_stat);
  
    // Fields go out in exactly the order xdr_decode reads them; low and high follow only
    // PROG_MISMATCH, so every other accept status ends after ar_stat.
    if (rp_stat == 0) {           // MSG_ACCEPTED
      ar_verf.xdr_encode(xdrs);     
      xdrs.xdr_encode_int(ar_stat);     
      if (ar_stat == 2) {         // PROG_MISMATCH
        xdrs.xdr_encode_int(low);       
        xdrs.xdr_encode_int(high);      
      }
    } else {                      // MSG_DENIED
      xdrs.xdr_encode_int(rj_stat);
      // A denied reply carries the version range when rj_stat is 0 and carries rj_why for any
      // other reject status, never both.
      if (rj_stat == 0) {         // RPC_MISMATCH
        xdrs.xdr_encode_int(low);     
        xdrs.xdr_encode_int(high);
      } else {                    // AUTH_ERROR
        xdrs.xdr_encode_int(rj_why);
      }
    }
  }

  /**
   * XDR decodes the reply header from an XDR stream.
   * This method deserializes an RPC reply header from the underlying stream.
   *
   * @param xdrs XDR stream to decode from.
   * @throws RPCError if header is invalid.
   * @see #xdr_encode*/
  
  public void xdr_decode(XDRStream xdrs)
    throws RPCError
  {
    int msg_type;
  
    xid = xdrs.xdr_decode_int();
    msg_type = xdrs.xdr_decode_int();     
  
    // Any other message type stops decoding here and leaves the rest of the record unread in the
    // stream.
    if (msg_type!=1) {
      throw new RPCError("Not a REPLY packet.");
    }
    rp_stat = xdrs.xdr_decode_int();      

    if (rp_stat == 0) {           // MSG_ACCEPTED
      // ar_verf is replaced by a newly decoded object on each call rather than filled in place.
      ar_verf = Auth.xdr_decode_auth(xdrs);      
      ar_stat = xdrs.xdr_decode_int();      
      if (ar_stat == 2) {         // PROG_MISMATCH
        low = xdrs.xdr_decode_int();    
        high = xdrs.xdr_decode_int();   
      }
    } else {                      // MSG_DENIED
      rj_stat = xdrs.xdr_decode_int();    
      if (rj_stat == 0) {         // RPC_MISMATCH
        low = xdrs.xdr_decode_int();    
        high = xdrs.xdr_decode_int();   
      } else {                      // AUTH_ERROR
        rj_why = xdrs.xdr_decode_int();     
      }
    }
  }
}
