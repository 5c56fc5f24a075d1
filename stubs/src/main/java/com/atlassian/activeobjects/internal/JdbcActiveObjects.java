// Stand-in for the host's ActiveObjects service: entity interfaces become tables, rows become dynamic proxies, over JDBC.
package com.atlassian.activeobjects.internal;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.sal.api.transaction.TransactionCallback;

import java.lang.reflect.Array;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.sql.DataSource;

import net.java.ao.Entity;
import net.java.ao.Query;
import net.java.ao.schema.StringLength;
import net.java.ao.schema.Table;

/**
 * Each entity interface is a table AO_<prefix>_<ENTITY> (the {@link Table} name or the upper-snake
 * interface name); each getter/setter pair is an upper-snake column; ID is a serial key. Names are
 * quoted upper case as on PostgreSQL; column names in callers' where/order clauses get quoted.
 * Tables and missing columns are made when an entity type is first used.
 */
public class JdbcActiveObjects implements ActiveObjects {
    private static final Pattern TOKEN = Pattern.compile("'[^']*'|\"[^\"]*\"|[A-Za-z_][A-Za-z0-9_]*");

    private final DataSource dataSource;
    private final String tablePrefix;
    private final Map<Class<?>, EntityInfo> infos = new ConcurrentHashMap<>();
    private final ThreadLocal<Connection> transaction = new ThreadLocal<>();

    /** @param tablePrefix e.g. "AO_4CBC6E" */
    public JdbcActiveObjects(DataSource dataSource, String tablePrefix, Collection<Class<?>> entities) {
        this.dataSource = dataSource;
        this.tablePrefix = tablePrefix;
        entities.forEach(this::info);
    }

    /** A 6-hex-digit table prefix for a plug-in key, for parts whose SQL names none. */
    public static String tablePrefixFor(String pluginKey) {
        return String.format("AO_%06X", pluginKey.hashCode() & 0xFFFFFF);
    }

    public static String upperSnake(String camel) {
        return camel.replaceAll("([a-z0-9])([A-Z])", "$1_$2").toUpperCase(Locale.ROOT);
    }

    public String tableName(Class<?> type) {
        return info(type).table;
    }

    @Override
    public com.atlassian.activeobjects.external.ModuleMetaData moduleMetaData() {
        return () -> {
            try (Connection c = dataSource.getConnection()) {
                String product = c.getMetaData().getDatabaseProductName().toLowerCase(Locale.ROOT);
                for (com.atlassian.activeobjects.spi.DatabaseType type : com.atlassian.activeobjects.spi.DatabaseType.values()) {
                    if (product.replace(" ", "").contains(type.name().toLowerCase(Locale.ROOT))) {
                        return type;
                    }
                }
                return product.contains("microsoft") ? com.atlassian.activeobjects.spi.DatabaseType.MS_SQL
                        : com.atlassian.activeobjects.spi.DatabaseType.UNKNOWN;
            } catch (SQLException e) {
                throw new IllegalStateException(e);
            }
        };
    }

    @Override
    public <T extends Entity> T create(Class<T> type) {
        return create(type, Map.of());
    }

    @Override
    public <T extends Entity> T create(Class<T> type, Map<String, Object> values) {
        EntityInfo info = info(type);
        List<String> cols = new ArrayList<>(values.keySet());
        String sql = cols.isEmpty() ? "INSERT INTO " + q(info.table) + " DEFAULT VALUES RETURNING *"
                : "INSERT INTO " + q(info.table) + " (" + String.join(", ", cols.stream().map(JdbcActiveObjects::q).toList())
                + ") VALUES (" + String.join(", ", cols.stream().map(c -> "?").toList()) + ") RETURNING *";
        return this.<T>query(info, sql, cols.stream().map(values::get).toArray())[0];
    }

    @Override
    public <T extends Entity> T get(Class<T> type, int id) {
        T[] rows = find(type, Query.select().where("ID = ?", id));
        return rows.length == 0 ? null : rows[0];
    }

    @Override
    public <T extends Entity> T[] find(Class<T> type) {
        return find(type, Query.select());
    }

    @Override
    public <T extends Entity> T[] find(Class<T> type, Query query) {
        EntityInfo info = info(type);
        StringBuilder sql = new StringBuilder("SELECT * FROM ").append(q(info.table));
        if (query.getWhereClause() != null) {
            sql.append(" WHERE ").append(quoteColumns(info, query.getWhereClause()));
        }
        if (query.getOrderClause() != null) {
            sql.append(" ORDER BY ").append(quoteColumns(info, query.getOrderClause()));
        }
        if (query.getLimit() >= 0) {
            sql.append(" LIMIT ").append(query.getLimit());
        }
        if (query.getOffset() >= 0) {
            sql.append(" OFFSET ").append(query.getOffset());
        }
        return query(info, sql.toString(), query.getWhereParams());
    }

