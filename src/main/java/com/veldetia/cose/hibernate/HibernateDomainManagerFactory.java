/*
 * Builds one Hibernate SessionFactory for a realm and hands out one DomainManager per thread on
 * top of it. initialiseProvider installs COSE event listeners, with a larger set when the realm
 * property cose.versioned is true, and copies the realm properties into the configuration. It then
 * registers the model's entity classes and builds the factory under a temporary entity class
 * loader, checking each entity's persister. getDomainManager works only after that succeeds; it
 * wraps the thread's current session and keeps the DomainManager in a ThreadLocal until a
 * transaction synchronization drops it at commit or rollback. close shuts the factory and stops
 * new DomainManagers being made.
 */
package com.veldetia.cose.hibernate;

import com.veldetia.cose.configuration.COSEConfiguration;
import com.veldetia.cose.configuration.COSERealm;
import com.veldetia.cose.configuration.COSEURLClassLoader;
import com.veldetia.cose.entity.InventoryEntity;
import com.veldetia.cose.exceptions.COSERuntimeException;
import com.veldetia.cose.exceptions.DatabaseStateException;
import com.veldetia.cose.hibernate.utils.COSEHibernateUtils;
import com.veldetia.cose.hibernate.utils.EncryptorUtils;
import com.veldetia.cose.hibernate.versions.LockingObjectReference;
import com.veldetia.cose.hibernate.versions.RevisionHibernateEntity;
import com.veldetia.cose.hibernate.versions.StartingObjectReference;
import com.veldetia.cose.hibernate.versions.VersioningModelProviderImpl;
import com.veldetia.cose.hibernate.versions.persistence.COSEDirectActionQueue;
import com.veldetia.cose.hibernate.versions.persistence.COSEInitializeCollectionEventListener;
import com.veldetia.cose.hibernate.versions.persistence.DomainObjectTablePerClassPersister;
import com.veldetia.cose.hibernate.versions.persistence.HibernateDeleteEventListener;
import com.veldetia.cose.hibernate.versions.persistence.HibernatePostLoadEventListener;
import com.veldetia.cose.hibernate.versions.persistence.HibernateVersioningDeleteEventListener;
import com.veldetia.cose.hibernate.versions.persistence.HibernateVersioningFlushEntityListener;
import com.veldetia.cose.hibernate.versions.persistence.HibernateVersioningHashPersistListener;
import com.veldetia.cose.hibernate.versions.persistence.HibernateVersioningPersistListener;
import com.veldetia.cose.hibernate.versions.persistence.HibernateVersioningPreInsertListener;
import com.veldetia.cose.model.CoseLob;
import com.veldetia.cose.session.DomainManager;
import com.veldetia.cose.spi.DomainManagerProvider;
import com.veldetia.cose.spi.ModelProvider;
import com.veldetia.cose.utils.COSEEntityClassLoader;

import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Proxy;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.text.MessageFormat;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import javax.transaction.Status;
import javax.transaction.Synchronization;

import org.apache.commons.lang3.reflect.FieldUtils;
import org.hibernate.HibernateException;
import org.hibernate.SessionFactory;
import org.hibernate.TransactionException;
import org.hibernate.action.BeforeTransactionCompletionProcess;
import org.hibernate.cfg.AnnotationConfiguration;
import org.hibernate.classic.Session;
import org.hibernate.engine.DirectActionQueue;
import org.hibernate.engine.PersistenceContext;
import org.hibernate.engine.SessionImplementor;
import org.hibernate.engine.StatefulPersistenceContext;
import org.hibernate.event.AutoFlushEventListener;
import org.hibernate.event.DeleteEventListener;
import org.hibernate.event.EventSource;
import org.hibernate.event.FlushEntityEventListener;
import org.hibernate.event.FlushEventListener;
import org.hibernate.event.InitializeCollectionEventListener;
import org.hibernate.event.PersistEventListener;
import org.hibernate.event.PostLoadEventListener;
import org.hibernate.event.PostUpdateEventListener;
import org.hibernate.event.PreInsertEventListener;
import org.hibernate.event.PreUpdateEventListener;
import org.hibernate.event.def.DefaultFlushEntityEventListener;
import org.hibernate.impl.SessionFactoryImpl;
import org.hibernate.persister.entity.EntityPersister;
import org.hibernate.type.StringType;
import org.hibernate.type.Type;
import org.jasypt.exceptions.EncryptionInitializationException;
import org.jasypt.exceptions.EncryptionOperationNotPossibleException;
import org.slf4j.ILoggerFactory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.helpers.NOPLogger;

