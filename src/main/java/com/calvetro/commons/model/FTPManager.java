package com.calvetro.commons.model;

import com.calvetro.commons.ftpservice.IFTPManager;
import com.calvetro.commons.ftpservice.IRemoteFile;
import com.calvetro.users.InvalidLoginInfoException;
import com.calvetro.users.UserManager;
import com.calvetro.utils.PreferenceManager;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.nio.file.Path;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;

import javax.inject.Inject;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.net.PrintCommandListener;
import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPFile;
import org.apache.commons.net.ftp.FTPFileFilter;
import org.apache.commons.net.ftp.FTPListParseEngine;
import org.apache.commons.net.ftp.FTPReply;
import org.apache.commons.net.ftp.FTPSClient;
import org.apache.commons.vfs2.FileObject;
import org.apache.commons.vfs2.FileSystemOptions;
import org.apache.commons.vfs2.VFS;
import org.apache.commons.vfs2.auth.StaticUserAuthenticator;
import org.apache.commons.vfs2.impl.DefaultFileSystemConfigBuilder;
import org.apache.commons.vfs2.provider.ftp.FtpFileSystemConfigBuilder;
import org.eclipse.core.runtime.IProgressMonitor;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FTPManager implements IFTPManager {
	static Logger LOGGER = LoggerFactory.getLogger(FTPManager.class);
	/**
	 * At most two decimals with no padding. 3.14159 becomes "3.14", and 1024 becomes "1024".
	 */
	public static DecimalFormat mbFormat = new DecimalFormat("####.##");

	public static final int OK = 1;
	public static final int ERROR = -1;
	public static final int FILE_EXISTS = -2;
	/**
	 * 1024 * 800 = 819,200 bytes, used for both the client buffer and the copy buffer in uploads.
	 */
	public static final int BUFFER_SIZE = 1024 * 800;

	private String host;
	private String user;
	private String password;
	private int port = 21;
	/**
	 * Static counters shared by all instances and calls. Each download reset sets them to zero.
	 */
	private static long countBytes = 0;
	private static long remainingBytes = 0;

	UserManager userManager;
	UserNotifyListener userNotifyListener;
	FTPClient client;

	public FTPManager() {
	}

	/**
	 * Releases any previous connection and listener before switching. disconnect also clears
	 * userManager, which is why the field is reassigned only afterwards.
	 */
	@Inject
	public void setUserManager(UserManager userManager) {
		try {
			if (userManager != null) {
				disconnect();
			}
		} catch (IOException e1) {
			e1.printStackTrace();
		}
		this.userManager = userManager;
		try {
			host = userManager.getUserLoginInfo().getHostInfo().getServerURL();
			port = userManager.getUserLoginInfo().getHostInfo().getFtpPort();
			user = userManager.getUserLoginInfo().getUserName();
			password = userManager.getUserLoginInfo().getPassword();
		} catch (InvalidLoginInfoException e) {
			host = null;
			user = null;
			password = null;
			e.printStackTrace();
		}
		userNotifyListener = new UserNotifyListener() {

			@Override
			public void userChanging() {

			}

			// Only the stored credentials are refreshed. An already open client keeps its session
			// until disconnect.
			@Override
			public void userChanged() {
				try {
					host = FTPManager.this.userManager.getUserLoginInfo().getHostInfo().getServerURL();
					port = FTPManager.this.userManager.getUserLoginInfo().getHostInfo().getFtpPort();
					user = FTPManager.this.userManager.getUserLoginInfo().getUserName();
					password = FTPManager.this.userManager.getUserLoginInfo().getPassword();
				} catch (InvalidLoginInfoException e) {
					host = null;
					user = null;
					password = null;
					e.printStackTrace();
				}
			}
		};
		userManager.addUserNotiferList(userNotifyListener);
	}

	public FTPManager(String host, int port, String user, String password) {
		this.host = host;
		this.port = port;
		this.user = user;
		this.password = password;
	}

	/**
	 * After this call getFtpClient throws until a user manager is set again. A client is created
	 * lazily on the next getFtpClient call.
	 */
	public void disconnect() throws IOException {
		try {
			if (client != null) {
				client.disconnect();
			}
			if (userManager != null) {
				userManager.removeUserNotiferList(userNotifyListener);
				userManager = null;
			}
			client = null;
		} catch (IOException e) {
			throw new IOException("Cannot close FTP connection");
		}
	}

	public FTPClient getFtpClient() throws IOException {
		// getFtpClient needs a user manager. It always throws for an instance built with the
		// four-argument constructor or after disconnect.
		if (userManager == null)
			throw new IOException("FTP connection has been closed");
		if (client == null) {
			client = getClient(host, port, user, password);
		}
		return client;
	}

	public UserManager getUserManager() {
		return userManager;
	}

	public String getHost() {
		return host;
	}

	public void setHost(String host) {
		this.host = host;
	}

	public String getUser() {
		return user;
	}

	public void setUser(String user) {
		this.user = user;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public int getPort() {
		return port;
	}

	public void setPort(int port) {
		this.port = port;
	}

	public static FTPClient getClient(String host, int port, String user, String password) throws IOException {
		FTPClient client = new FTPClient();
		if (host == null || host.isEmpty()) {
			throw new IOException("Cannot create FTP connection: host is empty");
		}
		try {
			client.connect(host, port);
			if (!client.login(user, password)) {
				client.disconnect();
				throw new IOException("Cannot create FTP connection: wrong credentials");
			}
			// Passive mode is a local setting of this client. It is set only after a successful
			// login and applies to every later data transfer.
			client.enterLocalPassiveMode();
			// The download methods size their buffers from the client, which commons-net leaves at 0.
			client.setBufferSize(BUFFER_SIZE);
		} catch (Exception e) {
			e.printStackTrace();
			throw new IOException("Cannot create FTP connection");
		}
		return client;
	}

	public static FTPClient getActiveFTPClient(UserManager userManager) throws Exception {
		String preferenceHost = userManager.getUserLoginInfo().getHostInfo().getServerURL();
		int preferencePort = userManager.getUserLoginInfo().getHostInfo().getFtpPort();
		String preferenceUser = userManager.getUserLoginInfo().getUserName();
		String preferencePassword = userManager.getUserLoginInfo().getPassword();
		return getClient(preferenceHost, preferencePort, preferenceUser, preferencePassword);
	}

	public static FTPSClient getSClient(String host, int port, String user, String password) throws Exception {
		FTPSClient ftpClient = new FTPSClient("SSL");
		if (host == null || host.isEmpty()) {
			throw new Exception("Cannot create FTP connection: host is empty");
		}
		try {
			ftpClient.addProtocolCommandListener(new PrintCommandListener(new PrintWriter(System.out), true));
			ftpClient.connect(host, port);

			if (!ftpClient.login(user, password)) {
				ftpClient.disconnect();
				throw new Exception("Cannot create FTP connection: wrong credentials");
			}
			ftpClient.enterLocalPassiveMode();
			ftpClient.setBufferSize(BUFFER_SIZE);
		} catch (Exception ex) {
			throw new Exception("Cannot create FTP connection");
		}
		return ftpClient;
	}

	public static void testConnection(String host, int port, String user, String password) throws Exception {
		FTPClient client = new FTPClient();
		try {
			client.connect(host, port);
			if (!client.login(user, password)) {
				client.disconnect();
				throw new Exception("Cannot create FTP connection: wrong credentials");
			}
			client.disconnect();
		} catch (Exception e) {
			throw new Exception("Cannot create FTP connection");
		}
	}

	/**
	 * Recursively lists the remote tree under path.
	 * 
	 * @param client
	 * @param path
	 * @param parent
	 * @return ArrayList<FTPModel>
	 */
	public static ArrayList<FTPModel> getList(FTPClient client, String path, FTPModel parent) {
		ArrayList<FTPModel> lista = new ArrayList<FTPModel>();
		try {
			FTPListParseEngine parser;
			if (path == null) {
				path = client.printWorkingDirectory();
				parser = client.initiateListParsing();
			} else {
				parser = client.initiateListParsing(path);
			}
			while (parser.hasNext()) {
				FTPFile[] files = parser.getNext(1000); // read in batches of 1000 entries
				for (FTPFile f : files) {
					FTPModel ftpModel = new FTPModel();
					ftpModel.setName(f.getName());
					// Only the stored path has repeated slashes collapsed, for example
					// "/data//run" becomes "/data/run". The recursive call below still builds its
					// path by plain concatenation.
					ftpModel.setPath(path.replaceAll("/{2,}", "/"));
					ftpModel.setParent(parent);
					ftpModel.setType(FTPFile.FILE_TYPE);
					if (f.isDirectory()) {
						ftpModel.setType(FTPFile.DIRECTORY_TYPE);
						ftpModel.setChildren(
								getList(client, path + "/" + f.getName(), ftpModel));
					}
					lista.add(ftpModel);
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		return lista;
	}

	/**
	 * uploadFiles.
	 *
	 * @param ftpClient a {@link org.apache.commons.net.ftp.FTPClient} object.
	 * @param remotePath a {@link java.lang.String} object.
	 * @param localFiles an array of {@link java.io.File} objects.
	 * @return a int.
	 * @throws java.io.FileNotFoundException if any.
	 * @throws java.io.IOException if any.
	 */
	public static int uploadFiles(FTPClient ftpClient, String remotePath, File[] localFiles)
			throws FileNotFoundException, IOException {
		boolean resChange;
		// The working directory is re-established before each file. The first failed change of
		// directory or store returns ERROR, and files already sent stay on the server.
		for (File s : localFiles) {
			remotePath = remotePath.replaceAll("/{2,}", "/");
			resChange = ftpClient.changeWorkingDirectory(remotePath);
			if (!resChange) {
				return ERROR;
			}
			setTransferMode(ftpClient, s.getName());
			FileInputStream input = new FileInputStream(s);
			boolean res = ftpClient.storeFile(s.getName(), input);
			input.close();
			if (!res) {
				System.out.println("Cannot upload file: " + s);
				return ERROR;
			} else {
				System.out.println("File: " + s + " uploaded successfully");
			}
		}
		return OK;
	}

	/**
	 * downloadFiles.
	 *
	 * @param ftpClient a {@link org.apache.commons.net.ftp.FTPClient} object.
	 * @param remoteFiles an array of {@link com.calvetro.commons.model.FTPModel} objects.
	 * @param localPath a {@link java.lang.String} object.
	 * @param baseRemoteParent a {@link java.lang.String} object.
	 * @return a int.
	 * @throws java.io.FileNotFoundException if any.
	 * @throws java.io.IOException if any.
	 */
	public static int downloadFiles(FTPClient ftpClient, FTPModel[] remoteFiles, String localPath,
			String baseRemoteParent) throws FileNotFoundException, IOException {
		// Every file is tried. ERROR is returned when any file failed, else FILE_EXISTS when any existed.
		int result = OK;
		for (FTPModel f : remoteFiles) {
			int fileResult = downloadFiles(ftpClient, f, localPath, baseRemoteParent);
			if (fileResult != OK && result != ERROR) {
				result = fileResult;
			}
		}
		return result;
	}

	/**
	 * downloadFiles.
	 *
	 * @param ftpClient a {@link org.apache.commons.net.ftp.FTPClient} object.
	 * @param remoteFile a {@link com.calvetro.commons.model.FTPModel} object.
	 * @param localPath a {@link java.lang.String} object.
	 * @param baseRemoteParent a {@link java.lang.String} object.
	 * @return a int.
	 * @throws java.io.FileNotFoundException if any.
	 * @throws java.io.IOException if any.
	 */
	public static int downloadFiles(FTPClient ftpClient, FTPModel remoteFile, String localPath, String baseRemoteParent)
			throws FileNotFoundException, IOException {
		// This method never calls setTransferMode, so its transfers stay in ASCII type. The other
		// download methods switch to binary.
		ftpClient.setFileType(FTP.ASCII_FILE_TYPE);
		System.out.println("Setting mode: ascii");
		File localParent = new File(localPath);
		// If localPath names an existing file, its directory is used as the target root instead.
		if (localParent != null && localParent.isFile()) {
			localParent = new File(localParent.getParentFile().getAbsolutePath());
		}
		boolean resRetrieve;
		boolean resChange;
		String name = localParent.getAbsolutePath();
		// The remote path is mapped under localParent after removing the baseRemoteParent prefix.
		// With localPath "/tmp/out", base "/data" and full path "/data/run1/a.txt", the result is
		// "/tmp/out/run1/a.txt". Without the prefix, the whole remote path is appended.
		if (remoteFile != null) {
			if (remoteFile.getFullPath().indexOf(baseRemoteParent) == 0) {
				name = localParent + remoteFile.getFullPath().substring(baseRemoteParent.length());
			} else {
				name = localParent + remoteFile.getFullPath();
			}
		}
		name = name.replaceAll("/{2,}", "/");
		File localFile = new File(name);
		// An existing local file or folder ends the call before any remote command. Callers get
		// FILE_EXISTS, not ERROR.
		if (localFile.exists()) {
			System.out.println("File '" + localFile + "' already exists");
			return FILE_EXISTS;
		}
		if (remoteFile != null && !isWithin(localParent, localFile)) {
			System.out.println("Local path '" + localFile + "' is outside of " + localParent);
			return ERROR;
		}
		// retrieveFile below uses the bare name, so the working directory is always changed to the
		// file's own folder, whatever directory the client stands in.
		System.out.println("PWD1: " + ftpClient.printWorkingDirectory());
		resChange = ftpClient.changeWorkingDirectory("/" + FilenameUtils.getPath(remoteFile.getFullPath()));
		if (!resChange) {
			System.out.println("Cannot change to directory:/" + FilenameUtils.getPath(remoteFile.getFullPath()));
			System.out.println("PWD: " + ftpClient.printWorkingDirectory());
			System.out.println(ftpClient.getReplyString());

			return ERROR;
		} else {
			System.out.println("Changed to directory:" + FilenameUtils.getPath(remoteFile.getFullPath()));
		}
		if (remoteFile.getType() == FTPFile.DIRECTORY_TYPE) {
			String rp = remoteFile.getFullPath();
			if (rp.indexOf(baseRemoteParent) == 0) {
				rp = rp.substring(baseRemoteParent.length());
			}
			File newFolder = new File(localParent, rp);
			if (!isWithin(localParent, newFolder)) {
				System.out.println("Local path '" + newFolder + "' is outside of " + localParent);
				return ERROR;
			}
			// mkdir creates a single level, so a folder's parent must already exist locally.
			// getFileList yields every folder before its contents, which satisfies this when its
			// entries are processed in order.
			newFolder.mkdir();
		} else {
			localFile.createNewFile();
			FileOutputStream output = new FileOutputStream(localFile);
			resRetrieve = ftpClient.retrieveFile(remoteFile.getName(), output);
			output.close();
			if (resRetrieve) {
				System.out.println("File " + remoteFile + " downloaded successfully");
			} else {
				return (ERROR);
			}
		}
		return OK;
	}

	/**
	 * downloadFolder.
	 *
	 * @param ftpClient a {@link org.apache.commons.net.ftp.FTPClient} object.
	 * @param localFolder a {@link java.lang.String} object.
	 * @param remoteFolder a {@link org.apache.commons.net.ftp.FTPFile} object.
	 * @throws java.io.IOException if any.
	 */
	public static void downloadFolder(FTPClient ftpClient, String localFolder, FTPFile remoteFolder) throws IOException {
		downloadFolder2(ftpClient, localFolder, remoteFolder, null);
	}

	/**
	 * Get a flat list of all entries under folder
	 * 
	 * @param remoteFolder
	 * @return
	 */
	public static ArrayList<FTPModel> getFileList(FTPModel remoteFolder) {
		// Pre-order flattening: each child comes before its own descendants. The root folder
		// itself is not included.
		ArrayList<FTPModel> totalList = new ArrayList<FTPModel>();
		ArrayList<FTPModel> children = remoteFolder.getChildren();
		for (FTPModel c : children) {
			totalList.add(c);
			if (c.getType() == FTPFile.DIRECTORY_TYPE) {
				ArrayList<FTPModel> childList = getFileList(c);
				for (FTPModel f : childList) {
					totalList.add(f);
				}
			}
		}
		totalList.trimToSize();
		return (totalList);
	}

	/**
	 * createDirectory.
	 *
	 * @param ftpClient a {@link org.apache.commons.net.ftp.FTPClient} object.
	 * @param remotePath a {@link java.lang.String} object.
	 * @param folderName a {@link java.lang.String} object.
	 * @return a int.
	 * @throws java.io.IOException if any.
	 */
	public static int createDirectory(FTPClient ftpClient, String remotePath, String folderName) throws IOException {
		boolean resChange;
		resChange = ftpClient.changeWorkingDirectory(remotePath);
		if (!resChange) {
			System.err.println("Cannot change to directory: " + remotePath);
			return ERROR;
		}
		boolean resMake;
		resMake = ftpClient.makeDirectory(folderName);
		if (!resMake) {
			System.err.println("Cannot create folder: " + folderName);
			return ERROR;
		}
		return OK;
	}

	/**
	 * createDirectories.
	 *
	 * @param ftpClient a {@link org.apache.commons.net.ftp.FTPClient} object.
	 * @param dirPath a {@link java.lang.String} object.
	 * @return a boolean.
	 * @throws java.io.IOException if any.
	 */
	public static boolean createDirectories(FTPClient ftpClient, String dirPath) throws IOException {
		// Each element is resolved from the current working directory, and the walk leaves the
		// client inside the deepest directory. Empty elements from leading, trailing or doubled
		// slashes are skipped, so "a//b/" visits "a" and then "b". A leading slash does not move
		// to the root.
		String[] pathElements = dirPath.split("/");
		if (pathElements != null && pathElements.length > 0) {
			for (String singleDir : pathElements) {
				if (singleDir != null && singleDir.isEmpty() == false) {
					boolean existed = ftpClient.changeWorkingDirectory(singleDir);
					if (!existed) {
						boolean created = ftpClient.makeDirectory(singleDir);
						if (created) {
							System.out.println("CREATED directory: " + singleDir);
							ftpClient.changeWorkingDirectory(singleDir);
						} else {
							System.out.println("COULD NOT create directory: " + singleDir);
							return false;
						}
					}
				}
			}
		}
		return true;
	}

	/**
	 * createDirectory2.
	 *
	 * @param ftpClient a {@link org.apache.commons.net.ftp.FTPClient} object.
	 * @param folderName a {@link java.lang.String} object.
	 * @throws java.io.IOException if any.
	 */
	public static void createDirectory2(FTPClient ftpClient, String folderName) throws IOException {
		boolean resMake;
		String[] childnames = ftpClient.listNames();
		// binarySearch needs sorted input. Any existing entry with that name, file or folder,
		// causes the exception.
		Arrays.sort(childnames);
		if (Arrays.binarySearch(childnames, folderName) >= 0) {
			throw new IOException("Folder already exists");
		}
		resMake = ftpClient.makeDirectory(folderName);
		if (!resMake) {
			throw new IOException("Cannot create folder");
		}
	}

	/**
	 * removeDirectory.
	 *
	 * @param ftpClient a {@link org.apache.commons.net.ftp.FTPClient} object.
	 * @param remoteDirectory a {@link java.lang.String} object.
	 * @return a boolean.
	 * @throws java.io.IOException if any.
	 */
	public static boolean removeDirectory(FTPClient ftpClient, String remoteDirectory) throws IOException {
		// Post-order delete: contents are removed first, then the client steps to the parent and
		// issues the remove there. Recursive calls pass bare entry names relative to the directory
		// being emptied. A directory that cannot be entered gives false at once; other failures are
		// printed, and the walk goes on.
		if (!ftpClient.changeWorkingDirectory(remoteDirectory)) {
			System.err.println("Failed changing to directory: " + remoteDirectory);
			return false;
		}
		for (FTPFile f : ftpClient.listFiles()) {
			if (f.getType() == FTPFile.DIRECTORY_TYPE) {
				removeDirectory(ftpClient, f.getName());
			} else {
				if (!ftpClient.deleteFile(f.getName())) {
					System.err.println("Failed deleting file: " + f.getName());
				}
			}
		}
		if (!ftpClient.changeToParentDirectory()) {
			System.err.println("Can not change to parent directory");
		}
		boolean res;
		res = ftpClient.removeDirectory(remoteDirectory);
		if (!res) {
			System.err.println("Can not remove directory:" + remoteDirectory);
		}
		return res;
	}

	/**
	 * deleteFile.
	 *
	 * @param ftpClient a {@link org.apache.commons.net.ftp.FTPClient} object.
	 * @param remoteFile a {@link java.lang.String} object.
	 * @return a boolean.
	 * @throws java.io.IOException if any.
	 */
	public static boolean deleteFile(FTPClient ftpClient, String remoteFile) throws IOException {
		return (ftpClient.deleteFile(remoteFile));
	}

	/**
	 * downloadFile.
	 *
	 * @param ftpClient a {@link org.apache.commons.net.ftp.FTPClient} object.
	 * @param localFolder a {@link java.lang.String} object.
	 * @param remoteFile a {@link org.apache.commons.net.ftp.FTPFile} object.
	 * @return a boolean.
	 * @throws java.io.FileNotFoundException if any.
	 * @throws java.io.IOException if any.
	 */
	public static boolean downloadFile(FTPClient ftpClient, String localFolder, FTPFile remoteFile)
			throws FileNotFoundException, IOException {
		return downloadFile2(ftpClient, localFolder, remoteFile, remoteFile.getSize(), null);
	}

	/**
	 * downloadFileIfExist.
	 *
	 * @param ftpClient a {@link org.apache.commons.net.ftp.FTPClient} object.
	 * @param localFolder a {@link java.lang.String} object.
	 * @param remoteFile a {@link org.apache.commons.net.ftp.FTPFile} object.
	 * @return a boolean.
	 * @throws java.io.FileNotFoundException if any.
	 * @throws java.io.IOException if any.
	 */
	public static boolean downloadFileIfExist(FTPClient ftpClient, String localFolder, FTPFile remoteFile)
			throws FileNotFoundException, IOException {
		// The file is treated as present when the STAT reply is positive and its text contains its
		// base name. getStatus gives null for a negative reply, as for a missing file.
		String status = ftpClient.getStatus(remoteFile.getName());
		String fileName = FilenameUtils.getName(remoteFile.getName());
		if (status != null && status.contains(fileName)) {
			return downloadFile(ftpClient, localFolder, remoteFile);
		}
		return false;

	}

	/**
	 * downloadFile2.
	 *
	 * @param ftpClient a {@link org.apache.commons.net.ftp.FTPClient} object.
	 * @param localFolder a {@link java.lang.String} object.
	 * @param remoteFile a {@link org.apache.commons.net.ftp.FTPFile} object.
	 * @param cBytes a long.
	 * @param monitor a {@link org.eclipse.core.runtime.IProgressMonitor} object.
	 * @return a boolean.
	 * @throws java.io.FileNotFoundException if any.
	 * @throws java.io.IOException if any.
	 */
	public static boolean downloadFile2(FTPClient ftpClient, String localFolder, FTPFile remoteFile, long cBytes,
			IProgressMonitor monitor) throws FileNotFoundException, IOException {

		InputStream stInput = null;
		OutputStream stOutput = null;
		// FilenameUtils.getName keeps only the last segment, so "a/b/c.txt" is saved as "c.txt"
		// directly in localFolder. The isWithin check then rejects names such as ".." that would
		// resolve to the folder itself or above it.
		File newFile = new File(localFolder + java.io.File.separator + FilenameUtils.getName(remoteFile.getName()));
		if (!isWithin(new File(localFolder), newFile)) {
			throw new IOException("Invalid remote file name: " + remoteFile.getName());
		}
		newFile.createNewFile();

		String remoteFileName = remoteFile.getName();
		countBytes = 0L;
		remainingBytes = 0L;
		setTransferMode(ftpClient, remoteFileName);
		long remoteFileSize = remoteFile.getSize();
		// One monitor tick is meant per 1% of the remote size. For 1,000,000 bytes, stepSize is
		// 10,000. Files under 100 bytes give stepSize 0, so every read ticks.
		long stepSize = remoteFileSize / 100;
		long totalBytesRead = 0;
		long nStepsByteToUpdates = 0;
		boolean success = false;
		try {
			stInput = new BufferedInputStream(ftpClient.retrieveFileStream(remoteFile.getName()),
					ftpClient.getBufferSize());
			stOutput = new FileOutputStream(newFile);
			try {
				byte[] byteBuffer = new byte[ftpClient.getBufferSize()];
				int readBytes = 0;
				long firstTimePointUpdate = System.currentTimeMillis();

				while ((readBytes = stInput.read(byteBuffer)) != -1) {
					stOutput.write(byteBuffer, 0, readBytes);
					totalBytesRead += readBytes;
					nStepsByteToUpdates += readBytes;
					if (monitor != null) {
						// The division is done on longs before the conversion to float, so the
						// elapsed time is in whole seconds. For example, 1999 ms gives 1. The first
						// second counts as 1, so the speed stays finite.
						float diffIn = Math.max(1, (System.currentTimeMillis() - firstTimePointUpdate) / 1000);
						monitor.subTask("[" + mbFormat.format(totalBytesRead / (diffIn * 1024 * 1024))
								+ " MB/s] [" + mbFormat.format(totalBytesRead / (1024f * 1024f)) + "/"
								+ mbFormat.format(remoteFileSize / (1024f * 1024f)) + "MB]");
						if (nStepsByteToUpdates >= stepSize) {
							monitor.worked(1);
							nStepsByteToUpdates = 0;
						}
						if (monitor.isCanceled()) {
							throw new InterruptedException();
						}
					}
				}
			} finally {
				stInput.close();
				stOutput.close();
				// A retrieval the server refused leaves no command pending to complete.
				success = FTPReply.isPositivePreliminary(ftpClient.getReplyCode()) && ftpClient.completePendingCommand();
				if (!success) {
					System.err.println("FTP download failed for file: " + remoteFileName);
					LOGGER.info("FTP download failed for file: " + remoteFileName);
				} else {
					LOGGER.info("FTP download successful for file : " + remoteFileName);
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
			return false;
		}
		// Transfer errors and cancellation are printed and give false.
		return success;
	}

	/**
	 * downloadFile2.
	 *
	 * @param ftpClient a {@link org.apache.commons.net.ftp.FTPClient} object.
	 * @param localFolder a {@link java.lang.String} object.
	 * @param remoteFile a {@link java.lang.String} object.
	 * @param cBytes a long.
	 * @param monitor a {@link org.eclipse.core.runtime.IProgressMonitor} object.
	 * @return a boolean.
	 * @throws java.io.FileNotFoundException if any.
	 * @throws java.io.IOException if any.
	 */
	public static boolean downloadFile2(FTPClient ftpClient, String localFolder, String remoteFile, long cBytes,
			IProgressMonitor monitor) throws FileNotFoundException, IOException {

		InputStream stInput = null;
		OutputStream stOutput = null;
		File newFile = new File(localFolder + java.io.File.separator + FilenameUtils.getName(remoteFile));
		newFile.createNewFile();

		countBytes = 0L;
		remainingBytes = 0L;
		setTransferMode(ftpClient, remoteFile);

		boolean success = false;
		try {
			// Strips the "/<ssh_home_prefix>/<ssh_user>" prefix, so the path is taken relative to
			// the FTP login directory. With prefix "home" and user "u1", "/home/u1/x/y.txt"
			// becomes "/x/y.txt". A path without the prefix is used as given.
			String homePrefix = "/" + PreferenceManager.getInstance().get("ssh_home_prefix", "") + "/"
					+ PreferenceManager.getInstance().get("ssh_user", "");
			String routeWithoutHomePrefix = remoteFile;
			if (remoteFile.startsWith(homePrefix)) {
				routeWithoutHomePrefix = routeWithoutHomePrefix.substring(homePrefix.length());
			}
			// The size comes from an MLST query, so the server must support MLST. The progress
			// step is again 1% of that size.
			FTPFile ffile = ftpClient.mlistFile(routeWithoutHomePrefix);
			long remoteFileSize = ffile.getSize();
			long stepSize = Math.max(1, remoteFileSize / 100);

			stInput = new BufferedInputStream(ftpClient.retrieveFileStream(routeWithoutHomePrefix),
					ftpClient.getBufferSize());
			stOutput = new FileOutputStream(newFile);
			try {
				byte[] byteBuffer = new byte[ftpClient.getBufferSize()];
				long totalBytesRead = 0;
				int readBytes = 0;

				while ((readBytes = stInput.read(byteBuffer)) != -1) {
					stOutput.write(byteBuffer, 0, readBytes);
					if (monitor != null) {
						totalBytesRead += readBytes;
						if (totalBytesRead / stepSize > (totalBytesRead - readBytes) / stepSize) {
							monitor.worked(1);
						}
						if (monitor.isCanceled()) {
							throw new InterruptedException();
						}
					}
				}
			} finally {
				stInput.close();
				stOutput.close();
				success = FTPReply.isPositivePreliminary(ftpClient.getReplyCode()) && ftpClient.completePendingCommand();
				if (!success) {
					LOGGER.info("FTP download failed for file: " + remoteFile);
				} else {
					LOGGER.info("FTP download successful for file: " + remoteFile);
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
			return false;
		}
		return success;
	}

	/**
	 * downloadFolder2.
	 *
	 * @param ftpClient a {@link org.apache.commons.net.ftp.FTPClient} object.
	 * @param localFolder a {@link java.lang.String} object.
	 * @param remoteFolder a {@link org.apache.commons.net.ftp.FTPFile} object.
	 * @param monitor a {@link org.eclipse.core.runtime.IProgressMonitor} object.
	 * @return a boolean.
	 * @throws java.io.IOException if any.
	 */
	public static boolean downloadFolder2(FTPClient ftpClient, String localFolder, FTPFile remoteFolder,
			IProgressMonitor monitor) throws IOException {
		InputStream stInput = null;
		OutputStream stOutput = null;
		File newFolder =
				new File(localFolder + java.io.File.separator + FilenameUtils.getName(remoteFolder.getName()));
		if (!isWithin(new File(localFolder), newFolder)) {
			LOGGER.info("FTP skipping folder with invalid name " + remoteFolder.getName());
			return false;
		}
		newFolder.mkdir();

		// A failed change of directory returns false, but the local folder created above is kept.
		// On success, the final changeToParentDirectory restores the caller's working directory
		// for the recursion.
		boolean retChangeDir = ftpClient.changeWorkingDirectory(remoteFolder.getName());
		if (!retChangeDir) {
			LOGGER.info("FTP Can not change working Directory " + remoteFolder.getName() + ". Folder may not exist.");
			return false;
		}

		boolean downloaded = true;
		for (FTPFile f : ftpClient.listFiles()) {
			// Subfolder names are checked by the recursive call's own isWithin test against
			// newFolder.
			if (f.getType() == FTPFile.DIRECTORY_TYPE) {
				downloaded &= downloadFolder2(ftpClient, newFolder.getAbsolutePath(), f, monitor);
			} else {
				if (monitor != null) {
					monitor.subTask("Downloading: " + f.getName());
				}
				File local = new File(newFolder.getAbsolutePath() + java.io.File.separator + f.getName());
				if (!isWithin(newFolder, local)) {
					LOGGER.info("FTP skipping file with invalid name " + f.getName());
					continue;
				}
				setTransferMode(ftpClient, f.getName());

				try {
					stInput = new BufferedInputStream(ftpClient.retrieveFileStream(f.getName()),
							ftpClient.getBufferSize());
					stOutput = new FileOutputStream(local);
					try {
						byte[] byteBuffer = new byte[ftpClient.getBufferSize()];
						int readBytes = 0;

						while ((readBytes = stInput.read(byteBuffer)) != -1) {
							stOutput.write(byteBuffer, 0, readBytes);
							if (monitor != null) {
								// Progress is reported in bytes, so the monitor's total work
								// should be a byte count.
								monitor.worked(readBytes);
							}
						}
					} finally {
						stInput.close();
						stOutput.close();
						boolean success = FTPReply.isPositivePreliminary(ftpClient.getReplyCode())
								&& ftpClient.completePendingCommand();
						downloaded &= success;
						if (!success) {
							LOGGER.info("FTP download failed for file: " + f.getName());
						} else {
							LOGGER.info("FTP download successful for file: " + f.getName());
						}
					}
				} catch (Exception ex) {
					ex.printStackTrace();
					downloaded = false;
				}
			}
		}
		ftpClient.changeToParentDirectory();
		return downloaded;
	}

	/**
	 * uploadFile2.
	 *
	 * @param ftpClient a {@link org.apache.commons.net.ftp.FTPClient} object.
	 * @param localFile a {@link java.io.File} object.
	 * @param monitor a {@link org.eclipse.core.runtime.IProgressMonitor} object.
	 * @param remoteFolder a {@link java.lang.String} object.
	 * @return a boolean.
	 * @throws java.io.FileNotFoundException if any.
	 * @throws java.io.IOException if any.
	 */
	public static boolean uploadFile2(FTPClient ftpClient, File localFile, IProgressMonitor monitor, String remoteFolder)
			throws FileNotFoundException, IOException {
		// monitor must not be null; it is used before any transfer. A failed change of directory
		// is only logged, and the file is then stored in whatever directory is current.
		monitor.subTask("Uploading: " + localFile.getName());
		InputStream stInput = null;
		OutputStream stOutput = null;
		ftpClient.setBufferSize(BUFFER_SIZE);
		if (!ftpClient.changeWorkingDirectory(remoteFolder)) {
			LOGGER.info("Failed changing directory: " + remoteFolder);
		}
		LOGGER.info("CWD: " + ftpClient.printWorkingDirectory());
		setTransferMode(ftpClient, localFile.getName());
		boolean success = false;
		try {
			stInput = new FileInputStream(localFile);
			stOutput = new BufferedOutputStream(ftpClient.storeFileStream(localFile.getName()),
					ftpClient.getBufferSize());

			try {
				byte[] byteBuffer = new byte[ftpClient.getBufferSize()];
				int readBytes = 0;
				while ((readBytes = stInput.read(byteBuffer)) != -1) {
					stOutput.write(byteBuffer, 0, readBytes);
					if (monitor.isCanceled()) {
						throw new InterruptedException();
					}
					// Cancellation is checked after each buffer is written, before that buffer is
					// reported. The partial remote file stays.
					monitor.worked(readBytes);
				}
			} finally {
				stInput.close();
				stOutput.close();
				success = ftpClient.completePendingCommand();
				if (!success) {
					LOGGER.info("FTP upload failed for file: " + localFile);
				} else {
					LOGGER.info("FTP upload successful for file: " + localFile);
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
			return false;
		}
		return success;
	}

	/**
	 * uploadFileFromString.
	 *
	 * @param ftpClient a {@link org.apache.commons.net.ftp.FTPClient} object.
	 * @param fileContent a {@link java.lang.String} object.
	 * @param fileName a {@link java.lang.String} object.
	 * @param monitor a {@link org.eclipse.core.runtime.IProgressMonitor} object.
	 * @param remoteFolder a {@link java.lang.String} object.
	 * @return a boolean.
	 * @throws java.io.FileNotFoundException if any.
	 * @throws java.io.IOException if any.
	 */
	public static boolean uploadFileFromString(FTPClient ftpClient, String fileContent, String fileName,
			IProgressMonitor monitor, String remoteFolder) throws FileNotFoundException, IOException {
		monitor.subTask("Uploading  : " + fileName);
		InputStream stInput = null;
		OutputStream stOutput = null;
		ftpClient.setBufferSize(BUFFER_SIZE);

		if (!ftpClient.changeWorkingDirectory(remoteFolder)) {
			LOGGER.info("Failed changing directory: " + remoteFolder);
		}
		LOGGER.info("PWD: " + ftpClient.printWorkingDirectory());
		setTransferMode(ftpClient, fileName);

		boolean success = false;
		try {
			// The string is sent as its UTF-8 bytes, and progress counts those bytes, not
			// characters.
			stInput = IOUtils.toInputStream(fileContent, "UTF-8");
			stOutput = new BufferedOutputStream(ftpClient.storeFileStream(fileName), ftpClient.getBufferSize());

			try {
				byte[] byteBuffer = new byte[ftpClient.getBufferSize()];
				int readBytes = 0;
				while ((readBytes = stInput.read(byteBuffer)) != -1) {
					stOutput.write(byteBuffer, 0, readBytes);
					if (monitor.isCanceled()) {
						throw new InterruptedException();
					}
					monitor.worked(readBytes);
				}
			} finally {
				stInput.close();
				stOutput.close();
				success = ftpClient.completePendingCommand();
				if (!success) {
					LOGGER.info("FTP upload failed for file: " + fileName);
				} else {
					LOGGER.info("FTP upload successful for file: " + fileName);
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
			return false;
		}
		return success;
	}

	/**
	 * uploadFolder2.
	 *
	 * @param ftpClient a {@link org.apache.commons.net.ftp.FTPClient} object.
	 * @param localFolder a {@link java.io.File} object.
	 * @param monitor a {@link org.eclipse.core.runtime.IProgressMonitor} object.
	 * @param remoteFolder a {@link java.lang.String} object.
	 * @return a boolean.
	 * @throws java.io.IOException if any.
	 */
	public static boolean uploadFolder2(FTPClient ftpClient, File localFolder, IProgressMonitor monitor,
			String remoteFolder) throws IOException {
		boolean uploaded = true;
		if (localFolder.isDirectory()) {
			// A failed makeDirectory is only printed, for example when the folder already exists.
			// The change into it is still tried. remoteFolder is only passed on to the children
			// and never used as a target directory here.
			if (!ftpClient.makeDirectory(localFolder.getName())) {
				System.err.println("Error creating folder: " + localFolder.getName());
				System.err.println("en: " + ftpClient.printWorkingDirectory());
			}
			if (!ftpClient.changeWorkingDirectory(localFolder.getName())) {
				System.err.println("Error changing to directory: " + localFolder.getName());
				System.err.println("current dir: " + ftpClient.printWorkingDirectory());
			}
			// monitor must be non-null whenever a regular file is reached. Every uploaded file's
			// bytes are reported through worked.
			for (File f : localFolder.listFiles()) {
				uploaded &= uploadFolder2(ftpClient, f, monitor, remoteFolder + "/" + localFolder.getName());
			}
			ftpClient.changeToParentDirectory();
		} else {
			monitor.subTask("Uploading: " + localFolder.getName());
			InputStream stInput = null;
			OutputStream stOutput = null;
			ftpClient.setBufferSize(BUFFER_SIZE);
			setTransferMode(ftpClient, localFolder.getName());
			try {
				stInput = new FileInputStream(localFolder);
				stOutput = new BufferedOutputStream(ftpClient.storeFileStream(localFolder.getName()),
						ftpClient.getBufferSize());

				try {
					byte[] byteBuffer = new byte[ftpClient.getBufferSize()];
					int readBytes = 0;
					while ((readBytes = stInput.read(byteBuffer)) != -1) {
						stOutput.write(byteBuffer, 0, readBytes);
						monitor.worked(readBytes);
					}
				} finally {
					stInput.close();
					stOutput.close();
					boolean success = ftpClient.completePendingCommand();
					uploaded = success;
					if (!success) {
						LOGGER.info("FTP upload failed for file: " + localFolder);
					} else {
						LOGGER.info("FTP upload successful for file: " + localFolder);
					}
				}
			} catch (Exception ex) {
				ex.printStackTrace();
				LOGGER.debug("Can not upload folder  : " + localFolder.getName(), ex);
				uploaded = false;

			}
		}
		return uploaded;
	}

	/**
	 * downloadFile.
	 *
	 * @param client a {@link org.apache.commons.net.ftp.FTPClient} object.
	 * @param remoteFile a {@link java.lang.String} object.
	 * @param localFile a {@link java.lang.String} object.
	 * @param monitor a {@link org.eclipse.core.runtime.IProgressMonitor} object.
	 * @return a boolean.
	 * @throws java.io.IOException if any.
	 */
	public static boolean downloadFile(FTPClient client, String remoteFile, String localFile, IProgressMonitor monitor)
			throws IOException {
		monitor.beginTask("Fetching library configuration file", IProgressMonitor.UNKNOWN);
		// The local file is created or truncated before retrieval, so a failed retrieval leaves an
		// empty file behind.
		BufferedOutputStream dest =
				new BufferedOutputStream(new FileOutputStream(new File(localFile)));
		try {
			if (!client.retrieveFile(remoteFile, dest)) {
				return false;
			}
			dest.close();
		} finally {
			dest.close();
			monitor.done();
		}
		return true;
	}

	/**
	 * getItemCount.
	 *
	 * @param fileList an array of {@link java.io.File} objects.
	 * @return a int.
	 */
	public static int getItemCount(File[] fileList) {
		int itemCount = 0;
		for (File f : fileList) {
			if (f.isDirectory()) {
				// FileUtils.listFiles with null extensions and recursion counts every regular file
				// below f, and directories themselves are not counted. Example: a folder holding
				// two files plus a subfolder with one file counts as 3.
				itemCount += FileUtils.listFiles(f, null, true).size();
			} else {
				itemCount++;
			}
		}
		return (itemCount);
	}

	/**
	 * setTransferMode.
	 *
	 * @param ftpClient a {@link org.apache.commons.net.ftp.FTPClient} object.
	 * @param fileName a {@link java.lang.String} object.
	 */
	public static void setTransferMode(FTPClient ftpClient, String fileName) {
		try {
			// The file name is not consulted; every transfer through this method uses binary type.
			// Failures are printed, and the previous type stays in effect.
			ftpClient.setFileType(FTP.BINARY_FILE_TYPE);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * True only when target lies strictly below base after both are made absolute and normalized.
	 * base itself is rejected. startsWith compares whole path elements, so "/out/ab" is not within
	 * "/out/a". Example: base "/tmp/out" and target "/tmp/out/../etc" normalize to "/tmp/out" and
	 * "/tmp/etc", which gives false.
	 */
	private static boolean isWithin(File base, File target) {
		Path basePath = base.toPath().toAbsolutePath().normalize();
		Path targetPath = target.toPath().toAbsolutePath().normalize();
		return !targetPath.equals(basePath) && targetPath.startsWith(basePath);
	}

	/**
	 * getFtpFile.
	 *
	 * @param ftpClient a {@link org.apache.commons.net.ftp.FTPClient} object.
	 * @param rFile a {@link java.lang.String} object.
	 * @return a {@link org.apache.commons.net.ftp.FTPFile} object.
	 * @throws java.io.IOException if any.
	 */
	public static FTPFile getFtpFile(FTPClient ftpClient, String rFile) throws IOException {
		final String parentFolder = FileUtils.getFile(rFile).getParent();
		final String name = FileUtils.getFile(rFile).getName();

		FTPFile[] ftpFiles = ftpClient.listFiles(parentFolder, new FTPFileFilter() {
			@Override
			public boolean accept(FTPFile file) {
				return name.equals(file.getName());
			}
		});
		// Exactly one listing entry must match the name in the parent folder. Zero or several
		// matches raise an IOException.
		if (ftpFiles.length > 1 || ftpFiles.length == 0) {
			throw new IOException("Can not locate the selected file in remote FTP server");
		}
		return ftpFiles[0];

	}

	/**
	 * The local file as a commons-vfs FileObject.
	 */
	@Override
	public ILocalFile resolveLocalFile(String path) throws IOException {
		final FileObject fileObject = VFS.getManager().toFileObject(new File(path));
		return new ILocalFile() {
			@Override
			public Object getFileObject() {
				return fileObject;
			}
		};
	}

	/**
	 * The remote file as a commons-vfs FileObject on ftp://host:port, logged in with this manager's
	 * user and password, in passive mode as getClient uses.
	 */
	@Override
	public IRemoteFile resolveRemoteFile(String path) throws IOException {
		FileSystemOptions options = new FileSystemOptions();
		FtpFileSystemConfigBuilder.getInstance().setPassiveMode(options, true);
		DefaultFileSystemConfigBuilder.getInstance().setUserAuthenticator(options,
				new StaticUserAuthenticator(null, user, password));
		final FileObject fileObject = VFS.getManager().resolveFile("ftp://" + host + ":" + port + "/" + path, options);
		return new IRemoteFile() {
			@Override
			public Object getFileObject() {
				return fileObject;
			}
		};
	}

	/**
	 * Creates the remote folder with its parents. False when it cannot be created.
	 */
	@Override
	public boolean createFolder(String path) {
		try {
			((FileObject) resolveRemoteFile(path).getFileObject()).createFolder();
			return true;
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
	}
}
