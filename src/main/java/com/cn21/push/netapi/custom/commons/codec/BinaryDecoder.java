/*
 * Narrows Decoder to byte arrays in and out, throwing DecoderException.
 */
package com.cn21.push.netapi.custom.commons.codec;

public interface BinaryDecoder
  extends Decoder
{
  public abstract byte[] decode(byte[] data)
    throws DecoderException;
}
