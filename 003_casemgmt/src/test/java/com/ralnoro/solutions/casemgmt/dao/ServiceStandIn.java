package com.ralnoro.solutions.casemgmt.dao;

import com.ralnoro.solutions.casemgmt.domain.FieldDefinition;
import com.ralnoro.solutions.casemgmt.domain.FieldType;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.concurrent.Callable;
import java.util.Map;

import javax.sql.DataSource;

import org.springframework.beans.factory.FactoryBean;
import org.springframework.jdbc.core.JdbcTemplate;

/**
 * Test stand-in for a service the data layer calls before the service layer exists: answers each
 * method by name from the given answers (a Callable answers with what it returns), and the field
 * map methods from "TABLE.FIELD:TYPE" lists.
 */
public class ServiceStandIn implements FactoryBean<Object> {

	private Class<?> serviceInterface;
	private Map<String, Object> answers = Collections.emptyMap();
	private String[] staticFields = {};
	private String[] userDefinedFields = {};

	public void setServiceInterface(Class<?> serviceInterface) {
		this.serviceInterface = serviceInterface;
	}

	public void setAnswers(Map<String, Object> answers) {
		this.answers = answers;
	}

	public void setStaticFields(String[] staticFields) {
		this.staticFields = staticFields;
	}

	public void setUserDefinedFields(String[] userDefinedFields) {
		this.userDefinedFields = userDefinedFields;
	}

	public Object getObject() {
		final Map<String, Object> all = new LinkedHashMap<String, Object>(answers);
		all.put("getStaticFieldDefinitionMap", toFieldMap(staticFields));
		all.put("getUserDefinedFieldDefinitionMap", toFieldMap(userDefinedFields));
		return Proxy.newProxyInstance(serviceInterface.getClassLoader(), new Class<?>[] { serviceInterface },
				new InvocationHandler() {
					public Object invoke(Object proxy, Method method, Object[] args) throws Exception {
						if (!all.containsKey(method.getName())) {
							throw new UnsupportedOperationException(method.getName());
						}
						Object answer = all.get(method.getName());
						if (answer instanceof Callable) {
							answer = ((Callable<?>) answer).call();
						}
						return (method.getReturnType() == boolean.class ? Boolean.valueOf(String.valueOf(answer)) : answer);
					}
				});
	}

	public Class<?> getObjectType() {
		return serviceInterface;
	}

	public boolean isSingleton() {
		return true;
	}

	private static Map<FieldDefinition, FieldDefinition> toFieldMap(String[] fields) {
		Map<FieldDefinition, FieldDefinition> map = new LinkedHashMap<FieldDefinition, FieldDefinition>();
		for (String field : fields) {
			String[] nameAndType = field.split(":");
			FieldDefinition def = new FieldDefinition(nameAndType[0]);
			def.setFieldType(FieldType.valueOf(nameAndType[1]));
			map.put(def, def);
		}
		return map;
	}

	/**
	 * Answers with the next value of a database sequence.
	 */
	public static class SequenceValue implements Callable<Long> {

		private final JdbcTemplate jdbcTemplate;
		private final String sequenceName;

		public SequenceValue(DataSource dataSource, String sequenceName) {
			this.jdbcTemplate = new JdbcTemplate(dataSource);
			this.sequenceName = sequenceName;
		}

		public Long call() {
			return jdbcTemplate.queryForObject("select nextval(?)", Long.class, sequenceName);
		}
	}
}
