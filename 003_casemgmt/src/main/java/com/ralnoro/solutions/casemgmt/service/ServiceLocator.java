package com.ralnoro.solutions.casemgmt.service;

import org.springframework.beans.BeansException;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;

/**
 * Hands out the application's services, which are beans of the web application's Spring context.
 * The context sets itself here when it creates this class as a bean.
 */
public class ServiceLocator implements ApplicationContextAware {

	private static ApplicationContext applicationContext;

	@Override
	public void setApplicationContext(ApplicationContext context) throws BeansException {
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

	/**
	 * @return the bean of the given name
	 */
	public static Object getService(String name) {
		if (applicationContext == null) {
			throw new IllegalStateException("The application context has not been started");
		}
		return applicationContext.getBean(name);
	}

	private static <T> T getBean(Class<T> type) {
		if (applicationContext == null) {
			throw new IllegalStateException("The application context has not been started");
		}
		return applicationContext.getBean(type);
	}
}
