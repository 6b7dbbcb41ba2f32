package com.calvetro;

import com.calvetro.commons.model.FTPManager;
import com.calvetro.commons.model.HostInfo;
import com.calvetro.commons.model.UserLoginInfo;

import java.io.File;
import java.io.IOException;

import org.apache.commons.net.ftp.FTPClient;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.io.TempDir;

import pipelineserver.PipelineServerStub;

/**
 * Runs the server stand-in for a test class: FTP on a free port with the homes in a temporary
 * folder, the HTTP pages on port 80.
 */
public abstract class ServerTestBase {
	@TempDir
	protected static File serverRoot;
	protected static PipelineServerStub server;

	@BeforeAll
	static void startServer() throws Exception {
		server = PipelineServerStub.start(serverRoot, 0);
	}

	@AfterAll
	static void stopServer() {
		server.stop();
	}

	/**
	 * A client logged in to the stand-in as demo, standing at "/".
	 */
	protected static FTPClient client() throws IOException {
		return FTPManager.getClient("localhost", server.getFtpPort(), "demo", "demo");
	}

	/**
	 * Where the stand-in keeps a path of demo's home.
	 */
	protected static File remote(String path) {
		return new File(serverRoot, "demo/" + path);
	}

	/**
	 * The login of a demo account, whose password is its name.
	 */
	protected static UserLoginInfo login(String user) {
		return new UserLoginInfo(user, user, user + "@example.org",
				new HostInfo("stand-in", "localhost", 22, server.getFtpPort(), "ftp"));
	}
}
