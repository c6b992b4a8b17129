// Stand-in for Crowd's embedded User: a user of the product's directory (the tests only name the type).
package com.atlassian.crowd.embedded.api;

public interface User {
}
