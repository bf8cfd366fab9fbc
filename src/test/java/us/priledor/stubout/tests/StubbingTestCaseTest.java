/*
 * Under StubbingTestCase, replacing Greeter with FakeGreeter also swaps the nested Greeter.Name,
 * and the thread's context loader is the one that loaded this test class.
 */
package us.priledor.stubout.tests;

import us.priledor.stubout.Stubber;
import us.priledor.stubout.StubbingTestCase;

public class StubbingTestCaseTest extends StubbingTestCase {

    @Override
    public void beforeReloading() {
        Stubber.replaceClass(Greeter.class, FakeGreeter.class);
    }

    public void testReplacesClassAndItsNestedClasses() {
        assertEquals("Stubbed, fake", new Greeter().greet());
        assertEquals("fake", new Greeter.Name().get());
        assertSame(getClass().getClassLoader(), Thread.currentThread().getContextClassLoader());
    }

    /**
     * Twenty calls go past the threshold of fifteen, so the generated accessor must be able to
     * resolve a reloaded class.
     */
    public void testReflectsOnReloadedClassesAsOftenAsTestRunnersDo() throws Exception {
        // Past 15 calls the JVM generates an accessor class, which needs its own superclass
        for (int i = 0; i < 20; i++)
            assertEquals("Stubbed, fake", Greeter.class.getConstructor().newInstance().greet());
    }
}
