package us.priledor.stubout;

/**
 * A test whose classes should be reloaded by the {@link Stubber}.
 */
public interface ReloadableTest {
  /**
   * Replacements should be specified whenever necessary by calling
   * {@link Stubber#exclude(us.priledor.stubout.Stubber.Exclusion)} or
   * {@link Stubber#replaceClass(String, Class)}.
   */
  public void beforeReloading();
  public String getName();
  /**
   * Called on the reloaded instance with the name taken from the original instance's getName.
   */
  public void runBareTest(String name) throws Throwable;
}
