package com.calvetro.commons.model;

/**
 * A file on this machine. getFileObject gives its commons-vfs FileObject.
 */
public interface ILocalFile {
	Object getFileObject();
}
