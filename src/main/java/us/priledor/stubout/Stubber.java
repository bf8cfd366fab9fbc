package us.priledor.stubout;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.Map;

import org.objectweb.asm.ClassAdapter;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.Type;

public class Stubber {

    /*
     * Our ClassLoader is the heart of our operation. During beforeReloading,
     * users make calls like "Stubber.exclude(someExclusion)" and
     * "Stubber.replaceClass(someOriginalClass, someReplacementClass)", which
     * are stored in our thread-local ThreadState object. During test methods,
     * our ClassLoader loads classes according to the rules established during
     * beforeReloading.
     */

    /**
     * An object that can exclude classes from our test class loader.
     */
    public static interface Exclusion {
        /**
         * Returns true if the given class should be loaded by the parent
         * class loader, and false if it may be defined and loaded by our
         * class loader.
         */
        public boolean shouldExclude(String className);
    }
    
    /**
     * A simple exclusion that applies to all classes with a given prefix.
     */
    private static final class PrefixExclusion implements Exclusion {
        
        private final String prefix;

        private PrefixExclusion(String prefix) {
            this.prefix = prefix;
        }

        public boolean shouldExclude(String className) {
            return className.startsWith(prefix);
        }

        /**
         * Equality is by prefix. Excluding the same package twice then collapses in the set, and
         * Exclusions from separate tests compare equal, which lets setUpReplacements reuse a
         * loader.
         */
        @Override
        public boolean equals(Object o) {
            if (!(o instanceof PrefixExclusion)) return false;
            PrefixExclusion that = (PrefixExclusion)o;
            return prefix.equals(that.prefix);
        }
        @Override
        public int hashCode() {
            return prefix.hashCode();
        }
    }

    /**
     * Mutable set of exclusions that can answer questions about class
     * conditions.
     */
    private static class Exclusions {
        
        // Package prefixes of our own classes and of the ASM classes
        private static final String OUR_PACKAGE_PREFIX = getPackagePrefix(Stubber.class);
        private static final String ASM_PACKAGE_PREFIX = getPackagePrefix(ClassReader.class);

        private static String getPackagePrefix(Class c) {
            return getPackagePrefix(c.getName());
        }
        private static String getPackagePrefix(String s) {
            // For example, "us.priledor.stubout.Stubber" gives "us.priledor.stubout.". A name
            // without a dot gives "".
            int dot = s.lastIndexOf('.');
            return s.substring(0, dot + 1);
        }
        
        
        /**
         * Keeps insertion order and ignores an exclusion equal to one already added.
         */
        private final Collection exclusions = new LinkedHashSet();
        
        public void add(Exclusion e) {
            exclusions.add(e);
        }
        public void remove(Exclusion e) {
            exclusions.remove(e);
        }
        
        /**
         * True means the Loader defines the class itself; false means the parent loader supplies
         * it. Classes in subpackages of our package may still be defined.
         */
        public boolean shouldDefine(String name) {
            // Don't define system or test framework classes
            if (name.startsWith("java.") || name.startsWith("junit.")
                || name.startsWith("org.junit.")
                || name.startsWith("jdk.") || name.startsWith("sun.")
                    // Don't define the support classes
                || name.startsWith(ASM_PACKAGE_PREFIX)
                    // Don't define classes directly in our own package
                || name.startsWith(OUR_PACKAGE_PREFIX)
                    && getPackagePrefix(name).equals(OUR_PACKAGE_PREFIX))
                return false;
            for (Iterator i = exclusions.iterator(); i.hasNext();) {
                Exclusion e = (Exclusion)i.next();
                if (e.shouldExclude(name))
                    return false;
            }
            return true;
        }
        
        /**
         * setUpReplacements compares these to decide whether the previous loader can be reused.
         */
        @Override
        public boolean equals(Object o) {
            if (!(o instanceof Exclusions)) return false;
            Exclusions that = (Exclusions)o;
            return this.exclusions.equals(that.exclusions);
        }
        @Override
        public int hashCode() {
            return exclusions.hashCode();
        }
    }
    
