package us.priledor.stubout.tests;

/**
 * Code under test, which tests replace by {@link FakeGreeter}.
 */
public class Greeter {

    public String greet() {
        return "Hello, " + new Name().get();
    }

    public static class Name {
        public String get() {
            return "world";
        }
    }
}
