/*
 * Runs the engine end to end from files built in a temporary folder for each test. Before each
 * test, a model provider is compiled and packed into a jar, and the two configuration resources
 * are copied. The JAR_DIR marker in the imported copy is replaced with the jar directory, and the
 * configuration-file property is pointed at the main copy. The test then starts the engine, checks
 * the properties and realms from both files, and closes the engine. The after-method clears the
 * property and closes the engine again in case the test failed before its own close.
 */
package com.veldetia.cose.configuration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.veldetia.cose.VeldetiaObjectStorageEngine;
import com.veldetia.cose.exceptions.COSERuntimeException;
import com.veldetia.cose.spi.ModelProvider;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

import javax.tools.JavaCompiler;
import javax.tools.ToolProvider;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Starts COSE as a user would: the configuration file named by "cose.configuration_filename" has system properties,
 * a realm whose model (the example's ExampleModel 1.0) is on the class path, and an import of a sub-configuration
 * with another system property and a realm whose model (JarModel 1.0) is found only in the realm's jar location.
 */
public class StartStopTest {

    /** The model provider that is put into the jar; its package holds no ".cose.", so COSEURLClassLoader loads it from the jar. */
    private static final String JAR_MODEL_PROVIDER = """
            package jarmodel;

            import com.veldetia.cose.entity.InventoryEntity;
            import com.veldetia.cose.model.DomainObject;
            import com.veldetia.cose.spi.AbstractModelProvider;
            import com.veldetia.cose.spi.ModelProviderVersion;
            import com.veldetia.cose.ws.WebServiceWorker;
            import java.util.Collections;
            import java.util.Map;

            public class JarModelProvider extends AbstractModelProvider {
                public String getName() { return "JarModel"; }
                public String getVersion() { return "1.0"; }
                public Iterable<ModelProviderVersion> getModelProviderDependencies() { return Collections.emptyList(); }
                public Iterable<Class<? extends InventoryEntity>> getEntityClasses() { return Collections.emptyList(); }
                public Iterable<Class<? extends DomainObject>> getDomainClasses() { return Collections.emptyList(); }
                public Iterable<Class<? extends WebServiceWorker>> getWebServiceWorkerClasses() { return null; }
                public Map<String, Class<?>> getClasses() { return Collections.emptyMap(); }
                public boolean isVersioned() { return false; }
            }
            """;

    /**
     * A fresh folder for each test, deleted by the rule afterwards, so no jar or configuration
     * copy carries over to another test.
     */
    @Rule
    public TemporaryFolder temporaryFolder = new TemporaryFolder();

    @Before
    public void writeConfigurationAndJar() throws Exception {
        Path jarDirectory = temporaryFolder.newFolder("jars").toPath();
        buildJarModelJar(jarDirectory.resolve("jarmodel.jar"));

        // The import is resolved relative to the configuration FILE, so both files are copied into the temporary folder
        Path configuration = copyResource("startstop/cose-startstop.xml", "cose-startstop.xml");
        // The copy keeps the imported file in an imported subfolder beside the main copy, as in
        // the resources, because the import is resolved from the main file's location.
        Path imported = copyResource("startstop/imported/startstop-import.xml", "imported/startstop-import.xml");
        // String.replace swaps every occurrence of JAR_DIR for the absolute jar directory before
        // the engine reads the file.
        Files.writeString(imported, Files.readString(imported).replace("JAR_DIR", jarDirectory.toString()));

        // An engine left open by an earlier test is closed first, so this test starts it itself
        // from the file set below.
        if (VeldetiaObjectStorageEngine.isOpen()) {
            VeldetiaObjectStorageEngine.close();
        }
        // Set last, only once every file it leads to is complete.
        System.setProperty(COSEConfigurator.CONFIGURATION_FILENAME_OVERRIDE_PROPERTY, configuration.toString());
    }

    @After
    public void closeEngine() {
        // Cleared so that later tests with no property fall back to the default configuration
        // file.
        System.clearProperty(COSEConfigurator.CONFIGURATION_FILENAME_OVERRIDE_PROPERTY);
        if (VeldetiaObjectStorageEngine.isOpen()) {
            VeldetiaObjectStorageEngine.close();
        }
    }

    @Test
    public void startsRealmsFromClasspathAndJarLocationAndClosesThem() {
        // Proves the provider class is not on the test's class path, so the class loader check
        // further down can only pass through the jar.
        assertThrows("JarModel must not be on the class path", ClassNotFoundException.class,
                () -> Class.forName("jarmodel.JarModelProvider"));

        VeldetiaObjectStorageEngine.initialiseSystemIfNeeded(null);
        assertTrue(VeldetiaObjectStorageEngine.isOpen());

        COSESystem system = VeldetiaObjectStorageEngine.getSystemConfiguration();
        // Properties from the main file and from the import both end up in the one system
        // configuration.
        assertEquals("from main", system.getProperty("startstop.main"));
        assertEquals("from import", system.getProperty("startstop.imported"));

        COSERealm classpathRealm = VeldetiaObjectStorageEngine.getRealm("StartStopClasspath");
        assertTrue(classpathRealm.isOpen());
        assertTrue(classpathRealm.getModel().managesModel("ExampleModel", "1.0"));

        // defined only in the imported sub-configuration; its model comes from the jar in its <jarLocation>
        COSERealm jarRealm = VeldetiaObjectStorageEngine.getRealm("StartStopJar");
        assertTrue(jarRealm.isOpen());
        assertTrue(jarRealm.getModel().managesModel("JarModel", "1.0"));
        assertFalse(jarRealm.getModel().managesModel("ExampleModel", "1.0"));
        // The first managed model is taken as JarModel's provider; the assertion below ties its
        // class to the realm's class loader.
        ModelProvider jarModelProvider = jarRealm.getModel().getManagedModels().get(0);
        assertNotNull(jarRealm.getCOSEURLClassLoader());
        // The provider class was loaded by the realm's own COSEURLClassLoader, which is the only
        // route to it, since the class path lacks it.
        assertSame(jarRealm.getCOSEURLClassLoader(), jarModelProvider.getClass().getClassLoader());

        // An unknown realm name throws rather than returning null.
        assertThrows(COSERuntimeException.class, () -> VeldetiaObjectStorageEngine.getRealm("NoSuchRealm"));

        // Closing the engine also closes each realm it opened, checked through the realm
        // references kept from before.
        VeldetiaObjectStorageEngine.close();
        assertFalse(VeldetiaObjectStorageEngine.isOpen());
        assertFalse(classpathRealm.isOpen());
        assertFalse(jarRealm.isOpen());
    }

    /**
     * Copies a class path resource to targetName under the temporary root, creating parent folders
     * first. A missing resource fails with a clear message instead of a null stream reaching
     * Files.copy. Files.copy without REPLACE_EXISTING would fail on an existing target, which the
     * fresh folder rules out.
     */
    private Path copyResource(String resourceName, String targetName) throws Exception {
        Path target = temporaryFolder.getRoot().toPath().resolve(targetName);
        Files.createDirectories(target.getParent());
        try (InputStream in = getClass().getClassLoader().getResourceAsStream(resourceName)) {
            assertNotNull("missing test resource " + resourceName, in);
            Files.copy(in, target);
        }
        return target;
    }

    /** Compiles JarModelProvider against the test class path and packs it with its service registration into a jar. */
    private void buildJarModelJar(Path jar) throws Exception {
        // Creates src/jarmodel, so the source sits in a folder that matches its package.
        Path sources = temporaryFolder.newFolder("src", "jarmodel").toPath();
        Path classes = temporaryFolder.newFolder("classes").toPath();
        Path source = Files.writeString(sources.resolve("JarModelProvider.java"), JAR_MODEL_PROVIDER);

        JavaCompiler compiler = ToolProvider.getSystemJavaCompiler();
        assertNotNull("the tests need a JDK to compile the jar model", compiler);
        // Null streams make the compiler use the standard input, output and error. The test class
        // path lets the source see COSE's spi, model, entity and ws classes. A result of 0 means
        // success.
        int result = compiler.run(null, null, null, "-classpath", System.getProperty("java.class.path"),
                "-d", classes.toString(), source.toString());
        assertEquals("compiling JarModelProvider", 0, result);

        try (OutputStream out = Files.newOutputStream(jar); JarOutputStream jarOut = new JarOutputStream(out)) {
            // The entry path must match the package, or a class loader looking for
            // jarmodel.JarModelProvider in the jar cannot find it.
            jarOut.putNextEntry(new JarEntry("jarmodel/JarModelProvider.class"));
            Files.copy(classes.resolve("jarmodel" + File.separator + "JarModelProvider.class"), jarOut);
            // The standard ServiceLoader provider file: named after the ModelProvider interface,
            // with one line naming the implementation.
            jarOut.putNextEntry(new JarEntry("META-INF/services/" + ModelProvider.class.getName()));
            jarOut.write("jarmodel.JarModelProvider\n".getBytes(StandardCharsets.UTF_8));
        }
    }
}
