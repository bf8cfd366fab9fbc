package us.priledor.stubout;

import java.util.regex.Pattern;

import org.objectweb.asm.ClassAdapter;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.FieldVisitor;
import org.objectweb.asm.MethodAdapter;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;

/**
 * A class adapter which renames a class.
 */
class RenamingClassAdapter extends ClassAdapter implements Opcodes {

    private final Pattern oldNamePattern;
    private final String newName;

    /**
     * Constructs a new {@link RenamingClassAdapter}.
     * 
     * @param oldName
     *            the old name of the class.
     * @param newName
     *            the new name of the class.
     * @param cv
     *            the class visitor to which this adapter must delegate calls.
     */
    public RenamingClassAdapter(final ClassVisitor cv, final String oldName,
        final String newName) {
        super(cv);
        // The replacement string is quoted too, since '$' in a replaceAll replacement refers to a
        // group.
        this.newName = quoteDollars(newName);
        this.oldNamePattern = Pattern.compile(quoteDollars(oldName));
    }

    @Override public void visit(int version, int access, String name,
            String signature, String superName, String[] interfaces) {
        // The renamed class is always declared public; the original access flags are not passed
        // on.
        super.visit(version, ACC_PUBLIC, fix(name), signature, superName,
                interfaces);
    }

    @Override
    public MethodVisitor visitMethod(int access, String name, String desc,
            String signature, String[] exceptions) {
        // Method names and exceptions are left as they are; only the descriptor and signature are
        // rewritten.
        MethodVisitor mv = super.visitMethod(access, name, fix(desc),
            fix(signature), exceptions);
        // Abstract methods have no code, so there are no instructions to rename.
        if (mv != null && (access & ACC_ABSTRACT) == 0) {
            mv = new MethodRenamer(mv);
        }
        return mv;
    }

    @Override
    public FieldVisitor visitField(int access, String name, String desc,
            String signature, Object value) {
        return super.visitField(access, name, fix(desc), fix(signature), value);
    }

    /**
     * A method visitor that renames the class in type, field and method
     * instructions.
     */
    private class MethodRenamer extends MethodAdapter {

        public MethodRenamer(MethodVisitor mv) {
            super(mv);
        }

        @Override
        public void visitTypeInsn(int opcode, String type) {
            mv.visitTypeInsn(opcode, fix(type));
        }

        @Override
        public void visitFieldInsn(int opcode, String owner, String name,
                String desc) {
            mv.visitFieldInsn(opcode, fix(owner), name, fix(desc));
        }

        @Override
        public void visitMethodInsn(int opcode, String owner, String name,
                String desc) {
            mv.visitMethodInsn(opcode, fix(owner), name, fix(desc));
        }
    }

    /*
     * We need to quote any dollars in the strings we use, lest they be treated
     * as regexp variable references.
     */
    private static String quoteDollars(String s) {
        if (s.indexOf('$') >= 0) {
            // For example, "a$b" becomes "a\$b".
            s = s.replaceAll("\\$", "\\\\\\$");
        }
        return s;
    }

    /**
     * A null string, such as an absent signature, passes through unchanged.
     */
    private String fix(String s) {
        if (s != null)
            s = oldNamePattern.matcher(s).replaceAll(newName);
        return s;
    }

}
