/*
 * Loads a settings file and lets wgserver.* system properties override it. It then starts a Spring
 * context around that configuration and calls one ILdapSearchService method, picked by name
 * through reflection. The arguments after the operation name are the call's String arguments,
 * except that a byte[] last parameter is filled from the file named by the last argument. The
 * result goes through print. A DomainException thrown by the service prints as its code and
 * message instead of a stack trace.
 */
import com.elverel.domain.exceptions.DomainException;
import com.elverel.domain.ldap.ILdapGroup;
import com.elverel.domain.ldap.ILdapSearchService;
import com.elverel.domain.ldap.ILdapUser;
import com.tableau.core.config.IAppConfig;
import com.tableau.core.config.PropertiesAppConfig;

import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Properties;

import org.springframework.context.annotation.AnnotationConfigApplicationContext;

/**
 * Runs one search operation as the host does: Spring builds the service from a settings file.
 * Usage: LdapExample SETTINGS OPERATION [ARG...]; a certificate argument is a file's path, and
 * -Dwgserver.KEY=VALUE overrides a setting.
 */
public class LdapExample {
    public static void main(String[] args) throws Exception {
        Properties settings = new Properties();
        try (InputStream in = Files.newInputStream(Paths.get(args[0]))) {
            settings.load(in);
        }
        // A wgserver.* system property overrides the file's value, and an empty one removes it.
        System.getProperties().stringPropertyNames().stream().filter(key -> key.startsWith("wgserver.")).forEach(key ->
            settings.compute(key, (k, v) -> System.getProperty(key).isEmpty() ? null : System.getProperty(key)));
        IAppConfig config = new PropertiesAppConfig(settings);
        try (AnnotationConfigApplicationContext context = new AnnotationConfigApplicationContext()) {
            // The configuration is registered before scan and refresh, so components built during
            // refresh can have it injected.
            context.registerBean(IAppConfig.class, () -> config);
            context.scan("com.elverel.ldap");
            context.refresh();
            ILdapSearchService service = context.getBean(ILdapSearchService.class);

            // Object[].class gives an array that can take a byte[] in its last slot; a copy typed
            // as String[] would throw ArrayStoreException there. For "findUser corp.example.test
            // alice alice.der" it holds three strings, which selects findUser(String, String,
            // byte[]).
            Object[] arguments = Arrays.copyOfRange(args, 2, args.length, Object[].class);
            // Only the name and the parameter count decide the match, so overloads are told apart
            // by how many arguments are given.
            Method method = Arrays.stream(ILdapSearchService.class.getMethods())
                .filter(m -> m.getName().equals(args[1]) && m.getParameterCount() == arguments.length)
                .findFirst().orElseThrow(() -> new IllegalArgumentException("No such operation: " + args[1]));
            if (method.getParameterTypes()[arguments.length - 1] == byte[].class) {
                arguments[arguments.length - 1] = Files.readAllBytes(Paths.get(args[args.length - 1]));
            }
            try {
                print(method.invoke(service, arguments));
            } catch (InvocationTargetException e) {
                // invoke wraps whatever the service threw, so the cause is unwrapped to reach the
                // service's own exception.
                Throwable cause = e.getCause();
                if (cause instanceof DomainException) {
                    System.out.println(((DomainException) cause).getErrorCode() + ": " + cause.getMessage());
                } else {
                    System.out.println(cause);
                }
            }
        }
    }

    private static void print(Object result) throws Exception {
        if (result == null) {
            System.out.println("not found");
        } else if (result instanceof ILdapUser) {
            System.out.println("user " + ((ILdapUser) result).getUsername() + " " + ((ILdapUser) result).getDistinguishedName());
        } else if (result instanceof ILdapGroup) {
            System.out.println("group " + ((ILdapGroup) result).getName() + " " + ((ILdapGroup) result).getDistinguishedName());
        } else if (result instanceof Iterable) {
            // Each item goes through print again, so a user list prints one user line per entry.
            // The iterable is closed only after the loop, which releases the directory connection
            // it holds.
            for (Object item : (Iterable<?>) result) {
                print(item);
            }
            ((AutoCloseable) result).close();
        } else {
            // The count methods' results land here and print as plain numbers.
            System.out.println(result);
        }
    }
}
