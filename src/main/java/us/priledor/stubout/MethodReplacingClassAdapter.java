/*
 * Rewrites every method except constructors and static initializers so that it first asks Stubber
 * whether a replacement is registered and, if so, calls it and returns its result instead of
 * running the method body. visit must run before visitMethod, because the prologue built in
 * MethodReplacer pushes the className it records.
 */
package us.priledor.stubout;

import org.objectweb.asm.ClassAdapter;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.Label;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;
import org.objectweb.asm.commons.AdviceAdapter;
import org.objectweb.asm.commons.Method;

class MethodReplacingClassAdapter extends ClassAdapter {
  
  // Types used at runtime to reference things in the hook class, Stubber
  private static final Type STUBBER = Type.getType(Stubber.class);
  private static final Method IS_REPLACED
      = Method.getMethod("boolean isMethodReplaced(String, String)");
  private static final Method CALL_REPLACEMENT
      = Method.getMethod("Object callReplacement(String, String, Object, Object[])");

  /**
   * Internal name with slashes, as passed to visit; it matches the map keys that
   * Stubber.replaceMethods builds by replacing dots with slashes.
   */
  private String className;


  public MethodReplacingClassAdapter(ClassVisitor cv) {
    super(cv);
  }


  @Override public void visit(int version, int access, String name,
    String signature, String superName, String[] interfaces) {
    this.className = name;
    super.visit(version, access, name, signature, superName, interfaces);
  }

  @Override
  public MethodVisitor visitMethod(int access, String name, String desc,
    String signature, String[] exceptions) {
    MethodVisitor mv = super.visitMethod(access, name, desc, signature, exceptions);
    // Names starting with "<" are constructors and static initializers, which pass through
    // unchanged.
    if (name.startsWith("<")) return mv;
    return new MethodReplacer(mv, access, name, desc);
  }

  
  private class MethodReplacer extends AdviceAdapter {
    
    private final boolean isStatic;
    private final Type returnType;
    private final String methodName;

    public MethodReplacer(MethodVisitor mv, int access, String name, String desc) {
      super(mv, access, name, desc);
      this.isStatic = (access & Opcodes.ACC_STATIC) != 0;
      this.returnType = Type.getReturnType(desc);
      this.methodName = name;
    }

    @Override protected void onMethodEnter() {
      // Method name joined to its descriptor, the same key format that replaceMethods builds from
      // name plus Type.getMethodDescriptor.
      String fullDesc = methodName + methodDesc;
      push(className);
      push(fullDesc);
      invokeStatic(STUBBER, IS_REPLACED);
      Label end = newLabel();
      // IFEQ jumps past the prologue when isMethodReplaced returns false, so the body runs
      // normally.
      ifZCmp(IFEQ, end);
      push(className);
      push(fullDesc);
      // Static methods have no receiver, so callReplacement gets null as its target.
      if (isStatic) {
        push((String)null);
      } else {
        loadThis();
      }
      loadArgArray();
      invokeStatic(STUBBER, CALL_REPLACEMENT);
      // callReplacement always returns an Object; a void method discards it, and any other method
      // unboxes or casts it to the declared return type.
      if (returnType == Type.VOID_TYPE) {
        pop();
      } else {
        unbox(returnType);
      }
      returnValue();
      mark(end);
    }

    @Override protected void onMethodExit(int opcode) {
    }

    @Override
    public void visitLocalVariable(String name, String desc, String signature,
                                   Label start, Label end, int index) {
      try {
        // Only variables whose range is non-empty are passed on.
        if (end.getOffset() > start.getOffset()) {
          super.visitLocalVariable(name, desc, signature, start, end, index);
        }
      } catch (IllegalStateException e) {
        // An early return has trashed this label, and the variable won't
        // be needed anyway
      }
    }

  }

}
