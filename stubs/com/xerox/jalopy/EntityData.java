// Stand-in for the DAE host's storage: the named slots of a stored entity.
package com.xerox.jalopy;

import java.util.Hashtable;

public class EntityData {
	private final Hashtable slots = new Hashtable();

	public void set(String slot, Object value) {
		if (value == null) {
			slots.remove(slot);
		} else {
			slots.put(slot, value);
		}
	}

	public String getString(String slot) {
		return (String) slots.get(slot);
	}
}
