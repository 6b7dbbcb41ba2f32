/*
 * Copies single files, folder trees and in-memory text between local and remote locations, working
 * on Apache Commons VFS FileObjects that the injected IFTPManager resolves from path strings. The
 * public download and upload methods only resolve and cast their arguments, then hand off to
 * transferFile for one file or transferFolder for a tree. Those two, and uploadFileFromString,
 * move bytes through the writeContent overloads, which stream with Commons Net Util.copyStream and
 * report each chunk to a CopyStreamListener. setFTPManager must run before any public method,
 * since they all resolve paths through ftpManagerImpl.
 */
package com.calvetro.commons.model;

import com.calvetro.commons.ftpservice.IFTPManager;
import com.calvetro.commons.ftpservice.IRemoteFile;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.DecimalFormat;
import java.util.ArrayList;

import javax.inject.Inject;

import org.apache.commons.io.IOUtils;
import org.apache.commons.net.io.CopyStreamEvent;
import org.apache.commons.net.io.CopyStreamListener;
import org.apache.commons.net.io.Util;
import org.apache.commons.vfs2.FileObject;
import org.apache.commons.vfs2.FileSystemException;
import org.apache.commons.vfs2.NameScope;
import org.apache.commons.vfs2.Selectors;
import org.apache.commons.vfs2.util.FileObjectUtils;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.OperationCanceledException;
import org.eclipse.e4.core.di.annotations.Creatable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Creatable
public class FTPHelper {

	static Logger LOGGER = LoggerFactory.getLogger(FTPHelper.class);

	public static DecimalFormat mbFormat = new DecimalFormat("####.##");
	public static final int OK = 1;
	public static final int ERROR = -1;
	public static final int FILE_EXISTS = -2;
	public static final int BUFFER_SIZE = 1024 * 800;

	UserNotifyListener userNotifyListener;

	IFTPManager ftpManagerImpl;

	@Inject
	public void setFTPManager(IFTPManager ftpmanager) {
		ftpManagerImpl = ftpmanager;
	}

	/**
	 * The fresh NullProgressMonitor is never handed to the caller, so nothing can cancel this
	 * copy.
	 */
	public boolean downloadFile(String remoteFilePath, String localDestFolder)
			throws FileNotFoundException, IOException {
		return downloadFile(remoteFilePath, localDestFolder, new NullProgressMonitor());
	}

	/**
	 * The remote path is the source and the local path the target folder; because transferFile
	 * swaps a file target for its parent, localDestFolder may also name an existing file and the
	 * copy lands beside it. Returns false for a folder source or a cancelled copy.
	 */
	public boolean downloadFile(String remoteFilePath, String localDestFolder, IProgressMonitor monitor)
			throws FileNotFoundException, IOException {
		
		// Replaced rather than passed on as null because transferFile's listener and its final
		// done() call use the monitor unconditionally.
		if(monitor == null) {
			monitor = new NullProgressMonitor();
		}
		ILocalFile localFolder = ftpManagerImpl.resolveLocalFile(localDestFolder);
		IRemoteFile remoteFile = ftpManagerImpl.resolveRemoteFile(remoteFilePath);
		// The casts require getFileObject to return a VFS FileObject; any other type fails here
		// with ClassCastException.
		FileObject sourceFile = (FileObject) remoteFile.getFileObject();
		FileObject destination = (FileObject) localFolder.getFileObject();
		return transferFile(sourceFile, destination, monitor);
	}
	public boolean downloadFile(IRemoteFile remoteFile, String localDestFolder)
			throws FileNotFoundException, IOException {
		return downloadFile(remoteFile, localDestFolder, new NullProgressMonitor());
	}
	public boolean downloadFile(IRemoteFile remoteFile, String localDestFolder,IProgressMonitor monitor)
			throws FileNotFoundException, IOException {
		
		if(monitor == null) {
			monitor = new NullProgressMonitor();
		}
		FileObject sourceFile = (FileObject) remoteFile.getFileObject();
		ILocalFile localFolder = ftpManagerImpl.resolveLocalFile(localDestFolder);
		FileObject destination = (FileObject) localFolder.getFileObject();
		return transferFile(sourceFile, destination, monitor);
	}

	public boolean uploadFile(String localFilepath, String remoteDestFolderPath)
			throws FileNotFoundException, IOException {
		return uploadFile(localFilepath, remoteDestFolderPath, new NullProgressMonitor());
	}

