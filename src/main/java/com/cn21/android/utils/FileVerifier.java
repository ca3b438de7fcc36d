/*
 * Checks a shared attachment file by parsing it as a TNEF stream and passing it with the key to
 * AttachmentSaver.saveAttachments. The result is true when that whole run ends without an
 * IOException; an IOException is printed and gives false, while other exceptions reach the caller.
 */
package com.cn21.android.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

import lib.attachment.format.AttachmentPackage;
import net.freeutils.tnef.TNEFInputStream;

/**
 * 
 * 加密附件文件校验器，用以校验分享的文件是否是正确文件
 *
 */
public class FileVerifier {
	
	
	/**
	 * 校验分享的文件是否是合法文件
	 * @param attachmentFile 分享的附件文件
	 * @param strSmskey 密钥
	 * @return 解析过程中未发生IO异常时返回true
	 */
	public static boolean parseAndVerify(File attachmentFile, String strSmskey) {
		boolean isValidity = false;
		try {
			FileInputStream fis = new FileInputStream(attachmentFile);
			TNEFInputStream attachmentStream = new TNEFInputStream(fis);
			AttachmentSaver.saveAttachments(new AttachmentPackage(attachmentStream), strSmskey);
			isValidity = true;
		} catch (IOException e) {
			e.printStackTrace();
		}
		return isValidity;
	}
	
}
