/*
 * Lists the two key store locations, db and file.
 */
package com.jalterix.fsshresourcemanager;

enum KeyStoreLocation
{
	db,
	file;
}
