package com.ralnoro.solutions.casemgmt.service;

import com.ralnoro.services.information.metadata.SoftwareComponentInterface;

import java.util.List;
import java.util.Locale;

/**
 * This is a centralized facade Interface for accessing SAS Metadata Repository
 * which contains important information for ECM application such as database
 * schema information, Mid tier URL and WIP server URL. The implementation of
 * this Interface is responsible for accessing properties stored in
 * SAS Metadata Repository.
 * 
 * This is not designed to handle generic Metadata Repository requirements for the Case
 * Management, but rather insulate developer from the need to search for user
 * defined objects.
 */
public interface MetadataRepositoryService {
   
    /**
     * Gets the schema name for the ECM database
     * @return String containing the schema name
     */
    public String getDatabaseSchema();
    
    /**
     * Gets the flag indicating whether locks should be released upon logout
     * @return boolean flag providing instruction for the lock logout strategy
     */
    public boolean getLogoutReleaseLocksEnabled();

    /**
     * Gets the flag indicating whether locks should be released upon session
     * end or ANY session end
     * @return String containing "session" or "all"; null if releasing locks on logout is disabled
     */
    public String getLogoutStrategy();
    
    /**
     * Gets the list of comma-separated users, groups and roles
     * who are allowed to reassign a case to another user
     * @return String containing the list of comma-separated 
     *          users, groups and roles
     */   
    public String getReassignCaseUserGroupOrRoleName();        

    /**
     * Gets the value of a property from the Metadata Repository
     * @param key the key of property to be fetched
     * @return String containing value associated with this key
     */
    public String getProperty(String key);
    
    /**
     * Gets the value of a property from the Metadata Repository
     * of the named App
     * @param key the key of property to be fetched
     * @param appName the name of the app associated with the property
     * @return String containing value associated with this key
     */
    public String getProperty(String key, String appName);

    /**
     * Gets the value of a property from the Metadata Repository
     * of the server tier's application
     * @param key the key of property to be fetched
     * @return String containing value associated with this key
     */
    public String getServerProperty(String key);

    /**
     * Gets the application software component information from the Metadata Repository
     * for the current application
     * @return SoftwareComponentInterface containing the information loaded from metadata
     */
    public SoftwareComponentInterface getAppSoftwareComponent();

    /**
     * Gets the Software Component information in metadata for the given application name
     * @param appName the application name in the metadata server
     * @return SoftwareComponentInterface object containing the data for the given software component
     */
    public SoftwareComponentInterface getSoftwareComponent(String appName);

    /**
     * Does going to the metadata server return a non-null result for this
     * software component name
     * @param appName the name of the software component name
     * @return true if the software component name exists; otherwise, then false 
     */
    public boolean doesSoftwareComponentExist(String appName);

    /**
     * Searches to see if SNA is available
     * @return true if SNA is available; otherwise, then false 
     */
    public boolean isSNAAvailable();

    /**
     * Get the SNA Directive that allows one to determine what the
     * SNA Cases capability is
     * @return the SNA Directive
     */
    public Directive getSNADirective();
    
    /**
     * Gets the string value of a property from the Metadata Repository
     * @param key the key of property to be fetched
     * @return String containing value associated with this key
     * @throws NullPointerException if the property cannot be found
     */
    public String getStringProperty(String key);
    
    /**
     * Gets the int value of a property from the Metadata Repository
     * @param key the key of property to be fetched
     * @return the int value associated with this key
     * @throws RuntimeException if the property cannot be found or cannot be transformed into an integer
     */
    public int getIntProperty(String key);

    /**
     * Gets the long value of a property from the Metadata Repository
     * @param key the key of property to be fetched
     * @return the long value associated with this key
     * @throws RuntimeException if the property cannot be found or cannot be transformed into an long
     */
    public long getLongProperty(String key);

    /**
     * Gets the boolean value of a property from the Metadata Repository
     * @param key the key of property to be fetched
     * @return the boolean value associated with this key
     * @throws RuntimeException if the property cannot be found or cannot be transformed into an boolean
     */
    public boolean getBooleanProperty(String key);

    /**
     * Gets the boolean value of a property from the Metadata Repository
     * @param key the key of property to be fetched
     * @return the boolean value associated with this key
     * @param defaultValue the default value to return if the value cannot be found
     */
    public boolean getBooleanProperty(String key, boolean defaultValue);

    /**
     * Gets the base portion of HTTP login URL of the web application. Format is
     * protocol://servername:port/chome
     * 
     * @return String containing base URL
     */
    public String getBaseURL();

    /**
     * Gets the base portion of URL to access web application. Format is
     * protocol://servername:port/SASEnterpriseCaseManagement
     * 
     * @return String containing base URL
     */
    public String getApplicationURL();

    /**
     * Gets the name of the application which is responsible for creating
     * external URLs
     * @return String containing the application name
     */
    public String getApplicationName();

    /**
     * Gets the name of the server tier's application name
     * @return String containing the server's application name
     */
    public String getServerApplicationName();

    /**
     * Gets the name used with SAS Content Server to generate fully
     * quality URLs
     * @return the trimmed application name
     */
    public String getTrimmedApplicationName();

    /**
     * Set the name of the application which is responsible for creating
     * external URLs
     * @param applicationName String containing the application name
     */
    public void setApplicationName(String applicationName);

    /**
     * Gets the <em>recommended</em> maximum number of records per page to
     * display in tables
     */
    public int getTableRecordsPerPage();
    
    /**
     * @return the root of products folder
     */
    public String getRootDavProductsFolder();
    
    /**
     * @return the DAV subfolder for the current release of SAS
     */
    public String getReleaseDavSubfolder();
    
    /**
     * Gets the boolean flag indicating whether the Financial Item Migration is supported
     * @return true if the Financial Item Migration is supported; otherwise, then false 
     */
    public boolean getFinancialItemMigrationSupported();
    
    /**
     * @return the number of milli-seconds to wait while running a Workflow task that
     *          retries a task with a logical wait between retries
     */
    public long getWorkflowDefaultSleepTimeMillis();
    
    /**
     * @return the HTTP Response Header X-Frame-Option value
     */
    public String getHttpXFrameOption();
    
    /**
     * @return a List of Locales that support Right-To-Left Languages
     */
    public List<Locale> getRightToLeftSupportedLocales();     
    
    /**
     * @return the WIP Index Server's URL
     */
    public String getIndexServerURL();

    /**
     * @return the WIP Index Server's HTTP method for transferring files
     */
    public String getIndexServerHttpMethod();

    /**
     * @return the WIP Index Server's username
     */
    public String getIndexServerUsername();

    /**
     * @return the WIP Index Server's password
     */
    public String getIndexServerPassword();
    
    /**
     * @return the Search indexing flag.
     */
    public boolean isSearchEnabled();

    /**
     * @return the SearchURL string.
     */
    public String getSearchURL();
    
    /**
     * @return the SearchCollection string.
     */
    public String getSearchCollection();
    
    /**
     * @return the Search Get protocol.
     */
    public String getSearchGetProtocol();  
    
    /**
     * @return whether incident locking and reassignment requires {@link CapabilityAction.EDIT}
     *          or not
     */
    public boolean getIncidentRequiresEditCapabilityToLockOrReassign();
    
    /**
     * @return true if SearchServlet will perform the AND operator implicitly using spaces
     *          to split the search phrases; otherwise, then false if use the Phrase implicit search
     */
    public boolean getClassicSearchUsesImplicitWildcard();

}
