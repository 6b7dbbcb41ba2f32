/*
 * Tests FTPManager's static client and transfer helpers, and its user-following instance, against
 * the server from ServerTestBase. Files are written and read directly under demo's home through
 * remote, so each check compares what an FTP call did with the bytes on disk. CountingMonitor
 * totals the work units reported, which lets tests check how much progress was reported. The tests
 * cover login and TLS, tree listing, file and folder transfers, overwrite refusal, a ".." name,
 * and folder creation and removal.
 */
package com.calvetro.commons.model;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.calvetro.ServerTestBase;
import com.calvetro.users.DefaultUserManager;
import com.calvetro.users.UserManager;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPFile;
import org.apache.commons.net.ftp.FTPSClient;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class FTPManagerTest extends ServerTestBase {
	@TempDir
	File local;

	/**
	 * Counts the work reported to it.
	 */
	static class CountingMonitor extends NullProgressMonitor {
		/**
		 * The total is a long because it sums many int increments, one per reported chunk.
		 */
		long work;

		@Override
		public void worked(int work) {
			this.work += work;
		}
	}

	static void write(File file, String text) throws IOException {
		// FileUtils creates missing parent folders, which the tests rely on when writing nested
		// paths such as browse/run1/deep/c.txt.
		FileUtils.writeStringToFile(file, text, UTF_8);
	}

	static String read(File file) throws IOException {
		return FileUtils.readFileToString(file, UTF_8);
	}

	@Test
	void connectsForTheLoggedInUserAndFollowsUserChanges() throws Exception {
		int port = server.getFtpPort();
		DefaultUserManager users = new DefaultUserManager();
		users.setLogin(login("demo"));
		FTPManager manager = new FTPManager();
		manager.setUserManager(users);
		// A fresh client for the logged-in user stands at "/" of that user's home.
		assertEquals("/", manager.getFtpClient().printWorkingDirectory());
		users.setLogin(login("demo2"));
		// The manager follows the login change asynchronously, so this polls up to 100 times at 50
		// ms (about 5 seconds) before asserting.
		for (int i = 0; i < 100 && !"demo2".equals(manager.getUser()); i++) {
			Thread.sleep(50);
		}
		assertEquals("demo2", manager.getUser());
		assertEquals("localhost", manager.getHost());
		manager.disconnect();
		// After disconnect, getFtpClient throws IOException rather than reconnecting.
		assertThrows(IOException.class, manager::getFtpClient);

		// A marker only in demo2's home shows that getActiveFTPClient logs in as the user
		// currently set in users.
		new File(serverRoot, "demo2/marker").createNewFile();
		assertArrayEquals(new String[] { "marker" }, FTPManager.getActiveFTPClient(users).listNames());
		// A wrong password makes getClient throw IOException, while testConnection is only
		// required to throw some Exception.
		assertThrows(IOException.class, () -> FTPManager.getClient("localhost", port, "demo", "wrong"));
		FTPManager.testConnection("localhost", port, "demo", "demo");
		assertThrows(Exception.class, () -> FTPManager.testConnection("localhost", port, "demo", "wrong"));
	}

	@Test
	void logsInOverExplicitTls() throws Exception {
		write(remote("secure/s.txt"), "secret");
		// getSClient logs in over explicit TLS on the same port as plain FTP and also lands at
		// "/".
		FTPSClient client = FTPManager.getSClient("localhost", server.getFtpPort(), "demo", "demo");
		assertEquals("/", client.printWorkingDirectory());
		client.changeWorkingDirectory("/secure");
		// This form of downloadFile writes into the given folder under the FTPFile's own name.
		assertTrue(FTPManager.downloadFile(client, local.getPath(), FTPManager.getFtpFile(client, "/secure/s.txt")));
		assertEquals("secret", read(new File(local, "s.txt")));
		client.disconnect();
	}

	@Test
	void browsesTheRemoteTree() throws Exception {
		write(remote("browse/run1/b.txt"), "b");
		write(remote("browse/run1/deep/c.txt"), "cc");
		FTPClient client = client();
		FTPModel root = new FTPModel();
		root.setChildren(FTPManager.getList(client, "/browse", root));
		List<String> paths = new ArrayList<String>();
		for (FTPModel model : FTPManager.getFileList(root)) {
			paths.add(model.getFullPath());
		}
		// The listing order is not fixed, so paths are compared sorted; the next check requires
		// only that a folder comes before its contents.
		assertEquals(List.of("/browse/run1", "/browse/run1/b.txt", "/browse/run1/deep", "/browse/run1/deep/c.txt"),
				paths.stream().sorted().toList());
		assertTrue(paths.indexOf("/browse/run1/deep") < paths.indexOf("/browse/run1/deep/c.txt"));
		// "cc" gives size 2, and a missing path throws IOException instead of returning null.
		assertEquals(2, FTPManager.getFtpFile(client, "/browse/run1/deep/c.txt").getSize());
		assertThrows(IOException.class, () -> FTPManager.getFtpFile(client, "/browse/run1/none.txt"));
		client.changeWorkingDirectory("/browse/run1/deep");
		FTPModel deep = new FTPModel();
		// A null path lists the working directory, yet the child's full path is still absolute,
		// built from the folder changed into above.
		deep.setChildren(FTPManager.getList(client, null, deep));
		assertEquals("/browse/run1/deep/c.txt", deep.getChildren().get(0).getFullPath());
	}

	@Test
	void uploadsFiles() throws Exception {
		File a = new File(local, "a.txt");
		// CRLF line ends make the byte comparison fail if the transfer converts line endings.
		write(a, "first\r\nsecond\r\n");
		remote("up").mkdirs();
		FTPClient client = client();
		// The doubled slash in "//up" still reaches /up, and a folder that does not exist yields
		// ERROR rather than an exception.
		assertEquals(FTPManager.OK, FTPManager.uploadFiles(client, "//up", new File[] { a }));
		assertArrayEquals(Files.readAllBytes(a.toPath()), Files.readAllBytes(remote("up/a.txt").toPath()));
		assertEquals(FTPManager.ERROR, FTPManager.uploadFiles(client, "/none", new File[] { a }));

		File big = new File(local, "big.bin");
		// Two buffers plus 10 bytes force a third, partial read. The monitor total then equals the
		// file length, so uploadFile2 reports bytes.
		Files.write(big.toPath(), new byte[FTPManager.BUFFER_SIZE * 2 + 10]);
		CountingMonitor monitor = new CountingMonitor();
		FTPManager.uploadFile2(client, big, monitor, "/up");
		assertEquals(big.length(), remote("up/big.bin").length());
		assertEquals(big.length(), monitor.work);
		monitor.setCanceled(true);
		// The upload replaces the earlier full copy. With the monitor already cancelled, it
		// returns false after writing one buffer, so exactly BUFFER_SIZE bytes remain.
		assertFalse(FTPManager.uploadFile2(client, big, monitor, "/up/"));
		assertEquals(FTPManager.BUFFER_SIZE, remote("up/big.bin").length());

		String text = "h\u00e9llo w\u00f6rld \u2713";
		FTPManager.uploadFileFromString(client, text, "text.txt", new NullProgressMonitor(), "/up");
		assertArrayEquals(text.getBytes(UTF_8), Files.readAllBytes(remote("up/text.txt").toPath()));
		// The same cancelled monitor makes uploadFileFromString return false.
		assertFalse(FTPManager.uploadFileFromString(client, text, "cancelled.txt", monitor, "/up"));
	}

	@Test
	void uploadsAFolder() throws Exception {
		File tree = new File(local, "tree");
		write(new File(tree, "x.txt"), "x");
		write(new File(tree, "sub/deeper/z.txt"), "z");
		CountingMonitor monitor = new CountingMonitor();
		// Uploading to "/" creates /tree with its nested subfolders. The monitor ends at 2 for the
		// two one-byte files.
		assertTrue(FTPManager.uploadFolder2(client(), tree, monitor, "/"));
		assertEquals("x", read(remote("tree/x.txt")));
		assertEquals("z", read(remote("tree/sub/deeper/z.txt")));
		assertEquals(2, monitor.work);
		assertEquals(3, FTPManager.getItemCount(new File[] { tree, new File(tree, "x.txt") }));
		// A remote folder in place of x.txt makes that file's upload fail, so uploadFolder2
		// returns false.
		remote("tree/x.txt").delete();
		remote("tree/x.txt").mkdir();
		assertFalse(FTPManager.uploadFolder2(client(), tree, monitor, "/"));
	}

	@Test
	void downloadsFiles() throws Exception {
		write(remote("dl/a.txt"), "alpha");
		FTPClient client = client();
		client.changeWorkingDirectory("/dl");
		FTPFile a = FTPManager.getFtpFile(client, "/dl/a.txt");
		assertTrue(FTPManager.downloadFile(client, local.getPath(), a));
		assertEquals("alpha", read(new File(local, "a.txt")));
		FTPFile missing = new FTPFile();
		missing.setName("missing.txt");
		// downloadFileIfExist returns false for a name absent from the working directory and true
		// for one that is present.
		assertFalse(FTPManager.downloadFileIfExist(client, local.getPath(), missing));
		assertTrue(FTPManager.downloadFileIfExist(client, local.getPath(), a));
		FTPFile escaping = new FTPFile();
		escaping.setName("..");
		// A ".." name throws IOException instead of writing outside the local folder, while a
		// plain missing name below only returns false.
		assertThrows(IOException.class, () -> FTPManager.downloadFile(client, local.getPath(), escaping));
		assertFalse(FTPManager.downloadFile(client, local.getPath(), missing));

		// the home prefix comes from what the login and the server's settings stored
		DefaultUserManager users = new DefaultUserManager();
		users.setLogin(login("demo"));
		// downloadFile2 relies on the settings stored by this call, so it must run before the
		// calls below.
		UserManager.fetchDatabaseSettings(users, "localhost", "demo", "FE01CE2A7FBAC8FAFAED7C982A04E229");
		File viaHome = new File(local, "home");
		viaHome.mkdir();
		// The /home/demo prefix maps onto the login's root, so this path reads the file at
		// /dl/a.txt.
		assertTrue(FTPManager.downloadFile2(client, viaHome.getPath(), "/home/demo/dl/a.txt", 0, null));
		assertEquals("alpha", read(new File(viaHome, "a.txt")));
		assertFalse(FTPManager.downloadFile2(client, viaHome.getPath(), "/home/demo/dl/none.txt", 0, null));

		// This form takes a remote path and a full local file path, so the copy can be renamed,
		// here to b.txt.
		assertTrue(FTPManager.downloadFile(client, "/dl/a.txt", new File(local, "b.txt").getPath(),
				new NullProgressMonitor()));
		assertEquals("alpha", read(new File(local, "b.txt")));
		assertFalse(FTPManager.downloadFile(client, "/dl/none.txt", new File(local, "c.txt").getPath(),
				new NullProgressMonitor()));
	}

	@Test
	void downloadsATree() throws Exception {
		write(remote("tree2/a.txt"), "line 1\nline 2\n");
		write(remote("tree2/run1/deep/c.txt"), "c");
		FTPClient client = client();
		FTPModel root = new FTPModel();
		root.setChildren(FTPManager.getList(client, "/tree2", root));
		FTPModel[] files = FTPManager.getFileList(root).toArray(new FTPModel[0]);
		// With base "/tree2", each file is rebuilt relative to it, so run1/deep/c.txt lands under
		// local.
		assertEquals(FTPManager.OK, FTPManager.downloadFiles(client, files, local.getPath(), "/tree2"));
		assertEquals("line 1\nline 2\n", read(new File(local, "a.txt")));
		assertEquals("c", read(new File(local, "run1/deep/c.txt")));
		// Files already present are not overwritten, and FILE_EXISTS is returned both for a single
		// model and for the array.
		assertEquals(FTPManager.FILE_EXISTS, FTPManager.downloadFiles(client, files[0], local.getPath(), "/tree2"));
		assertEquals(FTPManager.FILE_EXISTS, FTPManager.downloadFiles(client, files, local.getPath(), "/tree2"));

		client.changeWorkingDirectory("/");
		FTPFile folder = FTPManager.getFtpFile(client, "/tree2");
		File copy = new File(local, "copy");
		copy.mkdir();
		// downloadFolder places the folder itself, tree2, inside copy.
		FTPManager.downloadFolder(client, copy.getPath(), folder);
		assertEquals("c", read(new File(copy, "tree2/run1/deep/c.txt")));
		CountingMonitor monitor = new CountingMonitor();
		assertTrue(FTPManager.downloadFolder2(client, local.getPath(), folder, monitor));
		assertEquals("line 1\nline 2\n", read(new File(local, "tree2/a.txt")));
		assertEquals(15, monitor.work);
	}

	@Test
	void managesRemoteFolders() throws Exception {
		FTPClient client = client();
		assertEquals(FTPManager.OK, FTPManager.createDirectory(client, "/", "made"));
		assertTrue(remote("made").isDirectory());
		// A missing parent yields ERROR rather than an exception.
		assertEquals(FTPManager.ERROR, FTPManager.createDirectory(client, "/none", "x"));
		client.changeWorkingDirectory("/");
		// Empty segments from "//" and the trailing "/" are skipped. The client is left inside the
		// deepest folder, hence the move back to "/" next.
		assertTrue(FTPManager.createDirectories(client, "nest//a/b/"));
		assertEquals("/nest/a/b", client.printWorkingDirectory());
		client.changeWorkingDirectory("/");
		// createDirectory2 throws IOException when the folder already exists.
		assertThrows(IOException.class, () -> FTPManager.createDirectory2(client, "made"));
		FTPManager.createDirectory2(client, "fresh");
		assertTrue(remote("fresh").isDirectory());

		write(remote("nest/a/file.txt"), "f");
		write(remote("nest/a/b/deeper.txt"), "d");
		// removeDirectory deletes recursively, including files in nested subfolders.
		assertTrue(FTPManager.removeDirectory(client, "/nest"));
		assertFalse(remote("nest").exists());
		write(remote("made/f.txt"), "f");
		assertTrue(FTPManager.deleteFile(client, "/made/f.txt"));
		assertFalse(remote("made/f.txt").exists());
		client.changeWorkingDirectory("/made");
		write(remote("made/keep.txt"), "k");
		// Removing a folder that does not exist returns false and leaves the working directory's
		// files in place.
		assertFalse(FTPManager.removeDirectory(client, "/none"));
		assertTrue(remote("made/keep.txt").exists());
	}
}