/**
 * Hibernate implementation of the DomainManagerProvider.
 */
public class HibernateDomainManagerFactory implements DomainManagerProvider {

	/**
	 * Per-thread slot filled by getDomainManager and emptied by the synchronization's
	 * afterCompletion; it is an instance field, so each provider keeps its own per-thread
	 * managers.
	 */
	private ThreadLocal<DomainManager> currentDomainManager = new ThreadLocal<DomainManager>();
	
	private static final Logger LOGGER = LoggerFactory.getLogger(HibernateDomainManagerFactory.class);
	
	static {
		//Register a NOPLogger under the name of the proxy-narrowing warning logger
		//so that these warnings are not logged.
		ILoggerFactory iLoggerFactory = LoggerFactory.getILoggerFactory();

		// Reflection reaches the bound SLF4J factory's private loggerMap field, so this works only
		// for a factory that has such a field holding a Map keyed by logger name; any failure is
		// caught and only warned, so loading this class never fails over it.
		try {
	        Field field = FieldUtils.getField(iLoggerFactory.getClass(), "loggerMap", true);
	        @SuppressWarnings("unchecked")
	        Map<String, Logger> loggerMap = (Map<String, Logger>)field.get(iLoggerFactory);
	        // Storing the NOPLogger under that name means a factory that caches by name returns it
	        // instead of creating a real logger for the proxy-narrowing warnings.
	        loggerMap.put(StatefulPersistenceContext.class.getName() + ".ProxyWarnLog", NOPLogger.NOP_LOGGER);			
		} catch (Exception e) {
			LOGGER.warn("Unable to suppress warnings about proxy narrowing.", e);
		}
	}
	
	/**
	 * Kept as a string because it goes straight into a Hibernate property; it is used only for
	 * versioned realms that set no batch fetch size.
	 */
	public static final String DEFAULT_VERSIONED_BATCH_FETCH_SIZE = "100";
	
	public static final String COSE_BATCH_FETCH_SIZE_LOOK_AHEAD = "cose.batch_fetch_size_look_ahead";
	
	public static final String COSE_DEFAULT_MANY_TO_MANY_BATCH_FETCH_SIZE = "cose.default_many_to_many_batch_fetch_size";
		
	public static final int DEFAULT_BATCH_FETCH_SIZE_LOOK_AHEAD = 20000;
	
	/**
	 * The Realm to which this Hibernate DomainManagerFactory provides access.
	 */
	private COSERealm realm;
	/**
	 * Becomes true only when initialiseProvider runs to its end without throwing, and false again
	 * in close; getDomainManager refuses to create managers while it is false.
	 */
	private boolean isOpen = false;
	private SessionFactory hibernateSessionFactory;
	
