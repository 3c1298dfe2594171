/*
 * Checks that EncryptorUtils.checkAndSetEncryptorProperties swaps each ENC(...) connection
 * property of a Hibernate configuration for its plain value. It uses a Jasypt password-based
 * encryptor keyed with EncryptorUtils.DEFAULT_KEY, so the ciphertext built here is what the method
 * decrypts. A second configuration that names a datasource shows that its encrypted password is
 * left as it is.
 */
package com.veldetia.cose.hibernate.utils;

import static org.junit.Assert.assertEquals;

import org.hibernate.cfg.AnnotationConfiguration;
import org.jasypt.encryption.pbe.StandardPBEStringEncryptor;
import org.junit.Test;

public class EncryptorUtilsTest {

    @Test
    public void decryptsEncryptedConnectionPropertiesOnly() {
        StandardPBEStringEncryptor encryptor = new StandardPBEStringEncryptor();
        // The encryptor must share the utility's default key; with any other password the values
        // decrypted by checkAndSetEncryptorProperties would not equal the plain text asserted
        // below.
        encryptor.setPassword(EncryptorUtils.DEFAULT_KEY);

        AnnotationConfiguration configuration = new AnnotationConfiguration();
        // The driver class is not wrapped in ENC( ) and must come back unchanged, so unwrapped
        // values pass through untouched.
        configuration.setProperty("hibernate.connection.driver_class", "org.hsqldb.jdbc.JDBCDriver");
        configuration.setProperty("hibernate.connection.url", "ENC(" + encryptor.encrypt("jdbc:hsqldb:mem:cose") + ")");
        configuration.setProperty("hibernate.connection.username", "ENC(" + encryptor.encrypt("sa") + ")");
        configuration.setProperty("hibernate.connection.password", "ENC(" + encryptor.encrypt("secret") + ")");
        EncryptorUtils.checkAndSetEncryptorProperties(configuration);
        assertEquals("org.hsqldb.jdbc.JDBCDriver", configuration.getProperty("hibernate.connection.driver_class"));
        assertEquals("jdbc:hsqldb:mem:cose", configuration.getProperty("hibernate.connection.url"));
        assertEquals("sa", configuration.getProperty("hibernate.connection.username"));
        assertEquals("secret", configuration.getProperty("hibernate.connection.password"));

        AnnotationConfiguration datasourceConfiguration = new AnnotationConfiguration();
        String encrypted = "ENC(" + encryptor.encrypt("secret") + ")";
        datasourceConfiguration.setProperty("hibernate.connection.datasource", "java:comp/env/jdbc/cose");
        datasourceConfiguration.setProperty("hibernate.connection.url", "jdbc:hsqldb:mem:cose");
        datasourceConfiguration.setProperty("hibernate.connection.password", encrypted);
        EncryptorUtils.checkAndSetEncryptorProperties(datasourceConfiguration);
        // Because this configuration names a datasource, the password is still the same ENC(...)
        // string after the call.
        assertEquals(encrypted, datasourceConfiguration.getProperty("hibernate.connection.password"));
    }
}
