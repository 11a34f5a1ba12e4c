/*
 * Declares a text encrypt and decrypt pair, each mapping String to String.
 */
package com.jalterix.fsshresourcemanager;

public interface FIResourceManagerTest {
    String encrypt(String text);
    String decrypt(String text);
}
