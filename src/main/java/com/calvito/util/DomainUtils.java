/*
 * Static accessors over the DomainManager held in ObjectContainer, turning its Optional results
 * into plain nullable values.
 */
package com.calvito.util;

import dravedor.erp.framework.core.ObjectContainer;
import dravedor.os.domain.DomainInfo;
import dravedor.os.domain.DomainManager;

import java.util.Collection;
import java.util.Optional;

public class DomainUtils {

    /**
     * The manager is looked up anew on every call, so nothing is cached here; returns null when no
     * master domain is present.
     */
    public static DomainInfo getMasterDomain() {
        DomainManager domainManager = ObjectContainer.getInstance(DomainManager.class);
        Optional<DomainInfo> domainInfoOptional = domainManager.getMasterDomain();
        return domainInfoOptional.isPresent() ? domainInfoOptional.get() :null;
    }

    /**
     * Returns null when no current domain is set, so callers must check before use.
     */
    public static DomainInfo getCurrentDomain() {
        DomainManager domainManager = ObjectContainer.getInstance(DomainManager.class);
        Optional<DomainInfo> domainInfoOptional = domainManager.getCurrentDomain();
        return domainInfoOptional.isPresent() ? domainInfoOptional.get() :null;
    }

    public static DomainInfo getDomain(String domainId) {
        DomainManager domainManager = ObjectContainer.getInstance(DomainManager.class);
        Optional<DomainInfo> domainInfoOptional = domainManager.getDomain(domainId);
        return domainInfoOptional.isPresent() ? domainInfoOptional.get() : null;
    }

    /**
     * Unlike the other accessors, this passes the manager's collection straight through with no
     * null conversion.
     */
    public static Collection<DomainInfo> getAllDomain() {
        return ObjectContainer.getInstance(DomainManager.class).getAllDomain();
    }
}
