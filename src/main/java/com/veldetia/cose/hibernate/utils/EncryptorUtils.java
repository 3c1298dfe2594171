/*
 * Decrypts encrypted JDBC connection settings of a Hibernate configuration in place, before the
 * configuration is used to connect. The encryptor's password is a fixed base key, extended by an
 * environment variable when that variable is readable and set. Each of the four connection
 * properties is replaced only if it carries jasypt's encrypted-value form, so plain and encrypted
 * values can be mixed.
 */
package com.veldetia.cose.hibernate.utils;

import com.veldetia.cose.hibernate.HibernateDomainManagerFactory;

import java.security.AccessControlException;

import org.hibernate.cfg.AnnotationConfiguration;
import org.jasypt.encryption.pbe.StandardPBEStringEncryptor;
import org.jasypt.properties.PropertyValueEncryptionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EncryptorUtils {
    
    private static final Logger LOGGER = LoggerFactory.getLogger(HibernateDomainManagerFactory.class);

    public static final String DEFAULT_KEY = "DEFAULT_KEY_PLACEHOLDER";
    
    /**
     * When set, its value is appended to DEFAULT_KEY after an underscore to form the decryption
     * password.
     */
    public static final String ENV_VAR_NAME = "COSEConfigKey";
    
    private EncryptorUtils() { }

    /**
     * Decrypts the values of the relevant hibernateConfiguration properties.
     */
    public static void checkAndSetEncryptorProperties(AnnotationConfiguration hibernateConfiguration) {
        String datasource = hibernateConfiguration.getProperty("hibernate.connection.datasource");
        String driver = hibernateConfiguration.getProperty("hibernate.connection.driver_class");
        String url = hibernateConfiguration.getProperty("hibernate.connection.url");
        String user = hibernateConfiguration.getProperty("hibernate.connection.username");
        String password = hibernateConfiguration.getProperty("hibernate.connection.password");
                
        // Nothing is decrypted when a datasource is configured, when no URL is set, or when none
        // of the four values is encrypted.
        if (datasource == null && url != null && (isObfuscated(driver) || isObfuscated(url) || isObfuscated(user) || isObfuscated(password))) {
            StandardPBEStringEncryptor encryptor = new StandardPBEStringEncryptor();
            String customKey = null;
            try {
                // Environment access may be refused by a security manager; that is logged and the
                // base key alone is used.
                customKey = System.getenv(ENV_VAR_NAME);
            } catch (AccessControlException ace) {
                LOGGER.info("Failed to gain access to COSE custom key variable");
            }
            
            if (customKey != null) {
                encryptor.setPassword(DEFAULT_KEY + "_" + customKey);
            } else {
                encryptor.setPassword(DEFAULT_KEY);
            }
            
            // Each property is checked on its own, and only the encrypted ones are overwritten
            // with their decrypted values.
            if (PropertyValueEncryptionUtils.isEncryptedValue(driver)) {
                hibernateConfiguration.setProperty("hibernate.connection.driver_class", PropertyValueEncryptionUtils.decrypt(driver, encryptor));
            }
            if (PropertyValueEncryptionUtils.isEncryptedValue(url)) {
                hibernateConfiguration.setProperty("hibernate.connection.url", PropertyValueEncryptionUtils.decrypt(url, encryptor));
            }
            if (PropertyValueEncryptionUtils.isEncryptedValue(user)) {
                hibernateConfiguration.setProperty("hibernate.connection.username", PropertyValueEncryptionUtils.decrypt(user, encryptor));
            }
            if (PropertyValueEncryptionUtils.isEncryptedValue(password)) {
                hibernateConfiguration.setProperty("hibernate.connection.password", PropertyValueEncryptionUtils.decrypt(password, encryptor));
            }
        }
    }

    /**
     * Decides if the given string is obfuscated.
     */
    public static boolean isObfuscated(String pass) {
        // Delegates to jasypt, which recognises the ENC(...) wrapping and returns false for null.
        return PropertyValueEncryptionUtils.isEncryptedValue(pass);
    }

}
