/*
 * Runs under StubbingRunner, where ReloadingBase.keepGreeter and replaceGreeter both register a
 * replacement for Greeter. greetsThroughTheReplacement passes only if the subclass's FakeGreeter
 * wins. Each test first checks that Counter.describe is unstubbed and then stubs it.
 */
package us.priledor.stubout.tests;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;

import us.priledor.stubout.Stubber;
import us.priledor.stubout.StubbingRunner;

@RunWith(StubbingRunner.class)
public class StubbingRunnerTest extends ReloadingBase {

    @StubbingRunner.BeforeReloading
    public static void replaceGreeter() {
        Stubber.replaceClass(Greeter.class, FakeGreeter.class);
    }

    @Test
    public void greetsThroughTheReplacement() {
        assertEquals("Stubbed, fake", new Greeter().greet());
        startWithoutStubsThenStub();
    }

    @Test
    public void restoresStubs() {
        startWithoutStubsThenStub();
    }

    @Test
    public void startsWithoutStubs() {
        startWithoutStubsThenStub();
    }

    /**
     * Passing in every test, in any order, requires the stub left by the test before to be
     * restored.
     */
    private void startWithoutStubsThenStub() {
        assertEquals("a counter", Counter.describe("a "));
        Stubber.replaceMethods(Counter.class, new Object() {
            String describe(String prefix) {
                return "stub";
            }
        });
    }
}
