/* Stand-in for the billing platform that hosts this code: not part of the project, only the members its code calls. */
package org.cyberix.security;

import java.io.Serializable;
import java.util.Set;

import javax.enterprise.context.ApplicationScoped;
import javax.enterprise.inject.Produces;

/**
 * The user a call runs for. This stand-in has no sign-in: every call runs as the system user of the
 * provider named by the setting cyberix.provider (default "default"), with the roles listed in
 * cyberix.user.roles (comma-separated, default none).
 */
public class CyberixUser implements Serializable {

    private static final long serialVersionUID = 1L;

    private String userName = "cyberix.system";
    private String fullName = "System";
    private String email;
    private String providerCode = System.getProperty("cyberix.provider", "default");
    private Set<String> roles = Set.of(System.getProperty("cyberix.user.roles", "").split(","));

    public String getUserName() {
        return userName;
    }

    public String getFullName() {
        return fullName;
    }

    public String getEmail() {
        return email;
    }

    public String getProviderCode() {
        return providerCode;
    }

    public boolean hasRole(String role) {
        return roles.contains(role);
    }

    public CyberixUser unProxy() {
        return this;
    }

    /** Produces the user of the current call. */
    @ApplicationScoped
    public static class Producer {

        @Produces
        @CurrentUser
        public CyberixUser currentUser() {
            return new CyberixUser();
        }
    }
}
