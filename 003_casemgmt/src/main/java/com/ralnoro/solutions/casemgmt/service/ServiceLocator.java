package com.ralnoro.solutions.casemgmt.service;

import com.ralnoro.fcs.search.ECMSearchConfig;
import com.ralnoro.framework.commons.resolvers.LocaleResolverInterface;
import com.ralnoro.framework.commons.resolvers.PreferenceResolverInterface;
import com.ralnoro.services.session.SessionServiceInterface;
import com.ralnoro.services.user.UserContextInterface;
import com.ralnoro.solutions.casemgmt.domain.License;
import com.ralnoro.svcs.config.client.UrlGeneratorInterface;
import com.ralnoro.svcs.directives.client.DirectiveServiceInterface;
import com.ralnoro.svcs.identity.client.IdentityInformationService;
import com.ralnoro.svcs.userinfo.client.UserInfoServiceInterface;

import org.springframework.beans.BeansException;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;

/**
 * Hands out the application's services, which are beans of the web application's Spring context.
 * The context sets itself here when it creates this class as a bean.
 */
public class ServiceLocator implements ApplicationContextAware {

	/** System property that turns on the development mode (debug menu items and the like). */
	public static final String DEVELOPMENT_MODE_PROPERTY = "sas.development.mode";

	/**
	 * The field is static so the static getters can reach it. Every getter throws
	 * IllegalStateException until Spring sets it.
	 */
	private static ApplicationContext applicationContext;

	@Override
	public void setApplicationContext(ApplicationContext context) throws BeansException {
		// Spring calls this when it creates the bean. A later context replaces the earlier one for
		// every caller.
		applicationContext = context;
	}

	public static MetadataRepositoryService getMetadataRepositoryService() {
		return getBean(MetadataRepositoryService.class);
	}

	public static SurrogateKeyService getSurrogateKeyService() {
		return getBean(SurrogateKeyService.class);
	}

	public static SearchService getSearchService() {
		return getBean(SearchService.class);
	}

	public static CaseService getCaseService() {
		return getBean(CaseService.class);
	}

	public static IncidentService getIncidentService() {
		return getBean(IncidentService.class);
	}

	public static PartyService getPartyService() {
		return getBean(PartyService.class);
	}

	public static ReportService getReportService() {
		return getBean(ReportService.class);
	}

	public static EFileService getEFileService() {
		return getBean(EFileService.class);
	}

	public static FinancialItemService getFinancialItemService() {
		return getBean(FinancialItemService.class);
	}

	public static AttachmentService getAttachmentService() {
		return getBean(AttachmentService.class);
	}

	public static LockService getLockService() {
		return getBean(LockService.class);
	}

	public static WorkflowService getWorkflowService() {
		return getBean(WorkflowService.class);
	}

	public static ReferenceTableService getReferenceTableService() {
		return getBean(ReferenceTableService.class);
	}

	public static EntityConfigurationService getEntityConfigurationService() {
		return getBean(EntityConfigurationService.class);
	}

	/**
	 * @return what the licence check grants the application
	 */
	public static License getLicense() {
		return getBean(License.class);
	}

	public static AppContentService getAppContentService() {
		return getBean(AppContentService.class);
	}

	public static UIDefinitionService getUIDefinitionService() {
		return getBean(UIDefinitionService.class);
	}

	/**
	 * @return the configuration of the search engine (Solr) that the search part uses
	 */
	public static ECMSearchConfig getECMSearchConfig() {
		return getBean(ECMSearchConfig.class);
	}

	public static UrlGeneratorInterface getUrlGenerator() {
		return getBean(UrlGeneratorInterface.class);
	}

	public static DirectiveServiceInterface getDirectiveService() {
		return getBean(DirectiveServiceInterface.class);
	}

	/**
	 * @return the directive service (the same as {@link #getDirectiveService()})
	 */
	public static DirectiveServiceInterface getWIPDirectiveService() {
		// Both getters hand out the one bean.
		return getDirectiveService();
	}

	public static IdentityInformationService getWIPIdentityInformationService() {
		return getBean(IdentityInformationService.class);
	}

	public static UserInfoServiceInterface getWIPUserInfoService() {
		return getBean(UserInfoServiceInterface.class);
	}

	public static LocaleResolverInterface getLocaleResolver() {
		return getBean(LocaleResolverInterface.class);
	}

	public static PreferenceResolverInterface getPreferenceResolver() {
		return getBean(PreferenceResolverInterface.class);
	}

	/**
	 * @return the platform's session service, which starts the users' contexts on its servers
	 */
	public static SessionServiceInterface getJPSSessionService() {
		return getBean(SessionServiceInterface.class);
	}

	/**
	 * @return the context of the trusted user under which the application reads the metadata
	 */
	public static UserContextInterface getMetadataUser() {
		// This needs a bean named "metadataUser"; a bean of another type fails with
		// ClassCastException here.
		return (UserContextInterface) getService("metadataUser");
	}

	/**
	 * @return a new context for the user, or null when the identity service knows no such user
	 */
	public static UserContextInterface getUserContext(String userId) {
		// The identity service is asked first, so an unknown id gives null instead of a session
		// context.
		if (getWIPIdentityInformationService().getUser(userId) == null) {
			return null;
		}
		return getJPSSessionService().newUserContext(userId);
	}

	/**
	 * @return whether the JVM runs with the system property {@value #DEVELOPMENT_MODE_PROPERTY}
	 *         set to true
	 */
	public static boolean isDevelopmentMode() {
		// Only the text "true", in any letter case, turns this on; an absent property means off.
		return Boolean.getBoolean(DEVELOPMENT_MODE_PROPERTY);
	}

	/**
	 * @return the bean of the given name
	 */
	public static Object getService(String name) {
		if (applicationContext == null) {
			throw new IllegalStateException("The application context has not been started");
		}
		// The lookup is by name, and the caller casts the result.
		return applicationContext.getBean(name);
	}

	/**
	 * Spring's typed lookup fails when no bean or more than one bean has the type, so each
	 * interface handed out here needs exactly one bean.
	 */
	private static <T> T getBean(Class<T> type) {
		if (applicationContext == null) {
			throw new IllegalStateException("The application context has not been started");
		}
		return applicationContext.getBean(type);
	}
}