    @Override
    public void delete(Entity... entities) {
        for (Entity entity : entities) {
            EntityInfo info = handler(entity).info;
            update("DELETE FROM " + q(info.table) + " WHERE \"ID\" = ?", entity.getID());
        }
    }

    @Override
    public int deleteWithSQL(Class<? extends Entity> type, String criteria, Object... parameters) {
        EntityInfo info = info(type);
        return update("DELETE FROM " + q(info.table) + " WHERE " + quoteColumns(info, criteria), parameters);
    }

    @Override
    public <T> T executeInTransaction(TransactionCallback<T> callback) {
        return inTransaction(c -> callback.doInTransaction());
    }

    /** Runs work on one connection in one transaction; nested calls join it. */
    public <T> T inTransaction(SqlWork<T> work) {
        if (transaction.get() != null) {
            return withConnection(work);
        }
        try (Connection c = dataSource.getConnection()) {
            c.setAutoCommit(false);
            transaction.set(c);
            try {
                T result = work.run(c);
                c.commit();
                return result;
            } catch (RuntimeException | SQLException e) {
                c.rollback();
                throw e;
            } finally {
                transaction.remove();
            }
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }

    public interface SqlWork<T> {
        T run(Connection c) throws SQLException;
    }

    private <T> T withConnection(SqlWork<T> work) {
        Connection current = transaction.get();
        try {
            if (current != null) {
                return work.run(current);
            }
            try (Connection c = dataSource.getConnection()) {
                return work.run(c);
            }
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }

    private int update(String sql, Object... params) {
        return withConnection(c -> {
            try (PreparedStatement ps = prepare(c, sql, params)) {
                return ps.executeUpdate();
            }
        });
    }

    @SuppressWarnings("unchecked")
    private <T> T[] query(EntityInfo info, String sql, Object[] params) {
        List<Object> rows = withConnection(c -> {
            List<Object> result = new ArrayList<>();
            try (PreparedStatement ps = prepare(c, sql, params); ResultSet rs = ps.executeQuery()) {
                ResultSetMetaData md = rs.getMetaData();
                while (rs.next()) {
                    Map<String, Object> values = new HashMap<>();
                    for (int i = 1; i <= md.getColumnCount(); i++) {
                        values.put(md.getColumnLabel(i).toUpperCase(Locale.ROOT), rs.getObject(i));
                    }
                    result.add(proxy(info, values));
                }
            }
            return result;
        });
        return rows.toArray((T[]) Array.newInstance(info.type, rows.size()));
    }

    private static PreparedStatement prepare(Connection c, String sql, Object[] params) throws SQLException {
        PreparedStatement ps = c.prepareStatement(sql);
        for (int i = 0; params != null && i < params.length; i++) {
            ps.setObject(i + 1, toDb(params[i]));
        }
        return ps;
    }

    private static Object toDb(Object value) {
        if (value instanceof Date && !(value instanceof java.sql.Date || value instanceof Timestamp)) {
            return new Timestamp(((Date) value).getTime());
        }
        if (value instanceof Enum) {
            return ((Enum<?>) value).name();
        }
        return value;
    }

    /** Converts a column value to a getter's return type. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    private static Object fromDb(Object value, Class<?> type) {
        if (value == null) {
            if (type == boolean.class) return false;
            if (type == int.class) return 0;
            if (type == long.class) return 0L;
            if (type == double.class) return 0d;
            if (type == float.class) return 0f;
            return null;
        }
        if (type == String.class) return value.toString();
        if (type == int.class || type == Integer.class) return ((Number) value).intValue();
        if (type == long.class || type == Long.class) return ((Number) value).longValue();
        if (type == double.class || type == Double.class) return ((Number) value).doubleValue();
        if (type == float.class || type == Float.class) return ((Number) value).floatValue();
        if (type.isEnum()) return Enum.valueOf((Class<Enum>) type, value.toString());
        return value;
    }

    private static String sqlType(Class<?> type, boolean unlimited) {
        if (type == String.class || type.isEnum()) return unlimited ? "TEXT" : "VARCHAR(255)";
        if (type == int.class || type == Integer.class) return "INTEGER";
        if (type == long.class || type == Long.class) return "BIGINT";
        if (type == boolean.class || type == Boolean.class) return "BOOLEAN";
        if (type == double.class || type == Double.class || type == float.class || type == Float.class) return "DOUBLE PRECISION";
        if (Date.class.isAssignableFrom(type)) return "TIMESTAMP";
        // Only the types listed above map to columns, so an entity-typed getter (a foreign-key
        // column in AO) or an array getter for a OneToMany or ManyToMany relation throws here when
        // the entity is first used, while AO supports both.
        throw new IllegalArgumentException("column type not supported: " + type);
    }

    private static String q(String name) {
        return "\"" + name + "\"";
    }

    /** Quotes the bare words of a caller's clause that name a column of the entity. */
    private static String quoteColumns(EntityInfo info, String clause) {
        Matcher m = TOKEN.matcher(clause);
        StringBuilder sb = new StringBuilder();
        while (m.find()) {
            String token = m.group();
            m.appendReplacement(sb, Matcher.quoteReplacement(info.columns.containsKey(token) ? q(token) : token));
        }
        return m.appendTail(sb).toString();
    }

    private EntityInfo info(Class<?> type) {
        return infos.computeIfAbsent(type, t -> {
            EntityInfo info = new EntityInfo(t, tablePrefix);
            withConnection(c -> {
                try (Statement st = c.createStatement()) {
                    st.execute("CREATE TABLE IF NOT EXISTS " + q(info.table) + " (\"ID\" SERIAL PRIMARY KEY)");
                    for (Map.Entry<String, String> col : info.sqlTypes.entrySet()) {
                        st.execute("ALTER TABLE " + q(info.table) + " ADD COLUMN IF NOT EXISTS " + q(col.getKey()) + " " + col.getValue());
                    }
                }
                return null;
            });
            return info;
        });
    }

    private Object proxy(EntityInfo info, Map<String, Object> values) {
        return Proxy.newProxyInstance(info.type.getClassLoader(), new Class<?>[] {info.type}, new Row(info, values));
    }

    private static Row handler(Object entity) {
        return (Row) Proxy.getInvocationHandler(entity);
    }

    /** Table and columns of one entity interface. */
    private static final class EntityInfo {
        final Class<?> type;
        final String table;
        final Map<String, Class<?>> columns = new LinkedHashMap<>();
        final Map<String, String> sqlTypes = new LinkedHashMap<>();
        final Map<String, String> columnOfMethod = new HashMap<>();

        EntityInfo(Class<?> type, String prefix) {
            this.type = type;
            Table table = type.getAnnotation(Table.class);
            this.table = prefix + "_" + (table != null ? table.value() : upperSnake(type.getSimpleName()));
            columns.put("ID", int.class);
            for (Method m : type.getMethods()) {
                if (m.getDeclaringClass() == Entity.class) continue;
                String name = m.getName();
                String property = name.startsWith("get") || name.startsWith("set") ? name.substring(3)
                        : name.startsWith("is") ? name.substring(2) : null;
                if (property == null || property.isEmpty()) continue;
                // Columns come from method names alone: AO's Accessor and Mutator annotations,
                // which can give a column another name, and schema annotations such as NotNull,
                // Default, Unique or Indexed are not read here.
                String column = upperSnake(property);
                columnOfMethod.put(name, column);
                boolean setter = name.startsWith("set");
                Class<?> javaType = setter ? m.getParameterTypes()[0] : m.getReturnType();
                // the setter's type decides (a getter may read a column as another type, e.g. a timestamp as String)
                if (setter || !columns.containsKey(column)) {
                    columns.put(column, javaType);
                }
                StringLength length = m.getAnnotation(StringLength.class);
                // A StringLength other than UNLIMITED has no effect here and the column stays
                // VARCHAR(255), while AO sizes the column by the given length.
                if (length != null && length.value() == StringLength.UNLIMITED) {
                    sqlTypes.put(column, "TEXT");
                }
            }
            columns.forEach((column, javaType) -> {
                if (!column.equals("ID")) sqlTypes.putIfAbsent(column, sqlType(javaType, false));
            });
        }
    }

    /** One row: its column values and the columns set since loading. */
    private final class Row implements InvocationHandler {
        final EntityInfo info;
        final Map<String, Object> values;
        final Set<String> dirty = new HashSet<>();

        Row(EntityInfo info, Map<String, Object> values) {
            this.info = info;
            this.values = values;
        }

        @Override
        public synchronized Object invoke(Object proxy, Method method, Object[] args) {
            String name = method.getName();
            switch (name) {
                case "getID":
                    return fromDb(values.get("ID"), method.getReturnType());
                case "save":
                    save();
                    return null;
                case "equals":
                    return args[0] != null && Proxy.isProxyClass(args[0].getClass())
                            && Proxy.getInvocationHandler(args[0]) instanceof Row other
                            && other.info == info && other.values.get("ID").equals(values.get("ID"));
                case "hashCode":
                    return values.get("ID").hashCode();
                case "toString":
                    return info.table + "#" + values.get("ID");
                default:
            }
            String column = info.columnOfMethod.get(name);
            if (column == null) {
                throw new UnsupportedOperationException(name);
            }
            if (name.startsWith("set")) {
                values.put(column, toDb(args[0]));
                dirty.add(column);
                return null;
            }
            return fromDb(values.get(column), method.getReturnType());
        }

        private void save() {
            if (dirty.isEmpty()) return;
            List<String> cols = new ArrayList<>(dirty);
            Object[] params = new Object[cols.size() + 1];
            for (int i = 0; i < cols.size(); i++) {
                params[i] = values.get(cols.get(i));
            }
            params[cols.size()] = values.get("ID");
            update("UPDATE " + q(info.table) + " SET " + String.join(", ", cols.stream().map(c -> q(c) + " = ?").toList())
                    + " WHERE \"ID\" = ?", params);
            dirty.clear();
        }
    }
}
