// Stand-in for the test categories library's OnDemandAcceptanceTest: a JUnit category marker.
package com.atlassian.test.categories;

public interface OnDemandAcceptanceTest {
}
