/* Stand-in for ZK's Dates: the current time. */
package org.zkoss.util;

import java.util.Date;

public class Dates {
	public static Date now() {
		return new Date();
	}
}
