/*
 * Computes and checks time-based one-time passwords. A counter is written as eight big-endian
 * bytes, signed with an HMAC under the shared key, cut to a 31-bit number by dynamic truncation,
 * reduced modulo 10^digits and zero-padded. The time counter is (now - epoch) / interval, in
 * milliseconds. Instances come only from Builder, used directly or through fromQrCode, and hold
 * only final fields, so calls share no changing state.
 */
package oracle.retail.xstore.passwd.totp;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.Locale;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.codec.binary.Base32;

/**
 * Supports RFC 6238 "Time-Based One-Time Password Algorithm"
 */
public class TotpCalculator {

    /**
     * Creates instances from the algorithm parameters in the {@link TotpQrCode}
     *
     * @throws NoSuchAlgorithmException
     */
    public static TotpCalculator fromQrCode(TotpQrCode argQrCode)
        throws NoSuchAlgorithmException {
        // The period is in seconds and becomes milliseconds here; an unknown algorithm, a digit
        // count outside 6 to 9 or a decoded key under 10 bytes throws.
        return new TotpCalculator.Builder(argQrCode.getSecret())
            .setHashAlgorithm(argQrCode.getAlgorithm())
            .setTimeInterval(TimeUnit.SECONDS, argQrCode.getPeriod())
            .setValueDigits(argQrCode.getDigits())
            .setEpoch(argQrCode.getEpoch())
            .build();
    }

    public static void validateValueDigits(int argDigits) {
        if (argDigits < TotpConstants.VALUE_DIGITS_MINIMUM || argDigits > TotpConstants.VALUE_DIGITS_MAXIMUM) {
            throw new IllegalArgumentException(
                "must be from " + TotpConstants.VALUE_DIGITS_MINIMUM + " to " + TotpConstants.VALUE_DIGITS_MAXIMUM
                    + " [" + argDigits + "]");
        }
    }

    private static void log(Supplier<String> argMessage) {
    }

    private static <T> T traceExit(Supplier<String> argMessage, T argResult) {
        log(() -> argMessage.get() + " : " + String.valueOf(argResult));
        return argResult;
    }

    private final String _hashAlgorithm;
    private final int _valueDigitsCount;
    private final int _valueDigitsMod;
    private final SecretKeySpec _key;
    private final long _timeInterval;
    private final long _epoch;

    private TotpCalculator(String argHashAlgorithm,
                           byte[] argKey,
                           int argValueDigitsCount,
                           long argEpoch,
                           long argTimeInterval) {
        log(() -> "TotpCalculator(\"" + argHashAlgorithm + "\", \"" +
            Arrays.toString(argKey) + "\", " + argValueDigitsCount + ", " + argEpoch + ", " + argTimeInterval + ")");
        _hashAlgorithm = argHashAlgorithm;
        _valueDigitsCount = argValueDigitsCount;
        // E.g. 6 digits gives 1000000; 10^9 still fits in an int.
        _valueDigitsMod = (int)Math.pow(10, argValueDigitsCount);
        _key = new SecretKeySpec(argKey, _hashAlgorithm);
        _epoch = argEpoch;
        _timeInterval = argTimeInterval;
    }

    public String calculateOneTimePassword(long argCounter) {
        byte[] counterBytes = toBytesBigEndian(argCounter);
        byte[] hash = generateHash(counterBytes);
        int truncatedHash = dynamicTruncation(hash);
        // E.g. with 6 digits a truncated value of 2000000042 leaves 42, returned as "000042".
        return traceExit(() -> "calculateOneTimePassword(" + argCounter + ")"
            , hotpValueToString(truncatedHash % _valueDigitsMod));
    }

    public long calculateTimeIntervalCounter(long argUnixTimeMillis) {
        // E.g. epoch 0 and a 30000 ms interval: 59000 ms gives counter 1 and 60000 ms gives 2; a
        // zero interval makes the division throw ArithmeticException.
        return traceExit(() -> "calculateTimeIntervalCounter(" + argUnixTimeMillis + ")"
            , (argUnixTimeMillis - _epoch) / _timeInterval);
    }

    public String currentOneTimePassword() {
        return traceExit(() -> "currentOneTimePassword()"
            , calculateOneTimePassword(currentTimeIntervalCounter()));
    }

    public long currentTimeIntervalCounter() {
        return traceExit(() -> "currentTimeIntervalCounter()"
            , calculateTimeIntervalCounter(System.currentTimeMillis()));
    }

