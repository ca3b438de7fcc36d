/*
 * Generic encode contract over Object, throwing EncoderException on failure.
 */
package com.cn21.push.netapi.custom.commons.codec;

public abstract interface Encoder
{
  public abstract Object encode(Object source)
    throws EncoderException;
}
