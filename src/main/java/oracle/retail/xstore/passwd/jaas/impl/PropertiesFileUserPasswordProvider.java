/*
 * Serves user password details from a password file that initialize loads from the path in the
 * passwdsPath option, or from a file named passwds in the working directory when that option is
 * absent. Before initialize runs, and whenever loading fails, lookups by user name or by employee
 * id go to a new empty PasswordFile.
 */
package oracle.retail.xstore.passwd.jaas.impl;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import oracle.retail.xstore.passwd.IUserDetails;
import oracle.retail.xstore.passwd.PasswordFile;
import oracle.retail.xstore.passwd.Utils;
import oracle.retail.xstore.passwd.jaas.IUserPasswordProvider;

public class PropertiesFileUserPasswordProvider implements IUserPasswordProvider {

    public static final String OPT_PASSWDS_FILE_LOCATION = "passwdsPath";
    private static final String DEFAULT_FILENAME = "passwds";

    private PasswordFile _passwordFile = new PasswordFile();

    @Override
    public IUserDetails getUserPassword(String argUser) {
        return _passwordFile.get(argUser);
    }

    @Override
    public void initialize(Map<String, ?> argOptions) {
        Object loc = argOptions.get(OPT_PASSWDS_FILE_LOCATION);
        File location;
        if (loc == null) {
            location = new File(DEFAULT_FILENAME);
        } else {
            // Any option value is accepted and turned into a path through its toString.
            location = new File(loc.toString());
        }
        _passwordFile = loadPasswordFile(location);
    }

    protected IUserDetails getUserPasswordByEmployeeId(String argEmployeeId) {
        return _passwordFile.getByEmployeeId(argEmployeeId);
    }

    private PasswordFile loadPasswordFile(File argFile) {
        // A missing file is skipped without logging; a failure while opening or parsing an
        // existing one is logged, and both cases return an empty PasswordFile.
        if (argFile.exists()) {
            try (FileInputStream fis = new FileInputStream(argFile);
                 BufferedInputStream bis = new BufferedInputStream(fis, 264440);
                 InputStreamReader r = new InputStreamReader(bis, StandardCharsets.UTF_8)) {
                return PasswordFile.load(r);
            } catch (Exception ex) {
                Utils.Log.log(PropertiesFileUserPasswordProvider.class, ex);
            }
        }
        return new PasswordFile();
    }

}
