/*
 * Registers realms under their names and aliases and hands them out already initialised on lookup.
 * It also creates a COSESecurity realm on demand from the UserManagement realm's settings. A
 * per-thread stack of Shiro security managers is kept in Shiro's ThreadContext. Realms register
 * themselves from their own constructor via addRealm, and shutdownSystem closes each registered
 * realm and clears the calling thread's context.
 */
package com.veldetia.cose.configuration;

import com.veldetia.cose.configuration.jaxb.ModelType;
import com.veldetia.cose.configuration.jaxb.PropertiesType;
import com.veldetia.cose.configuration.jaxb.RealmType;
import com.veldetia.cose.exceptions.COSERuntimeException;
import com.veldetia.cose.spi.ModelProvider;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Properties;

import org.apache.shiro.util.ThreadContext;

/**
 * This class contains runtime configuration for all COSERealm's associated with
 * this COSE system
 */
public final class COSESystem extends COSEConfiguration {

    /**
     * Registration order; duplicates are detected through COSERealm.equals, which compares names.
     */
    private final List<COSERealm> coseRealms = new ArrayList<>();

    /**
     * Maps every realm name and alias to its realm; a key may map to one realm only.
     */
    private final Map<String, COSERealm> realmNameMapping = new HashMap<>();

    private final Iterable<ModelProvider> modelProviders;

    private static final String SECURITY_MANAGERS = "SecurityManagers";

    COSESystem(Iterable<ModelProvider> modelProviders) {
        // The system is the top of the configuration chain, with no parent and no override
        // properties.
        super(null, null);
        this.modelProviders = modelProviders;
    }

    void addRealm(COSERealm realm) {

        // Because equality is by name, a second realm with an existing name is refused here.
        if (coseRealms.contains(realm)) {
            throw new COSERuntimeException("Realm already configured (" + realm.getName() + ")");
        }

        coseRealms.add(realm);

        addRealmMapping(realm.getName(), realm);

        // Each alias goes through the same uniqueness check as the name, so an alias equal to
        // another realm's name or alias throws.
        for (String alias : realm.getAliases()) {
            addRealmMapping(alias, realm);
        }

    }

    private void addRealmMapping(String realmName, COSERealm realm) {

        if (realmNameMapping.containsKey(realmName)) {
            throw new COSERuntimeException ("Realm mapping already exists (" + realmName + ")");
        }

        realmNameMapping.put(realmName, realm);

    }

    /**
     * @return List of all realms associated with this COSESystem
     */
    public List<COSERealm> getRealms() {
        return Collections.unmodifiableList(coseRealms);
    }

    /**
     * Method to get the COSERealm instance for a given name
     *
     * @param realmName The name of the realm to retrieve
     *
     * @return COSERealm instance for the given name, or null if no realm has that name
     */
    public COSERealm getRealm(String realmName) {

        // Accepts either a realm name or an alias.
        COSERealm realm = realmNameMapping.get(realmName);

        if (realm != null) {
            // Initialises on first lookup, so a bad realm configuration surfaces here as an
            // exception.
            return realm.initialiseRealmIfNeeded();
        }

        return null;
    }

    /**
     * COSERealm appends these after its jar-loaded providers when matching models.
     */
    public Iterable<ModelProvider> getModelProviders() {
        return modelProviders;
    }

    /**
     * Method to shutdown the system. This will iterate over all realms and call {@link COSERealm#close()} for all associated realms.
     */
    public void shutdownSystem() {

        for (COSERealm realm : getRealms()) {
            realm.close();
        }

        // Clears only the calling thread's context: the stack key first, then all remaining
        // thread-bound resources.
        ThreadContext.remove(SECURITY_MANAGERS);
        ThreadContext.remove();
    }

    void createSecurityRealmIfNeeded(COSERealm callingRealm) {
        // Acts only for a data-security realm, only while no COSESecurity realm is mapped, and
        // only if a UserManagement realm exists.
        if (callingRealm.isUsingDataLevelSecurity() && !realmNameMapping.containsKey("COSESecurity")) {
            COSERealm userManagementRealm =  realmNameMapping.get("UserManagement");
            if (userManagementRealm != null) {
                createSecurityRealm(userManagementRealm);

            }

        }
    }

    private COSERealm createSecurityRealm(COSERealm userManagementRealm) {

        // The copy keeps the provider class and properties but starts with no models, so only the
        // security model is added.
        RealmType realmConfiguration = userManagementRealm.copyRealmConfiguration();
        realmConfiguration.setName("COSESecurity");
        ModelType model = new ModelType();
        model.setName("COSESecurityModel");
        model.setVersion("1.0");
        realmConfiguration.getModel().add(model);


        // Flattens the XML property list into Properties that serve as the new realm's overrides.
        Properties realmProperties = new Properties();
        if (realmConfiguration.getRealmProperties() != null &&
                realmConfiguration.getRealmProperties().getProperty() != null) {
            for (PropertiesType.Property property : realmConfiguration.getRealmProperties().getProperty()) {
                realmProperties.setProperty(property.getName(), property.getValue());
            }
        }

        // the realm registers itself with this system in its constructor
        return new COSERealm(this, "COSESecurity", new ArrayList<String>(), realmProperties,  realmConfiguration, null);
    }

    /**
     * The stack lives in ThreadContext, so each thread has its own; the newest manager is pushed
     * and bound as current.
     */
    public void pushSecurityManager(org.apache.shiro.mgt.SecurityManager securityManager) {
        LinkedList<org.apache.shiro.mgt.SecurityManager> securityManagers = getSecurityManagers();
        synchronized (securityManagers) {
            securityManagers.push(securityManager);
            ThreadContext.bind(securityManager);
        }
    }

    public void popSecurityManager() {
        LinkedList<org.apache.shiro.mgt.SecurityManager> securityManagers = getSecurityManagers();
        synchronized (securityManagers) {
            // Unbinds the current manager, pops it (an empty stack is ignored) and binds the
            // manager now on top.
            ThreadContext.unbindSecurityManager();
            try {
                securityManagers.pop();
            } catch (NoSuchElementException e){
                // nothing to pop
            }
            ThreadContext.bind(securityManagers.peek()); // return null if empty
        }
    }

    @SuppressWarnings("unchecked")
    private LinkedList<org.apache.shiro.mgt.SecurityManager> getSecurityManagers() {
        LinkedList<org.apache.shiro.mgt.SecurityManager> securityManagers =
            (LinkedList<org.apache.shiro.mgt.SecurityManager>) ThreadContext.get(SECURITY_MANAGERS);
        // Created lazily the first time a thread needs it and stored under SECURITY_MANAGERS for
        // later calls on that thread.
        if (securityManagers == null) {
            securityManagers = new LinkedList<org.apache.shiro.mgt.SecurityManager>();
            ThreadContext.put(SECURITY_MANAGERS, securityManagers);
        }
        return securityManagers;
    }

}
