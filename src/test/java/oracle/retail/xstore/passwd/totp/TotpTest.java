/*
 * Checks the TOTP classes: random Base32 secrets from TotpSecretGenerator, otpauth URIs parsed and
 * written by TotpQrCode, codes that TotpCalculator gives for known counters, the window of
 * intervals it accepts, and the allowed digit counts.
 */
package oracle.retail.xstore.passwd.totp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;

import org.apache.commons.codec.binary.Base32;
import org.junit.jupiter.api.Test;

public class TotpTest {

    private static final String SECRET = "JBFHX9CSUMMI2IFV";

    /**
     * Compares each field in turn because TotpQrCode is checked by value here; JUnit's own
     * assertSame is not imported, so the name does not clash.
     */
    private static void assertSame(TotpQrCode argExpected, TotpQrCode argActual) {
        assertEquals(argExpected.getAccount(), argActual.getAccount());
        assertEquals(argExpected.getIssuer(), argActual.getIssuer());
        assertEquals(argExpected.getSecret(), argActual.getSecret());
        assertEquals(argExpected.getAlgorithm(), argActual.getAlgorithm());
        assertEquals(argExpected.getDigits(), argActual.getDigits());
        assertEquals(argExpected.getPeriod(), argActual.getPeriod());
        assertEquals(argExpected.getEpoch(), argActual.getEpoch());
    }

    private static String message(String argUri) {
        return assertThrows(IllegalArgumentException.class, () -> new TotpQrCode(argUri)).getMessage();
    }

    @Test
    public void generatesBase32Secrets() {
        String key = new TotpSecretGenerator().generateTotpKey();
        // With no argument the key is 150 random bytes. Base32 writes 5 bytes as 8 characters, so
        // 150 bytes give 240 characters and 10 bytes give 16.
        assertEquals(240, key.length());
        assertEquals(150, new Base32().decode(key).length);
        assertEquals(16, new TotpSecretGenerator().generateTotpKey(10).length());
    }

    @Test
    public void qrCodeUriRoundTrips() {
        TotpQrCode plain = new TotpQrCode.Builder(SECRET).setAccount("alice").build();
        // The defaults written to the URI are SHA1, 6 digits, period 30 and epoch 0. An empty
        // issuer is left out of the URI and reads back as the empty string.
        assertEquals("otpauth://totp/alice?secret=" + SECRET + "&algorithm=SHA1&digits=6&period=30&epoch=0",
                plain.toUri().toString());
        assertSame(plain, new TotpQrCode(plain.toUri().toString()));
        assertEquals("", new TotpQrCode(plain.toUri().toString()).getIssuer());

        // A lower-case secret is written in upper case, and every other setting survives the round
        // trip.
        TotpQrCode full = new TotpQrCode.Builder(SECRET.toLowerCase()).setAccount("alice").setIssuer("ACME")
                .setHashAlgorithm(TotpConstants.HMAC_SHA256).setValueDigits(8).setPeriod(60).setEpoch(7).build();
        assertEquals("otpauth://totp/alice?secret=" + SECRET
                + "&issuer=ACME&algorithm=SHA256&digits=8&period=60&epoch=7", full.toUri().toString());
        assertSame(full, new TotpQrCode(full.toUri().toString()));

        // With no issuer parameter the issuer is taken from the label before the colon, and
        // omitted parameters take their defaults, such as period 30.
        TotpQrCode label = new TotpQrCode("otpauth://totp/ACME:alice?secret=" + SECRET + "&algorithm=SHA512");
        assertEquals("ACME", label.getIssuer());
        assertEquals("alice", label.getAccount());
        assertEquals(TotpConstants.HMAC_SHA512, label.getAlgorithm());
        assertEquals(30, label.getPeriod());

        // Percent-encoding is decoded on reading and applied again on writing, so the round trip
        // keeps the space; an empty issuer parameter gives the empty string.
        TotpQrCode encoded = new TotpQrCode("otpauth://totp/alice?secret=" + SECRET + "&issuer=My%20Co");
        assertEquals("My Co", encoded.getIssuer());
        assertSame(encoded, new TotpQrCode(encoded.toUri().toString()));
        assertEquals("", new TotpQrCode("otpauth://totp/alice?secret=" + SECRET + "&issuer=").getIssuer());
    }

    @Test
    public void qrCodeRejectsBadUris() {
        // Each rejection is an IllegalArgumentException with its own message, and an unknown
        // algorithm is named in it.
        assertEquals("invalid scheme", message("http://totp/alice?secret=" + SECRET));
        assertEquals("invalid type", message("otpauth://hotp/alice?secret=" + SECRET));
        assertEquals("secret is required", message("otpauth://totp/alice?issuer=ACME"));
        assertEquals("unknown algorithm MD5", message("otpauth://totp/alice?secret=" + SECRET + "&algorithm=MD5"));
        assertEquals("account is required",
                assertThrows(IllegalArgumentException.class, () -> new TotpQrCode.Builder(SECRET).build())
                        .getMessage());
    }

    @Test
    public void calculatesRfc6238Codes() throws Exception {
        TotpCalculator calculator = new TotpCalculator.Builder("12345678901234567890".getBytes(StandardCharsets.US_ASCII))
                .setValueDigits(8).build();
        // The counter is elapsed time divided by the 30-second period and floored, so 59000 ms
        // gives 1. With 8 digits, counter 1 must give 94287082, and the leading zero is kept, as
        // in 07081804.
        assertEquals(1, calculator.calculateTimeIntervalCounter(59000));
        assertEquals("94287082", calculator.calculateOneTimePassword(1));
        assertEquals("07081804", calculator.calculateOneTimePassword(calculator.calculateTimeIntervalCounter(1111111109000L)));

        // The epoch is in milliseconds and the period in seconds: (120000 - 60000) / 60000 gives
        // counter 1. Digits default to 6.
        TotpCalculator fromQr = TotpCalculator.fromQrCode(new TotpQrCode(
                "otpauth://totp/alice?secret=" + SECRET + "&period=60&epoch=60000"));
        assertEquals(1, fromQr.calculateTimeIntervalCounter(120000));
        assertEquals(6, fromQr.currentOneTimePassword().length());
    }

    @Test
    public void validatesNeighbouringIntervalsOnly() {
        TotpCalculator calculator = new TotpCalculator.Builder(SECRET).build();
        // The counter is read once. The code for the next interval is accepted, while codes three
        // intervals away in either direction are not.
        long counter = calculator.currentTimeIntervalCounter();
        assertTrue(calculator.validateOneTimePassword(calculator.currentOneTimePassword()));
        assertTrue(calculator.validateOneTimePassword(calculator.calculateOneTimePassword(counter + 1)));
        assertFalse(calculator.validateOneTimePassword(calculator.calculateOneTimePassword(counter + 3)));
        assertFalse(calculator.validateOneTimePassword(calculator.calculateOneTimePassword(counter - 3)));
    }

    @Test
    public void refusesDigitCountsOutsideSixToNine() {
        TotpCalculator.Builder builder = new TotpCalculator.Builder(SECRET);
        // The same builder is used after the rejected calls, so a failed set leaves it usable; 9
        // digits give a 9-character code even for counter 0.
        assertThrows(IllegalArgumentException.class, () -> builder.setValueDigits(5));
        assertThrows(IllegalArgumentException.class, () -> builder.setValueDigits(10));
        assertEquals(9, builder.setValueDigits(9).build().calculateOneTimePassword(0).length());
    }
}
