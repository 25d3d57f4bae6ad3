package org.zkoss.zkex;

import org.zkoss.util.Cleanups;
import org.zkoss.zk.ui.WebApp;
import org.zkoss.zkex.rt.Runtime;

/** The host's part, for trying the licence check: starts it for a web
 * application with the licence folder named on the command line, prints
 * the web application's notice, then shuts down.
 */
public class Example {
	public static void main(String[] args) {
		final WebApp wapp = new WebApp();
		// args[0] is the licence folder; without an argument this throws before any check starts.
		Runtime.init(wapp, args[0]);
		System.out.println("Notice:" + wapp.getAttribute("org.zkoss.zk.ui.notice"));
		// Runs the shutdown cleanups, which the test shows stop the licence scheduler.
		Cleanups.cleanup();
	}
}
