// Stand-in for the host's API (ActiveObjects): only the members the plug-ins call.
package net.java.ao;

/** A select over one entity table: where clause with ? parameters, order, limit and offset. */
public class Query {
    private String where;
    private Object[] whereParams = new Object[0];
    private String order;
    private int limit = -1;
    private int offset = -1;

    public static Query select() {
        return new Query();
    }

    public Query where(String clause, Object... params) {
        this.where = clause;
        this.whereParams = params;
        return this;
    }

    public Query order(String clause) {
        this.order = clause;
        return this;
    }

    public Query limit(int limit) {
        this.limit = limit;
        return this;
    }

    public Query offset(int offset) {
        this.offset = offset;
        return this;
    }

    public String getWhereClause() {
        return where;
    }

    public Object[] getWhereParams() {
        return whereParams;
    }

    public String getOrderClause() {
        return order;
    }

    public int getLimit() {
        return limit;
    }

    public int getOffset() {
        return offset;
    }
}
