package org.zkoss.zkex.license;

import java.util.prefs.Preferences;

import de.schlichtherle.license.CipherParam;
import de.schlichtherle.license.DefaultLicenseParam;
import de.schlichtherle.license.KeyStoreParam;

/** What a licence is verified with: its subject, the preferences node,
 * the public key store and the cipher password.
 */
public class LicenseParam extends DefaultLicenseParam {
	/**
	 * The subject must equal the one stored in the licence, or TrueLicense refuses it.
	 */
	public LicenseParam(String subject, Preferences preferences,
			KeyStoreParam keyStoreParam, CipherParam cipherParam) {
		super(subject, preferences, keyStoreParam, cipherParam);
	}
}
