package oracle.retail.xstore.passwd.totp;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.logging.Logger;

import org.apache.commons.codec.binary.Base32;

public class TotpQrCode {

    private static final String URI_HOST = "totp";
    private static final String URI_SCHEME = "otpauth";

    private static final String SHA1 = "SHA1";
    private static final String SHA256 = "SHA256";
    private static final String SHA512 = "SHA512";

    private static final String ERR_ACCOUNT_IS_REQUIRED = "account is required";
    private static final String ERR_INVALID_TYPE = "invalid type";
    private static final String ERR_INVALID_SCHEME = "invalid scheme";
    private static final String ERR_SECRET_IS_REQUIRED = "secret is required";
    private static final String ERR_UNKNOWN_ALGORITHM = "unknown algorithm ";
    private static final String ERR_UNKNOWN_PARAMETER = "unknown parameter ";

    private static final Logger LOG = Logger.getLogger(TotpQrCode.class.getName());

    /**
     * Puts '&' before every entry but the first; values go in through their string form, and
     * escaping is left to the URI constructor in toUri.
     */
    private static void appendToQuery(StringBuilder argSb, Object argKey, Object argValue) {
        if (argSb.length() > 0) {
            argSb.append('&');
        }
        argSb.append(argKey).append('=').append(argValue);
    }

    /**
     * Accepts both Mac names and the short URI names, so a Builder given "SHA256" or "HmacSHA256"
     * exports SHA256; anything else throws IllegalArgumentException.
     */
    private static String exportAlgorithm(String argString) {
        switch(argString) {
            case TotpConstants.HMAC_SHA1: return SHA1;
            case TotpConstants.HMAC_SHA256: return SHA256;
            case TotpConstants.HMAC_SHA512: return SHA512;
            case SHA1:
            case SHA256:
            case SHA512:
                return argString;
            default:
                throw new IllegalArgumentException(ERR_UNKNOWN_ALGORITHM + argString);
        }
    }

    /**
     * Only the exact upper-case short names match, so "sha1" or "HmacSHA1" in a URI throws
     * IllegalArgumentException.
     */
    private static String parseAlgorithm(String argString) {
        switch(argString) {
            case SHA1: return TotpConstants.HMAC_SHA1;
            case SHA256: return TotpConstants.HMAC_SHA256;
            case SHA512: return TotpConstants.HMAC_SHA512;
            default:
                throw new IllegalArgumentException(ERR_UNKNOWN_ALGORITHM + argString);
        }
    }

    /**
     * Splits without regular expressions and keeps empty pieces between separators but drops a
     * trailing one: "a&&b" gives a, empty, b; "a=" gives just a; "" and "&" each give one empty
     * string.
     */
    private static final String[] split(String argSource, char argSplitOn) {
        int found = argSource.indexOf(argSplitOn);
        if (found == -1) {
            return new String[] { argSource, };
        }
        List<String> parts = new ArrayList<>(4);
        int lastFound = 0;
        for (; found != -1; found = argSource.indexOf(argSplitOn, lastFound)) {
            parts.add(argSource.substring(lastFound, found));
            lastFound = found + 1;
        }
        if (lastFound != argSource.length() || parts.isEmpty()) {
            parts.add(argSource.substring(lastFound, argSource.length()));
        }
        return parts.toArray(new String[parts.size()]);
    }

    private String _secret = null;
    private int _period = TotpConstants.DEFAULT_TIME_INTERVAL_SECS;
    private String _algorithm = TotpConstants.DEFAULT_HASH_ALGORITHM;
    private int _digits = TotpConstants.DEFAULT_VALUE_DIGITS;
    private String _issuer = ""; // optional ("if empty ignore")
    /**
     * Passed unchanged to TotpCalculator, which subtracts it from times in milliseconds.
     */
    private long _epoch = TotpConstants.DEFAULT_EPOCH; // ("from the unix epoch 1970-01-01 00:00:00:000Z")
    /**
     * Set by both constructors; from a URI it may be the empty string, since only the Builder path
     * rejects a blank account.
     */
    private String _account;

