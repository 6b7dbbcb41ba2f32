package com.calvetro.users;

import com.calvetro.commons.model.FTPManager;
import com.calvetro.commons.model.ServiceStatus;
import com.calvetro.commons.model.UserLoginInfo;
import com.calvetro.utils.PreferenceManager;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;

import org.apache.commons.net.ftp.FTPClient;

/**
 * The user manager of the client: preferences are kept by the PreferenceManager, and a login is
 * accepted when its FTP server takes the user's credentials.
 */
public class DefaultUserManager extends UserManager {

	@Override
	protected void postLoginHandle() throws IOException {
		savePreferences();
	}

	/**
	 * The FTP server is chrooted when a fresh login stands at "/".
	 */
	@Override
	protected void chechIfRooted() {
		try {
			FTPClient client = FTPManager.getActiveFTPClient(this);
			ischRooted = "/".equals(client.printWorkingDirectory());
			client.disconnect();
		} catch (Exception e) {
			LOGGER.log(Level.WARNING, "chechIfRooted : can not read the FTP login directory", e);
		}
	}

	@Override
	public List<ServiceStatus> getCheckStatus(final UserLoginInfo userLogin) {
		List<ServiceStatus> services = new ArrayList<ServiceStatus>();
		services.add(new ServiceStatus() {
			@Override
			public boolean runCheck() throws Exception {
				FTPManager.testConnection(userLogin.getHostInfo().getServerURL(), userLogin.getHostInfo().getFtpPort(),
						userLogin.getUserName(), userLogin.getPassword());
				return true;
			}
		});
		return services;
	}

	@Override
	public String get(String key, String defaultValue) {
		return PreferenceManager.getInstance().get(key, defaultValue);
	}

	@Override
	public void put(String key, String value) {
		PreferenceManager.getInstance().put(key, value);
	}

	@Override
	public void savePreferences() {
		PreferenceManager.getInstance().savePreferences();
	}
}
