// Stand-in for the Veldetia RIA server library, which is not part of this tree:
// the marker annotation that RIA clients use to map COSE types; no COSE code reads it.
package com.veldetia.ria.server.api.annotations;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target({  })
public @interface FlexSideProperty {
    String name();

    String type();
}
