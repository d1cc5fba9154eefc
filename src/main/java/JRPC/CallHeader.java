package JRPC;

/** This class handles XDR encoding/decoding of an RPC call header */

class CallHeader implements XDRType {
  /**
   * The client increments xid before each call, so its first call carries 1.
   */
  int xid;                   // transaction id
  int prog;                  // program number
  int vers;                  // program version
  int proc;                  // procedure number
  Auth cred = new Auth();    // credential
  Auth verf = new Auth();    // verifier

  /**
   * XDR encodes the call header.
   *
   * @param xdrs XDR stream to encode to.
   * @see #xdr_decode*/

  public void xdr_encode(XDRStream xdrs) {
    xdrs.xdr_encode_int(xid);
    // Message type 0 marks a call. xdr_decode rejects any other type.
    xdrs.xdr_encode_int(0);       // CALL
    xdrs.xdr_encode_int(2);       // RPC version
    xdrs.xdr_encode_int(prog);
    xdrs.xdr_encode_int(vers);
    xdrs.xdr_encode_int(proc);
    cred.xdr_encode(xdrs);
    verf.xdr_encode(xdrs);
  }

  /**
   * XDR decodes the call header from an XDR stream.
   *
   * @param xdrs XDR stream to decode from.
   * @throws RPCError if header is invalid.
   * @see #xdr_encode*/

  public void xdr_decode(XDRStream xdrs)
    throws RPCError
  {
    xid = xdrs.xdr_decode_int();
    if (xdrs.xdr_decode_int() != 0) {
      throw new RPCError("Not a CALL packet.");
    }
    // The RPC version is consumed so the fields after it line up. Its value is not used.
    xdrs.xdr_decode_int();        // RPC version
    prog = xdrs.xdr_decode_int();
    vers = xdrs.xdr_decode_int();
    proc = xdrs.xdr_decode_int();
    // cred and verf are replaced by newly decoded objects, not filled in place.
    cred = Auth.xdr_decode_auth(xdrs);
    verf = Auth.xdr_decode_auth(xdrs);
  }
}
