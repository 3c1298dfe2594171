package com.veldetia.cose.security;

import com.veldetia.cose.utils.EqualityUtils;

import org.apache.shiro.authz.Permission;
import org.apache.shiro.authz.permission.WildcardPermission;

/**
 * A {@link org.apache.shiro.authz.permission.WildcardPermission} that may additionally
 * reference the id of an instance criteria object.
 */
public class COSEWildcardPermission extends WildcardPermission {

    private static final long serialVersionUID = 1L;

    private String instanceCriteriaObjectId;

    public COSEWildcardPermission(String wildcardString, String instanceCriteriaObjectId) {
        this(wildcardString, false, instanceCriteriaObjectId);
    }

    public COSEWildcardPermission(String wildcardString, boolean caseSensitive, String instanceCriteriaObjectId) {
        super(wildcardString, caseSensitive);
        setInstanceCriteriaObjectId(instanceCriteriaObjectId);
    }

    void setInstanceCriteriaObjectId(String instanceCriteriaObjectId) {
        this.instanceCriteriaObjectId = instanceCriteriaObjectId;
    }

    public boolean hasInstanceCriteria() {
        // A null id means the permission has no instance criteria.
        return instanceCriteriaObjectId != null;
    }

    public String getInstanceCriteriaObjectId() {
        return instanceCriteriaObjectId;
    }

    /**
     * COSE permissions can only imply other COSE permissions.
     *
     * @param p the permission to verify whether it is being implied by this instance.
     * @return false unless the other argument is another COSE permission and
     * the wildcard implication of the super class holds.
     */
    @Override
    public boolean implies(Permission p) {
        // Any other Permission type, a plain WildcardPermission included, is never implied, even
        // when its wildcard parts would match.
        if (!(p instanceof COSEWildcardPermission)) {
            return false;
        }
        // The instance criteria id plays no part in implication; only the wildcard parts are
        // compared.
        return super.implies(p);
    }

    @Override
    public boolean equals(Object o) {
        // Matching wildcard parts are not enough; both permissions must also carry matching
        // instance criteria ids.
        if (super.equals(o) && o instanceof COSEWildcardPermission) {
            return EqualityUtils.nullSafeEquals(this.instanceCriteriaObjectId, ((COSEWildcardPermission) o).instanceCriteriaObjectId);
        } else {
            return false;
        }
    }

    @Override
    public int hashCode() {
        int hash = super.hashCode();
        // A null id hashes as 0, which keeps this consistent with equals accepting a null id.
        hash = 31 * hash + (instanceCriteriaObjectId == null ? 0 : instanceCriteriaObjectId.hashCode());
        return hash;
    }
}
