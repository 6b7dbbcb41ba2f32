/*
 * Runs one full transfer against an FTP server. It logs in through DefaultUserManager, wires that
 * user manager into an FTPManager, the manager into an FTPHelper and the helper into
 * FileTransferServiceImpl. It then uploads a temporary text file, lists the remote folder and
 * downloads the file back. Each transfer Job is joined before its result is read, and the
 * FTPManager is disconnected at the end.
 */
import com.calvetro.commons.FileTransferServiceImpl;
import com.calvetro.commons.model.FTPHelper;
import com.calvetro.commons.model.FTPManager;
import com.calvetro.commons.model.FTPModel;
import com.calvetro.commons.model.HostInfo;
import com.calvetro.commons.model.UserLoginInfo;
import com.calvetro.users.DefaultUserManager;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import org.eclipse.core.runtime.jobs.Job;

/**
 * Logs in, uploads a file through the FileTransferService, lists the remote folder and downloads
 * the file back. Arguments: host, FTP port, user, password (the server stand-in's by default).
 */
public class TransferExample {
	public static void main(String[] args) throws Exception {
		// Each argument falls back to its default only when fewer arguments are given; for
		// example, two arguments set host and port while user and password stay "demo".
		String host = args.length > 0 ? args[0] : "localhost";
		// A non-numeric port makes Integer.parseInt throw NumberFormatException, which ends the
		// program before any login.
		int port = args.length > 1 ? Integer.parseInt(args[1]) : 2121;
		String user = args.length > 2 ? args[2] : "demo";
		String password = args.length > 3 ? args[3] : "demo";

		DefaultUserManager users = new DefaultUserManager();
		// The host serves as both server name and URL, 22 as the SSH port and the given port for
		// FTP; a refused login exits with status 1 before anything is wired.
		if (!users.setLogin(new UserLoginInfo(user, password, user + "@" + host, new HostInfo(host, host, 22, port, "ftp")))) {
			System.out.println("Login refused for " + user + " at " + host + ":" + port);
			System.exit(1);
		}
		System.out.println("Logged in as " + user + " at " + host + ":" + port);
		// The service reaches the server only through this chain (helper, manager, user manager),
		// so every link must be set before the first transfer.
		FTPManager manager = new FTPManager();
		manager.setUserManager(users);
		FTPHelper helper = new FTPHelper();
		helper.setFTPManager(manager);
		FileTransferServiceImpl service = new FileTransferServiceImpl();
		service.setFTPHelper(helper);

		File work = Files.createTempDirectory("transfer-example").toFile();
		File file = new File(work, "example.txt");
		Files.writeString(file.toPath(), "Sent by TransferExample\n");
		Job upload = service.uploadFiles(new String[] { file.getPath() }, "/example");
		// Job.getResult is null until the Job has finished, so join must come before the result is
		// read.
		upload.join();
		System.out.println("Upload of " + file + " to /example: " + upload.getResult().getMessage());

		FTPModel root = new FTPModel();
		// getList fills the tree under /example into root, and getFileList flattens it so the loop
		// prints folders and files alike.
		root.setChildren(FTPManager.getList(manager.getFtpClient(), "/example", root));
		System.out.println("Remote files under /example:");
		for (FTPModel model : FTPManager.getFileList(root)) {
			System.out.println("  " + model.getFullPath());
		}

		File downloads = new File(work, "downloads");
		Job download = service.downloadFiles(List.of("/example/example.txt"), downloads.getPath());
		download.join();
		File back = new File(downloads, "example.txt");
		System.out.println("Download of /example/example.txt to " + back + ": " + download.getResult().getMessage());
		// If the download failed, the copy is absent and readString throws instead of printing
		// content.
		System.out.print("Content: " + Files.readString(back.toPath(), StandardCharsets.UTF_8));
		manager.disconnect();
	}
}
