package com.rentero.balance.anybalance;

import java.lang.reflect.Method;

public class ReflectionUtils
{
	// The one public method of cls named name; none, or several overloads, is a NoSuchMethodException.
	public static Method findOnlyMethod(Class<?> cls, String name) throws NoSuchMethodException {
		Method found = null;
		// getMethods includes inherited public methods, so an inherited method of the same name
		// also counts as an overload.
		for (Method method : cls.getMethods()) {
			if (!method.getName().equals(name))
				continue;
			if (found != null)
				throw new NoSuchMethodException(cls.getName() + "." + name + " is overloaded");
			found = method;
		}
		if (found == null)
			throw new NoSuchMethodException(cls.getName() + "." + name);
		return found;
	}
}
