package us.priledor.stubout.tests;

/**
 * Code under test whose methods tests send to stubs.
 */
public class Counter {

    private int count;

    public int next() {
        return ++count;
    }

    public static String describe(String prefix) {
        return prefix + "counter";
    }
}
