import java.security.Principal;

import javax.security.auth.login.LoginContext;
import javax.security.auth.login.LoginException;

import com.sun.security.auth.callback.TextCallbackHandler;

/**
 * Logs a user in through the "Security" entry of the JAAS configuration, prints the subject's
 * principals and logs out.
 */
public class Login {
    public static void main(String[] args) {
        try {
            LoginContext context = new LoginContext("Security", new TextCallbackHandler());
            context.login();
            for (Principal principal : context.getSubject().getPrincipals()) {
                System.out.println(principal);
            }
            context.logout();
        } catch (LoginException ex) {
            System.out.println(ex.getMessage());
            System.exit(1);
        }
    }
}
