/*
 * Lookup contract for domains: master, current and named domains may be absent; all domains come
 * as a collection.
 */
package dravedor.os.domain;

import java.util.Collection;
import java.util.Optional;

/**
 * 数字域管理接口
 */
public interface DomainManager {

	Optional<DomainInfo> getMasterDomain();

	Optional<DomainInfo> getCurrentDomain();

	Optional<DomainInfo> getDomain(String domainName);

	Collection<DomainInfo> getAllDomain();
}
