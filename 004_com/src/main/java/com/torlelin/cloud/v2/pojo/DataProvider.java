/*
 * Returns one string value per requested field name, in request order.
 */
package com.torlelin.cloud.v2.pojo;

public interface DataProvider {
	String[] getData(String... fields);
}
