package com.ralnoro.solutions.casemgmt.dao.util;

import com.ibatis.sqlmap.client.SqlMapClient;
import com.ibatis.sqlmap.client.SqlMapClientBuilder;
import com.ibatis.sqlmap.engine.impl.ExtendedSqlMapClient;
import com.ibatis.sqlmap.engine.transaction.TransactionConfig;
import com.ibatis.sqlmap.engine.transaction.TransactionManager;
import com.ibatis.sqlmap.engine.transaction.external.ExternalTransactionConfig;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.Properties;

import javax.sql.DataSource;

import org.springframework.beans.factory.FactoryBean;
import org.springframework.core.io.Resource;
import org.springframework.jdbc.datasource.TransactionAwareDataSourceProxy;

/**
 * Builds the iBATIS client from its configuration file over the application's data source.
 * Statements run on the connection of the current Spring transaction when there is one, and
 * each on a connection of its own otherwise. The properties are substituted for ${name} in the
 * configuration and its SQL maps.
 */
public class SqlMapClientFactoryBean implements FactoryBean<SqlMapClient> {

	private Resource configLocation;
	private DataSource dataSource;
	private Properties properties;
	private SqlMapClient sqlMapClient;

	public void setConfigLocation(Resource configLocation) {
		this.configLocation = configLocation;
	}

	public void setDataSource(DataSource dataSource) {
		this.dataSource = dataSource;
	}

	public void setProperties(Properties properties) {
		this.properties = properties;
	}

	@Override
	public synchronized SqlMapClient getObject() throws Exception {
		if (sqlMapClient == null) {
			InputStream in = configLocation.getInputStream();
			try {
				// The configuration is read as UTF-8 whatever the platform default is.
				Reader reader = new InputStreamReader(in, "UTF-8");
				SqlMapClient client = (properties == null ? SqlMapClientBuilder.buildSqlMapClient(reader)
						: SqlMapClientBuilder.buildSqlMapClient(reader, properties));
				TransactionConfig transactionConfig = new ExternalTransactionConfig();
				// The proxy hands iBATIS the connection of the current Spring transaction, so that
				// a temporary-table fill and the query reading it share one connection.
				transactionConfig.setDataSource(new TransactionAwareDataSourceProxy(dataSource));
				Properties txProperties = new Properties();
				// This stops iBATIS from changing the auto-commit of connections whose transaction
				// Spring owns.
				txProperties.setProperty("SetAutoCommitAllowed", "false");
				transactionConfig.initialize(txProperties);
				((ExtendedSqlMapClient) client).getDelegate().setTxManager(new TransactionManager(transactionConfig));
				sqlMapClient = client;
			} finally {
				// The stream is closed even when building fails; the reader only wraps it.
				in.close();
			}
		}
		return sqlMapClient;
	}

	@Override
	public Class<?> getObjectType() {
		return SqlMapClient.class;
	}

	@Override
	public boolean isSingleton() {
		return true;
	}
}