    public TotpQrCode(String argQrCode) {
        // URI.create throws IllegalArgumentException for malformed text, and the checks below,
        // including NumberFormatException from bad numbers, also throw IllegalArgumentException or
        // a subclass.
        URI uri = URI.create(argQrCode);
        if (!URI_SCHEME.equalsIgnoreCase(uri.getScheme())) {
            throw new IllegalArgumentException(ERR_INVALID_SCHEME);
        }
        if (!URI_HOST.equalsIgnoreCase(uri.getHost())) {
            throw new IllegalArgumentException(ERR_INVALID_TYPE);
        }

        // The path and the query come back percent-decoded, undoing the escapes that toUri adds.
        parseIssuerAndAccount(uri.getPath().replaceFirst("^/", ""));
        // Parameters are applied after the path, so an issuer parameter replaces the issuer from
        // the label, e.g. "/A:bob?issuer=B" ends with issuer B.
        if (uri.getQuery() != null) {
            parseParams(uri.getQuery());
        }

        // Only the secret is required here; the digit count is range-checked only when
        // TotpCalculator.fromQrCode builds from it.
        if (_secret == null) {
            throw new IllegalArgumentException(ERR_SECRET_IS_REQUIRED);
        }
    }

    private TotpQrCode(String argIssuer,
                       String argAccount,
                       String argHashAlgorithm,
                       String argSecret,
                       int argValueDigits,
                       long argEpoch,
                       int argTimeInterval) {
        // Blank means empty after trimming, so an account or secret of only spaces is rejected.
        if (argAccount == null || argAccount.trim().isEmpty()) {
            throw new IllegalArgumentException(ERR_ACCOUNT_IS_REQUIRED);
        }
        if (argSecret == null || argSecret.trim().isEmpty()) {
            throw new IllegalArgumentException(ERR_SECRET_IS_REQUIRED);
        }

        _secret = argSecret;
        _period = argTimeInterval;
        _algorithm = argHashAlgorithm;
        _digits = argValueDigits;
        _issuer = argIssuer;
        _epoch = argEpoch;
        _account = argAccount;
    }

    /**
     * The account name of the person logging in to the mobile application.
     */
    public String getAccount() {
        return _account;
    }

    /**
     * Defaults to "HmacSHA1".
     */
    public String getAlgorithm() {
        return _algorithm;
    }

    /**
     * Defaults to 6.
     */
    public int getDigits() {
        return _digits;
    }

    public long getEpoch() {
        return _epoch;
    }

    /**
     * The empty string when there is no issuer.
     */
    public String getIssuer() {
        return _issuer;
    }

    /**
     * Defaults to 30.
     * @return the time interval in seconds
     */
    public int getPeriod() {
        return _period;
    }

    /**
     * @return the base-32 encoded string the user should enter to their Mobile App.
     */
    public String getSecret() {
        return _secret;
    }

    public URI toUri() {
        StringBuilder sb = new StringBuilder(30);
        appendToQuery(sb, QrCodeParam.secret, getSecret());
        if (!getIssuer().isEmpty()) {
            appendToQuery(sb, QrCodeParam.issuer, getIssuer());
        }
        appendToQuery(sb, QrCodeParam.algorithm, exportAlgorithm(getAlgorithm()));
        appendToQuery(sb, QrCodeParam.digits, getDigits());
        appendToQuery(sb, QrCodeParam.period, getPeriod());
        appendToQuery(sb, QrCodeParam.epoch, getEpoch());
        try {
            // This URI constructor quotes characters that are illegal in the path or query, such
            // as spaces; URISyntaxException is rethrown unchecked.
            return new URI(URI_SCHEME, URI_HOST, "/" + getAccount(), sb.toString(), null);
        } catch (URISyntaxException ex) {
            throw new IllegalStateException(ex);
        }
    }

    /**
     * Only the first colon splits, so "Shop:user1:x" gives issuer Shop and account user1:x; with
     * no colon the issuer keeps its empty default.
     */
    private void parseIssuerAndAccount(String argPath) {
        //path     = "/" label
        //accountname  =  [ issuer ":" ] accountname
        //label    = accountname / issuer ":" accountname
        int colon = argPath.indexOf(':');
        if (colon > -1) {
            setIssuer(argPath.substring(0, colon));
            setAccount(argPath.substring(colon + 1, argPath.length()));
        } else {
            // only the account is provided
            setAccount(argPath);
        }
    }

