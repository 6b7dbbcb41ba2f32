/*
 * Stand-in for the remote pipeline server, for the tests and the README's runs. FTP and FTPS
 * (explicit TLS on the same port) are served by the real Apache FtpServer with the accounts of
 * stubs/users.properties. The server's two HTTP pages that UserManager reads, the user's home
 * path and the database settings, are replaced here by a small handler on port 80.
 */
package pipelineserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.filesystem.nativefs.NativeFileSystemFactory;
import org.apache.ftpserver.ftplet.FileSystemFactory;
import org.apache.ftpserver.ftplet.FileSystemView;
import org.apache.ftpserver.ftplet.FtpException;
import org.apache.ftpserver.ftplet.User;
import org.apache.ftpserver.ftplet.UserManager;
import org.apache.ftpserver.listener.Listener;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.ssl.SslConfigurationFactory;
import org.apache.ftpserver.usermanager.Md5PasswordEncryptor;
import org.apache.ftpserver.usermanager.PropertiesUserManagerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;

public class PipelineServerStub {
	static final File STUBS = new File("stubs");
	public static final int HTTP_PORT = 80;

	private final File root;
	private final UserManager users;
	private final Properties userFile = new Properties();
	private FtpServer ftpServer;
	private Listener listener;
	private HttpServer httpServer;

	private PipelineServerStub(File root) throws IOException {
		this.root = root.getAbsoluteFile();
		File file = new File(STUBS, "users.properties");
		try (Reader reader = new FileReader(file)) {
			userFile.load(reader);
		}
		PropertiesUserManagerFactory factory = new PropertiesUserManagerFactory();
		factory.setFile(file);
		factory.setPasswordEncryptor(new Md5PasswordEncryptor());
		users = factory.createUserManager();
	}

	/**
	 * Starts FTP on ftpPort (0 takes a free port) serving the users' homes under root, and the
	 * HTTP pages on port 80.
	 */
	public static PipelineServerStub start(File root, int ftpPort) throws Exception {
		PipelineServerStub stub = new PipelineServerStub(root);
		stub.startFtp(ftpPort);
		stub.startHttp();
		return stub;
	}

	public int getFtpPort() {
		return listener.getPort();
	}

	public void stop() {
		httpServer.stop(0);
		ftpServer.stop();
	}

	File home(String userName) throws FtpException {
		User user = users.getUserByName(userName);
		return user == null ? null : new File(root, user.getHomeDirectory());
	}

	private void startFtp(int ftpPort) throws Exception {
		for (String name : users.getAllUserNames()) {
			home(name).mkdirs();
		}
		final NativeFileSystemFactory nativeFileSystem = new NativeFileSystemFactory();
		FtpServerFactory serverFactory = new FtpServerFactory();
		serverFactory.setUserManager(users);
		serverFactory.setFileSystem(new FileSystemFactory() {
			@Override
			public FileSystemView createFileSystemView(User user) throws FtpException {
				BaseUser rooted = new BaseUser(user);
				rooted.setHomeDirectory(home(user.getName()).getPath());
				return nativeFileSystem.createFileSystemView(rooted);
			}
		});
		SslConfigurationFactory ssl = new SslConfigurationFactory();
		ssl.setKeystoreFile(new File(STUBS, "ftpserver.jks"));
		ssl.setKeystorePassword("password");
		ListenerFactory listenerFactory = new ListenerFactory();
		listenerFactory.setServerAddress("localhost");
		listenerFactory.setPort(ftpPort);
		listenerFactory.setSslConfiguration(ssl.createSslConfiguration());
		listenerFactory.setImplicitSsl(false);
		listener = listenerFactory.createListener();
		serverFactory.addListener("default", listener);
		ftpServer = serverFactory.createServer();
		ftpServer.start();
	}

	private void startHttp() throws IOException {
		httpServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), HTTP_PORT), 0);
		httpServer.createContext("/gpro/", new HttpHandler() {
			@Override
			public void handle(HttpExchange exchange) throws IOException {
				String body = "";
				try {
					Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
					String path = exchange.getRequestURI().getPath();
					if (path.equals("/gpro/gpro/getUserHomePath.php")) {
						File home = home(query.getOrDefault("username", ""));
						body = home == null ? "" : home.getAbsolutePath() + "\n";
					} else if (path.equals("/gpro/db_settings/db_connection.php")) {
						String hash = userFile.getProperty("ftpserver.user." + query.get("user") + ".userpassword");
						if (hash != null && hash.equalsIgnoreCase(query.getOrDefault("pass", ""))) {
							body = Files.readString(new File(STUBS, "db_settings.txt").toPath());
						}
					}
				} catch (FtpException e) {
					throw new IOException(e);
				}
				byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
				exchange.sendResponseHeaders(200, bytes.length == 0 ? -1 : bytes.length);
				try (OutputStream out = exchange.getResponseBody()) {
					out.write(bytes);
				}
			}
		});
		httpServer.start();
	}

	private static Map<String, String> query(String rawQuery) {
		Map<String, String> values = new HashMap<String, String>();
		if (rawQuery != null) {
			for (String pair : rawQuery.split("&")) {
				String[] parts = pair.split("=", 2);
				values.put(URLDecoder.decode(parts[0], StandardCharsets.UTF_8),
						parts.length > 1 ? URLDecoder.decode(parts[1], StandardCharsets.UTF_8) : "");
			}
		}
		return values;
	}

	/**
	 * Arguments: the FTP port (2121) and the folder that holds the users' homes (target/ftproot).
	 */
	public static void main(String[] args) throws Exception {
		int ftpPort = args.length > 0 ? Integer.parseInt(args[0]) : 2121;
		File root = new File(args.length > 1 ? args[1] : "target/ftproot");
		PipelineServerStub stub = start(root, ftpPort);
		System.out.println("Server stand-in: FTP/FTPS on localhost:" + stub.getFtpPort() + ", HTTP on localhost:"
				+ HTTP_PORT + ", homes under " + root.getAbsolutePath());
		Thread.currentThread().join();
	}
}
