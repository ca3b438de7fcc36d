/*
 * Generic decode contract over Object, throwing DecoderException on failure.
 */
package com.cn21.push.netapi.custom.commons.codec;

public abstract interface Decoder
{
  public abstract Object decode(Object source)
    throws DecoderException;
}
