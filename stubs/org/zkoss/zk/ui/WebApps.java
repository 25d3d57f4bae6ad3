/* Stand-in for ZK's WebApps: tells the edition from the edition classes on the classpath. */
package org.zkoss.zk.ui;

public class WebApps {
	/** Returns "EE", "PE" or "CE". */
	public static String getEdition() {
		return isPresent("org.zkoss.zkmax.Version") ? "EE"
			: isPresent("org.zkoss.zkex.Version") ? "PE" : "CE";
	}

	private static boolean isPresent(String className) {
		try {
			Class.forName(className);
			return true;
		} catch (ClassNotFoundException ex) {
			return false;
		}
	}
}
