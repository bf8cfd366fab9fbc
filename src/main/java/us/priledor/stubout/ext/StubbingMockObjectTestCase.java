package us.priledor.stubout.ext;

import org.jmock.MockObjectTestCase;

import us.priledor.stubout.ReloadableTest;
import us.priledor.stubout.Stubber;

/**
 * Like {@link us.priledor.stubout.StubbingTestCase}, but derived from
 * jMock's test case.
 *
 * @see org.jmock.MockObjectTestCase
 * @see us.priledor.stubout.StubbingTestCase
 */
public class StubbingMockObjectTestCase extends MockObjectTestCase
		                                    implements ReloadableTest {

	/**
	 * This hook method does nothing, but it can be overridden by subclasses.
	 */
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
	 * Sets the test name and calls the original {@code runBare()}.
	 * @param name the new test name
	 */
	public void runBareTest(String name) throws Throwable {
		// TestCase looks up the test method by name, so the name must be set before running.
		setName(name);
		// Calls jMock's runBare, avoiding the override above that would loop back through Stubber.
		super.runBare();
	}

}
