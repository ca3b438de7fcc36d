/*
 * An IOException that carries the CancellationException behind it. CancellableInputStream throws
 * it, and getCancellation hands that exception back.
 */
package com.cn21.android.k9ext.cache;

import java.io.IOException;
import java.util.concurrent.CancellationException;

public class CancelledIOException extends IOException
{
    private CancellationException cancellation;

    public CancelledIOException(CancellationException e) {
        cancellation = e;
    }

    public CancellationException getCancellation() {
        return cancellation;
    }
}
