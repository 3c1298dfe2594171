/*
 * Loads classes and resources from its own URLs first and, when they are missing there, from a
 * wrapped delegate loader instead of a parent. Class names that match an exclusion pattern skip
 * the URLs and go straight to the delegate. loadClass is overridden to check already-loaded
 * classes and then call findClass, so normal parent-first delegation never runs. The delegate
 * wraps the thread's context class loader by default and can be swapped later with
 * setDelegateClassLoader.
 */
package com.veldetia.cose.configuration;

import com.veldetia.cose.spi.ModelProvider;

import java.io.IOException;
import java.net.URL;
import java.net.URLClassLoader;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.Enumeration;
import java.util.List;
import java.util.Set;

/**
 * URL ClassLoader that falls back to a delegate class loader for classes and resources.
 * By default the delegate wraps the current context classloader.
 */
public final class COSEURLClassLoader extends URLClassLoader {
    /**
     * Fallback for every lookup that this loader's URLs cannot satisfy; its parent is the loader
     * that was passed in.
     */
    private DelegateClassLoader delegateClassLoader;

    /**
     * Matched with contains, so com.veldetia.cose.spi.ModelProvider matches ".cose." and is always
     * taken from the delegate, even if a copy exists in the URLs.
     */
    private static final String[] EXCLUSIONS = new String[] {
        ".cose.", ".hibernate.", "javax.persistence"
    };

    /**
     * Redeclaring the protected find methods in this package lets the enclosing class call them on
     * the delegate; they add no behaviour of their own.
     */
    private static class DelegateClassLoader extends ClassLoader {
        private DelegateClassLoader(ClassLoader parentClassLoader) {
            super(parentClassLoader);
        }
        @Override
        protected URL findResource(final String name) {
            return super.findResource(name);
        }
        @Override
        protected Enumeration<URL> findResources(String name) throws IOException {
            return super.findResources(name);
        }

    }
    COSEURLClassLoader(URL[] urls) {
        super(urls, null); // No parent; fallback goes through delegateClassLoader
        // Creating a class loader is wrapped in doPrivileged so it runs with this code's own
        // permissions under a security manager; a null context loader gives a delegate whose
        // parent is the bootstrap loader.
        delegateClassLoader = AccessController.doPrivileged(new COSEURLClassLoaderPrivilegedAction(Thread.currentThread().getContextClassLoader()));
    }

    COSEURLClassLoader(URL[] urls, ClassLoader defaultDelegate) {
        super(urls, null); // No parent; fallback goes through delegateClassLoader
        delegateClassLoader = AccessController.doPrivileged(new COSEURLClassLoaderPrivilegedAction(defaultDelegate));
    }

    public static COSEURLClassLoader newInstance(URL[] urls) {
        return new COSEURLClassLoader(urls);
    }

    public static COSEURLClassLoader newInstance(URL[] urls, ClassLoader defaultDelegate) {
        return new COSEURLClassLoader(urls, defaultDelegate);
    }

    final void configure(List<ModelProvider> allModelProviders, Set<ModelProvider> jarLoadedModelProviders) {
    }

    public void setDelegateClassLoader(ClassLoader delegateClassLoader) {
        this.delegateClassLoader = AccessController.doPrivileged(new COSEURLClassLoaderPrivilegedAction(delegateClassLoader));
    }

    @Override
    public final Class<?> findClass(String name) throws ClassNotFoundException {
        boolean defaultDelegateLoad = false;
        for(String x : EXCLUSIONS) {
            if(name.contains(x)) {
                defaultDelegateLoad= true;
                break;
            }
        }

        // Names that are not excluded try the URLs first, and a miss falls through to the
        // delegate, whose loadClass follows its own parent chain.
        if(!defaultDelegateLoad) {
            try {
                return super.findClass(name);
            } catch (ClassNotFoundException e) {
                return delegateClassLoader.loadClass(name);
            }
        } else {
            return delegateClassLoader.loadClass(name);
        }
    }

    @Override
    public final URL findResource(String name) {
        URL resource = super.findResource(name);
        if(resource == null) {
            resource = delegateClassLoader.findResource(name);
        }
        return resource;
    }

    @Override
    public final Enumeration<URL> findResources(String name) throws IOException {
        Enumeration<URL> resources = super.findResources(name);
        // The fallback runs only when the own URLs yield nothing; results from the two sources are
        // never merged.
        if(resources == null || !resources.hasMoreElements()) {
            resources = delegateClassLoader.findResources(name);
        }
        return resources;
    }

    @Override
    public final URL getResource(final String name) {
        // With a null parent, super.getResource checks the bootstrap loader and then this class's
        // findResource, before the delegate's full parent-first search is tried.
        URL resource = super.getResource(name);
        if (resource == null) {
            resource = delegateClassLoader.getResource(name);
        }
        return resource;
    }

    @Override
    public final Enumeration<URL> getResources(final String name) throws IOException {
        Enumeration<URL> resources = super.getResources(name);
        if(resources == null || !resources.hasMoreElements()) {
            resources = delegateClassLoader.getResources(name);
        }
        return resources;
    }

    private static class COSEURLClassLoaderPrivilegedAction implements PrivilegedAction<DelegateClassLoader> {

        private ClassLoader classLoader;

        public COSEURLClassLoaderPrivilegedAction(ClassLoader classLoader) {
            this.classLoader = classLoader;
        }
        @Override
        public DelegateClassLoader run() {
            return new DelegateClassLoader(classLoader);
        }

    }

    @Override
    protected synchronized Class<?> loadClass(final String name, final boolean resolve) throws ClassNotFoundException {
        // Checking loaded classes first avoids defining the same class twice, which would throw
        // LinkageError; findClass is then reached without any parent delegation.
        Class<?> clazz = findLoadedClass(name);
        if (clazz == null) {
            clazz = findClass(name);
        }

        if(resolve) {
            resolveClass(clazz);
        }

        return clazz;
    }
}
