package oracle.retail.xstore.passwd.impl;

import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import oracle.retail.xstore.passwd.IPasswordHasher;

abstract class AbstractHasher
    implements IPasswordHasher
{

    /**
     * Converting character to bytes and thus allowing non-ASCII passwords
     * 
     * @param argChars characters to convert
     * @return UTF-8 encoded bytes
     */
    static final byte[] charsToBytes(char[] argChars)
    {
        CharBuffer cb = CharBuffer.wrap(argChars,0,argChars.length);
        ByteBuffer bb = StandardCharsets.UTF_8.encode(cb);
        byte[] results = Arrays.copyOf(bb.array(), bb.limit());
        zeroize(bb);
        return results;
    }

    /**
     * Erase the contents of the given ByteBuffer
     * 
     * @param argBb byte buffer to erase
     */
    static final void zeroize(ByteBuffer argBb)
    {
        byte[] empty = new byte[argBb.limit()];
        argBb.rewind();
        argBb.put(empty);
    }

}
