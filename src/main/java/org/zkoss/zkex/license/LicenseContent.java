package org.zkoss.zkex.license;

/** The content of an installed licence. */
public class LicenseContent {
	private final de.schlichtherle.license.LicenseContent _content;

	/* package */ LicenseContent(de.schlichtherle.license.LicenseContent content) {
		_content = content;
	}

	/** Returns the licence's extra values (a Map). */
	public Object getExtra() {
		// The keys into this map are Runtime's constants, such as expiryDate.
		return _content.getExtra();
	}
}
