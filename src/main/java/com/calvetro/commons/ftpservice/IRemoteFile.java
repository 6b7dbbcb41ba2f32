package com.calvetro.commons.ftpservice;

/**
 * A file on the FTP server. getFileObject gives its commons-vfs FileObject.
 */
public interface IRemoteFile {
	Object getFileObject();
}
