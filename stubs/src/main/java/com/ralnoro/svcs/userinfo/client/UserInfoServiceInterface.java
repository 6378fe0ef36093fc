/* Stand-in for the platform's user information service client: the members of a group. */
package com.ralnoro.svcs.userinfo.client;

import java.util.Collection;

public interface UserInfoServiceInterface {

    /** The ids of the users in the group (the group name without the GROUP_ prefix). */
    Collection<String> getMembers(String group);
}