    /**
     * Validates against the one-time-password values computed from the previous, current and next
     * time intervals.
     *
     * @param argEntered
     * @return <code>true</code> when the submission matches one of the calculations
     */
    public boolean validateOneTimePassword(String argEntered) {
        log(() -> "validateOneTimePassword(" + argEntered + ")");
        // The clock is read once so all three candidates come from one counter; with 30-second
        // intervals a code is accepted across a span of up to 90 seconds.
        long now = System.currentTimeMillis();
        long tc = calculateTimeIntervalCounter(now);
        // Matching is exact string equality, so leading zeros must be entered, and a null entry
        // throws NullPointerException.
        if (argEntered.equals(calculateOneTimePassword(tc - 1))) {
            return traceExit(() -> "validateOneTimePassword(" + argEntered + ")(-1)", true);
        }
        if (argEntered.equals(calculateOneTimePassword(tc))) {
            return traceExit(() -> "validateOneTimePassword(" + argEntered + ")(0)", true);
        }
        if (argEntered.equals(calculateOneTimePassword(tc + 1))) {
            return traceExit(() -> "validateOneTimePassword(" + argEntered + ")(1)", true);
        }
        return traceExit(() -> "validateOneTimePassword(" + argEntered + ")", false);
    }

    private int dynamicTruncation(byte[] argRawHash) {
        // The low four bits of the last byte give an offset of 0 to 15 and four bytes are read
        // from there, so the hash needs at least 19 bytes; HmacSHA1, HmacSHA256 and HmacSHA512
        // give 20, 32 and 64.
        byte offsetBits = argRawHash[(argRawHash.length - 1)];
        int offset = offsetBits & 0xf;
        long p = 0;
        for (int i = 0; i < 4; i++) {
            p <<= 8;
            p |= argRawHash[offset + i] & 0xff;
        }
        // Clearing the top bit keeps the result non-negative, e.g. bytes 91 02 03 04 pack to
        // 0x91020304 and mask to 0x11020304.
        return (int) (p & 0x7fffffff);
    }

    private byte[] generateHash(byte[] argCounterBytes) {
        try {
            // A new Mac is created and keyed on every call, so no Mac object is shared between
            // calls.
            Mac mac = Mac.getInstance(_hashAlgorithm);
            mac.init(_key);
            return mac.doFinal(argCounterBytes);
        } catch (NoSuchAlgorithmException | InvalidKeyException ex) {
            throw new IllegalStateException(ex);
        }
    }

    private String hotpValueToString(int argValue) {
        // The value is below 10^digits, so it is only padded, never cut, e.g. 42 becomes "000042"
        // for 6 digits.
        StringBuilder results = new StringBuilder(_valueDigitsCount).append(argValue);
        while (results.length() < _valueDigitsCount) {
            results.insert(0, '0');
        }
        return results.toString();
    }

    private byte[] toBytesBigEndian(long argCounter) {
        byte[] results = new byte[8];
        long remaining = argCounter;
        // Fills index 7 down to 0 starting from the lowest byte, so counter 1 becomes 00 00 00 00
        // 00 00 00 01.
        for (int i = 8; i-- > 0; remaining >>>= 8) {
            results[i] = (byte)remaining;
        }
        return results;
    }

    /**
     * Defaults are HmacSHA1, 30000 ms, 6 digits and epoch 0 from TotpConstants; each setter
     * returns the builder for chaining.
     */
    public static class Builder {

        private long _epoch = TotpConstants.DEFAULT_EPOCH;
        private String _hashAlgorithm = TotpConstants.DEFAULT_HASH_ALGORITHM;
        private long _timeInterval = TotpConstants.DEFAULT_TIME_INTERVAL_MILLIS;
        private int _valueDigits = TotpConstants.DEFAULT_VALUE_DIGITS;
        private final byte[] _key;

        public Builder(byte[] argKey) {
            // Keys shorter than 10 bytes are rejected with no message; the copy keeps later
            // changes to the caller's array out of the key.
            if (argKey.length < 10) {
                throw new IllegalArgumentException();
            }
            _key = Arrays.copyOf(argKey, argKey.length);
        }

        public Builder(String argKey) {
            // Upper-casing first makes a lower-case Base32 secret decode to the same key as its
            // upper-case form.
            this(new Base32().decode(argKey.toUpperCase(Locale.US)));
        }

        public TotpCalculator build() {
            return new TotpCalculator(_hashAlgorithm, _key, _valueDigits, _epoch, _timeInterval);
        }

        public Builder setEpoch(long argValue) {
            _epoch = argValue;
            return this;
        }

        public Builder setHashAlgorithm(String argHashAlgorithm)
            throws NoSuchAlgorithmException {
            // fail-fast
            Mac.getInstance(argHashAlgorithm);
            // An unknown name has already failed in Mac.getInstance above, before the field
            // changes.
            _hashAlgorithm = argHashAlgorithm;
            return this;
        }

        public Builder setTimeInterval(TimeUnit argTimeUnit, int argDuration) {
            _timeInterval = argTimeUnit.toMillis(argDuration);
            return this;
        }

        public Builder setValueDigits(int argDigits) {
            validateValueDigits(argDigits);
            _valueDigits = argDigits;
            return this;
        }
    }
}
