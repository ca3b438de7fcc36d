/*
 * IOException subtype for a failed file checksum, with or without a message.
 */
package com.cn21.ecloud.transfer.exception;

import java.io.IOException;

public class FileChecksumFailedException extends IOException {
	public FileChecksumFailedException() {
	}
	
	public FileChecksumFailedException(String message) {
		super(message);
	}
}
