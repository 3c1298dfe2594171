package com.veldetia.cose.configuration;

/**
 * A folder of jars that a realm loads its models from (the runtime copy of a
 * {@link com.veldetia.cose.configuration.jaxb.JarLocationType})
 */
public class COSELocation {

    private final String path;
    private final String description;

    public COSELocation(String path, String description) {
        this.path = path;
        this.description = description;
    }

    public String getPath() {
        return path;
    }

    @Override
    public String toString() {
        // The description is optional. For example, path "/opt/jars" with description "Shared"
        // prints "Shared (/opt/jars)".
        return description == null ? path : description + " (" + path + ")";
    }
}
