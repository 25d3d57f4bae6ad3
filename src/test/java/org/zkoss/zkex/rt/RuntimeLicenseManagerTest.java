/*
 * Tests the runtime licence check on temporary folders and reads what it logs by capturing
 * standard error. Each test swaps System.err for a buffer before it runs and restores it
 * afterwards, so assertions search only that test's output. The tests cover install on folders and
 * files, Runtime.init on an empty folder and on a nonexistent path, and the warning chosen by the
 * evaluation LicenseParam.
 */
package org.zkoss.zkex.rt;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.zkoss.util.Cleanups;
import org.zkoss.zk.ui.WebApp;

public class RuntimeLicenseManagerTest {
	private static final String NOTICE = "org.zkoss.zk.ui.notice";

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	/**
	 * Autoflush on the PrintStream makes each logged line reach this buffer as soon as it is
	 * printed.
	 */
	private final ByteArrayOutputStream err = new ByteArrayOutputStream();
	private PrintStream oldErr;

	@Before
	public void captureErr() {
		oldErr = System.err;
		System.setErr(new PrintStream(err, true));
	}

	@After
	public void restoreErr() {
		System.setErr(oldErr);
	}

	private String logged() {
		return err.toString();
	}

	@Test
	public void installRefusesWhatIsNoLicense() throws Exception {
		final RuntimeLicenseManager manager = RuntimeLicenseManager.getInstance(Runtime.LICENSE_PARAM);
		// An empty folder still counts as installed (true), but it logs that no licence file was
		// found.
		assertTrue(manager.install(tmp.newFolder().getPath()));
		assertTrue(logged().contains("WARNING: No license file found."));

		final File dir = tmp.newFolder();
		final File a = new File(dir, "a.lic"), b = new File(dir, "b.lic");
		Files.write(a.toPath(), "not a licence".getBytes());
		Files.write(b.toPath(), new byte[64]);
		// Clearing the buffer keeps the first warning from making the later assertFalse fail.
		err.reset();
		// Neither file is a valid licence, so each one is logged with its path and no maximum is
		// recorded.
		assertTrue(manager.install(dir.getPath()));
		assertTrue(logged().contains("WARNING: The license file is unknown."));
		assertTrue(logged().contains("License file: " + a.getPath()));
		assertTrue(logged().contains("License file: " + b.getPath()));
		assertFalse(logged().contains("No license file found"));
		assertNull(manager.getMaximum());
		assertTrue(manager.getAllMaximums().isEmpty());

		// A file path rather than a folder makes install return false.
		assertFalse(manager.install(a.getPath()));
	}

	@Test
	public void startOnEmptyFolderMarksEvaluationAndSchedules() throws Exception {
		final WebApp wapp = new WebApp();
		final RuntimeLicenseManager manager = Runtime.init(wapp, tmp.newFolder().getPath());
		assertEquals(" Evaluation Only", wapp.getAttribute(NOTICE));
		assertTrue(logged().contains(Runtime.WARNING_EVALUATION.replace("{0}", "PE")));
		assertFalse(logged().contains(Runtime.GENERAL_WARNING_EVALUATION));
		// 60 * 60 * 1000 ms is one hour between checks.
		assertEquals(60 * 60 * 1000, manager.getDelay());
		assertTrue(manager.isScheduled());
		// Shutdown cleanup must stop the scheduler that init started.
		Cleanups.cleanup();
		assertFalse(manager.isScheduled());
	}

	@Test
	public void startOnMissingPathMarksEvaluationWithoutScheduler() throws Exception {
		final WebApp wapp = new WebApp();
		// A nonexistent path makes install fail, so init logs the no-folder warning and never
		// schedules.
		final RuntimeLicenseManager manager = Runtime.init(wapp, tmp.getRoot() + "/missing");
		assertEquals(" Evaluation Only", wapp.getAttribute(NOTICE));
		assertTrue(logged().contains("WARNING: No license folder found."));
		assertFalse(manager.isScheduled());
	}

	@Test
	public void evaluationParamLogsGeneralWarning() throws Exception {
		// The "ZK Evaluation" subject switches the log to the general evaluation warning.
		final RuntimeLicenseManager manager = RuntimeLicenseManager.getInstance(new Runtime.EvalLicenseParam());
		manager.install(tmp.newFolder().getPath());
		manager.startScheduler();
		manager.stopScheduler();
		assertTrue(logged().contains(Runtime.GENERAL_WARNING_EVALUATION));
		assertFalse(logged().contains("No valid license found for ZK"));
	}
}