	/**
	 * Mirror of the path-based download: the local file is the source and the remote folder, or
	 * the folder holding a remote file, is the target.
	 */
	public boolean uploadFile(String localFilepath, String remoteDestFolderPath, IProgressMonitor monitor)
			throws FileNotFoundException, IOException {

		if(monitor == null) {
			monitor = new NullProgressMonitor();
		}
		ILocalFile localFile = ftpManagerImpl.resolveLocalFile(localFilepath);
		IRemoteFile remoteDestFolder = ftpManagerImpl.resolveRemoteFile(remoteDestFolderPath);
		FileObject sourceFile = (FileObject) localFile.getFileObject();
		FileObject destination = (FileObject) remoteDestFolder.getFileObject();
		return transferFile(sourceFile, destination, monitor);
	}

	/**
	 * The source must exist, or FileNotFoundException carries its path. The target is the
	 * destination folder path plus '/' plus the source base name: /data/report.csv into /out gives
	 * /out/report.csv, and into the file /out/old.txt it also gives /out/report.csv through the
	 * parent. An existing target of another type, such as a folder named report.csv, is deleted
	 * with its contents first. Only sources with content are copied; a folder returns false with
	 * nothing written.
	 */
	protected boolean transferFile(FileObject sourceFile, FileObject destination, IProgressMonitor monitor)
			throws FileNotFoundException, IOException {

		if (!sourceFile.exists()) {
			throw new FileNotFoundException(sourceFile.getName().getPath());
		} else if (destination.isFile()) {
			destination = destination.getParent();
		}

		FileObject destinationFile = destination
				.resolveFile(destination.getName().getPath() + '/' + sourceFile.getName().getBaseName());

		if (FileObjectUtils.exists(destinationFile)) {
			if (destinationFile.getType() != sourceFile.getType()) {
				destinationFile.deleteAll();
			}
		}

		try {
			if (sourceFile.getType().hasContent()) {

				writeContent(sourceFile, destinationFile, new CopyStreamListener(){

					@Override
					public void bytesTransferred(CopyStreamEvent event) {
						
					}

					@Override
					public void bytesTransferred(long totalBytesTransferred, int bytesTransferred, long streamSize) {
						// Checked after each copied chunk; the exception unwinds copyStream and
						// writeContent, whose finally blocks close both streams, into the catch
						// below, so bytes already written stay in the target.
						if (monitor.isCanceled())
						      throw new OperationCanceledException();
					}
					
				});
				
				 monitor.done();
				return true;
			}
			return false;
		} catch (FileSystemException e) {
			throw new IOException(e);
		} catch (OperationCanceledException e) {
			return false;
		}
	}

	/**
	 * SELECT_ALL gathers the folder itself and everything below it, but only files are written,
	 * each at its path relative to sourceFolder. No step creates folders, so an empty subfolder
	 * gets no counterpart. Returns true on completion; failures surface as exceptions.
	 */
	protected boolean transferFolder(FileObject sourceFolder, FileObject destinationFolder, IProgressMonitor monitor)
			throws IOException {

		ArrayList<FileObject> sourceFiles = new ArrayList<>();
		sourceFolder.findFiles(Selectors.SELECT_ALL, false, sourceFiles);
		long totalTransferSize = 0;
		for (FileObject sourceFile : sourceFiles) {
			if (sourceFile.isFile()) {
				totalTransferSize += sourceFile.getContent().getSize();
				// Example: sourceFolder /src and file /src/a/b.txt give a/b.txt;
				// DESCENDENT_OR_SELF makes resolveFile throw if the name would lead outside
				// destinationFolder.
				String relPath = sourceFolder.getName().getRelativeName(sourceFile.getName());
				FileObject destinationFile = destinationFolder.resolveFile(relPath, NameScope.DESCENDENT_OR_SELF);
writeContent(sourceFile, destinationFile, new CopyStreamListener() {
					
					@Override
					public void bytesTransferred(long totalBytesTransferred, int bytesTransferred, long streamSize) {
					}

					@Override
					public void bytesTransferred(CopyStreamEvent event) {
						
					}
				});
			}
		}
		return true;
	}
	
