package org.zkoss.zkex.rt;

import java.util.prefs.Preferences;

import de.schlichtherle.license.CipherParam;
import de.schlichtherle.license.DefaultCipherParam;
import de.schlichtherle.license.DefaultKeyStoreParam;
import de.schlichtherle.license.KeyStoreParam;

import org.zkoss.zk.ui.WebApp;
import org.zkoss.zkex.license.LicenseParam;

/** The runtime licence check: the keys into a licence's extra values,
 * the warnings, the product's LicenseParam, and the start.
 */
public class Runtime {
	public static final String EVALUATION_VERSION = "evaluationVersion";
	public static final String VERIFICATION_NUMBER = "verificationNumber";
	public static final String PACKAGE = "package";
	public static final String VERSION = "version";
	public static final String CHECK_PERIOD = "checkPeriod";
	public static final String PRODUCT_NAME = "productName";
	public static final String ISSUE_DATE = "issueDate";
	public static final String EXPIRY_DATE = "expiryDate";
	public static final String INFORMATION = "information";
	public static final String WARNING_NUMBER = "warningNumber";
	public static final String WARNING_PACKAGE = "warningPackage";
	public static final String WARNING_VERSION = "warningVersion";
	public static final String WARNING_EXPIRY = "warningExpiry";

	private static final String HEADING = "*** Potix Corporation License Information ***\n";
	private static final String CONTACT = " Please contact info@zkoss.org to obtain a valid license.";
	public static final String GENERAL_WARNING_EVALUATION = HEADING
		+ "WARNING: No valid evaluation license found. This copy is for evaluation only." + CONTACT;
	/** {0} stands for the edition. */
	public static final String WARNING_EVALUATION = HEADING
		+ "WARNING: No valid license found for ZK {0}. This copy is for evaluation only." + CONTACT;
	/**
	 * The folder path is appended after this label, so it always ends the message.
	 */
	private static final String WARNING_NO_FOLDER = HEADING
		+ "WARNING: No license folder found." + CONTACT + "\nLicense folder: ";

	/** The product's public key store, a resource of the jar. It belongs to
	 * the product's maker and is not in this project, so every licence is refused.
	 */
	private static final String KEY_STORE_RESOURCE = "/metainfo/zkex/license/zkex-public.keystore";
	/**
	 * Loaded from the classpath relative to Runtime. Alias and store password must match the
	 * store, or no public key is read. The null key password means only the public key is used, so
	 * licences can be verified here but not made.
	 */
	private static final KeyStoreParam KEY_STORE = new DefaultKeyStoreParam(
			Runtime.class, KEY_STORE_RESOURCE, "zkex", "zkex8store", null);
	/**
	 * Must be the password the key files were encrypted with, or every file fails to decrypt.
	 */
	private static final CipherParam CIPHER = new DefaultCipherParam("zkex8cipher");
	/**
	 * Both params share this user node for the licences TrueLicense keeps.
	 */
	private static final Preferences PREFERENCES = Preferences.userNodeForPackage(Runtime.class);
	/**
	 * Package-private so the test can reach it. The subject "ZK" differs from the evaluation
	 * subject, so a licence fits only one of the two params.
	 */
	static final LicenseParam LICENSE_PARAM = new LicenseParam("ZK", PREFERENCES, KEY_STORE, CIPHER);

	/** The LicenseParam of evaluation licences. */
	public static class EvalLicenseParam extends LicenseParam {
		public EvalLicenseParam() {
			// Store, cipher and preferences are shared; only the subject differs, and the test
			// shows this gives the general warning instead.
			super("ZK Evaluation", PREFERENCES, KEY_STORE, CIPHER);
		}
	}

	/** Starts the licence check of a web application with the licence files
	 * in the given folder. The host calls it when the web application starts.
	 */
	public static RuntimeLicenseManager init(WebApp wapp, String licenseFolder) {
		final RuntimeLicenseManager manager = RuntimeLicenseManager.getInstance(LICENSE_PARAM);
		manager.setWapp(wapp);
		// The test shows install returns false for a missing path or a plain file, but true for an
		// empty folder or one with unknown files.
		if (manager.install(licenseFolder)) {
			manager.startScheduler();
		} else {
			manager.log(WARNING_NO_FOLDER + licenseFolder);
			// The leading space is part of the notice; the test compares it exactly.
			wapp.setAttribute("org.zkoss.zk.ui.notice", " Evaluation Only");
		}
		return manager;
	}
}
