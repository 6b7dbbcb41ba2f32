/*
 * Tests DefaultUserManager against the server and helpers supplied by ServerTestBase: login with
 * listener notification, refusal of a wrong password or null login, local working folders, remote
 * paths on a chrooted server, tool paths written into Constants, and database settings fetched
 * with a password hash. Each test builds its own manager and reads stored settings back with
 * get(key, null). Constants holds static fields, so the tool-path test reads whatever the latest
 * login wrote there.
 */
package com.calvetro.users;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.calvetro.ServerTestBase;
import com.calvetro.commons.model.UserLoginInfo;
import com.calvetro.commons.model.UserNotifyListener;
import com.calvetro.utils.Constants;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.apache.commons.io.FileUtils;
import org.junit.jupiter.api.Test;

class DefaultUserManagerTest extends ServerTestBase {

	@Test
	void logsInAndTellsListeners() throws Exception {
		DefaultUserManager manager = new DefaultUserManager();
		// Before any login, asking for the login info is expected to throw rather than return
		// null.
		assertThrows(InvalidLoginInfoException.class, manager::getUserLoginInfo);
		// The list is synchronized and the latch is awaited for up to 10 seconds, so the checks
		// also hold if the listener runs on another thread.
		final List<String> events = Collections.synchronizedList(new ArrayList<String>());
		final CountDownLatch changed = new CountDownLatch(1);
		manager.addUserNotiferList(new UserNotifyListener() {
			@Override
			public void userChanging() {
				events.add("changing");
			}

			@Override
			public void userChanged() {
				events.add("changed");
				changed.countDown();
			}
		});
		UserLoginInfo demo = login("demo");
		assertTrue(manager.setLogin(demo));
		assertTrue(changed.await(10, TimeUnit.SECONDS));
		// Order matters: "changing" must be recorded before "changed".
		assertEquals(List.of("changing", "changed"), events);
		assertTrue(manager.isLogin());
		assertEquals(demo, manager.getUserLoginInfo());
		// A successful login stores the connection settings, with the FTP port as text; a server
		// on port 2121 would give "2121".
		assertEquals("demo", manager.get("ssh_user", null));
		assertEquals("localhost", manager.get("ssh_host", null));
		assertEquals(Integer.toString(server.getFtpPort()), manager.get("ftp_port", null));
	}

	@Test
	void refusesWrongPasswordAndEmptyLogin() throws Exception {
		DefaultUserManager manager = new DefaultUserManager();
		// A preset value lets the test show that a failed login leaves stored settings untouched.
		manager.put("ssh_user", "nobody");
		UserLoginInfo demo = login("demo");
		assertFalse(manager.setLogin(new UserLoginInfo("demo", "wrong", null, demo.getHostInfo())));
		assertFalse(manager.isLogin());
		assertEquals("nobody", manager.get("ssh_user", null));
		assertTrue(manager.setLogin(demo));
		// A null login throws, and after it isLogin is false even though the previous login
		// succeeded.
		assertThrows(InvalidLoginInfoException.class, () -> manager.setLogin(null));
		assertFalse(manager.isLogin());
	}

	@Test
	void createsLocalWorkingFolders() throws Exception {
		File gpro = new File(System.getProperty("user.home"), "GPRO");
		// The folder is deleted first, so the isDirectory checks prove that this login created the
		// folders.
		FileUtils.deleteDirectory(gpro);
		DefaultUserManager manager = new DefaultUserManager();
		manager.setLogin(login("demo"));
		// Expected layout is user.home/GPRO/<user>/<host>/PipelineManager; demo on localhost gives
		// .../GPRO/demo/localhost/PipelineManager/logs.
		File module = new File(gpro, "demo/localhost/PipelineManager");
		assertEquals(new File(module, "logs"), manager.getLocalPathManager().getLogFolder());
		for (String folder : new String[] { "logs", "tracks", "reports" }) {
			assertTrue(new File(module, folder).isDirectory(), folder);
		}
	}

