/*
 * Runs StubbingRunnerTest and the nested Broken class through JUnitCore. A listener records the
 * display name of each started test and the exception of each failure. The checks cover three
 * things: filters and sorters from a Request reach the StubbingRunner, and an exception from a
 * BeforeReloading method both leaves core.run and is reported unwrapped.
 */
package us.priledor.stubout.tests;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.junit.Test;
import org.junit.runner.Description;
import org.junit.runner.JUnitCore;
import org.junit.runner.Request;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.manipulation.Filter;
import org.junit.runner.notification.Failure;
import org.junit.runner.notification.RunListener;

import us.priledor.stubout.StubbingRunner;

/**
 * Runs stubbing test classes as JUnit's Request hands them to a StubbingRunner.
 */
public class StubbingRunnerRequestTest {

    private final List<String> started = new ArrayList<String>();
    private final List<Throwable> failures = new ArrayList<Throwable>();
    private final JUnitCore core = new JUnitCore();
    {
        core.addListener(new RunListener() {
            public void testStarted(Description description) {
                started.add(description.getDisplayName());
            }
            public void testFailure(Failure failure) {
                failures.add(failure.getException());
            }
        });
    }

    @Test
    public void filtersNarrowTheTestsAndSortersOrderThem() {
        // Each filter drops one of StubbingRunnerTest's three tests, which leaves only
        // startsWithoutStubs: a run count of 1.
        Result result = core.run(Request.aClass(StubbingRunnerTest.class)
            .filterWith(without("greetsThroughTheReplacement"))
            .filterWith(without("restoresStubs")));
        assertEquals(1, result.getRunCount());
        assertEquals(0, result.getFailureCount());

        // Clears the name the first run recorded, so that only the sorted run is compared.
        started.clear();
        final Comparator<Description> byName = new Comparator<Description>() {
            public int compare(Description a, Description b) {
                return b.getDisplayName().compareTo(a.getDisplayName());
            }
        };
        // byName orders by display name descending. The second sorter calls every pair equal, so
        // with a stable sort the descending order is expected to survive, as the comparison with a
        // reverse-sorted copy checks.
        result = core.run(Request.aClass(StubbingRunnerTest.class).sortWith(byName)
            .sortWith(new Comparator<Description>() {
                public int compare(Description a, Description b) {
                    return 0; // every tie is left to byName
                }
            }));
        assertEquals(0, result.getFailureCount());
        List<String> reversed = new ArrayList<String>(started);
        Collections.sort(reversed, Collections.reverseOrder());
        assertEquals(3, started.size());
        assertEquals(reversed, started);
    }

    @Test
    public void reportsTheBeforeReloadingMethodsOwnException() {
        // The exception from refuse must escape core.run; the catch takes it, and fail() runs if
        // the run returns normally.
        try {
            core.run(Broken.class);
            fail();
        } catch (RuntimeException expected) {
        }
        // The first reported failure carries the IllegalStateException's own message rather than a
        // wrapper's.
        assertEquals("refused", failures.get(0).getMessage());
    }

    /**
     * Display names take the form "method(Class)", so matching the "name(" prefix drops just that
     * method. For example, "restoresStubs(" does not match "restoresStubsLater(...)".
     */
    private static Filter without(final String methodName) {
        return new Filter() {
            public boolean shouldRun(Description description) {
                return !description.getDisplayName().startsWith(methodName + "(");
            }
            public String describe() {
                return "without " + methodName;
            }
        };
    }

    /**
     * refuse always throws, so neverRuns is never reached.
     */
    @RunWith(StubbingRunner.class)
    public static class Broken {
        @StubbingRunner.BeforeReloading
        public static void refuse() {
            throw new IllegalStateException("refused");
        }

        @Test
        public void neverRuns() {
        }
    }
}
