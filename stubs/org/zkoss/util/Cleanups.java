/* Stand-in for ZK's Cleanups: what to run when the host shuts down. */
package org.zkoss.util;

import java.util.ArrayList;
import java.util.List;

public class Cleanups {
	private static final List<Cleanup> _cleanups = new ArrayList<Cleanup>();

	public static synchronized void add(Cleanup cleanup) {
		_cleanups.add(cleanup);
	}

	/** Runs each added Cleanup once; the host calls it at shutdown. */
	public static void cleanup() {
		final List<Cleanup> cleanups;
		synchronized (Cleanups.class) {
			cleanups = new ArrayList<Cleanup>(_cleanups);
			_cleanups.clear();
		}
		for (Cleanup cleanup : cleanups) {
			cleanup.cleanup();
		}
	}

	public interface Cleanup {
		void cleanup();
	}
}
