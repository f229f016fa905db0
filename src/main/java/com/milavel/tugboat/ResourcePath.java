/*
 * Splits a slash path at its last slash into a file name and a dotted package name: "a/b/c.txt"
 * gives "a.b" and "c.txt"; with no slash, packageName stays null.
 */
package com.milavel.tugboat;

public class ResourcePath {
	public ResourcePath(final String filePath) {
		int packageNameIndex = filePath.lastIndexOf('/');
		if(-1 == packageNameIndex) {
			this.fileName = filePath;
			this.packageName = null;
			}
		else {
			this.fileName = filePath.substring(packageNameIndex + 1);
			this.packageName = filePath.substring(0, packageNameIndex);
			}
		if(null != packageName) {
			packageName = packageName.replace('/', '.');
			}
		}

	public String fileName;
	public String packageName;
	}
