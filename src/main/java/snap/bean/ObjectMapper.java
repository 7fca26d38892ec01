/*
 * Maps the properties of a bean class: every non-static field, declared in the class or a
 * superclass, that has a public getter (getX, or isX) and a public setter setX. The mapper of a
 * class is built once and shared, and it keeps the properties in a fixed order.
 */
package snap.bean;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ObjectMapper {
	private static Map<Class<?>, ObjectMapper> mappers = new ConcurrentHashMap<Class<?>, ObjectMapper>();

	private List<String> fields = new ArrayList<String>();
	private Map<String, Method> getmap = new HashMap<String, Method>();
	private Map<String, Method> setmap = new HashMap<String, Method>();

	private ObjectMapper(Class<?> beanClass) {
		List<Class<?>> classes = new ArrayList<Class<?>>();
		for (Class<?> c = beanClass; c != null && c != Object.class; c = c.getSuperclass()) {
			classes.add(0, c);
		}
		for (Class<?> c : classes) {
			for (Field field : c.getDeclaredFields()) {
				String name = field.getName();
				if (Modifier.isStatic(field.getModifiers()) || getmap.containsKey(name)) {
					continue;
				}
				String property = Character.toUpperCase(name.charAt(0)) + name.substring(1);
				Method getter = findMethod(beanClass, "get" + property);
				if (getter == null) {
					getter = findMethod(beanClass, "is" + property);
				}
				Method setter = findMethod(beanClass, "set" + property, field.getType());
				if (getter != null && setter != null) {
					fields.add(name);
					getmap.put(name, getter);
					setmap.put(name, setter);
				}
			}
		}
	}

	private static Method findMethod(Class<?> beanClass, String name, Class<?>... parameterTypes) {
		try {
			return beanClass.getMethod(name, parameterTypes);
		} catch (NoSuchMethodException e) {
			return null;
		}
	}

	public static ObjectMapper getObjectMapper(Object bean) {
		return mappers.computeIfAbsent(bean.getClass(), ObjectMapper::new);
	}

	/**
	 * The property names, in the same order on every call
	 */
	public List<String> getFields() {
		return fields;
	}

	public Map<String, Method> getGetmap() {
		return getmap;
	}

	public Map<String, Method> getSetmap() {
		return setmap;
	}

	public static Class<?> getFieldType(String name, Object bean) {
		return getObjectMapper(bean).getmap.get(name).getReturnType();
	}

	public static Object getFieldValue(String name, Object bean) {
		try {
			return getObjectMapper(bean).getmap.get(name).invoke(bean);
		} catch (ReflectiveOperationException e) {
			throw new RuntimeException("Could not get field '" + name + "' of " + bean.getClass().getName(), e);
		}
	}

	public static void setFieldValue(String name, Object bean, Object value) {
		try {
			getObjectMapper(bean).setmap.get(name).invoke(bean, value);
		} catch (ReflectiveOperationException e) {
			throw new RuntimeException("Could not set field '" + name + "' of " + bean.getClass().getName(), e);
		}
	}
}
