/*
 * Stand-in for the platform's Spring component facade: looks components up by bean name in the
 * web application's Spring context. The context is the one that declares this class as a bean,
 * else the root context that Spring's ContextLoaderListener started.
 */
package com.ralnoro.common.components;

import org.springframework.beans.BeansException;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.web.context.ContextLoader;

public class SpringComponentFacade implements ApplicationContextAware {

    private static final SpringComponentFacade INSTANCE = new SpringComponentFacade();

    private static volatile ApplicationContext applicationContext;

    public static SpringComponentFacade getInstance() {
        return INSTANCE;
    }

    @Override
    public void setApplicationContext(ApplicationContext context) throws BeansException {
        applicationContext = context;
    }

    /** The bean of that name; fails when there is no Spring context or no such bean. */
    public Object getComponent(String name) {
        ApplicationContext context = applicationContext;
        if (context == null) {
            context = ContextLoader.getCurrentWebApplicationContext();
        }
        if (context == null) {
            throw new IllegalStateException("No Spring application context to look up '" + name + "' in");
        }
        return context.getBean(name);
    }
}
