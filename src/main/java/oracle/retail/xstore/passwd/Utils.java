package oracle.retail.xstore.passwd;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.codec.DecoderException;

/**
 * Helpers shared by the password classes: splitting, option-driven instantiation, logging and
 * the Base64 and hex encodings of digests.
 */
public final class Utils {

    /**
     * Splits on a plain character, not a regex. Inner empty fields are kept and trailing empty
     * fields are dropped, e.g. "admin:::0" gives "admin", "", "" and "0", and "" gives none.
     *
     * @param argSource     the text to split
     * @param argSeparator  the character between fields
     * @return the fields
     */
    public static String[] split(String argSource, char argSeparator) {
        List<String> parts = new ArrayList<>();
        int start = 0;
        for (int end; (end = argSource.indexOf(argSeparator, start)) != -1; start = end + 1) {
            parts.add(argSource.substring(start, end));
        }
        parts.add(argSource.substring(start));
        int size = parts.size();
        while (size > 0 && parts.get(size - 1).isEmpty()) {
            size--;
        }
        return parts.subList(0, size).toArray(new String[size]);
    }

    /**
     * Creates an instance through the no-argument constructor of the class named by an option.
     *
     * @param argClassName  the option value naming the class, or null for the default
     * @param argType       the type the instance must have
     * @param argDefault    the class to use when argClassName is null; may be null
     * @return the new instance, or null when there is no class to make or it can't be made
     */
    public static <T> T instantiate(Object argClassName, Class<T> argType, Class<? extends T> argDefault) {
        try {
            Class<?> type = argClassName != null ? Class.forName(argClassName.toString()) : argDefault;
            return type == null ? null : argType.cast(type.newInstance());
        }
        catch (ReflectiveOperationException | ClassCastException ex) {
            Log.log(Utils.class, ex);
            return null;
        }
    }

    private Utils() {
    }

    /**
     * Logging through java.util.logging.
     */
    public static final class Log {
        /**
         * Logs a throwable at WARNING under the name of the given class.
         *
         * @param argSource the class whose logger is used
         * @param argError  the throwable to log
         */
        public static void log(Class<?> argSource, Throwable argError) {
            Logger.getLogger(argSource.getName()).log(Level.WARNING, argError.toString(), argError);
        }

        private Log() {
        }
    }

    /**
     * Standard Base64.
     */
    public static final class Base64 {
        /**
         * @param argBytes the bytes to encode
         * @return the Base64 text
         */
        public static String encode(byte[] argBytes) {
            return java.util.Base64.getEncoder().encodeToString(argBytes);
        }

        /**
         * @param argText the Base64 text
         * @return the decoded bytes
         * @throws IllegalArgumentException if the text is not Base64
         */
        public static byte[] decode(String argText) {
            return java.util.Base64.getDecoder().decode(argText);
        }

        private Base64() {
        }
    }

    /**
     * Lower-case hexadecimal.
     */
    public static final class Hex {
        /**
         * @param argBytes the bytes to encode
         * @return the lower-case hex text
         */
        public static String encode(byte[] argBytes) {
            return org.apache.commons.codec.binary.Hex.encodeHexString(argBytes);
        }

        /**
         * @param argText the hex text
         * @return the decoded bytes
         * @throws IllegalArgumentException if the text is not hex
         */
        public static byte[] decode(char[] argText) {
            try {
                return org.apache.commons.codec.binary.Hex.decodeHex(argText);
            }
            catch (DecoderException ex) {
                throw new IllegalArgumentException(ex);
            }
        }

        private Hex() {
        }
    }
}
