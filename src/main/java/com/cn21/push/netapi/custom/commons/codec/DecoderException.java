/*
 * Checked exception with no fields or constructors of its own.
 */
package com.cn21.push.netapi.custom.commons.codec;

public class DecoderException extends Exception {
}
