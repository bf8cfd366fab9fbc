/*
 * replaceMethods sends calls on Counter's instance and static methods to the same-named methods of
 * an anonymous stub object, until restoreMethods or restoreAllMethods is called. During a stubbed
 * call, getOriginalTarget gives the receiving instance, or null for a static call.
 */
package us.priledor.stubout.tests;

import us.priledor.stubout.Stubber;
import us.priledor.stubout.StubbingTestCase;

public class ReplaceMethodsTest extends StubbingTestCase {

    public void testSendsMethodsToTheStubUntilRestored() {
        final Counter counter = new Counter();
        Stubber.replaceMethods(Counter.class, new Object() {
            int next() {
                // Only the stubbed instance call sees the counter it was invoked on.
                assertSame(counter, Stubber.getOriginalTarget());
                return 42;
            }
            String describe(String prefix) {
                assertNull(Stubber.getOriginalTarget());
                return prefix + "stub";
            }
        });
        assertEquals(42, counter.next());
        assertEquals("a stub", Counter.describe("a "));
        Stubber.restoreMethods(Counter.class);
        // The stubbed call above never reached Counter.next, so the real count starts here at 1.
        assertEquals(1, counter.next());
        assertEquals("a counter", Counter.describe("a "));
    }

    public void testStubExceptionsReachTheCaller() {
        final IllegalStateException thrown = new IllegalStateException("from the stub");
        Stubber.replaceMethods(Counter.class, new Object() {
            int next() {
                throw thrown;
            }
        });
        try {
            new Counter().next();
            fail();
        } catch (IllegalStateException e) {
            assertSame(thrown, e);
        }
        // The stub has thrown and no stubbed call is in progress, so asking for the target is
        // expected to throw.
        try {
            Stubber.getOriginalTarget();
            fail();
        } catch (IllegalStateException expected) {
        }
        Stubber.restoreAllMethods();
        assertEquals(1, new Counter().next());
        try {
            // A JDK class is refused as a target with IllegalArgumentException.
            Stubber.replaceMethods(String.class, new Object());
            fail();
        } catch (IllegalArgumentException expected) {
        }
    }
}
