package com.atlassian.nps.plugin.utils;

/**
 * Kept as a class so tests can supply fixed values. NpsConfig's intervals rely on the 0 to below-1
 * range.
 */
public class RandomProvider {
    /**
     * @return a random number from 0 (inclusive) to 1 (exclusive)
     */
    public double getRandom() {
        return Math.random();
    }
}
