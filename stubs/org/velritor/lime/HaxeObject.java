// Stand-in for the game engine's handle on an object of the script side, which is not to be had
// here: call2 calls the wrapped object's public method of that name with two arguments.
package org.velritor.lime;

import java.lang.reflect.Method;

public class HaxeObject
{
	private final Object target;
	
	public HaxeObject (Object target)
	{
		this.target = target;
	}
	
	public Object call2 (String function, Object arg0, Object arg1)
	{
		for (Method method : target.getClass().getMethods()) {
			if (method.getName().equals(function) && method.getParameterCount() == 2) {
				try {
					return method.invoke(target, arg0, arg1);
				} catch (ReflectiveOperationException e) {
					throw new RuntimeException(e);
				}
			}
		}
		throw new IllegalArgumentException(function);
	}
}
