package oracle.retail.xstore.passwd.jaas.cache;

import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.security.auth.login.LoginException;

/**
 * Cache the results of loading users by username and password.
 * 
 */
/*
 * Serialization of this class won't happen as the implementation of this class
 * is tied to a single VM.
 */
public class AuthenticationCache<T> implements IAuthenticationCache<T> {
    /*
     * Constants - specifically AES with some padding scheme. Any block cipher
     * will work. Padding of some sort will be needed.
     */
    private static final String ALGO = "AES";
    /**
     * PKCS5 padding lets passwords of any length be encrypted. CBC needs the same IV in both
     * ciphers.
     */
    private static final String TRANS = "AES/CBC/PKCS5Padding";
    /*
     * Helper method used for cleaning up resources.
     */
    private static void zeroize(final byte[] argArray) {
        Arrays.fill(argArray, (byte) 0x00);
    }

    /*
     * Helper method used for cleaning up resources.
     */
    private static void zeroize(final ByteBuffer argBb) {
        // Zeros are written from index 0 up to limit. Bytes in the backing array beyond limit are
        // left untouched.
        final byte[] empty = new byte[argBb.limit()];
        argBb.rewind();
        argBb.put(empty);
    }

    /*
     * The internal caching structure, bounded and in insertion order. Access
     * is synchronized on the map.
     */
    private final Map<KnownUser, T> _authentications;
    /*
     * Internal representations of what successfully authenticated users should look like.
     */
    private class KnownUser {
        private final String _user;
        private final byte [] _password;
        private final int _hash;

        KnownUser(final String argUser, final char [] argPassword) {
            _user = argUser;
            // Only the encrypted form of the password is kept.
            _password = encrypt(argPassword);
            // The hash mixes the plaintext password's hash with the username, so the same user
            // with different passwords usually lands in different buckets.
            _hash = Objects.hash(argUser, Arrays.hashCode(argPassword));
        }

        @Override
        public boolean equals(final Object argOther) {
            if (argOther instanceof AuthenticationCache<?>.KnownUser) {
                final KnownUser otherPrincipal = (KnownUser) argOther;

                // The cheap hash and username checks run first. Both passwords are decrypted only
                // when those match.
                return (_hash == otherPrincipal._hash) &&
                                (_user.equals(otherPrincipal._user)) &&
                                (compare(_password, otherPrincipal._password));
            } else {
                return false;
            }
        }

        @Override
        public int hashCode() {
            return _hash;
        }
    }
    private final Cipher _encrypt, _decrypt;

    /**
     * Construct an {@link AuthenticationCache} configured
     * with internal storage with {@code argSize} entries.
     * 
     * @param argSize
     *            the maximum of number of entries to store.
     */
    public AuthenticationCache(final int argSize) {
        final Cipher encrypt;
        final Cipher decrypt;

        try {
            // Each cache instance gets its own random 256-bit key and IV. Entries from one
            // instance cannot be compared under another.
            final KeyGenerator kg = KeyGenerator.getInstance(ALGO);
            kg.init(256);
            final SecretKey key = kg.generateKey();
            final byte[] ivBytes = new byte[16];
            final SecureRandom sr = new SecureRandom();
            sr.nextBytes(ivBytes);
            final IvParameterSpec iv = new IvParameterSpec(ivBytes);

            encrypt = Cipher.getInstance(TRANS);
            encrypt.init(Cipher.ENCRYPT_MODE, key, iv);

            // The decrypt cipher uses the same key and IV as the encrypt cipher, so it reverses
            // what encrypt produced.
            decrypt = Cipher.getInstance(TRANS);
            decrypt.init(Cipher.DECRYPT_MODE, key, iv);
        } catch (NoSuchAlgorithmException
                | InvalidKeyException
                | InvalidAlgorithmParameterException
                | NoSuchPaddingException ex) {
            // Cipher setup failures become an Error, so the constructor declares no checked
            // exceptions.
            throw new Error(ex);
        }

        _encrypt = encrypt;
        _decrypt = decrypt;
        _authentications = new BoundedMap<>(argSize);
    }

    /* (non-Javadoc)
     * @see IAuthenticationCache#get(String, char[], ValueLoader)
     */
    @Override
    public T get(
            final String argUsername,
            final char[] argPassword,
            final ValueLoader<T> argLoader) throws LoginException {
        final KnownUser principal = new KnownUser(argUsername, argPassword);
        T result;

        // The lock covers only map access, and the loader runs outside it. Two concurrent misses
        // for the same credentials may both load, and the later put replaces the earlier one.
        synchronized (_authentications) {
            result = _authentications.get(principal);
        }

        if (result == null) {
            T loaded = argLoader.load(argUsername, argPassword);
            // Null results are never stored, so failed logins always reach the loader again.
            if (loaded != null) {
                result = loaded;
                synchronized (_authentications) {
                    _authentications.put(principal, loaded);
                }
            }
        }

        return result;
    }

    /**
     * Compare the two elements.
     * 
     * @param argCompare
     *            the first element.
     * @param argCompareTo
     *            the second element.
     */
    boolean compare(final byte[] argCompare, final byte[] argCompareTo) {
        // The lock serializes use of the shared cipher. doFinal resets it, so it can be reused for
        // the next call.
        synchronized (_decrypt) {
            try {
                return (Arrays.equals(
                        _decrypt.doFinal(argCompare),
                        _decrypt.doFinal(argCompareTo)));
            } catch (IllegalBlockSizeException | BadPaddingException ex) {
                return false;
            }
        }
    }

    /**
     * Encrypt the argument {@code argChars}.
     * 
     * @param argChars
     *            the item to encrypt.
     * @return the encrypted array or {@code null} if encryption failed.
     */
    byte[] encrypt(final char[] argChars) {
        synchronized (_encrypt) {
            try {
                final CharBuffer cb = CharBuffer.wrap(
                        argChars, 0, argChars.length);
                final ByteBuffer bb = StandardCharsets.UTF_8.encode(cb);
                // The backing array can be longer than limit, so only the encoded bytes are copied
                // before encrypting.
                final byte[] bytes = Arrays.copyOf(bb.array(), bb.limit());
                final byte[] encrypted = _encrypt.doFinal(bytes);
                // The temporary plaintext bytes are wiped. argChars itself is left for the caller
                // to clear.
                zeroize(bb);
                zeroize(bytes);

                return encrypted;
            } catch (IllegalBlockSizeException | BadPaddingException ex) {
                return null;
            }
        }
    }

    /*
     * A simple bounded map that evicts the oldest inserted entry once the
     * maximum size is exceeded.
     */
    private static class BoundedMap<K, V> extends LinkedHashMap<K, V> {
        private static final long serialVersionUID = 73717943498829748L;

        /*
         * Storage for the maximum # of entries.
         */
        private int _maxEntries;

        /**
         * Construct.
         * 
         * @param argCapacity
         *            the number of distinct items to take
         */
        BoundedMap(final int argCapacity) {
            // accessOrder false keeps insertion order, so eviction is first-in-first-out and cache
            // hits do not refresh an entry. With capacity 2, putting A, B and then C evicts A.
            super(argCapacity, 0.75f, false);
            _maxEntries = argCapacity;
        }

        @Override
        protected boolean removeEldestEntry(final Map.Entry<K, V> eldest) {
            // This runs after each put, so the map holds at most _maxEntries entries.
            return size() > _maxEntries;
        }
    }
}
