package com.calvetro.commons.model;

import java.util.ArrayList;

/**
 * One entry of a remote tree read by FTPManager.getList. path is the folder listed, type is 0 for
 * a file and 1 for a folder.
 */
public class FTPModel {
	private String name;
	private String path;
	private FTPModel parent;
	private int type;
	private ArrayList<FTPModel> children = new ArrayList<FTPModel>();

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setPath(String path) {
		this.path = path;
	}

	public void setParent(FTPModel parent) {
		this.parent = parent;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public ArrayList<FTPModel> getChildren() {
		return children;
	}

	public void setChildren(ArrayList<FTPModel> children) {
		this.children = children;
	}

	/**
	 * Path and name joined by exactly one slash, e.g. "/" and "a.txt" give "/a.txt".
	 */
	public String getFullPath() {
		if (path.endsWith("/")) {
			return path + name;
		}
		return path + "/" + name;
	}

	@Override
	public String toString() {
		return getFullPath();
	}
}
