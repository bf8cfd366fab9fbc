package us.priledor.stubout.tests;

import us.priledor.stubout.Stubber;
import us.priledor.stubout.StubbingRunner;

/**
 * Superclass of {@link StubbingRunnerTest}, whose own replacement wins only if this one runs
 * first.
 */
public abstract class ReloadingBase {

    @StubbingRunner.BeforeReloading
    public static void keepGreeter() {
        Stubber.replaceClass(Greeter.class, Greeter.class);
    }
}
