/*
 * Looks up the application's Software Component in the metadata server and reads its settings from
 * the "Application Configuration" property set. getSoftwareComponent searches through the user
 * context's auth server and keeps the first hit, and getSWComponentProperty scans that component's
 * sets and keys without regard to case. Most typed getters go through getStringProperty, which
 * asks the service held by ServiceLocator rather than this instance, trims the value and throws
 * NullPointerException for a missing or blank value. Callers catch that exception to apply their
 * defaults. The only mutable state is the application name: DEFAULT_APP_NAME is used until
 * setApplicationName stores a name and checks that its component exists.
 */
package com.ralnoro.solutions.casemgmt.service;

import com.ralnoro.fsd.shared.util.ParsingUtil;
import com.ralnoro.services.ServiceException;
import com.ralnoro.services.information.Filter;
import com.ralnoro.services.information.ServerInterface;
import com.ralnoro.services.information.metadata.PropertyInterface;
import com.ralnoro.services.information.metadata.PropertySetInterface;
import com.ralnoro.services.information.metadata.SoftwareComponentInterface;
import com.ralnoro.services.user.UserContextInterface;
import com.ralnoro.solutions.casemgmt.util.AppConstants;
import com.ralnoro.solutions.casemgmt.util.MetadataProperty;
import com.ralnoro.svcs.directives.client.DirectiveServiceInterface;

import java.rmi.RemoteException;
import java.util.List;
import java.util.Locale;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

/**
 * Reads the properties of the application's Software Component from the Metadata Repository.
 */
