/*
 * Under StubbingJDummyTestCase, which builds on jMock's CGLIB test case, a class mock of Counter
 * returns its stubbed 7, while Greeter, replaced before reloading, still greets through
 * FakeGreeter.
 */
package us.priledor.stubout.tests;

import org.jmock.Mock;

import us.priledor.stubout.Stubber;
import us.priledor.stubout.ext.StubbingJDummyTestCase;

public class StubbingJDummyTestCaseTest extends StubbingJDummyTestCase {

    @Override
    public void beforeReloading() {
        Stubber.replaceClass(Greeter.class, FakeGreeter.class);
    }

    public void testMocksAClassBesideTheReplacement() {
        Mock counter = mock(Counter.class);
        counter.expects(once()).method("next").will(returnValue(7));
        assertEquals(7, ((Counter)counter.proxy()).next());
        assertEquals("Stubbed, fake", new Greeter().greet());
    }
}
