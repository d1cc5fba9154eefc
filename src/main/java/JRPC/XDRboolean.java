package JRPC;

/** XDR wrapper for a boolean value, encoded as an integer.
 */
public class XDRboolean implements XDRType
{
  public boolean value;
  
  public void xdr_encode(XDRStream xdrs) {
    xdrs.xdr_encode_boolean(value);
  }
  
  public void xdr_decode(XDRStream xdrs) throws RPCError {
    // Any nonzero integer decodes as true; encoding writes only 0 or 1.
    value = xdrs.xdr_decode_boolean();
  }
}
