// Stand-in host: the host's database as ActiveObjects' DataSourceProvider reports it.
package standin.host.services;

import com.atlassian.activeobjects.spi.DataSourceProvider;
import com.atlassian.activeobjects.spi.DatabaseType;
import standin.host.Host;

import javax.inject.Inject;
import javax.inject.Named;
import javax.sql.DataSource;

@Named("dataSourceProvider")
public class HostDataSourceProvider implements DataSourceProvider {
    private final Host host;

    @Inject
    public HostDataSourceProvider(Host host) {
        this.host = host;
    }

    public DataSource getDataSource() {
        return host.getDatabase().getDataSource();
    }

    /** PostgreSQL (the JDBC URL setting names the database). */
    public DatabaseType getDatabaseType() {
        String url = host.getSettings().get("jdbc.url", "");
        return url.startsWith("jdbc:postgresql") ? DatabaseType.POSTGRESQL : url.startsWith("jdbc:h2") ? DatabaseType.H2 : DatabaseType.UNKNOWN;
    }

    public String getSchema() {
        return host.getDatabase().getSchema();
    }
}
