package com.calvetro.commons.model;

import com.calvetro.users.UserManager;

/**
 * Told by the UserManager it is added to when the logged-in user changes.
 */
public abstract class UserNotifyListener {
	protected UserManager userManager;

	public void setUserManager(UserManager userManager) {
		this.userManager = userManager;
	}

	/**
	 * Called before the login changes, on the caller's thread.
	 */
	public abstract void userChanging();

	/**
	 * Called after the login changed, on a background thread.
	 */
	public abstract void userChanged();
}
