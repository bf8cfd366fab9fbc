/*
 * Combines StubbingRunner with JUnit's Parameterized runner, which the nested RunWith annotation
 * names. The static BeforeReloading method replaces Greeter, and Parameterized builds one instance
 * per parameter row and runs the test on it.
 */
package us.priledor.stubout.tests;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import java.util.Collection;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.Parameterized;
import org.junit.runners.Parameterized.Parameters;

import us.priledor.stubout.Stubber;
import us.priledor.stubout.StubbingRunner;

@RunWith(StubbingRunner.class)
@StubbingRunner.RunWith(Parameterized.class)
public class ParameterizedStubbingTest {

    @StubbingRunner.BeforeReloading
    public static void replaceGreeter() {
        Stubber.replaceClass(Greeter.class, FakeGreeter.class);
    }

    @Parameters
    public static Collection<Object[]> names() {
        // One row, "fake", so the expected greeting is "Stubbed, fake", matching FakeGreeter.Name.
        return Arrays.asList(new Object[][] {{"fake"}});
    }

    private final String name;

    public ParameterizedStubbingTest(String name) {
        this.name = name;
    }

    @Test
    public void greetsThroughTheReplacement() {
        assertEquals("Stubbed, " + name, new Greeter().greet());
    }
}
