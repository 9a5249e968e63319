package com.igexin.sdk;

/**
 * Stand-in for the Getui push SDK's Tag, written from this app's calls: a named tag for setTag.
 */
public class Tag {
	private String name;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}
}
