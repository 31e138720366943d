/*
 * Sends a command through the CardReader given to setTransport, which must be called before
 * transmit, and returns the reply cut to the length the reader reports.
 */
package seltato;

/**
 * Card channel, sends and receives byte arrays.
 */
public class CardChannel implements ApduTransmitter {

  private CardReader transport;
  
  public void setTransport(CardReader transport) {
	  this.transport = transport;
  }

  @Override
  public byte[] transmit(byte[] cmd, byte cla) throws AuthException {
    // A fixed 5000-byte buffer bounds every reply, so a longer reported length is refused below
    // instead of being copied past the buffer.
    byte[] receive = new byte[5000];
    int len = transport.transmit(cla, (byte) 2, cmd.length,
        cmd, receive.length, receive);
    CardReader.checkStatus(len);
    if (len > receive.length)
      throw new AuthException("The card returned " + len
          + " bytes, but the buffer only has "
          + receive.length + " bytes");
    byte[] resp = new byte[len];
    System.arraycopy(receive, 0, resp, 0, len);
    return resp;
  }

}
