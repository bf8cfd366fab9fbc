/*
 * Registers a replacement, a package exclusion and a name-matching exclusion in beforeReloading,
 * and checks that the Stubber refuses conflicting registrations with IllegalArgumentException. The
 * tests then check which loader supplies each class, and that registering from a test method
 * throws IllegalStateException.
 */
package us.priledor.stubout.tests;

import org.jmock.Mock;

import us.priledor.stubout.Stubber;
import us.priledor.stubout.StubbingTestCase;

public class ExclusionTest extends StubbingTestCase {

    @Override
    public void beforeReloading() {
        Stubber.replaceClass(Greeter.class, FakeGreeter.class);
        // This is why jMock's Mock is expected, below, to come from the parent loader.
        Stubber.excludePackage("org.jmock");
        // Matches only Counter's exact binary name, so Counter too must come from the parent
        // loader.
        Stubber.exclude(new Stubber.Exclusion() {
            public boolean shouldExclude(String className) {
                return className.equals(Counter.class.getName());
            }
        });
        try {
            // Would hide Greeter, and this test class too if it were kept
            Stubber.excludePackage("us.priledor.stubout.tests");
            fail();
        } catch (IllegalArgumentException expected) {
        }
        try {
            // Counter is excluded just above, and replacing it is expected to fail.
            Stubber.replaceClass(Counter.class, FakeGreeter.class);
            fail();
        } catch (IllegalArgumentException expected) {
        }
        try {
            // Greeter is already replaced, and its nested Name follows it, so a separate
            // replacement for Name is expected to fail.
            Stubber.replaceClass(Greeter.Name.class, FakeGreeter.Name.class);
            fail();
        } catch (IllegalArgumentException expected) {
        }
        try {
            Stubber.exclude(null);
            fail();
        } catch (IllegalArgumentException expected) {
        }
    }

    /**
     * The test class comes from the reloading loader, and excluded classes come from that loader's
     * parent. Greeter is reloaded, yet it still greets through the fake.
     */
    public void testExcludedClassesComeFromTheParentLoader() {
        ClassLoader loader = getClass().getClassLoader();
        assertSame(loader.getParent(), Counter.class.getClassLoader());
        assertSame(loader.getParent(), Mock.class.getClassLoader());
        assertSame(loader, Greeter.class.getClassLoader());
        assertEquals("Stubbed, fake", new Greeter().greet());
    }

    /**
     * Test methods run after reloading, so both kinds of registration are refused here.
     */
    public void testReplacingOrExcludingIsRefusedOutsideBeforeReloading() {
        try {
            Stubber.replaceClass(Greeter.class, FakeGreeter.class);
            fail();
        } catch (IllegalStateException expected) {
        }
        try {
            Stubber.excludePackage("org.jmock");
            fail();
        } catch (IllegalStateException expected) {
        }
    }
}
