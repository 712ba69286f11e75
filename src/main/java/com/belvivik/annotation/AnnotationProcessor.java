/*
 * Reflection helpers that find an annotation on classes, public methods and public fields and
 * either pass each hit to a callback supplied by the caller or return it. The property walk climbs
 * from a start class toward Object and handles, at each level, only the members declared there. It
 * builds a property name with getPropertyName and formatName. It gets the value from a
 * zero-argument method call, or from getParamValue for fields, which can fall back to getX()
 * getters. The class walks in processAnnotatedClasses, getAnnotation and getAnnotations follow
 * superclass links between a start class and an end class. Failures are logged rather than thrown,
 * and the static logger is the only shared state.
 */
package com.belvivik.annotation;

import com.belvivik.logging.Log;
import com.belvivik.logging.ServiceLogger;
import com.belvivik.util.StringUtil;

import java.lang.annotation.Annotation;
import java.lang.annotation.ElementType;
import java.lang.annotation.Target;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

public class AnnotationProcessor {
    private static ServiceLogger                      logger = Log.getLogger(AnnotationProcessor.class);

    /**
     * Callback for the class walk; processAnnotatedClasses calls it once for each class carrying
     * the annotation and ignores the boolean it returns.
     */
    public interface AnnotatedClassProcessor<A extends Annotation> {
        public boolean process(Class<?> clz, A anno);
    }

    /**
     * Callback for the property walk; it receives the annotation, the derived property name and
     * the value read from the member, and its boolean result is ignored.
     */
    public interface AnnotatedPropertyProcessor<A extends Annotation> {
        public boolean process(A anno, String name, Object value);
    }

    /**
     * The instance form starts the walk at obj.getClass() and reads values from obj.
     */
    public static <A extends Annotation> void processAnnotatedProperties(Object obj,
                                                                         Class<A> annoClass,
                                                                         AnnotatedPropertyProcessor<A> p) {
        processAnnotatedProperties(null, obj, annoClass, p);
    }

    /**
     * The type-only form has no instance, so field values always come back null, because
     * getParamValue returns null for a null object.
     */
    public static <A extends Annotation> void processAnnotatedProperties(Class<?> type,
                                                                         Class<A> annoClass,
                                                                         AnnotatedPropertyProcessor<A> p) {
        processAnnotatedProperties(type, null, annoClass, p);
    }

    /**
     * The loop visits methods before fields at each class level, subclass before superclass. Any
     * exception ends the whole walk and is logged, so the remaining members are skipped.
     */
    public static <A extends Annotation> void processAnnotatedProperties(Class<?> type,
                                                                         Object obj,
                                                                         Class<A> annoClass,
                                                                         AnnotatedPropertyProcessor<A> p) {
        // The walk needs a class or an instance, plus the annotation type and the callback;
        // otherwise it returns without doing anything.
        if ((type == null && obj == null) || (annoClass == null || p == null)) {
            return;
        }

        boolean processFields = false;
        boolean processMethods = false;
        try {
            if (annoClass.isAnnotationPresent(Target.class)) {
                // This only makes sense when the anno's target is restricted to
                // FIELD, METHOD, or FIELD + METHOD
                Target t = annoClass.getAnnotation(Target.class);
                // If @Target lists neither FIELD nor METHOD, both flags stay false and the loop
                // below climbs the hierarchy without visiting anything.
                if (t != null) {
                    for (ElementType et : t.value()) {
                        if (et == ElementType.FIELD) {
                            processFields = true;
                        } else if (et == ElementType.METHOD) {
                            processMethods = true;
                        }
                    }
                }
            } else {
                // An annotation type without @Target could sit on either kind of member, so both
                // are scanned.
                processFields = true;
                processMethods = true;
            }

            // An explicit type wins over the instance's runtime class, so a caller can start the
            // walk at a supertype.
            Class<?> clz = type == null ? obj.getClass() : type;
            // The loop stops before Object, so members declared on Object are never examined.
            while (clz != null && clz != Object.class) {
                if (processMethods) {
                    // getX() and isX()
                    final Method[] methods = clz.getMethods();
                    for (Method m : methods) {
                        // getMethods also returns inherited public methods; keeping only those
                        // declared by clz means each method is handled once, at its own level, as
                        // the loop climbs.
                        if (m.getDeclaringClass() != clz || !m.isAnnotationPresent(annoClass)) {
                            continue;
                        }

                        A anno = m.getAnnotation(annoClass);
                        if (anno == null) {
                            logger.warn("Unable to get annotation {} from method {}.", annoClass, m);
                            continue;
                        }

                        // Only no-argument methods can be invoked as getters below, so methods
                        // with parameters are logged and skipped.
                        if (m.getParameterTypes().length > 0) {
                            logger.warn("Method {} is annotated with {} but its parameter list is not empty", m, annoClass);
                            continue;
                        }

                        String name = getPropertyName(anno, m);
                        Object value = m.invoke(obj);
                        p.process(anno, name, value);
                    }
                }

                if (processFields) {
                    // fields
                    final Field[] fields = clz.getFields();
                    for (Field f : fields) {
                        // getFields returns only public fields, inherited ones included; the
                        // declaring-class check stops a field from being handled again at each
                        // subclass level.
                        if (f.getDeclaringClass() != clz || !f.isAnnotationPresent(annoClass)) {
                            continue;
                        }

                        A anno = f.getAnnotation(annoClass);
                        if (anno == null) {
                            logger.warn("Unable to get annotation {} from field {}.", annoClass, f);
                            continue;
                        }

                        String name = getPropertyName(anno, f);
                        // clz is passed so that getParamValue can look for a getter if the field
                        // cannot be read directly.
                        Object value = getParamValue(obj, clz, f, name);
                        p.process(anno, name, value);
                    }
                }
                clz = clz.getSuperclass();
            }
        } catch (Exception ex) {
            logger.warn("Failed to process annotated classes", ex);
        }
    }

