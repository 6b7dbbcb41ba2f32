package com.calvetro.commons.model;

/**
 * One service of the server that must answer before a login is accepted.
 */
public abstract class ServiceStatus {
	/**
	 * @return true when the service answers; false or an exception otherwise
	 */
	public abstract boolean runCheck() throws Exception;
}
