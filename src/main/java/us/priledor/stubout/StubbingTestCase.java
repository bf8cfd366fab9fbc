package us.priledor.stubout;

import junit.framework.TestCase;

/**
 * Derive from this class (instead of TestCase) to run each test through
 * {@link Stubber}.
 */
public class StubbingTestCase extends TestCase implements ReloadableTest {

	public void beforeReloading() {
	    // Subclasses can override to set up state
	}

	/**
	 * Runs the test via {@link Stubber#reloadAndRun}.
	 */
  @Override
	public void runBare() throws Throwable {
		// Sends the test through Stubber rather than running it on this instance directly.
		Stubber.reloadAndRun(this);
	}

	/**
	 * Sets the test name and calls the original {@code TestCase.runBare()}.
	 * @param name the new test name
	 */
	public void runBareTest(String name) throws Throwable {
		setName(name);
		// TestCase.runBare runs setUp, the named test and tearDown; calling it here avoids
		// re-entering the override above.
		super.runBare();
	}

}
