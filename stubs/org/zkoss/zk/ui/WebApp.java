/* Stand-in for ZK's WebApp (the host's web application): holds its attributes. */
package org.zkoss.zk.ui;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class WebApp {
	private final Map<String, Object> _attrs = new ConcurrentHashMap<String, Object>();

	public Object setAttribute(String name, Object value) {
		return _attrs.put(name, value);
	}

	public Object getAttribute(String name) {
		return _attrs.get(name);
	}
}
