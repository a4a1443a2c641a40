/*
 * Finds a class by name and creates an instance through its no-argument constructor, returning
 * null when lookup, type check or construction fails. The lookup tries the name as given, then
 * prefixed with packageName, or with assumedClass's package when packageName is null. A class that
 * is found is still rejected unless it is assignable to assumedClass.
 */
package com.altero.pugpig.util;

public class PPCustomClassHelper
{
    public static <TargetClass> TargetClass instanceFromName(String name, String packageName, Class assumedClass)
    {
        TargetClass result = null;

        try
        {
            final Class clazz = classFromName(name, packageName, assumedClass);
            if ( null != clazz )
                result = (TargetClass)clazz.newInstance();
        }
        catch (IllegalAccessException ex)
        {
            PPLog.Log("IllegalAccessException in classFromName (%s): %s", name, ex.getMessage());
        }
        catch (InstantiationException ex)
        {
            PPLog.Log("InstantiationException in classFromName (%s): %s", name, ex.getMessage());
        }

        return result;
    }

    public static <TargetClass> TargetClass instanceFromName(String name, Class assumedClass)
    {
        // With no package, a failed first lookup falls back to assumedClass's package, so
        // assumedClass must be non-null in that case.
        return instanceFromName(name, null, assumedClass);
    }

    public static Class classFromName(String name, String packageName, Class assumedClass)
    {
        Class result = null;

        // A null or empty name returns null without any lookup.
        if ( name == null || name.isEmpty() )
            return result;

        try
        {
            result = Class.forName(name);
        }
        catch (ClassNotFoundException ex)
        {
            if ( packageName != null )
            {
                try
                {
                    result = Class.forName(packageName + "." + name);
                }
                catch (ClassNotFoundException ex2)
                {
                    PPLog.Log("ClassNotFoundException: %s", ex2.getMessage());
                }
            }
            else
            {
                // Example: an assumedClass in com.altero.pugpig.ui with name "Bar" retries as
                // "com.altero.pugpig.ui.Bar".
                final String packagePrefix = assumedClass.getPackage().getName().replace("package ", "") + ".";
                // When the name already contains the prefix, the retry is skipped, because adding
                // the prefix again would only double it.
                if ( !name.contains(packagePrefix) )
                {
                    try
                    {
                        result = Class.forName(packagePrefix + name);
                    }
                    catch (ClassNotFoundException ex3)
                    {
                        PPLog.Log("ClassNotFoundException: %s", ex3.getMessage());
                    }
                }
                else
                    PPLog.Log("ClassNotFoundException in classFromName(%s): %s", name, ex.getMessage());
            }
        }

        // Example: with assumedClass ViewController, a name that resolves to an unrelated class
        // gives null.
        if ( result != null && assumedClass != null && !assumedClass.isAssignableFrom(result) )
        {
            PPLog.Log("Unexpected class type: %s isn't a %s", result.getCanonicalName(), assumedClass.getCanonicalName());
            result = null;
        }

        return result;
    }
}
