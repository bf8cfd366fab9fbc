/*
 * Checks that SignatureReader, with ASM's SignatureWriter as its visitor, writes back three
 * generic signatures character for character: a class signature, a method signature and a lone
 * type.
 */
package us.priledor.asm.signature;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.objectweb.asm.signature.SignatureWriter;

public class SignatureReaderTest {

    @Test
    public void writesBackWhatItReads() {
        // Two type parameters: K has a class bound, and V uses the empty class bound form "::"
        // before its interface bound. A superclass and an interface follow.
        String classSignature = "<K:Ljava/lang/Object;V::Ljava/lang/Comparable<TV;>;>"
            + "Ljava/util/AbstractMap<TK;TV;>;Ljava/io/Serializable;";
        SignatureWriter writer = new SignatureWriter();
        new SignatureReader(classSignature).accept(writer);
        assertEquals(classSignature, writer.toString());

        // Covers an upper-bounded wildcard, an array parameter, a type-variable return and two "^"
        // throws entries.
        String methodSignature = "<T:Ljava/lang/Object;>(Ljava/util/List<+TT;>;[Ljava/lang/String;)TT;"
            + "^Ljava/io/IOException;^Ljava/lang/InterruptedException;";
        writer = new SignatureWriter();
        new SignatureReader(methodSignature).accept(writer);
        assertEquals(methodSignature, writer.toString());

        String fieldType = "Lp/Outer<TT;>.Inner<-TT;*>;";
        writer = new SignatureWriter();
        // A bare type is read with acceptType instead of accept. The type has an inner-class step
        // and both "-" and "*" wildcards.
        new SignatureReader(fieldType).acceptType(writer);
        assertEquals(fieldType, writer.toString());
    }
}
