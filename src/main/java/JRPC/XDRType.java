package JRPC;

/** This interface is implemented by every type that can be XDR encoded and decoded. */

public interface XDRType {
  /** XDR encodes the value.
   * @param xdrs XDR stream to encode to.
   */
  void xdr_encode(XDRStream xdrs);

  /** XDR decodes the value.
   * @param xdrs XDR stream to decode from.
   * @exception RPCError if the stream holds no valid value.
   */
  void xdr_decode(XDRStream xdrs) throws RPCError;
}
