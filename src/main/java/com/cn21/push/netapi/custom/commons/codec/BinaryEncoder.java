/*
 * Narrows Encoder to byte arrays in and out, throwing EncoderException.
 */
package com.cn21.push.netapi.custom.commons.codec;

public interface BinaryEncoder
  extends Encoder
{
  public abstract byte[] encode(byte[] data)
    throws EncoderException;
}
