/*
 * Stand-in for the platform's identity information service: the users are those of the sign-in
 * stand-in, given as its users file in Spring Security's InMemoryUserDetailsManager format
 * (user=password,GROUP_<name>,...). Display names come from an optional second file
 * (user=display name); a user without one is shown by its id.
 */
package com.ralnoro.svcs.identity.client;

import java.util.HashSet;
import java.util.Properties;
import java.util.Set;

public class IdentityInformationService {

    private final Properties users;
    private Properties displayNames = new Properties();

    public IdentityInformationService(Properties users) {
        this.users = users;
    }

    public void setDisplayNames(Properties displayNames) {
        this.displayNames = displayNames;
    }

    /** The user with that id, or null when the sign-in stand-in knows no such user. */
    public User getUser(String userId) {
        if (userId == null || !users.containsKey(userId)) {
            return null;
        }
        return new User(userId, displayNames.getProperty(userId, userId));
    }

    public Set<User> getAllUsers() {
        Set<User> all = new HashSet<User>();
        for (String userId : users.stringPropertyNames()) {
            all.add(getUser(userId));
        }
        return all;
    }
}
