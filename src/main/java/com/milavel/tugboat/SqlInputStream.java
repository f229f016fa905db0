package com.milavel.tugboat;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;

/**
 * A LOB's stream that owns the query it came from: closing it closes the result set, the
 * statement and the connection.
 */
public class SqlInputStream extends FilterInputStream {
	public SqlInputStream(InputStream in, ResultSet resultSet, Statement statement, Connection connection) {
		super(in);
		this.resultSet = resultSet;
		this.statement = statement;
		this.connection = connection;
	}

	public void close() throws IOException {
		try {
			super.close();
			resultSet.close();
			statement.close();
			connection.close();
		} catch (Exception e) {
			throw new IOException(e);
		}
	}

	private ResultSet resultSet = null;
	private Statement statement = null;
	private Connection connection = null;
}
