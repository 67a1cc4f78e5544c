package com.common.base;

/**
 * A store that is opened before use and closed after it.
 */
public interface DataSource {
	void open();

	void close();
}