	/**
	 * Initialise the provider.
	 * 
	 * @param realm the realm.
	 */
	public void initialiseProvider(COSERealm realm)
	{
		// Assigned first because parseRealmProperties and the listeners built below read this
		// realm.
		this.realm = realm;		
		
		AnnotationConfiguration hibernateConfiguration = new COSEAnnotationConfiguration();
		// A missing cose.versioned property counts as false.
		boolean versioningEnabled = COSEConfiguration.isTrue(realm.getProperty("cose.versioned"), false);
		
		if (versioningEnabled) {
			FlushEntityEventListener [] previousFlushEntityEventListeners = hibernateConfiguration.getEventListeners().getFlushEntityEventListeners();
			
			// The versioned setup replaces the whole flush-entity chain, so it goes on only when
			// that chain is Hibernate's single default listener; any other listener would
			// otherwise be dropped without notice.
			if (previousFlushEntityEventListeners.length != 1 || !(previousFlushEntityEventListeners[0] instanceof DefaultFlushEntityEventListener))
			{
				throw new COSERuntimeException(String.format("Unexpected FlushEntityEventListeners found in Hibernate: %s", Arrays.toString(previousFlushEntityEventListeners)));
			}
			
			// The versioning listener replaces the default rather than wrapping it.
			FlushEntityEventListener [] flushEntityEventListeners = new FlushEntityEventListener [] {new HibernateVersioningFlushEntityListener()};			
			hibernateConfiguration.getEventListeners().setFlushEntityEventListeners(flushEntityEventListeners);
			
			// The delete chain is replaced outright; Hibernate calls listeners in array order, so
			// the versioning delete listener runs before the COSE default one.
			DeleteEventListener [] deleteEventListeners = new DeleteEventListener [2];
			deleteEventListeners[0] = new HibernateVersioningDeleteEventListener();
			deleteEventListeners[1] = new COSEDefaultDeleteEventListener(realm);
			hibernateConfiguration.getEventListeners().setDeleteEventListeners(deleteEventListeners);
			
			PreInsertEventListener[] previousPreInsertEventListeners = hibernateConfiguration.getEventListeners().getPreInsertEventListeners();
			// Inserting at position 0 puts the versioning pre-insert listener ahead of any
			// existing ones; it is later pushed to second place by the realm's pre-insert listener
			// added below.
			PreInsertEventListener[] preInsertEventListeners = addElements(previousPreInsertEventListeners, 0, new PreInsertEventListener []{new HibernateVersioningPreInsertListener()});
			hibernateConfiguration.getEventListeners().setPreInsertEventListeners(preInsertEventListeners);
						
			PersistEventListener[] previousPersistEventListeners = hibernateConfiguration.getEventListeners().getPersistEventListeners();
			// The hash listener goes first and the versioning persist listener last; for a default
			// chain [D] the result is [hash, D, versioning].
			PersistEventListener[] persistEventListeners = addElements(previousPersistEventListeners, 0, new PersistEventListener []{new HibernateVersioningHashPersistListener()});
			persistEventListeners = addElements(persistEventListeners, persistEventListeners.length, new PersistEventListener []{new HibernateVersioningPersistListener()});
			hibernateConfiguration.getEventListeners().setPersistEventListeners(persistEventListeners);
			
			PostLoadEventListener[] previousPostLoadEventListeners = hibernateConfiguration.getEventListeners().getPostLoadEventListeners();
			// Appended at the end, so it runs after Hibernate's own post-load handling.
			PostLoadEventListener[] postLoadEventListeners = addElements(previousPostLoadEventListeners, previousPostLoadEventListeners.length, new PostLoadEventListener []{new HibernatePostLoadEventListener()});
			hibernateConfiguration.getEventListeners().setPostLoadEventListeners(postLoadEventListeners);
		}
		else {
			// Non-versioned realms get the plain delete listener in front of the same COSE default
			// delete listener.
			DeleteEventListener [] deleteEventListeners = new DeleteEventListener [2];
			deleteEventListeners[0] = new HibernateDeleteEventListener();
			deleteEventListeners[1] = new COSEDefaultDeleteEventListener(realm);
			hibernateConfiguration.getEventListeners().setDeleteEventListeners(deleteEventListeners);
		}
		
	    InitializeCollectionEventListener[] previousInitializeCollectionEventListener = hibernateConfiguration.getEventListeners().getInitializeCollectionEventListeners();
	    // Appended in both modes, after the existing initialize-collection listeners.
	    InitializeCollectionEventListener[] initializeCollectionEventListener = addElements(previousInitializeCollectionEventListener, previousInitializeCollectionEventListener.length, new InitializeCollectionEventListener []{new COSEInitializeCollectionEventListener(realm)});
	    hibernateConfiguration.getEventListeners().setInitializeCollectionEventListeners(initializeCollectionEventListener);
		
		// Flush and auto-flush chains are each replaced by a single COSE listener, which is told
		// whether versioning is on.
		FlushEventListener [] flushEventListeners = new FlushEventListener [1];
		flushEventListeners[0] = new COSEDefaultFlushEventListener(versioningEnabled, realm);
		hibernateConfiguration.getEventListeners().setFlushEventListeners(flushEventListeners);
		
		AutoFlushEventListener [] autoFlushEventListeners = new AutoFlushEventListener [1];
		autoFlushEventListeners[0] = new COSEDefaultAutoFlushEventListener(versioningEnabled, realm);
		hibernateConfiguration.getEventListeners().setAutoFlushEventListeners(autoFlushEventListeners);
		
		Map<String, Type> params = new HashMap<String,Type>();
		params.put("ignored", new StringType());
		
		hibernateConfiguration.setProperty("hibernate.archive.autodetection", "");
		
		// parse the options for the DDL generation (comma separated)
		parseRealmProperties();
		
		// Realm properties are copied after parseRealmProperties, so Hibernate sees the stripped
		// hbm2ddl.auto value; the setProperty calls that follow come later and so override realm
		// values of the same keys, for example hibernate.order_inserts is true whatever the realm
		// says.
		hibernateConfiguration.setProperties(realm.getProperties());
		
		if (versioningEnabled)
		{
			//Versioned realms use the COSE query translator.
			hibernateConfiguration.setProperty("hibernate.query.factory_class", "com.veldetia.cose.hibernate.versions.persistence.COSEQueryTranslatorFactory");
		}
		hibernateConfiguration.setProperty("hibernate.order_inserts", "true");
		
		// Read from the realm, not the configuration; null and an empty string both count as
		// unset, and only versioned realms then get the default of 100, while non-versioned realms
		// keep whatever the realm supplies.
		String batchFetchSize = realm.getProperty("hibernate.default_batch_fetch_size");
		if (versioningEnabled) {
			if (batchFetchSize == null || "".equals(batchFetchSize)) {
				//Default this for versioned.
				hibernateConfiguration.setProperty("hibernate.default_batch_fetch_size", DEFAULT_VERSIONED_BATCH_FETCH_SIZE);
			}
		}
		EncryptorUtils.checkAndSetEncryptorProperties(hibernateConfiguration);

		for (Class<? extends InventoryEntity> entityClass : realm.getModel().getEntityClasses()) {
			
			// A class that extends VersionedHibernateEntity in a non-versioned realm stops
			// initialisation before the factory is built, naming the property to set and the
			// configuration file.
			if (!versioningEnabled &&
				VersionedHibernateEntity.class.isAssignableFrom(entityClass)) {
				throw new COSERuntimeException(MessageFormat.format("Attempt to load versioned class {0} with versioning disabled.  Set {1}=true in the {2}",
						entityClass.getName(), "cose.versioned", "cose-configuration.xml"));
			}
			hibernateConfiguration.addAnnotatedClass(entityClass);
			
			// Only classes declared directly inside an entity class and assignable to CoseLob are
			// registered; deeper nesting is not searched.
			for (Class<?> nestedClass : entityClass.getDeclaredClasses()) {
				if (CoseLob.class.isAssignableFrom(nestedClass)) {
					hibernateConfiguration.addAnnotatedClass(nestedClass);	
				}				
			}
		}
		
		// These two reference entities are mapped only for versioned realms.
		if (versioningEnabled) 	{
			hibernateConfiguration.addAnnotatedClass(StartingObjectReference.class);
			hibernateConfiguration.addAnnotatedClass(LockingObjectReference.class);
		}
		
		// Added after the versioning block, so this listener lands at position 0 ahead of the
		// versioning pre-insert listener; the resulting order is realm listener, versioning
		// listener, then the original listeners.
		PreInsertEventListener[] previousPreInsertEventListeners = hibernateConfiguration.getEventListeners().getPreInsertEventListeners();
		PreInsertEventListener[] preInsertEventListeners = addElements(previousPreInsertEventListeners, 0, new PreInsertEventListener []{new HibernatePreInsertEventListener(realm)});
		hibernateConfiguration.getEventListeners().setPreInsertEventListeners(preInsertEventListeners);
		
		PreUpdateEventListener[] previousPreUpdateEventListeners = hibernateConfiguration.getEventListeners().getPreUpdateEventListeners();
		// Prepended, so the realm's pre-update checks run before any existing pre-update
		// listeners.
		PreUpdateEventListener[] preUpdateEventListeners = addElements(previousPreUpdateEventListeners, 0, new PreUpdateEventListener []{new HibernatePreUpdateEventListener(realm)});
		hibernateConfiguration.getEventListeners().setPreUpdateEventListeners(preUpdateEventListeners);
		
		PostUpdateEventListener[] previousPostUpdateEventListeners = hibernateConfiguration.getEventListeners().getPostUpdateEventListeners();
		// Also prepended, running before any existing post-update listeners.
		PostUpdateEventListener[] postUpdateEventListeners = addElements(previousPostUpdateEventListeners, 0, new PostUpdateEventListener []{new HibernatePostUpdateEventListener()});
		hibernateConfiguration.getEventListeners().setPostUpdateEventListeners(postUpdateEventListeners);
			
		hibernateConfiguration.setInterceptor(new COSEInterceptor());
		
		Thread currentThread = Thread.currentThread();
		// Saved so the finally block can put it back; final so the privileged actions below can
		// use it as a delegate.
		final ClassLoader currentContextClassLoader = currentThread.getContextClassLoader();
		try
		{
			final COSEURLClassLoader urlClassLoader = realm.getCOSEURLClassLoader();
			
			// A realm with its own URL class loader gets that loader as the entity loader's
			// parent; otherwise the thread's current loader is used, and in both cases the URL
			// loader's delegate must be set before the factory is built.
			if (urlClassLoader != null)
			{	
				// Sets up the current thread so that entity classes can be
				// loaded through the realm's COSEURLClassLoader.
				// NOTE: COSEURLClassLoader must be initialised (with the delegate below) before building the SessionFactory
				urlClassLoader.setDelegateClassLoader(currentContextClassLoader);
				
				// Creating a class loader needs the createClassLoader permission under a
				// SecurityManager; doPrivileged lets this code's own permissions decide rather
				// than those of its callers.
				currentThread.setContextClassLoader(AccessController.doPrivileged(new PrivilegedAction<COSEEntityClassLoader>() {
					public COSEEntityClassLoader run() {
						return new COSEEntityClassLoader(realm, urlClassLoader);
					}
				}));
			}
			else
			{
				// Sets up the current thread so that entity classes can be
				// loaded through the current context class loader.
				currentThread.setContextClassLoader(AccessController.doPrivileged(new PrivilegedAction<COSEEntityClassLoader>() {
					public COSEEntityClassLoader run() {
						return new COSEEntityClassLoader(realm, currentContextClassLoader);
					}
				}));
			}
			
			// Built while the entity class loader is the context loader, so Hibernate can resolve
			// the realm's entity classes through it.
			hibernateSessionFactory = hibernateConfiguration.buildSessionFactory();
			// If the factory is not a SessionFactoryImpl, the ClassCastException is caught by the
			// general catch below and wrapped.
			SessionFactoryImpl sessionFactoryImpl = (SessionFactoryImpl) hibernateSessionFactory;
			// Every model entity must use a DomainObjectTablePerClassPersister, which receives the
			// realm's data-level security flag; RevisionHibernateEntity is the only class allowed
			// another persister.
			for (Class<? extends InventoryEntity> entityClass : realm.getModel().getEntityClasses()) {				
				EntityPersister persister = sessionFactoryImpl.getEntityPersister(entityClass.getCanonicalName());
				if (persister instanceof DomainObjectTablePerClassPersister) {
					((DomainObjectTablePerClassPersister) persister).setUsingDataLevelSecurity(realm.isUsingDataLevelSecurity());
				}
				else if (entityClass != RevisionHibernateEntity.class) {
					// Thrown inside the try, so the general catch rewraps it with the message
					// prefix "COSE failed to initialise correctly."
					throw new COSERuntimeException(String.format("The persister for entity class %s does not extend DomainObjectTablePerClassPersister", 
							entityClass.getCanonicalName()));
				}
			}
		}
		catch (HibernateException h) {
			//Schema validation failures are reported as a database state mismatch.
			if (h.getMessage().contains("Missing column") || 
				h.getMessage().contains("Wrong column type") || 
				h.getMessage().contains("Missing table") || 
				h.getMessage().contains("Missing sequence or table"))
			{
				// Matched by substring on Hibernate's message: a message such as "Missing table:
				// X" becomes a DatabaseStateException, while any other HibernateException becomes
				// a COSERuntimeException.
				throw new DatabaseStateException("Database state does not match the provided model: " + h.getMessage(), h);
			}
			throw new COSERuntimeException("COSE failed to initialise correctly. " + h.getMessage(), h);
		} catch (EncryptionInitializationException e) {
			// Jasypt failures get their own messages so a key or policy problem is told apart from
			// a mapping problem.
			throw new COSERuntimeException("COSE failed to initialise correctly: Failed to initialise Obfuscator", e);
		} catch (EncryptionOperationNotPossibleException e) {
			throw new COSERuntimeException("COSE failed to initialise correctly: Obfuscation failed. If you are using a custom key then ensure this has been set and the correct permissions have been defined in the server policy", e);
		} catch (Exception e) {
			throw new COSERuntimeException("COSE failed to initialise correctly. " + e.getMessage(), e);
		}
		finally
		{			
			//Restore the CurrentContextClassloader so the thread doesn't have the embedded realm's classloader.
			currentThread.setContextClassLoader(currentContextClassLoader);
		}
		
		// Reached only when no exception escaped above, so a failed initialisation leaves the
		// provider closed and getDomainManager refuses to serve.
		isOpen = true;
	}
	
