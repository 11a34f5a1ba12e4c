package com.jalterix.fsshresourcemanager;

public interface FIResourceManagerTest {
    String encyrpt(String text);
    String decrypt(String text);
}
