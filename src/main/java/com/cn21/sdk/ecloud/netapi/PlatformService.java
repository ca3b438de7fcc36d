/*
 * Each operation builds one ActionRequest from an HTTP method, an action path and the Analysis
 * that will parse the answer, and adds its parameters through param. The request runs through the
 * base class's execute, which ties it to the service's session and lets abortService cancel it.
 * Methods that return data take the needed field from the analysis and throw
 * ECloudResponseException if it is missing, so callers get either a value or an exception. The
 * delete calls ignore the parsed answer.
 */
package com.cn21.sdk.ecloud.netapi;

import com.cn21.sdk.ecloud.netapi.analysis.DownloadUrlAnalysis;
import com.cn21.sdk.ecloud.netapi.analysis.FileAnalysis;
import com.cn21.sdk.ecloud.netapi.analysis.FolderAnalysis;
import com.cn21.sdk.ecloud.netapi.analysis.ListFilesAnalysis;
import com.cn21.sdk.ecloud.netapi.analysis.UploadFileAnalysis;
import com.cn21.sdk.ecloud.netapi.bean.File;
import com.cn21.sdk.ecloud.netapi.bean.Folder;
import com.cn21.sdk.ecloud.netapi.bean.ListFiles;
import com.cn21.sdk.ecloud.netapi.bean.UploadFile;
import com.cn21.sdk.ecloud.netapi.bean.UserExtList;
import com.cn21.sdk.ecloud.netapi.exception.ECloudResponseException;
import com.cn21.sdk.ecloud.netapi.request.impl.ActionRequest;
import com.cn21.sdk.ecloud.netapi.request.impl.BatchGetHeadPortraitRequest;

import java.io.IOException;

/**
 * Folder and file operations of the cloud disk for one session. Folder ids are the server's; the
 * root is -11.
 */
public class PlatformService extends AbstractService {
	/**
	 * Package-private, so services come only from ECloudServiceFactory.
	 */
	PlatformService(Session session) {
		super(session);
	}

	/**
	 * Lists one folder. orderBy, descOrder, pageNum and pageSize may be null for the server's
	 * defaults.
	 */
	public ListFiles listFiles(Long folderId, int fileType, int mediaType, int mediaAttr, int iconOption,
			String orderBy, Boolean descOrder, Integer pageNum, Integer pageSize)
			throws ECloudResponseException, IOException {
		// execute returns the request's result type, here the ListFilesAnalysis; its _listFiles
		// field holds the parsed list.
		ListFilesAnalysis analysis = execute(new ActionRequest<ListFilesAnalysis>("GET", "listFiles.action",
				new ListFilesAnalysis()).param("folderId", folderId).param("fileType", fileType)
				.param("mediaType", mediaType).param("mediaAttr", mediaAttr).param("iconOption", iconOption)
				.param("orderBy", orderBy).param("descending", descOrder).param("pageNum", pageNum)
				.param("pageSize", pageSize));
		// A response without a list becomes an exception instead of a null result.
		if (analysis._listFiles == null) {
			throw new ECloudResponseException("No file list in response!");
		}
		return analysis._listFiles;
	}

	public Folder createFolder(long parentFolderId, String folderName) throws ECloudResponseException, IOException {
		// createFolder and renameFolder both pass through folder(), which turns a missing folder
		// into an exception.
		return folder(execute(new ActionRequest<FolderAnalysis>("POST", "createFolder.action", new FolderAnalysis())
				.param("parentFolderId", parentFolderId).param("folderName", folderName)));
	}

	public Folder renameFolder(long folderId, String destFolderName) throws ECloudResponseException, IOException {
		return folder(execute(new ActionRequest<FolderAnalysis>("POST", "renameFolder.action", new FolderAnalysis())
				.param("folderId", folderId).param("destFolderName", destFolderName)));
	}

	/**
	 * Same pattern as the folder calls, but checking _file.
	 */
	public File renameFile(long fileId, String destFileName) throws ECloudResponseException, IOException {
		FileAnalysis analysis = execute(new ActionRequest<FileAnalysis>("POST", "renameFile.action",
				new FileAnalysis()).param("fileId", fileId).param("destFileName", destFileName));
		// An answer that holds no file element leaves _file null.
		if (analysis._file == null) {
			throw new ECloudResponseException("No file in response!");
		}
		return analysis._file;
	}

	/**
	 * The parsed answer is not read; the method returns as soon as execute returns.
	 */
	public void deleteFolder(long folderId) throws ECloudResponseException, IOException {
		execute(new ActionRequest<FolderAnalysis>("POST", "deleteFolder.action", new FolderAnalysis())
				.param("folderId", folderId));
	}

	/**
	 * Like deleteFolder, the result of execute is discarded.
	 */
	public void deleteFile(long fileId) throws ECloudResponseException, IOException {
		execute(new ActionRequest<FileAnalysis>("POST", "deleteFile.action", new FileAnalysis())
				.param("fileId", fileId));
	}

	/**
	 * The address returned here is what DownloadService.download takes as its url.
	 */
	public String getFileDownloadUrl(long fileId) throws ECloudResponseException, IOException {
		DownloadUrlAnalysis analysis = execute(new ActionRequest<DownloadUrlAnalysis>("GET",
				"getFileDownloadUrl.action", new DownloadUrlAnalysis()).param("fileId", fileId));
		// An empty string counts as missing, so callers always receive a non-empty address.
		if (analysis._downloadUrl == null || analysis._downloadUrl.length() == 0) {
			throw new ECloudResponseException("No download url in response!");
		}
		return analysis._downloadUrl;
	}

	/**
	 * Opens an upload of a new file into the folder; baseFileId names a file it replaces, or null.
	 */
	public UploadFile createUploadFile(long parentFolderId, Long baseFileId, String fileName, long size, String md5,
			long lastWrite, String localPath) throws ECloudResponseException, IOException {
		// baseFileId is the only boxed parameter; every other value is passed as the caller gave
		// it.
		UploadFileAnalysis analysis = execute(new ActionRequest<UploadFileAnalysis>("POST",
				"createUploadFile.action", new UploadFileAnalysis()).param("parentFolderId", parentFolderId)
				.param("baseFileId", baseFileId).param("fileName", fileName).param("size", size)
				.param("md5", md5).param("lastWrite", lastWrite).param("localPath", localPath));
		// A missing upload record becomes an exception, so callers can read its fields directly.
		if (analysis._uploadFile == null) {
			throw new ECloudResponseException("No upload file in response!");
		}
		return analysis._uploadFile;
	}

	public UserExtList batchGetHeadPortrait(String[] loginNames) throws ECloudResponseException, IOException {
		// This request's result is returned as it is, with no null check.
		return execute(new BatchGetHeadPortraitRequest(loginNames));
	}

	/**
	 * Shared check for the folder calls: a null _folder becomes ECloudResponseException.
	 */
	private static Folder folder(FolderAnalysis analysis) throws ECloudResponseException {
		if (analysis._folder == null) {
			throw new ECloudResponseException("No folder in response!");
		}
		return analysis._folder;
	}
}