    /**
     * Per-thread state.
     */
    private static class ThreadState {
        /**
         * stubbedClasses and exclusions are non-null only while beforeReloading runs. replaceClass
         * and exclude rely on this to reject calls made at other times.
         */
        public Map stubbedClasses;
        public Exclusions exclusions;
        public Loader loader; // tuned to our particular test!
        /**
         * A stack of targets for nested replacement calls; the last entry is the innermost.
         */
        public final LinkedList originalTargets = new LinkedList();
    }

    private static final ThreadLocal states = new ThreadLocal() {
        @Override
        protected Object initialValue() {
            return new ThreadState();
        }
    };

    /**
     * Causes the original class to be replaced by its substitute, both for our
     * test and for the code we test.
     */
    public static void replaceClass(Class original, Class replacement) {
        replaceClass(original.getName(), replacement.getName());
    }
    public static void replaceClass(String originalName, Class replacement) {
        replaceClass(originalName, replacement.getName());
    }
    public static void replaceClass(String originalName, String replacementName) {
        if (originalName == null || replacementName == null)
            throw new IllegalArgumentException("Neither the original nor the replacement class name may be null");
        // Nested classes follow their outer class: findClass maps "Outer$Inner" to the
        // replacement's "$Inner".
        if (originalName.indexOf('$') >= 0)
            throw new IllegalArgumentException("You may not replace a nested class");
        ThreadState state = (ThreadState)states.get();
        if (state.stubbedClasses == null) 
            throw new IllegalStateException("The Stubber.replaceClass method must be called from the beforeReloading method, not from setUp or a test method");
        // A class this loader would not define could never be substituted.
        if (!state.exclusions.shouldDefine(originalName)) 
            throw new IllegalArgumentException("You may not replace class " + originalName);
        // A later call for the same name overwrites the earlier replacement.
        state.stubbedClasses.put(originalName, replacementName);
    }
    
    /**
     * Causes the original class's methods to be replaced by those in the stub,
     * though the original class will still be used as an instance of when
     * created or queried.
     */
    public static void replaceMethods(Class stubbedClass, Object stub) {
        if (stubbedClass == null || stub == null)
            throw new IllegalArgumentException("Neither the stubbed class nor the stub may be null");
        // Only classes defined by Loader carry the prologue that consults replacedMethods.
        if (!(stubbedClass.getClassLoader() instanceof Loader)) 
            throw new IllegalArgumentException("You may not replace methods from class " + stubbedClass.getName());
        // The key is in internal form, e.g. "a.b.C" becomes "a/b/C", matching the class name the
        // prologue passes.
        String key = stubbedClass.getName().replace('.', '/');
        synchronized (replacedMethods) {
            Map methods = (Map)replacedMethods.get(key);
            if (methods == null) {
                methods = new HashMap();
                replacedMethods.put(key, methods);
            }
            // Only methods declared directly by the stub's class are registered. A stub method
            // matches when its name, parameter types and return type equal those of the replaced
            // method. It is always invoked on the stub object, not on the original target.
            Method[] ms = stub.getClass().getDeclaredMethods();
            for (int i = 0; i < ms.length; i++) {
                Method m = ms[i];
                m.setAccessible(true);
                // For example, "foo(I)Ljava/lang/String;".
                String descriptor = m.getName() + Type.getMethodDescriptor(m);
                methods.put(descriptor, new StubbedMethod(stub, m));
            }
        }
    }

    /**
     * Undoes a method replacement.
     */
    public static void restoreMethods(Class stubbedClass) {
        replacedMethods.remove(stubbedClass.getName().replace('.', '/'));
    }

    /**
     * Undoes all method replacements.
     */
    public static void restoreAllMethods() {
        replacedMethods.clear();
    }
    
    /**
     * Returns the object which was the target of the inner-most
     * replaced method call. This allows the replacement method to do
     * additional work besides whatever method was replaced.
     */
    public static Object getOriginalTarget() {
        ThreadState state = (ThreadState)states.get();
        // The stack is empty outside a replacement call.
        if (state.originalTargets.isEmpty())
            throw new IllegalStateException("An original target is only available within a replacement method");
        return state.originalTargets.getLast();
    }

