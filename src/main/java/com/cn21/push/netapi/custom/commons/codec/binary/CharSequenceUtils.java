/*
 * Checks whether a region of one character sequence equals a region of another, optionally
 * ignoring case.
 */
package com.cn21.push.netapi.custom.commons.codec.binary;

public class CharSequenceUtils
{
  static boolean regionMatches(CharSequence cs, boolean ignoreCase, int thisStart, CharSequence substring, int start, int length)
  {
    if ((cs instanceof String) && (substring instanceof String)) {
      return ((String)cs).regionMatches(ignoreCase, thisStart, (String)substring, start, length);
    }
    // Regions must lie within both sequences, or charAt throws.
    int index1 = thisStart;
    int index2 = start;
    while (length > 0)
    {
      char c1 = cs.charAt(index1++);
      char c2 = substring.charAt(index2++);
      if (c1 != c2)
      {
        if (!ignoreCase) {
          return false;
        }
        // Ignoring case, a mismatch passes if the upper- or lower-case forms agree, e.g. 'a'
        // versus 'A'.
        if ((Character.toUpperCase(c1) != Character.toUpperCase(c2)) && (Character.toLowerCase(c1) != Character.toLowerCase(c2))) {
          return false;
        }
      }
      length--;
    }
    return true;
  }
}
