// Stand-in for jDummy's JDummyTestCase, which no registry serves: like the real class it is
// jMock's CGLIB test case, and StubbingJDummyTestCase needs nothing more from it.
package net.sf.jdummy;

import org.jmock.cglib.MockObjectTestCase;

public class JDummyTestCase extends MockObjectTestCase {
}
