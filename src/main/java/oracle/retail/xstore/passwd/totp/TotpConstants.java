/*
 * Holds the default and allowed settings for time-based one-time passwords used by TotpCalculator
 * and TotpQrCode; the constructor throws, so no instance can exist.
 */
package oracle.retail.xstore.passwd.totp;

import java.util.concurrent.TimeUnit;

public final class TotpConstants {

    /** Constants for hashes */
    public static final String HMAC_SHA1 = "HmacSHA1";
    public static final String HMAC_SHA256 = "HmacSHA256";
    public static final String HMAC_SHA512 = "HmacSHA512";
    public static final String DEFAULT_HASH_ALGORITHM = HMAC_SHA1;

    /** Constants for the TOTP value */
    public static final int VALUE_DIGITS_MINIMUM = 6;
    public static final int VALUE_DIGITS_MAXIMUM = 9;
    public static final int DEFAULT_VALUE_DIGITS = 6;

    /** The Unix epoch (1970-01-01 00:00:00:000 GMT) */
    public static final int DEFAULT_EPOCH = 0;
    /**
     * Seconds, as written in a QR code period; TotpCalculator works in the millisecond form,
     * 30000.
     */
    public static final int DEFAULT_TIME_INTERVAL_SECS = 30;
    public static final long DEFAULT_TIME_INTERVAL_MILLIS = TimeUnit.SECONDS.toMillis(DEFAULT_TIME_INTERVAL_SECS);

    private TotpConstants() {
        throw new AssertionError("no instance for you");
    }
}