public class MetadataRepositoryServiceImpl
        implements MetadataRepositoryService, AppConstants {

    /** Application Name used to create URL */
    public static final String DEFAULT_APP_NAME = "Ent Case Mgmt Mid-Tier 6.3.1";
    /** Server Application Name used by the WIP Transfer and Mid-Tier Processes */
    public static final String SERVER_APP_NAME = "Ent Case Mgmt Server 6.3.1";
    /** Application Configuration Property Set in the SAS Application Software Component Object*/
    private static final String APP_CONFIG_PROPERTY_SET_NAME = "Application Configuration";

    /**
     * Attribute name passed to the Filter in getSoftwareComponent, together with the value
     * "Application", to narrow the metadata search.
     */
    private static final String PUBLIC_TYPE = "PublicType";
    
    /** Logger instance */
    private static Logger logger = Logger.getLogger(MetadataRepositoryServiceImpl.class.getName());
    /** Secured Context used to get properties out of the Metadata */
    private final UserContextInterface securedUser;
    
    /** the name of the application's Software Component */
    private String applicationName;

    /**
     * The context is not checked for null here; its getAuthServer is first used when
     * getSoftwareComponent runs a search.
     */
    public MetadataRepositoryServiceImpl(UserContextInterface securedUser) {
        this.securedUser = securedUser;
    }
    
    /* (non-Javadoc)
     * @see com.ralnoro.solutions.casemgmt.service.MetadataRepositoryService#getDatabaseSchema()
     */
    @Override
    public String getDatabaseSchema() {

        // No default applies: a missing or blank schema property reaches the caller as the
        // NullPointerException thrown by getStringProperty.
        return getStringProperty(MetadataProperty.DB_SCHEMA.getKey());
    }
    
    /** 
     * {@inheritDoc}
     */
    @Override
    public boolean getLogoutReleaseLocksEnabled() {
        // Stays false when the property is missing or blank, because that NullPointerException is
        // caught. Since Boolean.parseBoolean is used, "TRUE" gives true but "yes" or "1" give
        // false.
        boolean returnReleaseLocksEnabled = false;
        try {
            returnReleaseLocksEnabled = getBooleanProperty(MetadataProperty.RELEASE_LOCKS_ONLOGOUT.getKey());
        } catch (NullPointerException npe) {
          // do nothing and set the value to false
        }
        return returnReleaseLocksEnabled;
    }

    /** 
     * {@inheritDoc}
     */
    @Override
    public String getLogoutStrategy() {
        // The strategy key is read only when lock release is enabled, so a null result tells the
        // caller that release on logout is off.
        if (!getLogoutReleaseLocksEnabled()) {
            return null;
        }
        // "session" is the fallback both when the key is missing and when its value is
        // unrecognised. For example, "ALL" gives "all", while "both" logs an error and still
        // returns "session".
        String returnLogStrategy = "session";
        try {
            String key = MetadataProperty.RELEASE_LOCKS_STRATEGY.getKey();
            String configuredStrategy = getStringProperty(key);
            if("all".equalsIgnoreCase(configuredStrategy)){
                returnLogStrategy = "all";
            } else if("session".equalsIgnoreCase(configuredStrategy)){
                returnLogStrategy = "session";
            } else {
                String msg = "Unrecognized value for \"" + key + "\". "
                        + "Found \"" + configuredStrategy
                        + "\" when expecting all or session";
                logger.error(msg);
            }
        } catch (NullPointerException npe) {
            // do nothing and set the value to session
        }
        return returnLogStrategy;
    }
  

    /** 
     * {@inheritDoc}
     */
    @Override
    public String getReassignCaseUserGroupOrRoleName() {
        return getStringProperty(MetadataProperty.REASSIGN_CASE_USERS.getKey());
    }
    
    /* (non-Javadoc)
     * @see com.ralnoro.solutions.casemgmt.service.MetadataRepositoryService#getProperty(java.lang.String)
     */
    @Override
    public String getProperty(String key) {
        // The component comes from getAppSoftwareComponent, so its name is taken from the
        // ServiceLocator instance when that lookup succeeds, not necessarily from this object's
        // field.
        SoftwareComponentInterface softwareComponent = getAppSoftwareComponent();
        return getSWComponentProperty(key, softwareComponent);
    }

    /* (non-Javadoc)
     * @see com.ralnoro.solutions.casemgmt.service.MetadataRepositoryService#getProperty(java.lang.String, java.lang.String)
     */
    @Override
    public String getProperty(String key, String appName) {
        // The given appName goes through getSoftwareComponent, so its patch number is stripped
        // before the search.
        SoftwareComponentInterface softwareComponent = getSoftwareComponent(appName);
        return getSWComponentProperty(key, softwareComponent);
    }

    /* (non-Javadoc)
     * @see com.ralnoro.solutions.casemgmt.service.MetadataRepositoryService#getServerProperty(java.lang.String)
     */
    @Override
    public String getServerProperty(String key) {
        // Both the server application name and its component are resolved through the located
        // service, so the server-tier name can come from metadata rather than SERVER_APP_NAME.
        MetadataRepositoryService metaRepoSvc = 
                ServiceLocator.getMetadataRepositoryService();
        SoftwareComponentInterface softwareComponent = 
                metaRepoSvc.getSoftwareComponent(metaRepoSvc.getServerApplicationName());
        return getSWComponentProperty(key, softwareComponent);
    }

    /**
     * Gets the <em>String</em> value of a specific <code>Software Component</code> in the metadata server
     * @param key the property key name
     * @param softwareComponent the <em>SoftwareComponent</em>
     * @return the String value of an property existing on a Software Component
     */
    private String getSWComponentProperty(String key, SoftwareComponentInterface softwareComponent) {

        // A component that is not found gives the same null result as a key that is not present,
        // so callers cannot tell the two cases apart.
        if (softwareComponent == null) {
            return null;
        }
        try {
            @SuppressWarnings("unchecked")
            List<PropertySetInterface> propertySets = softwareComponent.getPropertySets();
            // Set names and keys are compared case-insensitively and the first match wins. A key
            // "Foo" therefore matches a stored "FOO", and a duplicate later in the list is never
            // read. The key must be non-null, since equalsIgnoreCase is called on it.
            for (PropertySetInterface propertySet : propertySets) {
                if (APP_CONFIG_PROPERTY_SET_NAME.equalsIgnoreCase(propertySet.getName())) {
                    @SuppressWarnings("unchecked")
                    List<PropertyInterface> properties = propertySet.getSetProperties();
                    for (PropertyInterface property : properties) {
                        if (key.equalsIgnoreCase(property.getKey())) {
                            return property.getValue();
                        }
                    }
                }
            }
        } catch (ServiceException ex) {
            // Both checked failures are wrapped in RuntimeException so that the interface methods
            // need no throws clause. Callers such as the search getters catch Exception to turn
            // these into null or false.
            throw new RuntimeException(ex);
        } catch (RemoteException ex) {
            throw new RuntimeException(ex);
        }
        return null;
    }

    /* (non-Javadoc)
     * @see com.ralnoro.solutions.casemgmt.service.MetadataRepositoryService#getAppSoftwareComponent()
     */
    @Override
    public SoftwareComponentInterface getAppSoftwareComponent() {
        try {
            // Fall back to this instance if the located service cannot be used
            MetadataRepositoryService metaRepoSvc = 
                    ServiceLocator.getMetadataRepositoryService();
            // The located service supplies both its own application name and the lookup. Any
            // exception along this path, including one from the search, sends the call to the
            // local fallback below.
            return metaRepoSvc.getSoftwareComponent(metaRepoSvc.getApplicationName());
        } catch (Exception e) {
          return getSoftwareComponent(getApplicationName());
        }
    }

    /* (non-Javadoc)
     * @see com.ralnoro.solutions.casemgmt.service.MetadataRepositoryService#getSoftwareComponent(java.lang.String)
     */
    @Override
    public SoftwareComponentInterface getSoftwareComponent(String appName) {
        try {
            // The search is limited to objects whose PublicType is "Application", and setName
            // below narrows it to one component name.
            Filter filter = new Filter(PUBLIC_TYPE, 0, "Application");

            // The greedy group keeps everything up to the last "digits.digits" that is followed by
            // ".digits". For example, "Ent Case Mgmt Mid-Tier 6.3.1" becomes "Ent Case Mgmt
            // Mid-Tier 6.3", while "App 6.3" has no third part and is left unchanged. A null
            // appName fails here with NullPointerException.
            appName = appName.replaceAll("^(.*\\d+\\.\\d+)\\.\\d+", "$1"); // truncate the patch version from the softwarecomponent name.

            filter.setName(appName);
            ServerInterface server = securedUser.getAuthServer();
            List<?> metadata = server.search(filter);
            // Only the first search result is used. A null or empty result yields null, and an
            // element is cast without a type check.
            return (metadata != null) && (metadata.size() > 0) ? (SoftwareComponentInterface) metadata.get(
                    0) : null;
        } catch (ServiceException ex) {
            throw new RuntimeException(ex);
        } catch (RemoteException ex) {
            throw new RuntimeException(ex);
        }
    }

    /* (non-Javadoc)
     * @see com.ralnoro.solutions.casemgmt.service.MetadataRepositoryService#doesSoftwareComponentExist(java.lang.String)
     */
    @Override
    public boolean doesSoftwareComponentExist(String appName) {
        MetadataRepositoryService metaRepoSvc = 
                ServiceLocator.getMetadataRepositoryService();
        // Existence is checked through the located service's getSoftwareComponent, so the same
        // patch truncation applies to appName.
        return (metaRepoSvc.getSoftwareComponent(appName) != null);
    }

    /* (non-Javadoc)
     * @see com.ralnoro.solutions.casemgmt.service.MetadataRepositoryService#isSNAAvailable()
     */
    @Override
    public boolean isSNAAvailable() {
        DirectiveServiceInterface directiveService = 
                ServiceLocator.getWIPDirectiveService();
        List<?> directives = directiveService.find(Directive.SNA.getDirectiveName());
        // Exactly one matching directive counts as available. Zero matches, two or more matches,
        // or a null result all give false.
        return (directives != null) && (directives.size() == 1);
    }
    
    /* (non-Javadoc)
     * @see com.ralnoro.solutions.casemgmt.service.MetadataRepositoryService#getSNADirective()
     */
    @Override
    public Directive getSNADirective() {
        // A fixed constant that needs no metadata or directive lookup, unlike isSNAAvailable.
        return Directive.SNA;
    }

    /* (non-Javadoc)
     * @see com.ralnoro.solutions.casemgmt.service.MetadataRepositoryService#getStringProperty(java.lang.String)
     */
    @Override
    public String getStringProperty(String key) {
        // The value is read from the ServiceLocator instance, not from this object, so it comes
        // from whatever application name that instance holds.
        String value = ServiceLocator.getMetadataRepositoryService().getProperty(key);
        // isBlank treats null, "" and whitespace-only values alike. The exception message is the
        // key, and many getters below catch this NullPointerException to substitute a default.
        if (StringUtils.isBlank(value)) {            
            throw new NullPointerException(key);
        }
        return value.trim();
    }

    /* (non-Javadoc)
     * @see com.ralnoro.solutions.casemgmt.service.MetadataRepositoryService#getIntProperty(java.lang.String)
     */
    @Override
    public int getIntProperty(String key) {
        // The value has already been trimmed, so " 25 " parses as 25, while "25a" throws
        // NumberFormatException.
        return Integer.parseInt(getStringProperty(key));
    }
    
    /* (non-Javadoc)
     * @see com.ralnoro.solutions.casemgmt.service.MetadataRepositoryService#getLongProperty(java.lang.String)
     */
    @Override
    public long getLongProperty(String key) {
        // Same path as getIntProperty. Values beyond the long range throw NumberFormatException.
        return Long.parseLong(getStringProperty(key));
    }

    /* (non-Javadoc)
     * @see com.ralnoro.solutions.casemgmt.service.MetadataRepositoryService#getBooleanProperty(java.lang.String)
     */
    @Override
    public boolean getBooleanProperty(String key) {
        // Any present value other than a case-insensitive "true" gives false rather than an error.
        // Only a missing or blank value throws.
        return Boolean.parseBoolean(getStringProperty(key));
    }

    /* (non-Javadoc)
     * @see com.ralnoro.solutions.casemgmt.service.MetadataRepositoryService#getBooleanProperty(java.lang.String, boolean)
     */
    @Override
    public boolean getBooleanProperty(String key, boolean defaultValue) {
        // Only a missing or blank value maps to defaultValue. A present value such as "yes" still
        // gives false, and lookup failures wrapped in RuntimeException propagate.
        try {
            return getBooleanProperty(key);
        } catch (NullPointerException npe) {
            return defaultValue;
        }
    }

    /* (non-Javadoc)
     * @see com.ralnoro.solutions.casemgmt.service.MetadataRepositoryService#getApplicationURL()
     */
    @Override
    public String getApplicationURL() {
        MetadataRepositoryService metaRepoSvc = 
                ServiceLocator.getMetadataRepositoryService();
        // The two empty arguments ask the URL generator for the bare application URL for the
        // located service's application name.
        return ServiceLocator.getUrlGenerator()
                .generateExternalUrl(metaRepoSvc.getApplicationName(), "", "");
    }

    /* (non-Javadoc)
     * @see com.ralnoro.solutions.casemgmt.service.MetadataRepositoryService#getBaseURL()
     */
    @Override
    public String getBaseURL() {
        MetadataRepositoryService metaRepoSvc = 
                ServiceLocator.getMetadataRepositoryService();
        String fullURL = ServiceLocator.getUrlGenerator().getRootExternalUrl(metaRepoSvc.getApplicationName());
        return fullURL.substring(0, fullURL.lastIndexOf("/"));
    }

    /* (non-Javadoc)
     * @see com.ralnoro.solutions.casemgmt.service.MetadataRepositoryService#getApplicationName()
     */
    @Override
    public String getApplicationName() {
        // DEFAULT_APP_NAME is returned until setApplicationName stores a non-null name.
        return (applicationName == null) ? DEFAULT_APP_NAME : applicationName;
    }

    /* (non-Javadoc)
     * @see com.ralnoro.solutions.casemgmt.service.MetadataRepositoryService#getServerApplicationName()
     */
    @Override
    public String getServerApplicationName() {
        // The server-tier name is read from the mid-tier application's own configuration set.
        String serverName = getProperty(MetadataProperty.ECM_SERVER_TIER_APP_NAME.getKey());
        // Only null (component or key not found) selects SERVER_APP_NAME. getProperty neither
        // trims nor blank-checks, so a blank stored value is returned unchanged.
        return (serverName == null) ? SERVER_APP_NAME : serverName;
    }
    
    /* (non-Javadoc)
     * @see com.ralnoro.solutions.casemgmt.service.MetadataRepositoryService#getTrimmedApplicationName()
     */
    @Override
    public String getTrimmedApplicationName(){
        // Only space characters are removed, so "Ent Case Mgmt Mid-Tier 6.3.1" becomes
        // "EntCaseMgmtMid-Tier6.3.1".
        return getApplicationName().replaceAll(" ","");
    }

    /* (non-Javadoc)
     * @see com.ralnoro.solutions.casemgmt.service.MetadataRepositoryService#setApplicationName(java.lang.String)
     */
    @Override
    public void setApplicationName(String applicationName) {
        // The field is assigned before the lookup so that the fallback path of
        // getAppSoftwareComponent searches for the new name. The name stays assigned even if the
        // check below throws.
        this.applicationName = applicationName;
        try {
            SoftwareComponentInterface softwareComponent = getAppSoftwareComponent();
            // A name with no matching component fails immediately, so a wrong name is reported at
            // configuration time rather than on the first property read.
            if (softwareComponent == null) {
                throw new RuntimeException("Could not find the SoftwareComponent for application '" + applicationName + "' in metadata.");
            } else {
                // The full configuration set is fetched again only when INFO logging is on. Every
                // key/value pair of the "Application Configuration" sets is written.
                if (logger.isInfoEnabled()) {
                    String passwordKey = MetadataProperty.INDEX_SERVER_PASSWORD.getKey();
                    @SuppressWarnings("unchecked")
                    List<PropertySetInterface> propertySets = softwareComponent.getPropertySets();
                    for (PropertySetInterface propertySet : propertySets) {
                        if (APP_CONFIG_PROPERTY_SET_NAME.equalsIgnoreCase(propertySet.getName())) {
                            @SuppressWarnings("unchecked")
                            List<PropertyInterface> properties = propertySet.getSetProperties();
                            for (PropertyInterface property : properties) {
                                // never write the password value to the log
                                String value = passwordKey.equalsIgnoreCase(property.getKey()) ? "****" : property.getValue();
                                logger.info(property.getKey() + "=" + value);
                            }
                        }
                    }
                }
            }
        } catch (ServiceException ex) {
            throw new RuntimeException(ex);
        } catch (RemoteException ex) {
            throw new RuntimeException(ex);
        }
    }
    
    /* (non-Javadoc)
     * @see com.ralnoro.solutions.casemgmt.service.MetadataRepositoryService#getTableRecordsPerPage()
     */
    @Override
    public int getTableRecordsPerPage() {
        return getIntProperty(MetadataProperty.TABLE_RECORDS_PER_PAGE.getKey());
    }
    
    /* (non-Javadoc)
     * @see com.ralnoro.solutions.casemgmt.service.MetadataRepositoryService#getRootDavProductsFolder()
     */
    @Override
    public String getRootDavProductsFolder() {
        return getStringProperty(MetadataProperty.ROOT_DAV_PRODUCTS_FOLDER.getKey());
    }
    
    /* (non-Javadoc)
     * @see com.ralnoro.solutions.casemgmt.service.MetadataRepositoryService#getReleaseDavSubfolder()
     */
    @Override
    public String getReleaseDavSubfolder() {
        return getStringProperty(MetadataProperty.RELEASE_DAV_SUBFOLDER.getKey());
    }
    
    /** 
     * {@inheritDoc}
     */
    @Override
    public boolean getFinancialItemMigrationSupported() {
        try {
            // Unlike most boolean settings, a missing or blank value defaults to true. A present
            // value other than "true" still gives false.
            return Boolean.parseBoolean(getStringProperty(MetadataProperty.FINANCIAL_ITEM_MIGRATION.getKey()));
        } catch (NullPointerException npe) {
            // Setting default value to true if property is non-existant
            return true;
        }
    }
    
    /** 
     * {@inheritDoc}
     */
    @Override
    public long getWorkflowDefaultSleepTimeMillis() {
        // 1000 ms applies when the property is missing or is not a valid long.
        long sleepTimeMillis = 1000L;
        String sleepTimeValue = null;
        try {
            sleepTimeValue = getStringProperty(MetadataProperty.WORKFLOW_SLEEP_TIME_MILLIS.getKey());
        } catch (NullPointerException npe) {
            // property not set; keep the default
        }
        if(sleepTimeValue != null){
            try{
                sleepTimeMillis = Long.parseLong(sleepTimeValue);
            } catch(NumberFormatException nfe){
                // not a number; keep the default
            }
        }
        // Negative values are clamped to zero, so "-5" gives 0, " 250 " gives 250 after trimming,
        // and "abc" keeps 1000.
        sleepTimeMillis = Math.max(0, sleepTimeMillis);
        return sleepTimeMillis;
    }

    /** 
     * {@inheritDoc}
     */
    @Override
    public String getHttpXFrameOption() {
        try {
            // A missing or blank value returns null instead of throwing.
            return getStringProperty(MetadataProperty.XFRAME_OPTION.getKey());
        } catch (NullPointerException npe) {
            return null;
        }
    }
    
    /** 
     * {@inheritDoc}
     */
    @Override
    public List<Locale> getRightToLeftSupportedLocales(){
        // The key is a literal rather than a MetadataProperty. Because getProperty is used, a null
        // or untrimmed value is handed to the parser unchanged.
        String rtlLocales = getProperty("RTL.SupportedLocales");
        return ParsingUtil.parseRightToLeftSupportedLocales(rtlLocales);
    }

    /** 
     * {@inheritDoc}
     */
    @Override
    public String getIndexServerURL(){
        try {
            // A missing or blank URL gives null. A lookup failure wrapped in RuntimeException is
            // not caught.
            return getStringProperty(MetadataProperty.INDEX_SERVER_URL.getKey());
        } catch (NullPointerException npe) {
            return null;
        }
    }

    /** 
     * {@inheritDoc}
     */
    @Override
    public String getIndexServerHttpMethod(){
        try {
            return getStringProperty(MetadataProperty.INDEX_SERVER_HTTP_METHOD.getKey());
        } catch (NullPointerException npe) {
            // "POST" is the fallback method when the property is missing or blank.
            return "POST";
        }
    }

    /** 
     * {@inheritDoc}
     */
    @Override
    public String getIndexServerUsername(){
        try {
            // A missing or blank username gives null rather than an exception.
            return getStringProperty(MetadataProperty.INDEX_SERVER_USERNAME.getKey());
        } catch (NullPointerException npe) {
            return null;
        }
    }

    /** 
     * {@inheritDoc}
     */
    @Override
    public String getIndexServerPassword(){
        try {
            // A missing or blank password gives null rather than an exception.
            return getStringProperty(MetadataProperty.INDEX_SERVER_PASSWORD.getKey());
        } catch (NullPointerException npe) {
            return null;
        }
    }
    
    /** 
     * {@inheritDoc}
     */
    @Override
    public boolean isSearchEnabled() {
        try {
            // Any Exception gives false, including missing values, lookup failures and runtime
            // errors from the metadata search.
            return getBooleanProperty(MetadataProperty.SEARCH_ENABLED.getKey());
        } catch (Exception e) {
            return false;
        }
    }
    
    /** 
     * {@inheritDoc}
     */
    @Override
    public String getSearchURL() {
        try {
            // getProperty is used here, so values are not trimmed and blanks come back as-is. Only
            // exceptions turn into null.
            return getProperty(MetadataProperty.SEARCH_URL.getKey());
        } catch (Exception e) {
            return null;
        }
    }
    
    /** 
     * {@inheritDoc}
     */
    @Override
    public String getSearchCollection() {
        try {
            // Same behaviour as getSearchURL: the raw value, or null on any exception.
            return getProperty(MetadataProperty.SEARCH_COLLECTION.getKey());
        } catch (Exception e) {
            return null;
        }
    }
    
    /** 
     * {@inheritDoc}
     */
    @Override
    public String getSearchGetProtocol() {
        try {
            // Same behaviour as getSearchURL: the raw value, or null on any exception.
            return getProperty(MetadataProperty.SEARCH_GET_PROTOCOL.getKey());
        } catch (Exception e) {
            return null;
        }
    }
    
    
    /** 
     * {@inheritDoc}
     */
    @Override
    public boolean getIncidentRequiresEditCapabilityToLockOrReassign(){
        // A missing or blank value means edit capability is not required.
        return getBooleanProperty(MetadataProperty.INCIDENT_REQUIRES_EDIT_CAPABILITY_TO_LOCK_OR_REASSIGN.getKey(), false);
    }

    /** 
     * {@inheritDoc}
     */
    @Override
    public boolean getClassicSearchUsesImplicitWildcard(){
        // A missing or blank value defaults to true, so the implicit wildcard behaviour applies
        // unless it is explicitly configured otherwise.
        return getBooleanProperty(MetadataProperty.CLASSIC_SEARCH_USE_IMPLICIT_WILDCARD.getKey(), true);
    }
}
