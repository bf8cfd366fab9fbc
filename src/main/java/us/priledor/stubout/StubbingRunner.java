/*
 * Reloads a JUnit 4 test class through the class loader returned by Stubber.setUpReplacements and
 * runs the copy with a delegate runner named by the nested RunWith annotation, defaulting to
 * TestClassRunner. The ClassReplacer given to Stubber holds the notifier and, through
 * beforeReloading, invokes the original class's static BeforeReloading methods. Filters and
 * sorters passed to filter and sort build up in fields and are applied to every delegate that
 * getStubbingRunner builds. During run, the thread's context class loader is switched and a
 * listener restores stubbed methods as each test starts; both are undone in finally.
 */
package us.priledor.stubout;

import java.lang.annotation.ElementType;
import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.junit.internal.runners.TestClassRunner;
import org.junit.internal.runners.TestIntrospector;
import org.junit.runner.Description;
import org.junit.runner.Request;
import org.junit.runner.Runner;
import org.junit.runner.manipulation.Filter;
import org.junit.runner.manipulation.Filterable;
import org.junit.runner.manipulation.Sortable;
import org.junit.runner.manipulation.Sorter;
import org.junit.runner.notification.Failure;
import org.junit.runner.notification.RunListener;
import org.junit.runner.notification.RunNotifier;

/**
 * Runs a test class after reloading it through the class loader set up by
 * {@link Stubber}. The actual running is delegated to the runner named by
 * the class's {@link RunWith} annotation, or to {@link TestClassRunner} if
 * there is none. All stubbed methods are restored before each test starts.
 */
public class StubbingRunner extends Runner implements Filterable, Sortable {
  /**
   * The class as handed over by JUnit; run loads a fresh copy by name, so this one is only used
   * for its name, description and BeforeReloading methods.
   */
  private final Class testClass;
  private Filter filter;
  private Sorter sorter;

  public StubbingRunner(Class testClass) {
    this.testClass = testClass;
  }

  @Override
  public Description getDescription() {
    // A new delegate is built on each call, so the description reflects whatever filter and sorter
    // are set at that moment.
    return getStubbingRunner(testClass).getDescription();
  }

  @Override
  public void run(RunNotifier notifier) {
    ClassLoader loader = Stubber.setUpReplacements(new ClassReplacer(notifier));
    Class reloadedTestClass;
    try {
      reloadedTestClass = loader.loadClass(testClass.getName());
      // A class defined by some other loader, for example through parent delegation, would not see
      // the replacements, so it is rejected.
      if (reloadedTestClass.getClassLoader() != loader)
        throw new IllegalArgumentException("Test class "+testClass.getName()
                                           +" can't be stubbed");
    } catch (RuntimeException e) {
      // Reported against this class's description first, so the failure shows up before the
      // exception escapes.
      notifier.fireTestFailure(new Failure(getDescription(), e));
      throw e;
    } catch (Exception e) {
      notifier.fireTestFailure(new Failure(getDescription(), e));
      throw new RuntimeException("Unable to reload test class "+
                                 testClass.getName(), e);
    }
    RunListener listener = new RunListener() {
      public void testStarted(Description description) {
        // Without this, stubs installed by one test would still be in place for the next.
        Stubber.restoreAllMethods();
      }};
    ClassLoader prev = Thread.currentThread().getContextClassLoader();
    // Lets code that loads classes through the context loader get the reloaded classes.
    Thread.currentThread().setContextClassLoader(loader);
    notifier.addListener(listener);
    try {
      getStubbingRunner(reloadedTestClass).run(notifier);
    } finally {
      notifier.removeListener(listener);
      Thread.currentThread().setContextClassLoader(prev);
    }
  }

