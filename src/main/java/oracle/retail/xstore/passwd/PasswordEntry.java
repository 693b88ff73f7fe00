package oracle.retail.xstore.passwd;

import java.io.IOException;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.TimeUnit;

/**
 * Represents an single entry in the password file. The fields in the entry are ':' delimited:
 * 
 * user:hash:password_expiration:locked_until_date:employee_id:roles:[activation_date]
 * 
 *
 */
public class PasswordEntry 
        implements Comparable<PasswordEntry>, IUserDetails {
    
    private final String _employeeId;
    private final String _user;
    private final String _hash;
    private final Date _expiration;
    private final Date _lockedOutUntil;
    private final String[] _roles;
    private final Date _effectiveDate;
    
    /**
     * Two nulls count as equal and a null never equals a non-null value; otherwise compareTo
     * decides.
     */
    private static <T extends Comparable<T>> boolean equivalent(T obj1, T obj2) {
        if (obj1 == null) {
            return obj2 == null;
        }
        else if (obj2 == null) {
            return false;
        }
        return obj1.compareTo(obj2) == 0;
    }

    /**
     * An empty field means no date. Otherwise the field holds whole seconds since the epoch, e.g.
     * "1700000000" becomes 1700000000000 ms. Text that is not a number throws
     * NumberFormatException, not IOException.
     */
    private static Date parseUnixDate(String argString) {
        if (argString.isEmpty()) {
            return null;
        }
        return new Date(Long.parseLong(argString) * 1000);
    }
    
    /**
     * Drops milliseconds, e.g. 1999 ms is written as "1". A null date is written as an empty
     * field, which parseUnixDate reads back as null.
     */
    private static String toUnixDate(final Date argDate) {
        if (argDate == null) {
            return "";
        }
        return String.valueOf(argDate.getTime() / 1000);
    }

    PasswordEntry(final String argLine)
            throws IOException {
        // Fields 0 to 3 are indexed directly, so a line with fewer than four fields fails here
        // rather than in isValid.
        String[] parts = Utils.split(argLine, ':');
        _user = parts[0];
        _hash = parts[1];
        _expiration = parseUnixDate(parts[2]);
        _lockedOutUntil = parseUnixDate(parts[3]);
        // The trailing fields are optional because toString drops empty trailing fields. They
        // default to an empty id, no roles and no effective date.
        _employeeId = parts.length > 4 ? parts[4] : "";
        _roles = parts.length > 5 ? Utils.split(parts[5], ',') : new String[0];
        _effectiveDate = parts.length > 6 ? parseUnixDate(parts[6]) : null;
        // Validation runs only after every field is set, because isValid reads all of them.
        if (!isValid()) {
            throw new IOException("corrupt line [" + argLine + "]");
        }
    }

    /**
     * Constructs a PasswordEntry with all of its components.
     * <p>
     * Entries are immutable once constructed.
     * 
     * @param argUser             Who the entry belongs to. Cannot be null.
     * @param argPwdHash          The hash of the password. Can be null.
     * @param argExpiration       The date the user's password expires. Can be null.
     * @param argLockedOutUntil   The last date/time the user is currently locked out. Can be null.
     * @param argEmployeeId       The employeeId associated with the user entry. Can be null.
     * @param argRoles            The roles for this user.
     * @param argEffectiveDate    The date when the password takes effect.
     */
    private PasswordEntry(
            final String argUser,
            final String argPwdHash,
            final Date argExpiration,
            final Date argLockedOutUntil,
            final String argEmployeeId,
            final String[] argRoles,
            final Date argEffectiveDate) {
        // Only the user is checked here; the other fields may be null.
        if (argUser == null) {
            throw new NullPointerException("user cannot be null");
        }
        _user = argUser;
        _hash = argPwdHash;
        _expiration = argExpiration;
        _lockedOutUntil = argLockedOutUntil;
        _employeeId = argEmployeeId;
        // A null role list becomes an empty array so that getRoles, hashCode and toString never
        // see null. The array is kept as given, not copied.
        _roles = argRoles == null ? new String[0] : argRoles;
        _effectiveDate = argEffectiveDate;
    }
    
    /**
     * Orders by user only, so two entries with the same user compare as 0 even when equals is
     * false.
     */
    @Override
    public int compareTo(PasswordEntry argOther) {
        return _user.compareTo(argOther._user);
    }

    @Override
    public boolean equals(Object argOther) {
        if (argOther == this) {
            return true;
        }
        else if (!(argOther instanceof PasswordEntry)) {
            return false;
        }

        PasswordEntry other = (PasswordEntry) argOther;
        // The effective date takes no part in equals or hashCode. Keep the two methods in step.
        return equivalent(_user, other._user) && equivalent(_hash, other._hash)
                && equivalent(_expiration, other._expiration) && equivalent(_lockedOutUntil, other._lockedOutUntil)
                && equivalent(_employeeId, other._employeeId) && Arrays.equals(_roles, other._roles);
    }

    /**
     * Get the employee ID associated with the entry.
     * <p>
     * Can be null or empty.
     *
     * @return The employeeId associated with the entry.
     */
    public String getEmployeeId() {
        return _employeeId;
    }

    @Override
    public Date getExpiration() {
        // A stored expiration always wins. Without one, an effective date gives a 30-day default,
        // e.g. effective on day 10 means it expires on day 40.
        if (_expiration == null && _effectiveDate != null) {
            // If no expiration was provided, but you have an effective date - assume 30 days.
            return new Date(_effectiveDate.getTime() + TimeUnit.DAYS.toMillis(30));
        }

        return _expiration;
    }
    
    @Override
    public Date getExpiration(Integer argValidDays) {
        // The given day count replaces the stored expiration only when there is an effective date.
        // Otherwise the stored value is returned as is, possibly null, and the 30-day default does
        // not apply.
        if (argValidDays != null && _effectiveDate != null) {
            // You passed in a number of valid days and you have an effective date.
            return new Date(_effectiveDate.getTime() + TimeUnit.DAYS.toMillis(argValidDays.longValue()));
        }
    
        return _expiration;
    }
    
    @Override
    public String getHash() {
        return _hash;
    }
    
    @Override
    public String[] getRoles() {
        // Returns a copy so callers cannot change the roles of an entry that is meant to be
        // immutable.
        return Arrays.copyOf(_roles, _roles.length);
    }
    
    @Override
    public String getUser() {
        return _user;
    }

    @Override
    public int hashCode() {
        // Uses the same fields as equals.
        int hash = 17;
        hash = 37 * hash + Objects.hashCode(_user);
        hash = 37 * hash + Objects.hashCode(_hash);
        hash = 37 * hash + Objects.hashCode(_expiration);
        hash = 37 * hash + Objects.hashCode(_lockedOutUntil);
        hash = 37 * hash + Objects.hashCode(_employeeId);
        hash = 37 * hash + Arrays.hashCode(_roles);
        return hash;
    }

    /**
     * Checks if this is a bootstrap account.
     *
     * @return True if bootstrap account, else false.
     */
    public boolean isBootstrap() {
        // A bootstrap account has an empty or null hash and an empty or null employee id.
        return (_hash == null || _hash.isEmpty()) && (_employeeId == null || _employeeId.isEmpty());
    }

    /**
     * Checks if the Password is locked.
     *
     * @return True if locked, else false.
     */
    @Override
    public boolean isLockedOut() {
        // The account is locked only while the lock date is strictly in the future. The builder's
        // epoch default, like an empty lock field, therefore means not locked.
        return _lockedOutUntil != null && _lockedOutUntil.after(new Date());
    }
    
    /**
     * Locks the entry until the desired date.
     * 
     * @param argLockedUntil    The date to lock the entry out until.
     * @return a new PasswordEntry with updated lockedOutUntil field.
     */
    public PasswordEntry lockUser(final Date argLockedUntil) {
        // Returns a new entry and leaves this one unchanged. A null date is rejected.
        return new PasswordEntry(_user, _hash, _expiration, Objects.requireNonNull(argLockedUntil),
                _employeeId, _roles, _effectiveDate);
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();

        sb.append(_user);

        sb.append(':');
        if (_hash != null) {
            sb.append(_hash);
        }

        sb.append(':');
        sb.append(toUnixDate(_expiration));

        sb.append(':');
        sb.append(toUnixDate(_lockedOutUntil));

        sb.append(':');
        if (_employeeId != null && !_employeeId.isEmpty()) {
            sb.append(_employeeId);
        }
        
        sb.append(':');
        if (_roles != null && _roles.length > 0) {
            for (int i = 0; i < _roles.length; i++) {
                if (i != 0) {
                    sb.append(',');
                }
                sb.append(_roles[i]);
            }
        }
        
        // The effective date field is written only when a date is present.
        if (_effectiveDate != null) {
            sb.append(':');
            sb.append(toUnixDate(_effectiveDate));
        }
        // Trailing empty fields are stripped so that absent optional fields stay absent. Inner
        // empty fields remain, e.g. id "e1" with no roles and an effective date of 5 is written as
        // "...:e1::5".
        while (sb.charAt(sb.length() - 1) == ':') {
            sb.setLength(sb.length() - 1);
        }

        return sb.toString();
    }
    
    private boolean isValid() {
        // A line with no employee id, no hash and no expiration is accepted in bootstrap shape,
        // even if the user is empty.
        if (_employeeId.isEmpty() && _hash.isEmpty() && _expiration == null) {
            return true;
        }
        
        if (_user.isEmpty()) {
            return false;
        }
        
        if (_employeeId.isEmpty()) {
            return false;
        }
        
        if (_hash.isEmpty()) {
            return false;
        }
        
        // An effective date alone is enough, because getExpiration derives an expiration from it.
        if (_expiration == null && _effectiveDate == null) {
            return false;
        }
        
        return true;
    }
    
    /**
     * Builder for creating PasswordEntry objects.
     *
     */
    public static final class Builder {
        private String employeeId_;
        private String user_;
        private String hash_;
        private Date expiration_;
        /**
         * The epoch default means built entries always have a lock date and start unlocked.
         */
        private Date lockedOutUntil_ = new Date(0);
        /**
         * Roles keep the order they were added in; addRole skips any role already present.
         */
        private List<String> roles_ = new LinkedList<>();
        private Date effectiveDate_;
        
        /**
         * 
         * @param argRole password file role
         * @return Builder to continue to build PasswordEntry
         */
        public Builder addRole(String argRole) {
            if (!roles_.contains(argRole)) {
                roles_.add(argRole);
            }
            return this;
        }
        
        /**
         * Builds the PasswordEntry object based on the method parameters.
         * 
         * @return the PasswordEntry with the parameters provided to the builder
         */
        public PasswordEntry build() {
            // Build checks only for a null user and does not apply isValid. Each call copies the
            // roles into a new array, so the builder can be reused.
            PasswordEntry entry = new PasswordEntry(
                user_, 
                hash_, 
                expiration_,
                lockedOutUntil_, 
                employeeId_, 
                roles_.toArray(new String[roles_.size()]),
                effectiveDate_);
            return entry;
        }

        /**
         * Set an initial effective date for the password.
         *
         * @param argEffectiveDate The date the password becomes effective.
         * @return The PasswordEntry Builder.
         */
        public Builder setEffectiveDate(Date argEffectiveDate) {
            effectiveDate_ = argEffectiveDate;
            return this;
        }
        
        /**
         * 
         * @param argEmployeeId employeeId of User
         * @return Builder to continue to build PasswordEntry
         */
        public Builder setEmployeeId(String argEmployeeId) {
            employeeId_ = argEmployeeId;
            return this;
        }
        
        /**
         * 
         * @param argExpiration
         * @return a Builder to continue to build PasswordEntry.
         */
        public Builder setExpiration(Date argExpiration) {
            expiration_ = argExpiration;
            return this;
        }

        /**
         * Set the dates that the user is locked out until.
         * @param argLockedOutUntil the date that the user is locked out to
         * @return the builder for this passowrd file
         */
        public Builder setLockedOutUntil(Date argLockedOutUntil) {
            lockedOutUntil_ = argLockedOutUntil != null ? argLockedOutUntil : new Date(0);
            return this;
        }
        
        /**
         * Sets the password hash.
         * @param argHash password hash
         * @return a Builder to continue to build PasswordEntry.
         */
        public Builder setPasswordHash(String argHash) {
            hash_ = argHash;
            return this;
        }
        
        /**
         * The user ID associated with the PasswordEntry.
         * @param argUser use ID
         * @return a Builder to continue to build PasswordEntry.
         */
        public Builder setUser(String argUser) {
            user_ = argUser;
            return this;
        }
    }
}
