package JRPC;

/** This class handles XDR encoding/decoding of an RPC authentication (opaque_auth):
 *  a flavor, then its body as variable opaque data. */

class Auth {
  int flavor;          // authentication flavor, 0 = AUTH_NULL
  byte[] body;         // flavor specific data

  /** Constructor for AUTH_NULL. */
  Auth() {
    flavor = 0;
    // An AUTH_NULL body is empty, so it encodes as flavor 0 followed by a zero length.
    body = new byte[0];
  }

  /**
   * XDR encodes the authentication.
   *
   * @param xdrs XDR stream to encode to.
   */
  public void xdr_encode(XDRStream xdrs) {
    xdrs.xdr_encode_int(flavor);
    xdrs.xdr_encode_opaque(body);
  }

  /**
   * XDR decodes an authentication from an XDR stream.
   *
   * @param xdrs XDR stream to decode from.
   * @return the authentication decoded.
   * @throws RPCError if the stream holds no valid authentication.
   */
  static Auth xdr_decode_auth(XDRStream xdrs) throws RPCError {
    Auth a = new Auth();
    a.flavor = xdrs.xdr_decode_int();
    // The body length comes from the stream. Any RPCError from decoding propagates to the caller.
    a.body = xdrs.xdr_decode_opaque();
    return a;
  }
}
