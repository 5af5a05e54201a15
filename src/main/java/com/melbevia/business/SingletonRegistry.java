/*
 * Lazily creates one instance per class through its no-argument constructor, even a private one,
 * and caches it in a synchronized map. clearAllInstances empties the map, so the next getInstance
 * builds new objects.
 */
package com.melbevia.business;

import java.lang.reflect.Constructor;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class SingletonRegistry {
	private static Map<Class,Object> map = Collections.synchronizedMap(new HashMap());
	public static SingletonRegistry sFactory = new SingletonRegistry();

	protected SingletonRegistry(){
		super();
	}

	/**
	 * The first lookup runs without the lock; the re-check under the class lock ensures concurrent
	 * first callers build only one instance.
	 */
	public static <T> T getInstance(Class<T> clazz){
		Object obj = map.get(clazz);
		if (obj == null){
			synchronized (SingletonRegistry.class) {
				obj = map.get(clazz);
				if (obj == null){
					try {
						Constructor constructor = clazz.getDeclaredConstructor();
						constructor.setAccessible(true);

						obj = constructor.newInstance();
					} catch (Exception e) {
						e.printStackTrace();
					}
					map.put(clazz, obj);
				}
			}
		}

		return (T) obj;
	}

	public static void clearAllInstances(){
		synchronized(SingletonRegistry.class){
			map.clear();
		}
	}
}
