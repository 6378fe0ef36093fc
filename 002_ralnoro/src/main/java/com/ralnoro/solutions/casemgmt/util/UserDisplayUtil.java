package com.ralnoro.solutions.casemgmt.util;

import com.ralnoro.fsd.shared.util.StringUtil;
import com.ralnoro.services.user.UserContextInterface;
import com.ralnoro.solutions.casemgmt.exception.ConfigurationException;
import com.ralnoro.solutions.casemgmt.i18n.AppProperties;
import com.ralnoro.solutions.casemgmt.service.ServiceLocator;
import com.ralnoro.svcs.identity.client.User;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

/**
 * Purpose: To get DisplayName from currentUserID. Display user names instead of ID. (Identities service) 
 * Design Pattern: Static. All methods are static.
 * 
 */
public class UserDisplayUtil {

    private static final Logger LOGGER = Logger.getLogger(UserDisplayUtil.class);

    /**
     * The map of users. X=user id, Y=user display name 
     */
    private static final Map<String, String> USERS_MAP = Collections.synchronizedMap(new HashMap<String, String>());

    private UserDisplayUtil(){

    }

    /**
     * Is the provided user the trusted user
     * @param userID - username
     * @return true if the user info is the same as Metadata user the service is running under.
     */
    public static boolean isTrustedUser(String userID)
    {
        boolean trustedUser = false;
        try
        {
            UserContextInterface uci = ServiceLocator.getUserContext(userID);
            if (null != uci)
            {
                UserContextInterface sastrust = ServiceLocator.getMetadataUser();
                trustedUser = sastrust.getName().equals(uci.getName());
            }
        }
        catch (Exception e)
        {
            LOGGER.error("Error determining if user " +userID + " is the trusted user", e);
        }
        return trustedUser;
    }

    /**
     * This is to show return the name of the displayName of the user
     * Use identities service to get user. The user object has getDisplayName method.
     * @param userID
     * @return display name of the user, or the user ID if no display name is found.
     */
    public static String getUserDisplayName(String userID)
    {
    	return getUserDisplayName(userID, true);
    }

    /**
     * Blank IDs return "". Empty names fall back to the trusted-user label, or to the ID only when
     * returnUserId is set, and otherwise may return null or "".
     */
    public static String getUserDisplayName(String userID, boolean returnUserId)
    {
    	String displayName = null;
    	if (StringUtils.isBlank(userID))
    	{
    	    return "";
    	}
        // Runs on every call, even on a cache hit, since the fallback below also depends on it.
        boolean trustedUser = isTrustedUser(userID);
        if (!USERS_MAP.containsKey(userID))
        {
        	// Users not found in the map are retrieved from the metadata server.
        	if (LOGGER.isInfoEnabled())
        	{
        		LOGGER.info("User '" +userID + "' was NOT found in map. Retrieving from metadata.");
        	}
        	if (trustedUser)
        	{
        		// The trusted user is cached as "", so the display name always comes from the
        		// property below.
        		displayName = "";
        	}
        	else
        	{
				
				User user = getUser(userID);
				if (user == null && LOGGER.isInfoEnabled())
				{
					LOGGER.info("User '" + userID + "' was NOT found in metadata. Setting display name to <null> in USERS_MAP.");
				}
				displayName = user == null ? null : user.getDisplayName();
        	}
			// Users missing from the identity service are cached as null and are not queried again
			// until clearUsers.
			USERS_MAP.put(userID, displayName);
        }
        displayName = USERS_MAP.get(userID);
        if (StringUtil.isEmpty(displayName))
        {
            if (trustedUser)
            {
                displayName = AppProperties.getProperty("trusted_user.display.name.txt");
            }
            else
            {
            	// if the display name is not found, just show the user
                if (returnUserId)
                {
                	displayName = userID;
                }
             }
         }
        return displayName;
    }

    /**
     * Accessor method to the Map that stores the User Display names
     * @return the map of user IDs to display names
     */
	public static Map<String, String> getUsersMap()
    {
        return USERS_MAP;
    }

    /**
	 * Loads all users and their display names into the map.
	 */
	public static void loadUsers()
	{
        long t = System.currentTimeMillis();
        Set<User> userData = getUsers();
		if (CollectionUtils.isEmpty(userData))
		{
			// Loading fails hard when the identity service returns no users.
			throw new ConfigurationException("Cannot find any users.", ConfigurationException.ConfigurationExceptionReason.NO_USERS, null);
		} 
		for(User user : userData)
		{
			String userID = user.getId();
			// Each user not yet cached triggers a per-user remote lookup. The put then replaces
			// the entry with the name resolved without the user ID fallback.
			USERS_MAP.put(userID, getUserDisplayName(userID, false));
		}
        if (LOGGER.isDebugEnabled())
        {
            long dt = System.currentTimeMillis() - t;
            LOGGER.debug("loadUsers elapsed time:: " +dt);
        }
	}

    /**
     * Clears and reloads, so the map is briefly empty while loadUsers runs.
     */
    public static void clearUsers()
    {
        USERS_MAP.clear();
        loadUsers();
    }

	/**
	 * Get list of users using the identity information service.
	 * @return all users
	 */
	private static Set<User> getUsers()
    {
		return ServiceLocator.getWIPIdentityInformationService().getAllUsers();
    }

	private static User getUser(String userID)
    {
		if (StringUtils.isBlank(userID))
		{
			return null;
		}
        return ServiceLocator.getWIPIdentityInformationService().getUser(userID);
    }
}
