package org.zkoss.zkex.util;

/** A string kept obfuscated in the class file; decoded by TrueLicense. */
public final class ObfuscatedString {
	private final de.schlichtherle.util.ObfuscatedString _obfuscated;

	public ObfuscatedString(long[] obfuscated) {
		_obfuscated = new de.schlichtherle.util.ObfuscatedString(obfuscated);
	}

	public String toString() {
		return _obfuscated.toString();
	}
}