	/**
	 * Writes fileContent as UTF-8 to remoteFolder/fileName, e.g. /in and a.txt give /in/a.txt.
	 * Unlike the other methods, monitor is used without a null check, so it must not be null.
	 */
	public boolean uploadFileFromString(String fileContent, String remoteFolder, String fileName,
			IProgressMonitor monitor) throws FileNotFoundException, IOException {
		
		monitor.subTask("Uploading  : " + fileName);
		String remoteFilePath = remoteFolder + "/" + fileName;
		IRemoteFile remoteDestFile = ftpManagerImpl.resolveRemoteFile(remoteFilePath);
		FileObject destinationFile = (FileObject) remoteDestFile.getFileObject();
		InputStream strInput = IOUtils.toInputStream(fileContent, "UTF-8");
		writeContent(strInput, destinationFile,new CopyStreamListener() {
			
			@Override
			public void bytesTransferred(long totalBytesTransferred, int bytesTransferred, long streamSize) {
				
			}

			@Override
			public void bytesTransferred(CopyStreamEvent event) {
				
			}
			
		});
		return true;
	}


	public boolean uploadFolder(String localFolder, String remoteFolder,IProgressMonitor monitor) throws IOException {
		if(monitor == null) {
			monitor = new NullProgressMonitor();
		}
		ILocalFile localFile = ftpManagerImpl.resolveLocalFile(localFolder);
		IRemoteFile remoteDestFolder = ftpManagerImpl.resolveRemoteFile(remoteFolder);

		FileObject sourceFolder = (FileObject) localFile.getFileObject();
		FileObject destinationFolder = (FileObject) remoteDestFolder.getFileObject();

		return transferFolder(sourceFolder, destinationFolder, monitor);
	}

	/**
	 * Reverse of uploadFolder: the remote tree is the source and the local folder the target.
	 */
	public boolean downloadFolder(String remoteFolderPath, String localFolderPath) throws IOException {

		NullProgressMonitor monitor = new NullProgressMonitor();
		ILocalFile localFolder = ftpManagerImpl.resolveLocalFile(localFolderPath);
		IRemoteFile remoteFolder = ftpManagerImpl.resolveRemoteFile(remoteFolderPath);
		FileObject sourceFolder = (FileObject) remoteFolder.getFileObject();
		FileObject destinationFolder = (FileObject) localFolder.getFileObject();
		return transferFolder(sourceFolder, destinationFolder, monitor);
	}

	public IFTPManager getFTPManager() {
		return ftpManagerImpl;
	}
	
    /**
     * The output is opened inside the input's try, so the input is closed even if opening the
     * output fails; the nested finally closes output before input. The source size is what the
     * listener sees as streamSize.
     */
    private static void writeContent(final FileObject sourceFile,
            final FileObject destinationFile, final CopyStreamListener progressMonitor) throws IOException {
        final InputStream sourceFileIn = sourceFile.getContent().getInputStream();
        try {
            final OutputStream destinationFileOut = destinationFile.getContent().getOutputStream();
            try {
                    Util.copyStream(sourceFileIn, destinationFileOut, Util.DEFAULT_COPY_BUFFER_SIZE,
                    		sourceFile.getContent().getSize(), progressMonitor);

            } finally {
                destinationFileOut.close();
            }
        } finally {
            sourceFileIn.close();
        }
    }
    /**
     * Takes ownership of strInput and closes it even when the destination cannot be opened; the
     * length is passed as unknown because a stream exposes no size.
     */
    private static void writeContent(final  InputStream strInput,
            final FileObject destinationFile, final CopyStreamListener progressMonitor) throws IOException {
        try {
            final OutputStream destinationFileOut = destinationFile.getContent().getOutputStream();
            try {
                    Util.copyStream(strInput, destinationFileOut, Util.DEFAULT_COPY_BUFFER_SIZE,
                    		CopyStreamEvent.UNKNOWN_STREAM_SIZE, progressMonitor);

            } finally {
                destinationFileOut.close();
            }
        } finally {
            strInput.close();
        }
    }

	/**
	 * Returns the resolved folder only when createFolder reports success; null comes back when it
	 * reports false or resolving throws, so callers must check for null.
	 */
	public IRemoteFile createDirectories(String path) {
		if (ftpManagerImpl.createFolder(path)) {
			try {
				return ftpManagerImpl.resolveRemoteFile(path);
			} catch (IOException e) {
				e.printStackTrace();
				return null;
			}
		}
		return null;
	}
}