  public void filter(final Filter filter) {
    if (filter == null)
      throw new IllegalArgumentException("Null filter not allowed");
    // With filters A and then B, a test runs only if both accept it, and describe gives "A and B".
    if (this.filter == null)
      this.filter = filter;
    else
      this.filter = new Filter() {
        // The initializer reads the field before the assignment above completes, so this holds the
        // earlier filter, not the new one.
        private final Filter existing = StubbingRunner.this.filter;
        private final Filter added = filter;

        public String describe() {
          return existing.describe()+" and "+
                 added.describe();
        }

        public boolean shouldRun(Description description) {
          return existing.shouldRun(description)
                 && added.shouldRun(description);
        }};
  }

  public void sort(final Sorter sorter) {
    if (sorter == null)
      throw new IllegalArgumentException("Null sorter not allowed");
    if (this.sorter == null)
      this.sorter = sorter;
    else {
      Comparator<Description> comp = new Comparator<Description>() {
        // The newest sorter decides first; the earlier one only breaks ties.
        private final Sorter first = sorter;
        private final Sorter second = StubbingRunner.this.sorter;

        public int compare(Description o1, Description o2) {
          int answer = first.compare(o1, o2);
          if (answer == 0)
            answer = second.compare(o1, o2);
          return answer;
        }};
      this.sorter = new Sorter(comp);
    }
  }

  /** Returns the runner for the given class, based on its {@code @RunWith}
   *  annotation, with the current filter and sorter applied. If the runner
   *  can't be created, returns a runner that reports the error. */
  private Runner getStubbingRunner(Class<?> testClass) {
    RunWith annotation = testClass.getAnnotation(RunWith.class);
    Class<? extends Runner> runnerClass;
    if (annotation == null)
      runnerClass = TestClassRunner.class;
    else
      runnerClass = annotation.value();
    try {
      // The runner class needs a public constructor taking a Class.
      Constructor<? extends Runner> ctor =
          runnerClass.getConstructor(Class.class);
      Runner answer = ctor.newInstance(testClass);
      if (filter != null)
        filter.apply(answer);
      if (sorter != null)
        sorter.apply(answer);
      return answer;
    } catch (Exception e) {
      // Any exception from construction or from applying the filter or sorter becomes a runner
      // that reports the error when run.
      return Request.errorReport(testClass, e).getRunner();
    }
  }

  private final class ClassReplacer implements ReloadableTest {
    private final RunNotifier notifier;

    private ClassReplacer(RunNotifier notifier) {
      this.notifier = notifier;
    }

    public String getName() {
      // Only beforeReloading and failure reporting matter here; this object has no name and runs
      // no test.
      return null;
    }

    public void runBareTest(String name) throws Throwable {
    }

    /** Invokes the test class's static {@link BeforeReloading} methods. */
    public void beforeReloading() {
      List<Method> methods = new TestIntrospector(testClass)
                                 .getTestMethods(BeforeReloading.class);
      Collections.reverse(methods);
      for (Method m : methods)
        try {
          // A null receiver means each method must be static; an instance method throws
          // NullPointerException, which reaches fail below.
          m.invoke(null);
        } catch (InvocationTargetException e) {
          // Unwrapped so the failure shows the method's own exception.
          fail(e.getCause());
        } catch (Throwable t) {
          fail(t);
        }
    }

    /**
     * Throwing after reporting stops the loop, so methods after the first failing one are not
     * invoked.
     */
    private void fail(Throwable t) {
      notifier.fireTestFailure(new Failure(getDescription(), t));
      throw new RuntimeException(
          "Unable to replace classes for test class "+testClass.getName(), t);
    }
  }

  /**
   * Names the runner that a StubbingRunner delegates to for the annotated
   * class.
   */
  @Retention(RetentionPolicy.RUNTIME)
  @Target(ElementType.TYPE)
  @Inherited
  public @interface RunWith {
    Class<? extends Runner> value();
  }

  /**
   * Annotates a static method that is run before the test class is
   * reloaded.
   */
  @Retention(RetentionPolicy.RUNTIME)
  @Target(ElementType.METHOD)
  public @interface BeforeReloading {
  }

}
