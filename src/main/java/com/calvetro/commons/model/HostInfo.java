package com.calvetro.commons.model;

import java.util.Objects;

/**
 * The remote pipeline server: serverURL is the host name used for FTP and for the server's HTTP
 * pages, serverName the name shown to the user.
 */
public class HostInfo {
	private String serverName;
	private String serverURL;
	private int sshPort;
	private int ftpPort;
	private String scheme;

	public HostInfo(String serverName, String serverURL, int sshPort, int ftpPort, String scheme) {
		this.serverName = serverName;
		this.serverURL = serverURL;
		this.sshPort = sshPort;
		this.ftpPort = ftpPort;
		this.scheme = scheme;
	}

	public String getServerName() {
		return serverName;
	}

	public String getServerURL() {
		return serverURL;
	}

	public int getSshPort() {
		return sshPort;
	}

	public int getFtpPort() {
		return ftpPort;
	}

	public String getScheme() {
		return scheme;
	}

	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof HostInfo)) {
			return false;
		}
		HostInfo other = (HostInfo) obj;
		return Objects.equals(serverName, other.serverName) && Objects.equals(serverURL, other.serverURL)
				&& sshPort == other.sshPort && ftpPort == other.ftpPort && Objects.equals(scheme, other.scheme);
	}

	@Override
	public int hashCode() {
		return Objects.hash(serverName, serverURL, sshPort, ftpPort, scheme);
	}
}
