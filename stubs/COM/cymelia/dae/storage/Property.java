// Stand-in for the DAE host: a property stored in a user.
package COM.cymelia.dae.storage;

import COM.cymelia.dae.System.TransportSecurity;

import com.xerox.jalopy.EntityContainer;
import com.xerox.jalopy.EntityData;

import java.lang.reflect.Field;

public class Property {
	protected EntityData entityData;
	private User user;

	public Property(Database db, User user) {
		this.entityData = new EntityData();
		this.user = user;
		user.properties.add(this);
	}

	protected Property(EntityContainer container, EntityData data) {
		this.entityData = data;
	}

	public Property(TransportSecurity capability) {
		TransportSecurity.validateConstructor(capability);
	}

	public void destroy() {
		if (user != null) {
			user.properties.remove(this);
			user = null;
		}
	}

	public String toStringAddin() {
		return "user=" + user;
	}

	public String toString() {
		return "#<" + getClass().getName() + " " + toStringAddin() + ">";
	}

	public Object getTransportValue(TransportSecurity capability, Field field) throws IllegalAccessException {
		TransportSecurity.validate(capability);
		field.setAccessible(true);
		return field.get(this);
	}

	public void setTransportValue(TransportSecurity capability, Field field, Object value) throws IllegalAccessException {
		TransportSecurity.validate(capability);
		field.setAccessible(true);
		field.set(this, value);
	}
}
