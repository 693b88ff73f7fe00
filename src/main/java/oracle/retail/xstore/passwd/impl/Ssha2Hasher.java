/*
 * Stores passwords as iterated, salted SHA-512: "{SHA512}", hex digest, '$', hex salt, '$',
 * decimal iteration count. hash draws an 8-byte salt, runs 100000 rounds and formats through the
 * nested Ssha2Hash. verify parses a stored string back into Ssha2Hash and recomputes with that
 * salt and count, so values stored with other counts still verify. Each thread uses its own
 * SHA-512 instance.
 */
package oracle.retail.xstore.passwd.impl;

import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;

import oracle.retail.xstore.passwd.Utils;

/**
 * This is a thread safe implementation.
 */
public class Ssha2Hasher
    extends AbstractShaHasher
{
    /**
     * Default number of iterations.
     */
    private static final int DEFAULT_ITERATIONS = 100000;

    /**
     * matches compares this prefix ignoring case, while verify removes it by length alone.
     */
    private static final String PREFIX = "{SHA512}";

    /**
     * MessageDigest keeps state between calls, so each thread gets its own instance on first use.
     */
    private static final ThreadLocal<MessageDigest> SHA512 =
        new ThreadLocal<MessageDigest>()
        {
            @Override
            protected synchronized MessageDigest initialValue()
            {
                try
                {
                    return MessageDigest.getInstance("SHA-512");
                }
                catch (NoSuchAlgorithmException ex)
                {
                    throw new IllegalStateException(ex);
                }
            }
        };

    /**
     * Simple test program to compute the hash of a given string
     * 
     * @param args command-line arguments
     * @throws IOException should it occur
     */
    public static void main(String[] args) throws IOException
    {
        // Reads stdin until whitespace or end of input, casting each byte to a char, so a
        // multi-byte UTF-8 character arrives as several separate chars.
        StringBuilder input = new StringBuilder();
        for (int i = System.in.read(); i != -1 &&
            !Character.isWhitespace((char)i); i = System.in.read())
        {
            input.append((char)i);
        }

        // The salt is random, so the same input prints a different hash on every run.
        System.out.println(new Ssha2Hasher().hash(input.toString().toCharArray()));
    }

    @Override
    public String hash(char[] argPlaintext)
    {
        // The salt is kept with the digest in the output so verify can reuse it.
        byte[] salt = randomBytes(8);
        int iterations = DEFAULT_ITERATIONS;

        byte[] digest = calcDigest(argPlaintext,salt,iterations);

        return new Ssha2Hash(digest,salt,iterations).toString();
    }

    @Override
    public boolean matches(String argHash)
    {
        return argHash.regionMatches(true, 0, PREFIX, 0, PREFIX.length());
    }

    @Override
    public boolean verify(String argDigest, char[] argPlaintext)
    {
        // The prefix is already stripped here, so the constructor's own startsWith check sees only
        // the body.
        Ssha2Hash hash =
            new Ssha2Hash(argDigest.substring(PREFIX.length()));

        byte[] calculated = calcDigest(argPlaintext,hash.getSalt(),
            hash.getIterations());

        // Both arrays must match byte for byte; a stored digest of the wrong length never
        // verifies.
        return Arrays.equals(calculated,hash.getDigest());
    }

    @Override
    protected MessageDigest getMessageDigest()
    {
        return SHA512.get();
    }

    /**
     * Holds one parsed or computed hash. The string constructor reads the stored form, the byte
     * constructor wraps freshly computed values, and toString writes the same field order back
     * out.
     */
    private static class Ssha2Hash
    {
        private final byte[] _digest;
        private final byte[] _salt;
        private final int _iterations;

        /**
         * Parse a hash string in the format of
         * {SHA512}&lt;hex digest&gt;$&lt;hex salt&gt;$&lt;Iterations&gt;
         * 
         * @param argDigest hash string to parse
         */
        public Ssha2Hash(String argDigest)
        {
            String digest;
            if (argDigest.startsWith(PREFIX))
            {
                digest = argDigest.substring(PREFIX.length());
            }
            else
            {
                digest = argDigest;
            }

            // For example, "aa$bb$5000" splits into digest "aa", salt "bb" and 5000 rounds. A body
            // with no '$' gives an empty salt and the default 100000 rounds.
            String[] hs = Utils.split(digest, '$');
            _digest = Utils.Hex.decode(hs[0].toCharArray());
            if (hs.length > 1)
            {
                _salt = Utils.Hex.decode(hs[1].toCharArray());
            }
            else
            {
                _salt = new byte[0];
            }

            if (hs.length > 2)
            {
                // A non-numeric count makes parseInt throw NumberFormatException, which leaves
                // this constructor.
                _iterations = Integer.parseInt(hs[2]);
            }
            else
            {
                _iterations = DEFAULT_ITERATIONS;
            }
        }

        Ssha2Hash(byte[] argDigest, byte[] argSalt, int argIterations)
        {
            super();
            _salt = argSalt;
            _digest = argDigest;
            _iterations = argIterations;
        }

        public byte[] getDigest()
        {
            return _digest;
        }

        public int getIterations()
        {
            return _iterations;
        }

        public byte[] getSalt()
        {
            return _salt;
        }

        @Override
        public String toString()
        {
            StringBuilder results = new StringBuilder();
            // The order written here (prefix, digest, '$', salt, '$', count) is the order the
            // string constructor reads back.
            results.append(PREFIX);
            results.append(Utils.Hex.encode(_digest));
            results.append('$');
            results.append(Utils.Hex.encode(_salt));
            results.append('$');
            results.append(_iterations);

            return results.toString();
        }

    }

}
