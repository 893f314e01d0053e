/*
 * Loads the messages bundle once, when the class initializes, and serves its strings through one
 * shared instance; an unknown key throws MissingResourceException.
 */
package com.ge.dspmicro.autoenroll.certificate.impl;

import java.util.ResourceBundle;

public class Resources {

	private static final Resources _instance = new Resources();
	private final ResourceBundle bundle = ResourceBundle.getBundle("com.ge.dspmicro.autoenroll.certificate.impl.messages");

	public static Resources getInstance() {
		return _instance;
	}

	public String getString(String key) {
		return bundle.getString(key);
	}
}
