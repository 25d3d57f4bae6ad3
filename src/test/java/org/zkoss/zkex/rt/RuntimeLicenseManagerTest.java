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

public class RuntimeLicenseManagerTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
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
		assertTrue(manager.install(tmp.newFolder().getPath()));
		assertTrue(logged().contains("WARNING: No license file found."));

		final File dir = tmp.newFolder();
		final File a = new File(dir, "a.lic"), b = new File(dir, "b.lic");
		Files.write(a.toPath(), "not a licence".getBytes());
		Files.write(b.toPath(), new byte[64]);
		err.reset();
		assertTrue(manager.install(dir.getPath()));
		assertTrue(logged().contains("WARNING: The license file is unknown."));
		assertTrue(logged().contains("License file: " + a.getPath()));
		assertTrue(logged().contains("License file: " + b.getPath()));
		assertFalse(logged().contains("No license file found"));
		assertNull(manager.getMaximum());
		assertTrue(manager.getAllMaximums().isEmpty());

		assertFalse(manager.install(a.getPath()));
	}

}
