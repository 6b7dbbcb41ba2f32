package com.calvetro.commons.ftpservice;

import com.calvetro.commons.model.ILocalFile;

import java.io.IOException;

/**
 * Resolves local and remote paths into files that FTPHelper can copy between.
 */
public interface IFTPManager {
	ILocalFile resolveLocalFile(String path) throws IOException;

	IRemoteFile resolveRemoteFile(String path) throws IOException;

	/**
	 * Creates the remote folder with its parents. Returns false when it cannot.
	 */
	boolean createFolder(String path);
}
