/*
 * Decorates a Hibernate connection provider so that JDBC connections can be profiled. configure
 * copies the Hibernate settings and builds the real provider through ConnectionProviderFactory.
 * That provider is either the class named by WRAPPED_CONNECTION_PROVIDER_CLASS or whatever the
 * factory picks when no provider class is set. If setDataSource was called earlier, configure also
 * injects that DataSource into the new provider by reflection. getConnection then wraps each
 * connection in a ProfilingConnection when the current profiling session asks for connection-level
 * profiling, and closeConnection unwraps it before handing it back. configure must run before any
 * other provider method, because they all delegate to the provider it creates.
 */
package com.veldetia.cose.hibernate.profiling;

import com.veldetia.cose.profiling.ProfilingSession;
import com.veldetia.cose.profiling.ProfilingSessionManager;

import java.beans.BeanInfo;
import java.beans.IntrospectionException;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.lang.reflect.Method;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import javax.sql.DataSource;

import org.hibernate.HibernateException;
import org.hibernate.cfg.Environment;
import org.hibernate.connection.ConnectionProvider;
import org.hibernate.connection.ConnectionProviderFactory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ProfilingConnectionProvider implements ConnectionProvider {
	/**
	 * Property naming the provider class to delegate to; when it is absent or blank, the factory's
	 * own choice is used.
	 */
	public static final String WRAPPED_CONNECTION_PROVIDER_CLASS = "cose.wrapped.hibernate.connection.provider_class";

	/**
	 * Cache of setter methods keyed by bean class and property name, shared by all instances and
	 * guarded by synchronizing on the map itself.
	 */
	private static final Map<String, Method> SETTER_METHODS = new HashMap<String, Method>();
	
	private ConnectionProvider wrappedConnectionProvider;
	private DataSource dataSource;
	
	private static final Logger LOGGER = LoggerFactory.getLogger( ProfilingConnectionProvider.class );

	@SuppressWarnings("rawtypes")
	@Override
	public void configure(Properties props) throws HibernateException {
				
		// Work on a copy so the provider class entry can be changed without altering the caller's
		// Properties.
		Properties newProperties = new Properties();
		
		addAllProperties(props, newProperties);
		
		//lets see if we have a custom wrapped class
		String wrappedConnectionProviderClass = props.getProperty(WRAPPED_CONNECTION_PROVIDER_CLASS);
		// Without an explicit target, the provider class entry is dropped; if it named this class,
		// the factory would otherwise build another ProfilingConnectionProvider instead of a real
		// one.
		if (wrappedConnectionProviderClass==null || wrappedConnectionProviderClass.trim().length()==0) {
			//lets remove it in case of other providers check it
			newProperties.remove(Environment.CONNECTION_PROVIDER);
			//check we have a datasource in case we need it
			if (dataSource!=null) {
				// The injected DataSource is only seen here if setDataSource ran before configure;
				// otherwise neither this check nor the injection below happens.
				String dataSourceName = props.getProperty(Environment.DATASOURCE);
				if (dataSourceName==null || dataSourceName.trim().length()==0) {
					throw new IllegalArgumentException("ProfilingConnectionProvider - datasource detected - please also specify the \"hibernate.connection.datasource\" persistence property");
				}
			}			
		} else {
			newProperties.put(Environment.CONNECTION_PROVIDER, wrappedConnectionProviderClass);
		}
		
		LOGGER.debug("Connection Provider properties = {}", newProperties);
		
		wrappedConnectionProvider = ConnectionProviderFactory.newConnectionProvider(newProperties);
		//set the datasource
		if (dataSource!=null) {
			// The setter is looked up by name; a provider with no writable dataSource property
			// only logs, and the DataSource goes unused.
			setBeanProperty(wrappedConnectionProvider, "dataSource", dataSource);
		}

		
		LOGGER.debug("{} wrapping {} to enable profiling", this.getClass().getName(), wrappedConnectionProviderClass);

	}

	
	@SuppressWarnings({ "unchecked", "rawtypes" })
	private void addAllProperties(Properties fromProperties, Properties toProperties) {
		// Uses propertyNames and getProperty, so defaults inherited by the source are copied as
		// plain entries; a null source copies nothing.
		if (fromProperties!=null) {
			Enumeration propertyNames = fromProperties.propertyNames();
			while (propertyNames.hasMoreElements()) {
				String propertyName = (String)propertyNames.nextElement();
				toProperties.put(propertyName,fromProperties.getProperty(propertyName));
			}
		}
	}
	

	@Override
	public Connection getConnection() throws SQLException {		
		Connection connection = wrappedConnectionProvider.getConnection();
		// The connection is taken from the wrapped provider before the session is checked, so it
		// is obtained whether or not profiling is on.
		ProfilingSession profilingSession = ProfilingSessionManager.getCurrentSession(null);

		//wrap the connection in a ProfilingConnection in case there is a valid profiling context and we have connection level profiling turned on
		if (profilingSession.isProfilingEnabled() && profilingSession.getProfilingConfiguration().isConnectionLevelProfiling()) {
			return new ProfilingConnection(connection, profilingSession);
		} else {
			return connection;
		}
	}

	@Override
	public void closeConnection(Connection conn) throws SQLException {
		Connection connectionToClose;
		if (conn instanceof ProfilingConnection) {
			// Hands back the underlying connection so the wrapped provider receives the same
			// object its getConnection returned.
			connectionToClose = ((ProfilingConnection)conn).getInnerConnection();
		} else {
			connectionToClose=conn;
		}
		wrappedConnectionProvider.closeConnection(connectionToClose);
	}

	@Override
	public void close() throws HibernateException {
		wrappedConnectionProvider.close();
	}

	@Override
	public boolean supportsAggressiveRelease() {
		return wrappedConnectionProvider.supportsAggressiveRelease();
	}
	
	/**
	 * Invoked to inject a datasource if any.
	 * @param dataSource the data source to be used.
	 */
	public void setDataSource(DataSource dataSource) {
		LOGGER.debug("Data source = {}", dataSource);
		this.dataSource=dataSource;
	}
	
    private void setBeanProperty(Object bean, String properyName, Object propertyValue) {
    	// Class.toString is part of the key, e.g. "class pkg.Provider.dataSource", so the same
    	// property name on different classes gets separate entries.
    	String setterKey = bean.getClass()+"."+properyName;
        Method setterMethod;
        synchronized (SETTER_METHODS) {
        	setterMethod = SETTER_METHODS.get(setterKey);
        	if (setterMethod==null) {
	        	BeanInfo beanInfo;
	            try {
	                beanInfo = Introspector.getBeanInfo(bean.getClass());
	            } catch (IntrospectionException ex) {
	                throw new HibernateException("Failed to get bean info for class " + bean.getClass(), ex);
	            }
	        	
	            PropertyDescriptor[] propertyDescriptors = beanInfo.getPropertyDescriptors();
	            for (PropertyDescriptor propertyDescriptor : propertyDescriptors) {
	                // Only a property actually found on the class is cached; an unmatched name is
	                // introspected again on every call.
	                if (propertyDescriptor.getName().equals(properyName)) {
	                    setterMethod = propertyDescriptor.getWriteMethod();
	                    SETTER_METHODS.put(setterKey, setterMethod);
	                    break;
	                }
	            }
	            if (setterMethod==null) {
	                LOGGER.info("No setter found for {} property on {}", properyName, bean);
	            }
        	}
        }
        // A missing setter is not an error: the value is skipped after the info log above, while
        // failures inside the setter become a HibernateException.
        if (setterMethod!=null) {
	        try {
	            setterMethod.invoke(bean, propertyValue);
	        } catch (Exception ex) {
	            throw new HibernateException("Failed to set " + properyName + " property on " + bean, ex);
	        }
        }
    }
	
	
}
