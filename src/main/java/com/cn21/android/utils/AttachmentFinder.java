/*
 * Searches a message's part tree depth-first for the locally stored attachment with a given id.
 * findAttachmentPart recurses into each Multipart body in order and stops at the first sub-part
 * that yields a match.
 */
package com.cn21.android.utils;

import com.fsck.k9.mail.Multipart;
import com.fsck.k9.mail.Part;
import com.fsck.k9.mail.store.LocalStore;

/**
 * 
 * 附件工具类
 *
 */
public class AttachmentFinder {
	
	/**从邮件中找出包含此附件id信息的Part
	 * @param currentPart
	 * @param attId
	 * @return 找到的Part，找不到时返回null
	 */
	public static Part findAttachmentPart(Part currentPart, long attId){
		Part saveAttPart = null;
		if(currentPart != null){
			if(currentPart.getBody() instanceof Multipart){
				Multipart multiPart = (Multipart)currentPart.getBody();
				for(int i=0; i<multiPart.getCount(); i++){
					Part subPart = multiPart.getBodyPart(i);
					saveAttPart = findAttachmentPart(subPart, attId);
					if(saveAttPart != null){
						break;
					}
				}
			} else {
				// Leaves that are not LocalStore.LocalAttachmentBodyPart never match, so a nested
				// part with attachment id 7 is found for attId 7 and anything else gives null.
				if(currentPart instanceof LocalStore.LocalAttachmentBodyPart){
					LocalStore.LocalAttachmentBodyPart attPartLocal = (LocalStore.LocalAttachmentBodyPart)currentPart;
					if(attId == attPartLocal.getAttachmentId()){
						saveAttPart = currentPart;
					}
				}
			}
		}
		return saveAttPart;
	}
	
	
}
