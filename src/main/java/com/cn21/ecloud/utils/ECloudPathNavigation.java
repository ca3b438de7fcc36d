/*
 * Keeps the stack of folders the user has entered, as (ID, name) pairs from the outermost folder
 * to the current one. pushFolder and popFolder change the top of the stack and log the resulting
 * path when the Logger is enabled. The getters read the top entry, the ID list or the joined path
 * without changing the stack.
 */
package com.cn21.ecloud.utils;

import app.task.Logger;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * 网盘文件夹导航
 * */

public final class ECloudPathNavigation {
	class FolderEntry {
		Long mFolderID;
		String mFolderName;
		
		FolderEntry(long id, String name) {
			this.mFolderID = id;
			this.mFolderName = name;
		}
	}
	
	/**
	 * Index 0 holds the outermost folder and the last index holds the current one; the initial
	 * capacity of 10 only sizes the list.
	 */
	private ArrayList<FolderEntry> mNavEntries;
	
	public ECloudPathNavigation() {
		mNavEntries = new ArrayList<ECloudPathNavigation.FolderEntry>(10);
	}
	
	private void dump() {
		if(Logger.isEnabled()) {
			Logger.debug(ECloudPathNavigation.class.getSimpleName(), "Current Path:" + getPath(false));
		}
	}
	
	public void clear() {
		mNavEntries.clear();
	}
	
	/**
	 * Returns null on an empty stack instead of throwing.
	 */
	public Long getCurrentFolderID() {
		if (!mNavEntries.isEmpty())
			return mNavEntries.get(mNavEntries.size()-1).mFolderID;
		
		return null;
	}
	
	public String getCurrentFolderName() {
		if (!mNavEntries.isEmpty())
			return mNavEntries.get(mNavEntries.size()-1).mFolderName;
		
		return null;
	}
	
	public List<Long> getFolderIDList() {
		ArrayList<Long> folderIDList = new ArrayList<Long>(mNavEntries.size());
		for (FolderEntry entry : mNavEntries)
			folderIDList.add(entry.mFolderID);
		
		return folderIDList;
	}
	
	/**
	 * Linear search from the outermost folder, so the first match wins if an ID appears twice; the
	 * stored Long is unboxed for the comparison.
	 */
	public String getFolderName(long folderID) {
		for (FolderEntry entry : mNavEntries)
			if (entry.mFolderID == folderID)
				return entry.mFolderName;
		
		return null;
	}
	
	/**
	 * Example with the separator "/": entries "A" and "B" with root true give "/A/B/". An entry
	 * with a null name adds only a separator.
	 */
	public String getPath(boolean root) {		
		StringBuffer pathBuffer = new StringBuffer();
		if (root)
			pathBuffer.append(File.separator);
		
		for (FolderEntry entry : mNavEntries) {
			String folderName = entry.mFolderName;
			if (folderName != null)
				pathBuffer.append(entry.mFolderName);
			pathBuffer.append(File.separator);
		}
		
		return pathBuffer.toString();
	}
	
	public int getPathLength() {
		return mNavEntries.size();
	}
	
	public void pushFolder(long folderID, String folderName) {
		mNavEntries.add(new FolderEntry(folderID, folderName));
		dump();
	}
	
	/**
	 * Popping an empty stack does nothing but still logs the path.
	 */
	public void popFolder() {
		if (!mNavEntries.isEmpty())
			mNavEntries.remove(mNavEntries.size()-1);	
		
		dump();
	}
}