    public static <A extends Annotation> String getPropertyName(A anno, Method m) {
        return getPropertyName(anno, m, null);
    }

    public static <A extends Annotation> String getPropertyName(A anno, Field f) {
        return getPropertyName(anno, null, f);
    }

    /**
     * A non-empty name() element on the annotation wins. Otherwise the name comes from the method
     * name, then from the field name, and it is always passed through formatName. Example:
     * getUserId() gives UserId, then userId; isActive() gives active.
     */
    public static <A extends Annotation> String getPropertyName(A anno, Method m, Field f) {
        if (anno == null) {
            return null;
        }

        Class<?> annoClass = anno.getClass();
        String name = null;
        try {
            // An annotation type without a name element makes getMethod throw
            // NoSuchMethodException; the catch logs at debug level and falls through to the
            // member-based name.
            final Method nameMethod = annoClass.getMethod("name");
            if (nameMethod != null) {
                final Object val = nameMethod.invoke(anno);
                if (val != null) {
                    name = val.toString();
                }
            }
        } catch (Exception ex) {
            logger.debug("couldn't find name in annotation {}", annoClass, ex);
        }

        if (!StringUtil.isNullOrEmpty(name)) {
            return formatName(name);
        }

        try {
            if (m != null && m.getParameterTypes().length == 0) {
                final String methodName = m.getName();
                if (methodName.startsWith("get")) {
                    name = methodName.substring(3);
                } else if (methodName.startsWith("is")) {
                    name = methodName.substring(2);
                } else {
                    name = methodName;
                }
            }
        } catch (Exception ex) {
            logger.debug("Unable to find property name from method {}", m, ex);
        }

        // The field name is used only when no name was found earlier; a method named exactly "get"
        // produces an empty string, which also falls back here.
        if (StringUtil.isNullOrEmpty(name) && f != null) {
            name = f.getName();
        }

        return formatName(name);
    }

    /**
     * Only the first character is lower-cased, using the English locale so the result does not
     * depend on the device locale; "URL" becomes "uRL" and "X" becomes "x". Null and empty input
     * are returned as they are.
     */
    public static String formatName(String name) {
        if (!StringUtil.isNullOrEmpty(name)) {
            if (name.length() == 1) {
                name = name.toLowerCase(Locale.ENGLISH);
            } else {
                name = name.substring(0, 1).toLowerCase(Locale.ENGLISH) + name.substring(1);
            }
        }

        return name;
    }

