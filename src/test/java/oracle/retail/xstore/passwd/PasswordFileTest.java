/*
 * Checks the colon-separated password file: loading from a reader or a byte stream, lookup by user
 * and by employee id, storing sorted by user, the errors a bad file gives, the bootstrap admin
 * line, and how PasswordEntry derives its expiration and lock state. Each test builds its input
 * inline, and the store helper renders a file to text so that whole outputs can be compared as
 * strings.
 */
package oracle.retail.xstore.passwd;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

public class PasswordFileTest {

    /**
     * Fields in order are user, hash, expiration in seconds, lock field, employee id and
     * comma-separated roles. The alice checks show 4102444800 read as 4102444800000 milliseconds,
     * and a lock field of 0 as not locked out.
     */
    private static final String BOB = "bob:{SHA}W6ph5Mm5Pz8GgiULbPgzG37mj9g=:4102444800:0:e2:clerk";
    private static final String ALICE = "alice:{SHA}x:4102444800:0:e1:admin,clerk";

    private static String store(PasswordFile argFile) throws IOException {
        StringWriter out = new StringWriter();
        argFile.store(out);
        return out.toString();
    }

    /**
     * Returns the message of the IOException that loading the text must throw, so each rejection
     * can be checked by its exact wording.
     */
    private static String loadError(String argText) {
        return assertThrows(IOException.class, () -> PasswordFile.load(new StringReader(argText))).getMessage();
    }

    @Test
    public void loadGetPutAndStoreSortedByUser() throws IOException {
        PasswordFile file = PasswordFile.load(new StringReader(BOB + "\n" + ALICE + "\n"));
        PasswordEntry alice = file.get("alice");
        assertEquals("{SHA}x", alice.getHash());
        assertArrayEquals(new String[] {"admin", "clerk"}, alice.getRoles());
        assertEquals(new Date(4102444800000L), alice.getExpiration());
        assertFalse(alice.isLockedOut());
        assertEquals("bob", file.getByEmployeeId("e2").getUser());
        assertNull(file.get("carol"));

        // The put after loading must be found by employee id as well as by user, so both lookups
        // follow later changes.
        file.put(new PasswordEntry.Builder().setUser("carol").setPasswordHash("{SHA}y").setEmployeeId("e3")
                .setEffectiveDate(new Date(5000)).build());
        assertEquals("carol", file.getByEmployeeId("e3").getUser());
        // Output is sorted by user, whatever the order of loading and putting. Carol has no stored
        // expiration, so that field is empty; she gets lock field 0 and empty roles, and her 5000
        // ms effective date is written as 5 seconds in a trailing field that alice and bob lack.
        assertEquals(ALICE + "\n" + BOB + "\ncarol:{SHA}y::0:e3::5\n", store(file));

        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        file.store(bytes);
        // A round trip through bytes must give the same text and equal entries, so the stream
        // encoding and entry equality both hold.
        PasswordFile again = PasswordFile.load(new ByteArrayInputStream(bytes.toByteArray()));
        assertEquals(store(file), store(again));
        assertEquals(file.get("carol"), again.get("carol"));
    }

    @Test
    public void loadRejectsBadFiles() {
        // An empty hash next to an expiration is corrupt, as is an empty expiration next to a
        // hash; a non-numeric field or too few fields is reported as invalid instead.
        assertEquals("corrupt line [bob::4102444800:0:e2]", loadError("bob::4102444800:0:e2"));
        assertEquals("corrupt line [bob:{SHA}x:::e2]", loadError("bob:{SHA}x:::e2"));
        assertEquals("invalid line [bob:{SHA}x:soon:0:e2]", loadError("bob:{SHA}x:soon:0:e2"));
        assertEquals("invalid line [bob:{SHA}x:1]", loadError("bob:{SHA}x:1"));
        // The bootstrap line is accepted only when it is the whole file; next to a real entry it
        // is reported as tampering.
        assertEquals("file tampered", loadError(BOB + "\nadmin:::0\n"));
        assertEquals("empty file", loadError(""));
    }

    @Test
    public void bootstrapLineAloneLoads() throws IOException {
        // admin:::0 has an empty hash, expiration and employee id, so it loads with no expiration
        // and no roles, while an ordinary entry is not bootstrap.
        PasswordEntry admin = PasswordFile.load(new StringReader("admin:::0\n")).get("admin");
        assertTrue(admin.isBootstrap());
        assertNull(admin.getExpiration());
        assertEquals(0, admin.getRoles().length);
        assertFalse(PasswordFile.load(new StringReader(BOB)).get("bob").isBootstrap());

        PasswordFile built = new PasswordFile();
        // An entry built with only a user also counts as bootstrap and stores back as that same
        // line.
        built.put(new PasswordEntry.Builder().setUser("admin").build());
        assertTrue(built.get("admin").isBootstrap());
        assertEquals("admin:::0\n", store(built));
    }

    @Test
    public void entryLockAndExpiration() {
        Date effective = new Date(TimeUnit.DAYS.toMillis(10));
        // The role added twice is kept once.
        PasswordEntry entry = new PasswordEntry.Builder().setUser("u").setPasswordHash("{SHA}x").setEmployeeId("e")
                .setEffectiveDate(effective).addRole("a").addRole("a").build();
        assertArrayEquals(new String[] {"a"}, entry.getRoles());
        // With no stored expiration it is derived from the effective date: 10 days plus a default
        // of 30 gives 40, passing 7 gives 17, and a null period gives no expiration.
        assertEquals(new Date(TimeUnit.DAYS.toMillis(40)), entry.getExpiration());
        assertEquals(new Date(TimeUnit.DAYS.toMillis(17)), entry.getExpiration(7));
        assertNull(entry.getExpiration(null));

        // A stored expiration wins over the effective date, and over a given period even when
        // there is no effective date.
        PasswordEntry stored = new PasswordEntry.Builder().setUser("u").setExpiration(new Date(1000))
                .setEffectiveDate(effective).build();
        assertEquals(new Date(1000), stored.getExpiration());
        assertEquals(new Date(1000), new PasswordEntry.Builder().setUser("u").setExpiration(new Date(1000)).build()
                .getExpiration(7));

        // lockUser returns a new entry and leaves the original unlocked; a lock time already past
        // does not lock.
        PasswordEntry locked = entry.lockUser(new Date(System.currentTimeMillis() + 60000));
        assertTrue(locked.isLockedOut());
        assertFalse(entry.isLockedOut());
        assertFalse(entry.lockUser(new Date(System.currentTimeMillis() - 1000)).isLockedOut());
    }
}
