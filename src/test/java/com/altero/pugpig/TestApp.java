package com.altero.pugpig;

import com.altero.pugpig.app.Application;
import com.altero.pugpig.products.PugpigProducts;

import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Collection;
import java.util.Map;

/**
 * Starts each test as a new process would: Robolectric keeps the static fields of the app's
 * classes from one test to the next, so they are set back to their defaults (collections and
 * maps emptied, enum values kept) and the app is initialised again.
 */
public final class TestApp
{
    public static void start()
    {
        // Finds the folder the app's classes were loaded from, so every class can be found by its
        // file.
        String classFile = Application.class.getName().replace('.', '/') + ".class";
        String path = TestApp.class.getClassLoader().getResource(classFile).getPath();
        // E.g. ".../classes/com/altero/pugpig/app/Application.class" less the class path leaves
        // ".../classes/".
        File root = new File(path.substring(0, path.length() - classFile.length()));
        resetStatics(root, root);
        PugpigProducts.init(RuntimeEnvironment.getApplication());
    }

    private static void resetStatics(File root, File dir)
    {
        File[] files = dir.listFiles();
        for (File file : (files != null) ? files : new File[0]) {
            if (file.isDirectory()) {
                resetStatics(root, file);
            } else if (file.getName().endsWith(".class") && !file.getName().matches("R(\\$.*)?\\.class")) {
                String path = root.toURI().relativize(file.toURI()).getPath();
                try {
                    // 6 is the length of ".class". Loading with initialize false runs no static
                    // initialiser.
                    resetStatics(Class.forName(path.substring(0, path.length() - 6).replace('/', '.'), false,
                            TestApp.class.getClassLoader()));
                } catch (ClassNotFoundException | LinkageError e) {
                    // not loadable here: it holds no state of this run
                }
            }
        }
    }

    private static void resetStatics(Class<?> cls) {
        for (Field field : cls.getDeclaredFields()) {
            int modifiers = field.getModifiers();
            // Enum-typed fields keep their values.
            if (!Modifier.isStatic(modifiers) || field.isSynthetic() || field.getType().isEnum()) {
                continue;
            }
            try {
                field.setAccessible(true);
                // A final field can't be set, so a collection or map in it is emptied in place.
                // Other final values are kept.
                if (Modifier.isFinal(modifiers)) {
                    Object value = field.get(null);
                    if (value instanceof Collection) {
                        ((Collection<?>) value).clear();
                    } else if (value instanceof Map) {
                        ((Map<?, ?>) value).clear();
                    }
                } else if (!field.getType().isPrimitive()) {
                    // Object fields become null, so lazy getters such as Dispatch.mainQueue build
                    // them again.
                    field.set(null, null);
                } else if (field.getType() == boolean.class) {
                    field.setBoolean(null, false);
                } else {
                    // Other numeric primitives are set to zero.
                    field.set(null, field.getType() == long.class ? (Object) 0L : field.getType() == float.class
                            ? (Object) 0f : field.getType() == double.class ? (Object) 0d : (Object) 0);
                }
            } catch (ReflectiveOperationException | RuntimeException e) {
                // a static that can't be set back keeps its value
            }
        }
    }
}