    /**
     * Excludes classes from our test class loader. Excluded classes will be
     * loaded by the parent class loader.
     */
    public static void exclude(Exclusion exclusion) {
        if (exclusion == null)
            throw new IllegalArgumentException("The exclusion may not be null");
        ThreadState state = (ThreadState)states.get();
        if (state.exclusions == null) 
            throw new IllegalStateException("The Stubber.exclude method must be called from the beforeReloading method, not from setUp or a test method");
        state.exclusions.add(exclusion);
        // If the new exclusion would hide a class already registered for replacement, it is
        // removed again before throwing, so the state is left unchanged.
        for (Iterator i = state.stubbedClasses.keySet().iterator(); i.hasNext();) {
            String className = (String)i.next();
            if (!state.exclusions.shouldDefine(className)) {
                state.exclusions.remove(exclusion);
                throw new IllegalArgumentException("You may not exclude a class you are replacing: " + className);
            }
        }
    }

    /**
     * Excludes an entire package from our test class loader.
     */
    public static void excludePackage(String packageName) {
        // The trailing dot keeps "a.b" from matching classes in "a.bc".
        String prefix = packageName + '.';
        exclude(new PrefixExclusion(prefix));
    }
    
    /**
     * Returns true if the named class has had methods replaced. Notice that
     * this works for unloaded classes as well as loaded ones.
     */
    public static boolean isMethodReplaced(String className, String descriptor) {
        synchronized (replacedMethods) {
            Map methods = (Map)replacedMethods.get(className);
            if (methods == null) return false;
            return methods.containsKey(descriptor);
        }
    }

    /**
     * Invokes the replacement for the given class and method. The target is
     * null for static methods. If we return successfully, the resulting object
     * is of the proper return type for the method. If we throw, that is the
     * exception that should be thrown to callers.
     */
    public static Object callReplacement(String className, String descriptor,
        Object target, Object[] args) throws Throwable
    {
        ThreadState state = (ThreadState)states.get();
        StubbedMethod method;
        synchronized (replacedMethods) {
            method = (StubbedMethod)((Map)replacedMethods.get(className))
                .get(descriptor);
        }
        // The target is pushed before the call and popped in finally, even when the replacement
        // throws. This keeps getOriginalTarget correct for nested calls.
        state.originalTargets.addLast(target);
        try {
            return method.invoke(args);
        } finally {
            state.originalTargets.removeLast();
        }
    }

    /**
     * Reloads the given test class using our class loader and runs the given
     * test method.
     */
    public static void reloadAndRun(ReloadableTest testCase) throws Throwable {
        ClassLoader loader = setUpReplacements(testCase);
        
        ReloadableTest test;
        try {
            Class c = loader.loadClass(testCase.getClass().getName());
            // An excluded test class comes from the parent loader and would not see any
            // replacements.
            if (c.getClassLoader() != loader)
                throw new IllegalArgumentException("Test class " + c.getName() +
                    " can't be stubbed");
            // The test class needs an accessible no-argument constructor.
            test = (ReloadableTest)c.newInstance();
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new RuntimeException(
                "Unable to reload test class " + testCase.getName(), e);
        }
        // This runs after instantiation, so replacements made while constructing the test are
        // cleared as well.
        restoreAllMethods();  // forget any previous test's replacements

        // Run the test with our loader as the context loader.
        ClassLoader contextClassLoader = Thread.currentThread().getContextClassLoader();
        // Code that loads classes through the context loader then gets our replaced classes. The
        // previous loader is restored in finally.
        Thread.currentThread().setContextClassLoader(loader);
        try {
            test.runBareTest(testCase.getName());
        } finally {
            Thread.currentThread().setContextClassLoader(contextClassLoader);
        }
    }

