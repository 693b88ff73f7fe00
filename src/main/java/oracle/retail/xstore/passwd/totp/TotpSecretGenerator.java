/*
 * Creates random shared secrets as Base32 text, drawing the bytes from a SecureRandom kept per
 * thread.
 */
package oracle.retail.xstore.passwd.totp;

import java.security.SecureRandom;

import org.apache.commons.codec.binary.Base32;

public class TotpSecretGenerator {

    private static ThreadLocal<SecureRandom> RAND
        = new ThreadLocal<SecureRandom>() {

            @Override
            protected SecureRandom initialValue() {
                return new SecureRandom();
            }
        };

    public String generateTotpKey() {
        // 150 bytes are 1200 bits, giving exactly 240 Base32 characters with no padding.
        return generateTotpKey(150);
    }

    public String generateTotpKey(int argSize) {
        byte[] bytes = new byte[argSize];
        RAND.get().nextBytes(bytes);
        return new Base32().encodeAsString(bytes);
    }

}