	/**
	 * Builds and initialises a new VersioningModelProviderImpl on each call; nothing is cached on
	 * this provider.
	 */
	public ModelProvider getVersioningModelProvider()
	{
		VersioningModelProviderImpl versioningModelProviderImpl = new VersioningModelProviderImpl();
		versioningModelProviderImpl.initialise();
		return versioningModelProviderImpl;
	}

	/**
	 * Returns the Hibernate session factory.
	 * 
	 * @return SessionFactory
	 */
	public SessionFactory getHibernateSessionFactory()
	{
		return hibernateSessionFactory;
	}
			
	/**
	 * Returns the DomainManager instance.
	 * 
	 * The Hibernate implementation will return a new DomainManager instance if 
	 * the current DomainManager instance is null or closed.
	 * 
	 * @return The DomainManager instance.
	 */
	public DomainManager getDomainManager() {

		// A stored manager is reused for as long as it reports itself open; a closed one is
		// replaced.
		DomainManager domainManager = currentDomainManager.get();
		
		//If there is no current domain manager or the domain manager is closed, create 
		//a new instance.
		if (domainManager == null || !domainManager.isOpen()) {
			// The three checks fail with separate messages: no factory before initialisation, no
			// realm, or a provider not open or already closed.
			if (hibernateSessionFactory == null) {
				throw new COSERuntimeException("entityManagerFactory cannot be null");
			}
			
			if (realm == null) {
				throw new COSERuntimeException("realm cannot be null");
			}
			
			if (!isOpen) {
				throw new COSERuntimeException("HibernateDomainManagerProvider is not open");
			}
			
			// The current session comes from Hibernate's configured session context and is
			// unwrapped so the new DomainManager can configure it before the transaction begins.
			Session session = realSession(hibernateSessionFactory.getCurrentSession());
			// Captured now so that afterCompletion can clear COSE's state from it without calling
			// back into a session that may be closed.
			final PersistenceContext persistenceContext = ((SessionImplementor) session).getPersistenceContext();
			// One synchronization is registered per new DomainManager, tying the ThreadLocal's
			// lifetime to this transaction.
			session.getTransaction().registerSynchronization(new Synchronization() {
				
				@Override
				public void beforeCompletion() {
					//The patched Hibernate ran the session's direct action queue after the flush, before the commit; stock Hibernate does not.
					DirectActionQueue directActionQueue = COSEDirectActionQueue.getDirectActionQueue((SessionImplementor) session);
					// A null queue means this session has no direct actions to run.
					if (directActionQueue != null) {
						try {
							directActionQueue.execute((SessionImplementor) session, true);
						} catch (final RuntimeException e) {
							//stock JDBCTransaction only logs a Synchronization's failure and commits; the session's before-completion
							//processes run next in the same commit, and their HibernateException stops it and reaches the caller
							((EventSource) session).getActionQueue().registerProcess(new BeforeTransactionCompletionProcess() {
								@Override
								public void doBeforeTransactionCompletion(SessionImplementor failedSession) {
									throw new TransactionException("The direct action queue failed at commit", e);
								}
							});
							throw e; //a JTA transaction rolls back on it
						}
					}
				}
				
				@Override
				public void afterCompletion(int status) {
					// Only commit and rollback clear the thread; any other status leaves the
					// manager stored, and reuse then still depends on its isOpen.
					if (Status.STATUS_COMMITTED == status || Status.STATUS_ROLLEDBACK == status) {
						// After this the next getDomainManager call on the thread creates a new
						// manager over a fresh current session.
						currentDomainManager.remove();			
						//COSE's per-session state that stock Hibernate does not keep; the session may be closed by now
						COSEHibernateUtils.clearQueuedRemovalOperationEntities(persistenceContext);
						HibernateMergeUtilities.clearExcludedBatchCollections(persistenceContext);
					}
				}
			});
			// Created after the synchronization is registered, and then stored for later calls on
			// the same thread.
			domainManager = new HibernateDomainManager(realm, session);
			currentDomainManager.set(domainManager);
		}
		return domainManager;
	}
	
