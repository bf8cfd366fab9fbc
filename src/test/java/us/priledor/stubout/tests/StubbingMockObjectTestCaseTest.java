/*
 * Under StubbingMockObjectTestCase, an interface mock of Runnable takes its one expected run call,
 * while Greeter, replaced before reloading, greets through FakeGreeter.
 */
package us.priledor.stubout.tests;

import org.jmock.Mock;

import us.priledor.stubout.Stubber;
import us.priledor.stubout.ext.StubbingMockObjectTestCase;

public class StubbingMockObjectTestCaseTest extends StubbingMockObjectTestCase {

    @Override
    public void beforeReloading() {
        Stubber.replaceClass(Greeter.class, FakeGreeter.class);
    }

    public void testMocksBesideTheReplacement() {
        Mock runnable = mock(Runnable.class);
        runnable.expects(once()).method("run");
        ((Runnable)runnable.proxy()).run();
        assertEquals("Stubbed, fake", new Greeter().greet());
    }
}
