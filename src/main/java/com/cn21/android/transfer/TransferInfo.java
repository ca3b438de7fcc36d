package com.cn21.android.transfer;

import c.b.a.e.TransferProgress;

/**
 * The transfer snapshot under the name the cloud fragment imports.
 */
public class TransferInfo extends cloud.base.app.transfer.TransferInfo {
	public TransferInfo(long id, int state, String name, TransferProgress transfer, Exception error) {
		super(id, state, name, transfer, error);
	}
}