	/**
	 * Hibernate's "thread" session context hands out a proxy that refuses most calls until the transaction has begun,
	 * while a DomainManager sets itself up on the session before its transaction begins. The session behind the proxy
	 * is still bound to the thread, and closed by the context when the transaction ends.
	 */
	private static Session realSession(Session session) {
		// A session that is not a JDK proxy is already the real session and is returned as it is.
		if (!Proxy.isProxyClass(session.getClass())) {
			return session;
		}
		try {
			InvocationHandler handler = Proxy.getInvocationHandler(session);
			// Relies on the proxy's handler having a field named realSession; if it does not, the
			// reflective error is wrapped in a COSERuntimeException.
			Field realSession = handler.getClass().getDeclaredField("realSession");
			realSession.setAccessible(true);
			return (Session) realSession.get(handler);
		} catch (Exception e) {
			throw new COSERuntimeException("Cannot reach the session of the current session context", e);
		}
	}
	
	/**
	 * Safe to call before initialisation, because a null factory is skipped; managers already
	 * stored in threads are not closed here, but no new ones can be made afterwards.
	 */
	public void close() {
		if (hibernateSessionFactory != null) {
			hibernateSessionFactory.close();
		}
		
		isOpen = false;
	}
	
	/**
	 * Determines whether there is a current DomainManager instance.
	 * 
	 * @return Whether there is a current DomainManager instance.
	 */
	public boolean hasCurrentDomainManager() {
		// True only when this thread has a stored manager that is still open; a closed one counts
		// as none.
		return currentDomainManager.get() != null && currentDomainManager.get().isOpen();
	}
	
	
	// tool to add new elements to an array
	private static <A> A[] addElements(A[] original, int position, A... newElements) {

	    // The result uses the original array's runtime component type, so it can be passed to
	    // Hibernate's typed listener setters; for [a, b] with position 1 and [x] it gives [a, x,
	    // b], and a position outside 0 to length makes arraycopy throw.
	    @SuppressWarnings("unchecked")
	    A[] c = (A[]) Array.newInstance(original.getClass().getComponentType(), original.length + newElements.length); 
	    System.arraycopy(original, 0, c, 0, position); 
	    System.arraycopy(newElements, 0, c, position, newElements.length); 
	    System.arraycopy(original, position, c, position + newElements.length, original.length - position); 
	    return c;
	}
	
	/**
	 * Lets hbm2ddl.auto carry options in parentheses: "update(keepSequence)" splits on parentheses
	 * and commas into ["update", "keepSequence"], so hbm2ddl.auto becomes "update" and
	 * cose.hbm2ddl.auto.keep_sequence becomes "true".
	 */
	private void parseRealmProperties() {
		String propertyValue = realm.getProperty("hibernate.hbm2ddl.auto");
		
		if (propertyValue == null) {
			return;
		}
		String parameterDelims = "[(),]";
		String[] split = propertyValue.split(parameterDelims);
		// A value with no delimiters splits to one element and is left unchanged; options other
		// than keepSequence are dropped without notice.
		if (split.length > 1) {
			realm.setProperty("hibernate.hbm2ddl.auto", split[0]);
			for (int i = 1; i < split.length; i++) {
				if ("keepSequence".equals(split[i])) {
					realm.setProperty("cose.hbm2ddl.auto.keep_sequence", "true");
				}
			}
		}					
	}	
}
