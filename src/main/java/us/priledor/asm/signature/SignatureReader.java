package us.priledor.asm.signature;

import org.objectweb.asm.signature.SignatureVisitor;

/**
 * A class signature reader. This class can be used to read a class signature
 * in the form of a string. It provides an {@link SignatureVisitor
 * SignatureVisitor} that is called for each element of the signature and allows
 * objects to be constructed from a class signature.
 */
public class SignatureReader {

    /**
     * The signature to be read.
     */
    private final String signature;

    /**
     * Constructs a {@link SignatureReader} for the given class signature.
     * 
     * @param signature
     *            A <i>ClassSignature</i> or a <i>MethodTypeSignature</i>.
     */
    public SignatureReader(final String signature) {
        this.signature = signature;
    }

    /**
     * Visits a ClassSignature or a MethodTypeSignature. Formal type parameters come first. Then
     * come either the parameter, return and exception types, or the superclass and interfaces.
     */
    public void accept(final SignatureVisitor v) {
        String signature = this.signature;
        int len = signature.length();
        int pos = 0;
        char c;

        // Formal parameters look like "<T:Ljava/lang/Object;>". Starting at 2 keeps pos one past
        // the name's first character, so substring(pos - 1, end) yields "T" from indices 1 to 2.
        if (signature.charAt(0) == '<') {
            pos = 2;
            do {
                int end = signature.indexOf(':', pos);
                v.visitFormalTypeParameter(signature.substring(pos - 1, end));
                pos = end + 1;

                // A parameter bounded only by interfaces has an empty class bound
                // ("T::Ljava/lang/Runnable;"), so the class bound is visited only when a type
                // starts here.
                c = signature.charAt(pos);
                if (c == 'L' || c == '[' || c == 'T') {
                    pos = parseType(signature, pos, v.visitClassBound());
                }

                // Each further ':' starts an interface bound. The loop consumes the first
                // character that is not ':'. That is either '>' or the next parameter's first name
                // character, which restores the pos - 1 convention for the next round.
                while ((c = signature.charAt(pos++)) == ':') {
                    pos = parseType(signature, pos,
                            v.visitInterfaceBound());
                }
            } while (c != '>');
        }

        if (signature.charAt(pos) == '(') {
            pos++;
            while (signature.charAt(pos) != ')') {
                pos = parseType(signature, pos, v.visitParameterType());
            }
            // pos + 1 skips the closing ')'.
            pos = parseType(signature, pos + 1, v.visitReturnType());
            while (pos < len) {
                // Each exception type is preceded by '^', which pos + 1 skips.
                pos = parseType(signature, pos + 1, v.visitExceptionType());
            }
        } else {
            pos = parseType(signature, pos, v.visitSuperclass());
            while (pos < len) {
                pos = parseType(signature, pos, v.visitInterface());
            }
        }
    }

    /**
     * Visits one field type signature starting at index 0. Any characters after it are not read.
     */
    public void acceptType(final SignatureVisitor v) {
        parseType(signature, 0, v);
    }

    /**
     * Parses a field type signature and makes the given visitor visit it.
     * 
     * @param signature
     *            a string containing the signature that must be parsed.
     * @param pos
     *            index of the first character of the signature to parsed.
     * @param v
     *            the visitor that must visit the signature.
     * @return the index of the first character after the parsed signature.
     */
    private static int parseType(final String signature, int pos,
            final SignatureVisitor v) {
        char c;
        int start, end;
        boolean visited, inner;
        String name;

        // 'V' is accepted so that a void return type parses as a base type.
        switch (c = signature.charAt(pos++)) {
        case 'Z':
        case 'C':
        case 'B':
        case 'S':
        case 'I':
        case 'F':
        case 'J':
        case 'D':
        case 'V':
            v.visitBaseType(c);
            return pos;

        case '[':
            return parseType(signature, pos, v.visitArrayType());

        case 'T':
            end = signature.indexOf(';', pos);
            v.visitTypeVariable(signature.substring(pos, end));
            return end + 1;

        // pos is already past the 'L', so start is the first character of the class name.
        default: // case 'L':
            start = pos;
            visited = false;
            inner = false;
            for (;; pos++) {
                switch (c = signature.charAt(pos)) {
                // '.' separates an outer class from an inner class name. visited stops a name that
                // was already reported at '<' from being reported again.
                case '.':
                case ';':
                    if (!visited) {
                        name = signature.substring(start, pos);
                        if (inner) {
                            v.visitInnerClassType(name);
                        } else {
                            v.visitClassType(name);
                        }
                    }
                    if (c == ';') {
                        v.visitEnd();
                        return pos + 1;
                    }
                    start = pos + 1;
                    visited = false;
                    inner = true;
                    break;

                // The class name is reported before its type arguments.
                case '<':
                    name = signature.substring(start, pos);
                    if (inner) {
                        v.visitInnerClassType(name);
                    } else {
                        v.visitClassType(name);
                    }
                    visited = true;
                    LOOP: for (++pos;;) {
                        switch (c = signature.charAt(pos)) {
                        case '>':
                            break LOOP;
                        case '*':
                            ++pos;
                            v.visitTypeArgument();
                            break;
                        case '+':
                        case '-':
                            pos = parseType(signature, pos + 1, v
                                    .visitTypeArgument(c));
                            break;
                        default:
                            pos = parseType(signature, pos, v
                                    .visitTypeArgument('='));
                            break;
                        }
                    }
                    break;
                }
            }
        }
    }
}
