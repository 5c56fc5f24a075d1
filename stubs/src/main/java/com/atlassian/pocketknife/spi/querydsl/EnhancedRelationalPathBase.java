// Stand-in for the host's API (pocketknife querydsl): only the members the plug-ins call.
package com.atlassian.pocketknife.spi.querydsl;

import com.querydsl.core.types.Path;
import com.querydsl.core.types.PathMetadataFactory;
import com.querydsl.core.types.dsl.BooleanPath;
import com.querydsl.core.types.dsl.DatePath;
import com.querydsl.core.types.dsl.DateTimePath;
import com.querydsl.core.types.dsl.NumberPath;
import com.querydsl.core.types.dsl.StringPath;
import com.querydsl.sql.ColumnMetadata;
import com.querydsl.sql.RelationalPathBase;

/** A querydsl table by logical name; the create* methods add a column by its logical name. */
public class EnhancedRelationalPathBase<T> extends RelationalPathBase<T> {
    public EnhancedRelationalPathBase(Class<? extends T> type, String logicalTableName) {
        this(type, logicalTableName, logicalTableName);
    }

    public EnhancedRelationalPathBase(Class<? extends T> type, String logicalTableName, String alias) {
        super(type, PathMetadataFactory.forVariable(alias), "", logicalTableName);
    }

    private <P extends Path<?>> P column(P path, String name) {
        addMetadata(path, ColumnMetadata.named(name));
        return path;
    }

    protected StringPath createString(String columnName) {
        return column(super.createString(columnName), columnName);
    }

    protected <A extends Number & Comparable<?>> NumberPath<A> createNumber(String columnName, Class<? super A> type) {
        return column(super.createNumber(columnName, type), columnName);
    }

    protected <A extends Comparable> DateTimePath<A> createDateTime(String columnName, Class<? super A> type) {
        return column(super.createDateTime(columnName, type), columnName);
    }

    protected <A extends Comparable> DatePath<A> createDate(String columnName, Class<? super A> type) {
        return column(super.createDate(columnName, type), columnName);
    }

    protected BooleanPath createBoolean(String columnName) {
        return column(super.createBoolean(columnName), columnName);
    }
}
