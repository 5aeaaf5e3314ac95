// Stand-in for the DAE host's storage: a container of entities.
package com.xerox.jalopy;

public interface EntityContainer {
}
