package com.elverel.jdbc;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/**
 * The parent of the isolated drivers' class loaders: it serves the platform classes, and
 * from the application class loader only the classes named in the list.
 */
class ParentClassLoader extends ClassLoader {
  private final ClassLoader appClassLoader;
  private final Set<String> classes = new HashSet<String>();

  ParentClassLoader(ClassLoader platformClassLoader, ClassLoader appClassLoader, String[] classesList) {
    super(platformClassLoader);
    this.appClassLoader = appClassLoader;
    if (classesList != null) {
      classes.addAll(Arrays.asList(classesList));
    }
  }

  @Override
  protected Class<?> findClass(String name) throws ClassNotFoundException {
    if (classes.contains(name)) {
      return appClassLoader.loadClass(name);
    }
    throw new ClassNotFoundException(name);
  }
}