    /**
     * Unlike getAnnotation, endClass is exclusive here: the loop stops before examining it. If
     * endClass is not a superclass of startClass, the walk runs up to the root class.
     */
    public static <A extends Annotation> void processAnnotatedClasses(Class<?> startClass,
                                                                      Class<?> endClass,
                                                                      Class<A> annoClass,
                                                                      AnnotatedClassProcessor<A> p) {
        if (startClass == null || annoClass == null || p == null) {
            return;
        }

        try {
            Class<?> clz = startClass;
            while (clz != null && clz != endClass) {
                if (clz.isAnnotationPresent(annoClass)) {
                    A anno = clz.getAnnotation(annoClass);
                    if (anno == null) {
                        logger.warn("Unable to get annotation {}.", annoClass);
                        continue;
                    }

                    p.process(clz, anno);
                }

                clz = clz.getSuperclass();
            }
        } catch (Exception ex) {
            logger.warn("Failed to process annotated classes", ex);
        }
    }

    /**
     * Returns the field's value, trying three sources in order: a direct read, the getter for the
     * derived name, and the getter for the field's own name. Example: a field count annotated with
     * name "total" is read directly if public; if that yields null, getTotal() is tried, then
     * getCount().
     */
    public static Object getParamValue(Object obj, Class<?> clz, Field f, String name) {
        if (obj == null || clz == null || f == null) {
            return null;
        }

        Object value = null;
        try {
            // isAccessible reports only the flag set by setAccessible, not the field's modifiers,
            // so public fields are read directly as well.
            if (f.isAccessible() || Modifier.isPublic(f.getModifiers())) {
                value = f.get(obj);
            }

            // A readable field whose value is null also falls through to the getter lookups.
            if (value == null && !StringUtil.isNullOrEmpty(name)) {
                value = getParamValue(obj, clz, name);
            }

            if (value == null && !f.getName().equals(name)) {
                value = getParamValue(obj, clz, f.getName());
            }
        } catch (Exception ex) {
            logger.warn("Failed to get annotated parameter value.", ex);
        }

        return value;
    }

    /**
     * Builds the getter name by upper-casing the first letter: "userId" gives getUserId. It
     * searches all public methods of clz, inherited ones included, and returns the first
     * zero-argument match. It returns null when no getter is found or every invoke fails.
     */
    public static Object getParamValue(Object obj, Class<?> clz, String name) {
        if (obj == null || clz == null || StringUtil.isNullOrEmpty(name)) {
            return null;
        }

        String getterName = "get" + name.substring(0, 1).toUpperCase(Locale.ENGLISH) + name.substring(1);
        Method[] methods = clz.getMethods();
        for (Method m : methods) {
            if (!m.getName().equals(getterName)) {
                continue;
            }

            if (m.getParameterTypes().length > 0) {
                continue;
            }

            try {
                final Object o = m.invoke(obj);
                logger.debug("Has {}={}", name, o);
                return o;
            } catch (Exception ex) {
                logger.warn("Failed to invoke getter {} on {}", getterName, clz, ex);
            }
        }

        return null;
    }

    /**
     * Returns the first matching annotation, searching upward from startClass. endClass is
     * inclusive: it is examined before the loop stops. A null endClass, or one outside the
     * hierarchy, lets the search run to the root class.
     */
    public static <T extends Annotation> T getAnnotation(final Class<?> startClass,
                                                         final Class<?> endClass,
                                                         final Class<T> annoClass) {
        T anno = null;

        if (startClass != null && annoClass != null) {
            Class<?> clz = startClass;
            while (clz != null) {
                try {
                    if (clz.isAnnotationPresent(annoClass)) {
                        anno = clz.getAnnotation(annoClass);
                        break;
                    }

                    if (clz == endClass) {
                        break;
                    }

                    clz = clz.getSuperclass();
                } catch (Exception ex) {
                    logger.warn("Failed to obtain annotation {} in {} ", annoClass, clz, ex);
                    break;
                }
            }
        }

        return anno;
    }

    public static <T extends Annotation> List<T> getAnnotations(final Class<?> startClass,
                                                                final Class<?> endClass,
                                                                final Class<T> annoClass) {
        if (startClass == null || annoClass == null) {
            return null;
        }

        List<T> list = new LinkedList<T>();
        Class<?> clz = startClass;
        while (clz != null) {
            try {
                if (clz.isAnnotationPresent(annoClass)) {
                    T anno = clz.getAnnotation(annoClass);
                    list.add(anno);
                }

                if (clz == endClass) {
                    break;
                }

                clz = clz.getSuperclass();
            } catch (Exception ex) {
                logger.warn("Failed to obtain annotation {} in {} ", annoClass, clz, ex);
                return null;
            }
        }

        return list;
    }
}