	@Test
	void buildsRemotePathsOnTheChrootedServer() throws Exception {
		DefaultUserManager manager = new DefaultUserManager();
		manager.setLogin(login("demo"));
		UserManager.RemotePathManager paths = manager.getHostPathManager();
		String home = new File(serverRoot, "demo").getAbsolutePath();
		assertEquals(home, paths.getUserHomePath());
		assertTrue(manager.getIsChRooted());
		// On a chrooted server the remote folders are relative to the FTP root, so they start at
		// "/".
		assertEquals("/.gpro/PipelineManager/logs/", paths.getRemoteAppLogFolder());
		// The home prefix is stripped: home + "/data/a.txt" becomes "/data/a.txt".
		assertEquals("/data/a.txt", paths.sanitizeFTPFilePath(home + "/data/a.txt"));
		// A root-relative path is placed under $HOME, an empty path gives "$HOME" alone, and a
		// path already under the absolute home is kept unchanged.
		assertEquals("$HOME/data", paths.sanitizeFilePathWithTelda("/data"));
		assertEquals("$HOME", paths.sanitizeFilePathWithTelda(""));
		assertEquals(home + "/data", paths.sanitizeFilePathWithTelda(home + "/data"));
		// A "+" in the user name must reach the folder name unchanged, giving "demo+lab".
		DefaultUserManager lab = new DefaultUserManager();
		lab.setLogin(login("demo+lab"));
		assertEquals(new File(serverRoot, "demo+lab").getAbsolutePath(), lab.getHostPathManager().getUserHomePath());
	}

	@Test
	void setsToolPathsFromTheServerBinFolder() throws Exception {
		DefaultUserManager manager = new DefaultUserManager();
		// With the trailing slash, each expected path is the bin folder followed directly by the
		// tool name.
		manager.put("SERVER_BIN_PATH", "/srv/tools/");
		manager.setLogin(login("demo"));
		assertEquals("/srv/tools/bwa", Constants.PIPELINE_BWA_EXE);
		assertEquals("java -jar /srv/tools/trimmomatic.jar", Constants.PIPELINE_TRIMMOMATIC);
		assertEquals("/srv/tools/hmmemit", Constants.PIPELINE_HMMEMIT_EXE);
		// A second user makes this a fresh login; an empty SERVER_BIN_PATH is expected to fall
		// back to PIPELINE_BASE_PATH and overwrite the static value set above.
		DefaultUserManager other = new DefaultUserManager();
		other.put("SERVER_BIN_PATH", "");
		other.setLogin(login("demo2"));
		assertEquals(Constants.PIPELINE_BASE_PATH + "bwa", Constants.PIPELINE_BWA_EXE);
	}

	@Test
	void fetchesDatabaseSettingsForTheRightHashOnly() throws Exception {
		DefaultUserManager manager = new DefaultUserManager();
		// System.out is captured so the test can check that the password is never printed, and it
		// is restored in finally even if the fetch throws.
		PrintStream console = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		System.setOut(new PrintStream(printed, true));
		try {
			UserManager.fetchDatabaseSettings(manager, "localhost", "demo", "FE01CE2A7FBAC8FAFAED7C982A04E229");
		} finally {
			System.setOut(console);
		}
		// Each line is split at its first colon only, so values may contain colons; every key must
		// be stored with its value.
		for (String line : Files.readAllLines(Path.of("stubs", "db_settings.txt"))) {
			String[] parts = line.split(":", 2);
			assertEquals(parts[1], manager.get(parts[0], null), parts[0]);
		}
		assertFalse(printed.toString().contains(manager.get("DB_PASS", null)));
		manager.put("PBS", "YES");
		manager.put("ssh_home_prefix", "users");
		manager.put("DB_HOST", "elsewhere");
		// With a wrong hash, PBS and ssh_home_prefix are expected to return to "NO" and "home"
		// while DB_HOST keeps the value put before.
		UserManager.fetchDatabaseSettings(manager, "localhost", "demo", "0123");
		assertEquals("NO", manager.get("PBS", null));
		assertEquals("home", manager.get("ssh_home_prefix", null));
		assertEquals("elsewhere", manager.get("DB_HOST", null));
		// The matching hash for the demo+lab account fetches the settings again and replaces
		// DB_HOST.
		UserManager.fetchDatabaseSettings(manager, "localhost", "demo+lab", "3922A63442812C92136F22A102307863");
		assertEquals("localhost", manager.get("DB_HOST", null));
	}
}
