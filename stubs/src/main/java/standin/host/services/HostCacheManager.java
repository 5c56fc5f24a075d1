// Stand-in host: the host's CacheManager (in-memory caches with entry listeners, one node).
package standin.host.services;

import com.atlassian.cache.ehcache.EhCacheManager;

import javax.inject.Named;

@Named
public class HostCacheManager extends EhCacheManager {
}
