package org.zkoss.zkex.license;

import java.io.File;

/** Reads, decrypts and verifies licence key files through TrueLicense,
 * with the key store and cipher that the given LicenseParam names.
 */
public class LicenseManager {
	private final LicenseParam _param;
	private final de.schlichtherle.license.LicenseManager _manager;

	public LicenseManager(LicenseParam param) {
		_param = param;
		// The same param is kept for getLicenseParam and handed to TrueLicense, which takes
		// subject, key store and cipher from it.
		_manager = new de.schlichtherle.license.LicenseManager(param);
	}

	public LicenseParam getLicenseParam() {
		return _param;
	}

	/** Installs the given licence key file and returns its content.
	 * @exception Exception if the file is not a valid licence
	 */
	public LicenseContent install(File file) throws Exception {
		// Any failure to decrypt or verify comes from TrueLicense's install and passes up
		// unchanged.
		return new LicenseContent(_manager.install(file));
	}
}