    private void parseParams(String params) {
        for (String param : split(params, '&')) {
            String[] parts = split(param, '=');
            // Names match ignoring case; unknown names, including the empty one produced by "&&",
            // are only logged and skipped.
            QrCodeParam p = QrCodeParam.forName(parts[0]);
            if (p == null) {
                LOG.warning(ERR_UNKNOWN_PARAMETER + parts[0]);
            } else {
                // A value containing '=' keeps only the text up to the next '='. "a=" has no
                // second part and gives an empty value.
                String value = parts.length > 1 ? parts[1] : "";
                switch (p) {
                    case secret: setSecret(value); break;
                    case issuer: setIssuer(value); break;
                    case algorithm: setAlgorithm(value); break;
                    case digits: setDigits(value); break;
                    case period: setPeriod(value); break;
                    case epoch: setEpoch(value); break;
                    default:
                        LOG.warning(ERR_UNKNOWN_PARAMETER + parts[0]);
                }
            }
        }
    }

    private void setAccount(String argString) {
        _account = argString;
    }

    private void setAlgorithm(String argString) {
        _algorithm = parseAlgorithm(argString);
    }

    /**
     * Integer.parseInt throws NumberFormatException for non-numeric text, including the empty
     * value from "digits=".
     */
    private void setDigits(String argString) {
        _digits = Integer.parseInt(argString);
    }

    private void setEpoch(String argString) {
        _epoch = Long.parseLong(argString);
    }

    private void setIssuer(String argString) {
        _issuer = argString;
    }

    private void setPeriod(String argString) {
        _period = Integer.parseInt(argString);
    }

    private void setSecret(String argString) {
        _secret = argString;
    }

    /**
     * Builds instances from known values instead of a URI; the epoch defaults to 0 and the issuer
     * to the empty string, and build throws unless an account was set and the key is non-empty.
     */
    public static class Builder {

        private String _issuer = "";
        private String _account;
        private long _epoch;
        private String _hashAlgorithm = TotpConstants.DEFAULT_HASH_ALGORITHM;
        private int _timeInterval = TotpConstants.DEFAULT_TIME_INTERVAL_SECS;
        private int _valueDigits = TotpConstants.DEFAULT_VALUE_DIGITS;
        private String _key; // Base32 secret key for the user (base32 encoded)

        /**
         * The raw key is kept as Base32 text, which is what getSecret returns and toUri writes.
         */
        public Builder(byte[] argKey) {
            _key = new Base32().encodeAsString(argKey);
        }

        public Builder(String argKey) {
            // Decoding and re-encoding normalises the secret, so a lower-case secret is stored in
            // upper case.
            this(new Base32().decode(argKey.toUpperCase(Locale.US)));
        }

        public TotpQrCode build() {
            return new TotpQrCode(_issuer, _account, _hashAlgorithm, _key, _valueDigits, _epoch, _timeInterval);
        }

        public Builder setAccount(String argAccount) {
            _account = argAccount;
            return this;
        }

        public Builder setEpoch(long argValue) {
            _epoch = argValue;
            return this;
        }

        /**
         * Not checked here; a name other than the three Mac names or short names makes toUri
         * throw.
         */
        public Builder setHashAlgorithm(String argHashAlgorithm) {
            _hashAlgorithm = argHashAlgorithm;
            return this;
        }

        public Builder setIssuer(String argIssuer) {
            _issuer = argIssuer;
            return this;
        }

        public Builder setPeriod(int argDuration) {
            _timeInterval = argDuration;
            return this;
        }

        public Builder setValueDigits(int argDigits) {
            TotpCalculator.validateValueDigits(argDigits);
            _valueDigits = argDigits;
            return this;
        }
    }

    private enum QrCodeParam {
        secret,
        issuer,
        algorithm,
        digits,
        period,
        epoch,
        ;

        static QrCodeParam forName(String argName) {
            try {
                // valueOf throws IllegalArgumentException for a name with no constant, turned here
                // into null so the caller can log a warning.
                return valueOf(argName.toLowerCase(Locale.US));
            } catch (IllegalArgumentException ex) {
                return null;
            }
        }
    }

}
