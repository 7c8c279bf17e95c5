/*
 * Holds the database name and the prefix for its table names.
 */
package com.quavivio.app.familysms.util.db;

public class DBConstant {
    /**
     * 数据库名称
     */
	public static final String DB_NAME = "db_quavivio";
	/**
     * 数据库 表前缀
     */
    public final static String TB_ = "tb_";
}
