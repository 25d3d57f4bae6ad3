/*
 * Holds the product version string that license version prefixes are matched against.
 */
package org.zkoss.zkex;

public class Version {
	public static final String UID = "8.0.5";
}
