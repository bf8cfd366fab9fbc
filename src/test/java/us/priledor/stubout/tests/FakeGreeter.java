package us.priledor.stubout.tests;

/**
 * Stands in for {@link Greeter}, nested class included, where a test replaces it.
 */
public class FakeGreeter {

    public String greet() {
        return "Stubbed, " + new Name().get();
    }

    public static class Name {
        public String get() {
            return "fake";
        }
    }
}