    /**
     * Runs beforeReloading against fresh collections, then reuses this thread's previous loader if
     * its settings are equal. A reused loader keeps the classes it has already defined.
     */
    static ClassLoader setUpReplacements(ReloadableTest testCase) {
        ThreadState state = (ThreadState)states.get();
        state.stubbedClasses = new HashMap();
        state.exclusions = new Exclusions();
        try {
            testCase.beforeReloading();
            // Reuse existing loader if there is one with the same settings
            if (state.loader == null 
                || !state.loader.stubbedClasses.equals(state.stubbedClasses)
                || !state.loader.exclusions.equals(state.exclusions))
                state.loader = new Loader(state.stubbedClasses, state.exclusions);
        } finally {
            // Make sure other calls to the Stubber won't think we're in beforeReloading
            state.stubbedClasses = null;
            state.exclusions = null;
        }
        return state.loader;
    }

    /**
     * Prevents instantiation.
     */
    private Stubber() {
    }


    /**
     * The class loader that defines classes with the replacements applied.
     */
    private static class Loader extends ClassLoader {

        private final Map stubbedClasses;
        private final Exclusions exclusions;

        public Loader(Map stubbedClasses, Exclusions exclusions) {
            // By default we use whatever loader loaded the Stubber class
            super(Stubber.class.getClassLoader());
            this.stubbedClasses = stubbedClasses;
            this.exclusions = exclusions;
        }

        /**
         * Synchronized, and checks findLoadedClass first, so a class is never defined twice by
         * this loader.
         */
        @Override protected synchronized Class loadClass(String name, boolean resolve)
            throws ClassNotFoundException
        {
            Class c = findLoadedClass(name);
            if (c == null) {
                if (exclusions.shouldDefine(name)) {
                    c = findClass(name);
                }
                else if (getParent() != null) {
                    c = getParent().loadClass(name);
                }
                else {
                    c = findSystemClass(name);
                }
            }
            if (resolve) resolveClass(c);
            return c;
        }

        @Override protected Class findClass(String name)
            throws ClassNotFoundException
        {
            // For "a.Foo$Bar" the root is "a.Foo". If "a.Foo" is replaced by "b.Stub", the bytes
            // come from "b/Stub$Bar.class" and "b/Stub" is renamed to "a/Foo" throughout.
            String root = name;
            int dollar = name.indexOf('$');
            if (dollar > 0) root = name.substring(0, dollar);
            String subst = (String)stubbedClasses.get(root);
            String substRoot = subst;
            if (subst != null && dollar > 0)
                subst += name.substring(dollar);
            String path = subst == null? name : subst;
            path = path.replace('.', '/') + ".class";
            byte[] bs;
            try (InputStream in = getResourceAsStream(path)) {
                ClassReader cr = new ClassReader(in);
                // COMPUTE_FRAMES (which computes the maxs too) is needed because the prologue adds
                // stack usage and a jump whose target needs a stack map frame.
                ClassWriter cw = new ClassWriter(ClassWriter.COMPUTE_FRAMES);
                ClassAdapter ca = new MethodReplacingClassAdapter(cw);
                // Renaming runs before method replacement, so the prologue is keyed by the
                // original class name rather than the replacement's.
                if (subst != null) {
                    ca = new RenamingClassAdapter(ca, substRoot.replace('.', '/'),
                        root.replace('.', '/'));
                }
                cr.accept(ca, ClassReader.SKIP_FRAMES);
                bs = cw.toByteArray();
            } catch (IOException e) {
                throw new ClassNotFoundException(name, e);
            }
            return defineClass(name, bs, 0, bs.length);
        }
    }
    
    private static class StubbedMethod {
        
        private final Object stub;
        private final Method method;

        public StubbedMethod(Object stub, Method method) {
            this.stub = stub;
            this.method = method;
        }

        /**
         * Unwraps InvocationTargetException so callers see the exception the stub itself threw.
         */
        public Object invoke(Object[] args) throws Throwable {
            try {
                return method.invoke(stub, args);
            } catch (InvocationTargetException e) {
                throw e.getCause();
            }
        }
        
    }

    /**
     * Shared by all threads, unlike ThreadState. synchronizedMap locks on itself, so the
     * synchronized blocks and single map calls share one lock.
     */
    private static final Map replacedMethods
        = Collections.synchronizedMap(new HashMap());

}
