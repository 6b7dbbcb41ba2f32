/*
 * Holds one account's user name, password, email address and HostInfo, all fixed at construction.
 * equals and hashCode cover all four fields, and the host is compared through HostInfo's own
 * equals, so two logins match only when every one of these values matches.
 */
package com.calvetro.commons.model;

import java.util.Objects;

/**
 * A user's account on a pipeline server.
 */
public class UserLoginInfo {
	private String userName;
	private String password;
	private String emailAddress;
	private HostInfo hostInfo;

	public UserLoginInfo(String userName, String password, String emailAddress, HostInfo hostInfo) {
		this.userName = userName;
		this.password = password;
		this.emailAddress = emailAddress;
		this.hostInfo = hostInfo;
	}

	public String getUserName() {
		return userName;
	}

	public String getPassword() {
		return password;
	}

	public String getEmailAddress() {
		return emailAddress;
	}

	public HostInfo getHostInfo() {
		return hostInfo;
	}

	@Override
	public boolean equals(Object obj) {
		// Subclasses and nulls fail this check, so a login never equals an object of another type.
		if (!(obj instanceof UserLoginInfo)) {
			return false;
		}
		UserLoginInfo other = (UserLoginInfo) obj;
		// Objects.equals treats two nulls as equal, so logins with the same fields left null still
		// compare equal.
		return Objects.equals(userName, other.userName) && Objects.equals(password, other.password)
				&& Objects.equals(emailAddress, other.emailAddress) && Objects.equals(hostInfo, other.hostInfo);
	}

	@Override
	public int hashCode() {
		return Objects.hash(userName, password, emailAddress, hostInfo);
	}
}
