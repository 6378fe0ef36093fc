/*
 * Stand-in for the platform's user information service: groups and members are those of the
 * sign-in stand-in, given as its users file in Spring Security's InMemoryUserDetailsManager format
 * (user=password,GROUP_<name>,...).
 */
package com.ralnoro.svcs.userinfo.client;

import java.util.Collection;
import java.util.Properties;
import java.util.TreeSet;

import org.springframework.security.core.GrantedAuthority;
import org.springframework.security.provisioning.InMemoryUserDetailsManager;

public class UserInfoService implements UserInfoServiceInterface {

    private final Properties users;
    private final InMemoryUserDetailsManager userDetails;

    public UserInfoService(Properties users) {
        this.users = users;
        this.userDetails = new InMemoryUserDetailsManager(users);
    }

    @Override
    public Collection<String> getMembers(String group) {
        String authority = "GROUP_" + group;
        Collection<String> members = new TreeSet<String>();
        for (String userId : users.stringPropertyNames()) {
            for (GrantedAuthority granted : userDetails.loadUserByUsername(userId).getAuthorities()) {
                if (authority.equals(granted.getAuthority())) {
                    members.add(userId);
                }
            }
        }
        return members;
    }
}
