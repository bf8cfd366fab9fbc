/*
 * Under the CGLIB flavour of StubbingMockObjectTestCase, a jMock mock of the replaced Greeter
 * class answers its one expected greet call, while a real Greeter built in the test still greets
 * through FakeGreeter.
 */
package us.priledor.stubout.tests;

import org.jmock.Mock;

import us.priledor.stubout.Stubber;
import us.priledor.stubout.ext.cglib.StubbingMockObjectTestCase;

public class CglibStubbingMockObjectTestCaseTest extends StubbingMockObjectTestCase {

    @Override
    public void beforeReloading() {
        Stubber.replaceClass(Greeter.class, FakeGreeter.class);
    }

    public void testMocksTheReplacedClass() {
        Mock greeter = mock(Greeter.class);
        greeter.expects(once()).method("greet").will(returnValue("mocked"));
        assertEquals("mocked", ((Greeter)greeter.proxy()).greet());
        assertEquals("Stubbed, fake", new Greeter().greet());
    }
}
