/*
 * Tests FTPHelper against the FTP server started by ServerTestBase. Results are checked against
 * the bytes stored under demo's home on disk. The tests cover single-file transfers both ways,
 * missing and cancelled uploads, UTF-8 text, recursive folder transfers, nested folder creation
 * and FileTransferServiceImpl's Jobs, including the ERROR result when one download is missing.
 */
package com.calvetro.commons.model;

import static com.calvetro.commons.model.FTPManagerTest.read;
import static com.calvetro.commons.model.FTPManagerTest.write;
import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.calvetro.ServerTestBase;
import com.calvetro.commons.FileTransferServiceImpl;
import com.calvetro.users.DefaultUserManager;

import java.io.File;
import java.io.FileNotFoundException;
import java.nio.file.Files;
import java.util.List;
import java.util.Random;

import org.apache.commons.vfs2.FileObject;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.jobs.Job;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class FTPHelperTest extends ServerTestBase {
	@TempDir
	File local;

	/**
	 * An FTPHelper joined as the program joins it: a logged-in user manager in an FTPManager.
	 */
	static FTPHelper helper() throws Exception {
		DefaultUserManager users = new DefaultUserManager();
		// setLogin's result is not checked here; only the transfers that follow show whether the
		// login was accepted.
		users.setLogin(login("demo"));
		FTPManager manager = new FTPManager();
		manager.setUserManager(users);
		FTPHelper helper = new FTPHelper();
		helper.setFTPManager(manager);
		return helper;
	}

	@Test
	void transfersFiles() throws Exception {
		FTPHelper helper = helper();
		File a = new File(local, "a.bin");
		byte[] bytes = new byte[100000];
		// Seed 1 makes the 100000 bytes the same on every run, so a failing comparison can be
		// reproduced.
		new Random(1).nextBytes(bytes);
		Files.write(a.toPath(), bytes);
		assertTrue(helper.uploadFile(a.getPath(), "/helper"));
		// The upload is read straight from the server's folder through remote, so this check does
		// not depend on the download code.
		assertArrayEquals(bytes, Files.readAllBytes(remote("helper/a.bin").toPath()));
		assertTrue(helper.downloadFile("/helper/a.bin", local.getPath() + "/back"));
		assertArrayEquals(bytes, Files.readAllBytes(new File(local, "back/a.bin").toPath()));
		// downloadFile also accepts an IRemoteFile resolved by the manager instead of a path
		// string; this is the third route to the same bytes.
		assertTrue(helper.downloadFile(helper.getFTPManager().resolveRemoteFile("/helper/a.bin"),
				local.getPath() + "/again"));
		assertArrayEquals(bytes, Files.readAllBytes(new File(local, "again/a.bin").toPath()));

		// A missing local file throws FileNotFoundException instead of returning false, and the
		// message ends with the file's name.
		FileNotFoundException missing = assertThrows(FileNotFoundException.class,
				() -> helper.uploadFile(local.getPath() + "/none.txt", "/helper"));
		assertTrue(missing.getMessage().endsWith("none.txt"));
		NullProgressMonitor cancelled = new NullProgressMonitor();
		cancelled.setCanceled(true);
		// A monitor cancelled before the call makes uploadFile return false.
		assertFalse(helper.uploadFile(a.getPath(), "/cancelled", cancelled));
	}

	@Test
	void transfersTextAndFolders() throws Exception {
		FTPHelper helper = helper();
		// Characters outside ASCII show that the string is sent as UTF-8 bytes and not in the
		// platform charset.
		String text = "h\u00e9llo w\u00f6rld \u2713";
		assertTrue(helper.uploadFileFromString(text, "/texts", "t.txt", new NullProgressMonitor()));
		assertArrayEquals(text.getBytes(UTF_8), Files.readAllBytes(remote("texts/t.txt").toPath()));

		File tree = new File(local, "tree");
		write(new File(tree, "x.txt"), "x");
		write(new File(tree, "sub/deeper/z.txt"), "z");
		// uploadFolder is called without a monitor and must still copy the whole nested tree.
		assertTrue(helper.uploadFolder(tree.getPath(), "/up-tree", null));
		assertEquals("z", read(remote("up-tree/sub/deeper/z.txt")));
		// downloadFolder copies the contents of /up-tree straight into down, not into
		// down/up-tree, as the next two checks show.
		assertTrue(helper.downloadFolder("/up-tree", local.getPath() + "/down"));
		assertEquals("x", read(new File(local, "down/x.txt")));
		assertEquals("z", read(new File(local, "down/sub/deeper/z.txt")));

		// Checking both the returned FileObject and the server's folder confirms that all three
		// levels were created.
		FileObject made = (FileObject) helper.createDirectories("/made/a/b").getFileObject();
		assertTrue(made.isFolder());
		assertTrue(remote("made/a/b").isDirectory());
	}

	@Test
	void transfersThroughTheServiceJobs() throws Exception {
		FileTransferServiceImpl service = new FileTransferServiceImpl();
		service.setFTPHelper(helper());
		File a = new File(local, "a.txt");
		File b = new File(local, "b.txt");
		write(a, "a");
		write(b, "b");
		Job upload = service.uploadFiles(new String[] { a.getPath(), b.getPath() }, "/service");
		// join must come before getResult, which is null while the Job still runs.
		upload.join();
		assertEquals(IStatus.OK, upload.getResult().getSeverity());
		assertEquals("a", read(remote("service/a.txt")));
		assertEquals("b", read(remote("service/b.txt")));

		// The Job stops at the missing second path and returns ERROR naming it, but the first file
		// is already written, as the last check shows.
		Job download = service.downloadFiles(List.of("/service/a.txt", "/service/none.txt"), local.getPath() + "/down");
		download.join();
		assertEquals(IStatus.ERROR, download.getResult().getSeverity());
		assertTrue(download.getResult().getMessage().contains("/service/none.txt"));
		assertEquals("a", read(new File(local, "down/a.txt")));
	}
}
