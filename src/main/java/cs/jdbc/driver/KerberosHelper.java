/*
 * Performs a Kerberos login through the JDK Krb5LoginModule and builds GSS-API client contexts.
 * The constructor loads that module by reflection, applies the debug and krb5.conf options as
 * JVM-wide system properties, and initializes the module with the given or a fresh Subject and the
 * Kerberos properties as module options. login then fills the Subject with credentials, and
 * createClientContext uses that Subject to open a context to the service named by spn.
 */
package cs.jdbc.driver;

import java.io.IOException;
import java.security.PrivilegedExceptionAction;
import java.util.Map;
import java.util.Properties;

import javax.security.auth.Subject;
import javax.security.auth.login.LoginException;
import javax.security.auth.spi.LoginModule;

import org.ietf.jgss.GSSContext;
import org.ietf.jgss.GSSCredential;
import org.ietf.jgss.GSSManager;
import org.ietf.jgss.GSSName;
import org.ietf.jgss.Oid;

public class KerberosHelper
{
    private Properties options = null;
    private static final String loginModule = "com.sun.security.auth.module.Krb5LoginModule";

    private LoginModule krb5Module = null;
    private Subject subject = null;
    private boolean loginSucceeded = false;

    /**
     * A null subject is replaced with an empty Subject before the module is initialized, so the
     * module always has somewhere to store credentials.
     */
    public KerberosHelper(Subject subject, Map sharedState, Properties kerberosProps) throws IOException, ClassNotFoundException, IllegalAccessException, InstantiationException
    {
        options = kerberosProps;

        krb5Module = (LoginModule) Class.forName(loginModule)
                .newInstance();

        if (subject == null)
        {
            subject = new Subject();
        }

        this.subject = subject;

        // The Kerberos properties may enable the sun.security.krb5.debug system property
        // and point to a krb5.conf file
        String debug = (String) options.get("debug");
        if (debug != null)
            System.setProperty("sun.security.krb5.debug", debug);

        String krb5Conf = (String) options.get("krb5.conf");
        if (krb5Conf != null)
            System.setProperty("java.security.krb5.conf", krb5Conf);

        // No callback handler is given, so the module can only log in through what the options and
        // shared state supply.
        krb5Module.initialize(subject, null, sharedState, (Map) options);
    }

    void loadKerberosProps(String kerberosOptions) throws IOException
    {
        // Does nothing; the properties are passed to the constructor
    }

    public void login() throws LoginException
    {
        try
        {
            // commit runs only after a successful login; on failure abort discards any partial
            // state before the exception is rethrown.
            krb5Module.login();
            krb5Module.commit();
            loginSucceeded = true;
        }
        catch (LoginException e)
        {
            krb5Module.abort();
            throw e;
        }
    }

    public void logout() throws LoginException
    {
        krb5Module.logout();
    }

    public String getSpn()
    {
        return options.getProperty("spn");
    }

    public static GSSContext createClientContext(Subject subject, final String spn, final GSSCredential userGSSCredential, final Oid oid) throws Exception
    {
        // Runs under Subject.doAs so that GSS-API picks up the Kerberos credentials stored in the
        // given Subject.
        return (GSSContext) Subject.doAs(subject, new PrivilegedExceptionAction() {
            @Override
            public Object run() throws Exception
            {
                GSSManager manager = GSSManager.getInstance();
                GSSName serverName = manager.createName(spn,
                        GSSName.NT_HOSTBASED_SERVICE, oid);
                GSSContext context = manager.createContext(serverName, oid, userGSSCredential, GSSContext.DEFAULT_LIFETIME);

                // Credential delegation is requested only when the caller supplies no explicit
                // credential.
                if (userGSSCredential == null)
                    context.requestCredDeleg(true);
                return context;
            }
        });
    }

}
