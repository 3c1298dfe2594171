package com.veldetia.cose.security;

import org.apache.shiro.mgt.SubjectFactory;
import org.apache.shiro.subject.Subject;
import org.apache.shiro.subject.SubjectContext;

/**
 * {@link SubjectFactory} creating {@link COSEDelegatingSubject}s, so that permissions of a subject can only be
 * checked through {@link PermissionUtilities}.
 */
public class COSESubjectFactory implements SubjectFactory {

    public COSESubjectFactory() {
        super();
    }

    @Override
    public Subject createSubject(final SubjectContext context) {
        // Every subject the security manager creates comes from here, so each is a
        // COSEDelegatingSubject holding the context's resolved state.
        return new COSEDelegatingSubject(context.resolvePrincipals(), context.resolveAuthenticated(),
            context.resolveHost(), context.resolveSession(), context.isSessionCreationEnabled(),
            context.resolveSecurityManager());
    }

}
