/*
 * Exposes a flow ad's list slot as two integers.
 */
package com.syneno.ads.info;

/**
 * Where a flow ad goes in a list: the section number and the number of entries before it.
 */
public interface AdInfo {
    int getPosition();

    int getCount();
}
