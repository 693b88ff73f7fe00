package oracle.retail.xstore.passwd;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.TreeMap;
import java.util.function.Function;
import java.util.stream.Collectors;

/**
 * Contains the passwords loaded from a an input stream.
 *
 * PasswordFile file format: n lines: with each line being:
 * user:password:expiration_date:locked_until_date:employee_id:roles:[activation_date]
 * 
 */
public class PasswordFile {

    /**
     * Reads the contents of an InputFile and creates a PasswordFile.
     * 
     * @param argInput  a non-null input stream
     * @return a PasswordFile created from the given input stream
     * @throws java.io.IOException if the input file cannot be read
     * 
     * @deprecated {@link #load(java.io.Reader) } is preferred.
     */
    @Deprecated
    public static PasswordFile load(final InputStream argInput)
            throws IOException {
        // The stream is always decoded as UTF-8.
        return load(new InputStreamReader(argInput, StandardCharsets.UTF_8));
    }

    /**
     * Reads the contents of a Reader and creates a PasswordFile.
     * 
     * @param argReader a non-null reader
     * @return a PasswordFile created from the given reader
     * @throws java.io.IOException if the input file cannot be read
     */
    public static PasswordFile load(Reader argReader)
            throws IOException {
        // Keyed by user in a TreeMap, so store writes entries sorted by user. A later line for the
        // same user replaces the earlier one.
        Map<String, PasswordEntry> entries = new TreeMap<>();
        BufferedReader bufferedReader;
        // A given BufferedReader is used directly. Either way the reader passed in is closed in
        // the finally block.
        if (argReader instanceof BufferedReader) {
            bufferedReader = (BufferedReader) argReader;
        }
        else {
            bufferedReader = new BufferedReader(argReader);
        }
        String line = "";
        PasswordEntry bootstrapEntry = null;
        try {
            while ((line = bufferedReader.readLine()) != null) {
                PasswordEntry e = new PasswordEntry(line);
                // Only the last bootstrap line is kept.
                if (e.isBootstrap()) {
                    bootstrapEntry = e;
                }
                else {
                    entries.put(e.getUser(), e);
                }
            }
        }
        catch (Exception ex) {
            // Corrupt-line IOExceptions pass through unchanged. Any other failure, such as a bad
            // number or too few fields, is reported as an IOException that names the offending
            // line.
            if (ex instanceof IOException) {
                throw (IOException) ex;
            }
            throw new IOException("invalid line [" + line + "]");
        }
        finally {
            bufferedReader.close();
        }

        // A bootstrap entry is allowed only as the sole entry. Mixed with regular entries, the
        // whole file is rejected.
        if (bootstrapEntry != null) {
            if (!entries.isEmpty()) {
                throw new IOException("file tampered");
            }

            entries.put(bootstrapEntry.getUser(), bootstrapEntry);
        }

        // Empty input fails, so a loaded file always holds at least one entry.
        if (entries.isEmpty()) {
            throw new IOException("empty file");
        }

        return new PasswordFile(entries);
    }

    private final Map<String, PasswordEntry> _entries;
    private final Map<String, PasswordEntry> _entriesByEmpId;

    /**
     * Creates an empty password file.
     */
    public PasswordFile() {
        // This constructor creates an empty file, which load never produces.
        _entries = new TreeMap<>();
        _entriesByEmpId = new TreeMap<>();
    }

    /**
     * Constructs a PasswordFile from a map of entries.
     * 
     * @param argEntries    a non-null map of password entries
     */
    private PasswordFile(Map<String, PasswordEntry> argEntries) {
        _entries = argEntries;
        // Entries with a null or empty employee id are left out of this index. When two entries
        // share an id, the first in user order wins, whereas put lets the last one win.
        _entriesByEmpId = argEntries.values().stream()
                .filter(e -> e.getEmployeeId() != null && !e.getEmployeeId().isEmpty())
                .collect(Collectors.toMap(PasswordEntry::getEmployeeId, Function.identity(), (t, u) -> t));
    }

    /**
     * Gets a password entry for the specified user.
     *
     * @param argUser   the user id of the entry to get
     * @return the password entry for the given user, or null if the user is not present in the file
     */
    public PasswordEntry get(String argUser) {
        return _entries.get(argUser);
    }

    /**
     * Gets a password entry for the specified employee id.
     *
     * @param argEmployeeId   an Employee id
     * @return password entry for the given Employee id, or null if the Employee id is not present in the file
     */
    public PasswordEntry getByEmployeeId(String argEmployeeId) {
        return _entriesByEmpId.get(argEmployeeId);
    }

    /**
     * Sets the password entry for a user. This entry may over-write existing password entry.
     *
     * @param argEntry the entry to add
     */
    public void put(PasswordEntry argEntry) {
        _entries.put(argEntry.getUser(), argEntry);
        if (argEntry.getEmployeeId() != null && !argEntry.getEmployeeId().isEmpty()) {
            _entriesByEmpId.put(argEntry.getEmployeeId(), argEntry);
        }
    }

    /**
     * Writes the contents of the PasswordFile to the given output stream as UTF-8.
     * Includes a terminating line separator, flushes the output stream.
     * 
     * @param argOut a non-null output stream
     * @throws IOException if there is an IO Error
     * 
     * @deprecated {@link #store(java.io.Writer) } provides encoding control.
     */
    @Deprecated
    public void store(OutputStream argOut)
            throws IOException {
        // Store flushes the wrapping writer but never closes it, so argOut stays open.
        store(new OutputStreamWriter(argOut, StandardCharsets.UTF_8));
    }

    /**
     * Writes the contents of the PasswordFile to the given writer.
     * Includes a terminating line separator, flushes the writer.
     * 
     * @param argOut a non-null writer
     * @throws IOException if there is an IO Error
     */
    public void store(Writer argOut)
            throws IOException {
        // Entries are written in user order, one per line, each ending with "\n" whatever the
        // platform.
        for (PasswordEntry entry : _entries.values()) {
            argOut.write(entry.toString());
            argOut.write("\n");
        }
        // Flushed but not closed; the caller still owns the writer.
        argOut.flush();
    }
}
