/*
 * Loads license files from a directory, keeps those that pass the checks in a list guarded by
 * _lock, and rechecks them on a timer. install records the directory and runs install0, which
 * filters each file and stores a fingerprint of the directory. startScheduler creates a Timer and
 * runs check, which reloads when the fingerprint changes or the longest-lived license has expired,
 * then reschedules itself after getDelay. install must run before startScheduler or any query
 * method, because _contents and _dirName are set only there.
 */
package org.zkoss.zkex.rt;

import java.io.File;
import java.io.FileNotFoundException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimerTask;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.zkoss.util.Cleanups;
import org.zkoss.util.Dates;
import org.zkoss.zk.ui.WebApp;
import org.zkoss.zkex.Version;
import org.zkoss.zkex.license.LicenseContent;
import org.zkoss.zkex.license.LicenseManager;
import org.zkoss.zkex.license.LicenseParam;
import org.zkoss.zkex.util.ObfuscatedString;

/* package */final class RuntimeLicenseManager extends LicenseManager {
	private final Object _lock = new Object();
	/**
	 * Non-null only between startScheduler and stopScheduler; check reschedules itself only while
	 * it is set.
	 */
	private volatile java.util.Timer _timer;
	private volatile WebApp _wapp;
	/**
	 * Accepted licenses; install0 replaces the list on every reload.
	 */
	private List<LicenseContent> _contents;
	private volatile String _dirName;
	/**
	 * Directory fingerprint: the sum over all files of lastModified plus length, times the file
	 * count. Two files with (1000, 50) and (2000, 30) give (1050 + 2030) * 2 = 6160.
	 */
	private volatile long _latest;

	private static SimpleDateFormat _dateFormat = new SimpleDateFormat(
			"MMMM dd, yyyy", Locale.US);
	/**
	 * One hour in milliseconds, the unit for check periods and the delay used when no license is
	 * held.
	 */
	private static int HOUR = 1000 * 60 * 60;

	private RuntimeLicenseManager(LicenseParam param){
		super(param);
	}
	/**
	 * A path that is not a directory returns false and leaves all state unchanged.
	 */
	public boolean install(String licenseLocation){
		File f = new File(licenseLocation);
		if (f.isDirectory()) {
			final File[] files = f.listFiles();
			_dirName = licenseLocation;
			install0(files);
			return true;
		}
		return false;
	}

	/**
	 * Info text goes to the "global" logger, or to standard output when info logging is off.
	 */
	private void info(String message) {
		String msg = "\n" + message + "\n";
		final Logger logger = LoggerFactory.getLogger("global");
		if (logger.isInfoEnabled()) {
			logger.info(msg);
		} else {
			System.out.println(msg);
		}
	}

	/**
	 * Errors go to the "global" logger, or to standard error when error logging is off.
	 */
	void log(String message) {
		String msg = "\n" + message + "\n";
		final Logger logger = LoggerFactory.getLogger("global");
		if (logger.isErrorEnabled()) {
			logger.error(msg);
		} else {
			System.err.println(msg);
		}
	}

	/**
	 * Evaluation licenses are kept if unexpired. Any other license also needs a verification
	 * number not yet accepted in this pass, a matching package and a matching version, and each
	 * rejection logs the license's own warning text plus the file path.
	 */
	private void install0(File[] files) {
		synchronized (_lock) {
			_contents = new ArrayList<LicenseContent>(files.length);
			final String thisPkg = getPackage();
			// Verification numbers accepted so far in this pass, so a second file carrying the
			// same number is rejected.
			final Map wsnums = new HashMap();

			_latest = 0;
			for (int j = 0; j < files.length; ++j) {
				final File file = files[j];
				// Rejected files still count, so the fingerprint matches the one checkLatest
				// computes.
				_latest += file.lastModified() + file.length();
				try {
					LicenseContent content = install(file);
					if (content == null) {
						continue;
					}
					final Map extra = (Map) content.getExtra();

					//For evaluate license, don't check anything else!
					if (!extra.containsKey(Runtime.EVALUATION_VERSION)) {
						final String wsnum = (String) extra
								.get(Runtime.VERIFICATION_NUMBER);
						if (wsnum == null || wsnums.containsKey(wsnum)) {
							log(extra.get(Runtime.WARNING_NUMBER)
									+ file.getPath());
							continue; //duplicated or wrong cert
						}

						if (!isValidPackage(thisPkg,
								(String) extra.get(Runtime.PACKAGE))) {
							log(extra.get(Runtime.WARNING_PACKAGE)
									+ file.getPath());
							continue; //mismatched package
						}

						final String vers = (String) extra
								.get(Runtime.VERSION);
						// Prefix match: a license version "8.0" accepts "8.0.5", "8.1" does not,
						// and a missing version accepts any.
						if (vers != null && !Version.UID.startsWith(vers)) {
							log(extra.get(Runtime.WARNING_VERSION)
									+ file.getPath());
							continue; //mismatched version
						}

						if (Dates.now().after(getExpiryDate(content))) {
							log(extra.get(Runtime.WARNING_EXPIRY)
									+ file.getPath());
							continue; //expired
						}

						// The number is recorded only after every check passes, so a rejected file
						// does not block a later valid one.
						wsnums.put(wsnum, Boolean.TRUE);
					} else {
						if (Dates.now().after(getExpiryDate(content))) {							
							continue; //expired
						}
					}
					_contents.add(content);
				} catch (Exception ex) {
					// Any failure while reading or checking a file logs a fixed message with its
					// path and moves on to the next file.
					log(new ObfuscatedString(new long[]{4307748939090133289L,3763454470649753422L,-6872730590590579063L,-4639536792232415440L,-5784189857893158816L,7307901420180268778L,-627643376646394353L,-7420280774293424959L,2656306477204072694L,-2499488659900337288L,-8059070027533673028L,7471492367409620715L,822853263747496262L,-2451111032939294087L,5181597043837345221L,-5675751368559367806L,5049843703446154799L,9141315134085574909L,-6165825001738499911L,-8027923838117731411L,-6842157638029734249L}).toString() + files[j].getPath());
				}
			}
			_latest *= files.length;
			if (_contents.isEmpty()) {
				// The fixed message is logged only when the fingerprint is zero, as with an empty
				// directory.
				if (_latest == 0) {
					log(new ObfuscatedString(new long[]{-6899918244677316866L,2946753050424552565L,-1166500401249160465L,-6361152391287683152L,-1012658505712928448L,2102941868302252760L,3901913952577343105L,1861727708660677834L,-3196033244540681827L,-1179475304557705732L,-8292713655681148352L,1846152504906808191L,-5915587415450046371L,7423933818392029259L,-8624164244204572166L,-1535967842794712539L,8072868225759836711L,-3862751912709119543L}).toString());
				}
			} else {
				printInfo();
			}
		}
	}

	/**
	 * Uses the smallest CHECK_PERIOD in hours among the held licenses; a missing or non-Integer
	 * period counts as 1. Periods 24 and 6 give 6 * HOUR = 21,600,000 ms.
	 */
	public long getDelay() {
		synchronized (_lock) {
			if (_contents.isEmpty())
				return HOUR;

			int delay = 0;
			for (int i = 0; i < _contents.size(); ++i) {
				int n;
				try {
					n = ((Integer) ((Map) _contents.get(i).getExtra())
							.get(Runtime.CHECK_PERIOD)).intValue();
				} catch (Exception ex) {
					n = 1;
				}

				if (delay == 0) {
					delay = n;
				} else if (delay > n) {
					delay = n;
				}
			}

			return delay * HOUR;
		}
	}

	/**
	 * The timer is created once under the lock, with a cleanup registered to cancel it; check then
	 * runs the first pass and schedules the next.
	 */
	public void startScheduler() {
		if (_timer != null) {
			return; //scheduled already
		}
		synchronized (_lock) {
			if (_timer == null) {
				_timer = new java.util.Timer();
				Cleanups.add(new Cleanups.Cleanup() {
					public void cleanup() {
						stopScheduler();
					}
				});
			}
		}
		check();
	}

	public boolean isScheduled() {
		return _timer != null;
	}

	public void stopScheduler() {
		synchronized (_lock) {
			if (_timer != null) {
				_timer.cancel();
				_timer = null;
			}
		}
	}

	/**
	 * Returns the license with the latest expiry, or null when none is held; on ties the first in
	 * the list wins.
	 */
	LicenseContent getMaximum() {
		LicenseContent max = null;
		synchronized (_lock) {
			for (int i = 0; i < _contents.size(); ++i) {
				LicenseContent cur = _contents.get(i);
				if (max == null || getExpiryDate(max).before(getExpiryDate(cur))) {
					max = cur;
				}
			}
		}
		return max;
	}

	/**
	 * Keeps the latest-expiring license per PRODUCT_NAME; licenses without extra data are skipped.
	 */
	public Map<String,LicenseContent> getAllMaximums() {
		synchronized (_lock) {
			if (_contents.isEmpty()) {
				return Collections.EMPTY_MAP;
			}

			final Map m = new HashMap(5);
			for (int i = 0; i < _contents.size(); ++i) {
				final LicenseContent cur = _contents.get(i);
				final Map ex = (Map) cur.getExtra();
				if (ex != null) {
					final String pd = (String) ex.get(Runtime.PRODUCT_NAME);
					final LicenseContent lc = (LicenseContent) m.get(pd);
					if (lc == null || getExpiryDate(lc).before(getExpiryDate(cur))) {
						m.put(pd, cur);
					}
				}
			}
			return m;
		}
	}

	private Date getNotBefore(LicenseContent lic) {
		try {
			return _dateFormat.parse((String) ((Map) lic.getExtra())
					.get(Runtime.ISSUE_DATE));
		} catch (ParseException ex) {
			return null;
		}
	}

	private Date getExpiryDate(LicenseContent lic) {
		try {
			final String expiryDate = (String) ((Map) lic.getExtra())
					.get(Runtime.EXPIRY_DATE);
			if (expiryDate == null)
				return new Date(Long.MAX_VALUE);
			return _dateFormat.parse(expiryDate);
		} catch (ParseException ex) {
			return null;
		}
	}

	/** Returns the latest license.
	 */
	private LicenseContent checkLatest() throws FileNotFoundException {
		final File[] files = new File(_dirName).listFiles();
		// A missing or unreadable directory yields null, which check treats as having no license.
		if (files == null) {
			return null;
		}

		long modified = 0;
		for (int j = 0; j < files.length; ++j) {
			final File file = files[j];
			modified += file.lastModified() + file.length();
		}
		modified *= files.length;

		final LicenseContent max = getMaximum();
		// Reloads when files changed, or when the best license has expired, so that install0 drops
		// it.
		if (_latest != modified
				|| (max != null && Dates.now().after(getExpiryDate(max)))) {
			install0(files);
			return getMaximum();
		}
		return max;
	}

	private void printInfo() {
		synchronized (_lock) {
			for (int j = 0; j < _contents.size(); ++j) {
				final Map ex = (Map) _contents.get(j).getExtra();
				info((String) ex.get(Runtime.INFORMATION));
			}
		}
	}

	/** Returns whether the given pkg is matched.
	 * <p>Rules: EP matches every package; PP matches every package but EP;
	 * any other package must match exactly.
	 */
	private boolean isValidPackage(String lic, String want) {
		// A license without a package never matches; for example this package "SP" accepts a
		// license for "PP", but "EP" does not.
		if (want == null) {
			return false;
		} else if (lic.equals(want)
				|| want.equals("EP")
				|| (want.equals("PP") && !lic.equals("EP"))) {
			return true;
		} else {
			return false;
		}
	}

	/** Returns the package of this ZK. */
	private String getPackage() {
		// "CE" maps to "SP"; any other edition has its last character replaced by "P", so "EE"
		// becomes "EP".
		final String edition = getEdition();
		return "CE".equals(edition) ? "SP" : edition.substring(0,
				edition.length() - 1) + "P";
	}
	
	private String getEdition() {
		return org.zkoss.zk.ui.WebApps
		        .getEdition();
	}
	
	private void check() {
		try {
			final LicenseContent currentLicense = checkLatest();
			if (_timer != null) {
				// Scheduling comes before the null test, so the periodic checks continue even when
				// no license is found.
				_timer.schedule(new TimerTask() {
					public void run() {
						check();
					}
				}, getDelay());
			}
			if (currentLicense == null) {
				throw new FileNotFoundException("Not a valid license found!");
			}
		} catch (FileNotFoundException ex) {
			if (getLicenseParam() instanceof Runtime.EvalLicenseParam){
				log(Runtime.GENERAL_WARNING_EVALUATION);
			}else{
				final String ed = getEdition();
				// The braces are escaped because replaceAll takes a regular expression.
				log(Runtime.WARNING_EVALUATION.replaceAll("\\{0\\}", ed));
			}
			
		
			// Without a web app set, the result is only logged.
			if(_wapp != null)
				_wapp.setAttribute("org.zkoss.zk.ui.notice", " Evaluation Only");				
		} 
	}
	
	/**
	 * Return a new instance of LicenseManager by given LicenseParam instance.
	 */
	public static RuntimeLicenseManager getInstance(LicenseParam param){
		// Each call builds a new manager; no instance is shared.
		return new RuntimeLicenseManager(param);
	}

	public void setWapp(WebApp wapp) {
		this._wapp = wapp;
	}
}
