/*
 * Looks up and calls methods by name through Java reflection, and reports the running Jira
 * version. Lookups return null instead of throwing when a class or method is missing. The invoke
 * methods pass that null on and return null after logging, so a null result can mean failure as
 * well as a null or void return. Each invokeX helper pairs one lookup variant with
 * invokeMethod(Object, Method, Object...), which makes the actual call. The version methods read a
 * BuildUtilsInfo fetched once when the class loads.
 */
package com.prirazo.jira.plugins.workflowToolbox.shared;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.util.BuildUtilsInfo;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;

import org.apache.log4j.Logger;

@SuppressWarnings ( { "unchecked", "rawtypes" } )
public class ReflectionHelper
{
    private static Logger log = Logger.getLogger( ReflectionHelper.class );
    // Resolved in a static initializer, so the component must be available when this class is
    // first loaded.
    private static BuildUtilsInfo buildUtilsInfo = ComponentAccessor.getComponentOfType( BuildUtilsInfo.class );

    public static Method getMethod( String className, String methodName, Class<?>... arguments )
    {
        Method output = null;

        try
        {
            // Class.forName resolves the name with this class's own class loader; a class not
            // visible to it is logged at debug level and yields null.
            Class<?> c = Class.forName( className );

            output = getMethod ( c, methodName, arguments );
        }
        catch ( ClassNotFoundException e )
        {
            log.debug( "*** ERROR: Class with name \"" + className + "\" not found.", e );
        }

        return output;
    }

    public static Method getMethod ( Class<?> c, String methodName, Class<?>... arguments )
    {
        Method method;

        try
        {
            // Finds only public methods, inherited ones included, whose parameter types equal the
            // given ones exactly; any failure yields null.
            method = c.getMethod( methodName, arguments );
        }
        catch ( Exception e )
        {
            log.debug ( "*** ERROR: Method \"" + methodName + "(" + arguments + ")\" on class " + c + " couldn't be found.", e );
            method = null;
        }

        return method;
    }

    public static Method getDeclaredMethod ( Class<?> c, String methodName, Class<?>... arguments )
    {
        Method method;

        try
        {
            // Finds methods of any visibility, but only those declared in c itself, not inherited
            // ones.
            method = c.getDeclaredMethod( methodName, arguments );

            // Allow invoking non-public methods
            if ( ! method.isAccessible() )
            {
                method.setAccessible( true );
            }
        }
        catch ( Exception e )
        {
            log.debug ( "*** ERROR: Method \"" + methodName + "(" + arguments + ")\" on class " + c + " couldn't be found.", e );
            method = null;
        }

        return method;
    }

    public static Method getMethodAmongAll ( Class<?> clase, String methodName, Class<?>... arguments )
    {
        Method method = null;

        try
        {
            Class<?> c = clase;

            while ( c != null )
            {
                try
                {
                    // Each class from clase up its superclass chain is tried in turn; the first
                    // hit is returned, and a miss on every class leaves method null.
                    method = c.getMethod( methodName, arguments );
                    log.debug ( "*** Method '" + methodName + "' found in class " + c.getName() );

                    return method;
                }
                catch ( NoSuchMethodException e )
                {
                    log.debug ( "*** Method '" + methodName + "' not found in class " + c.getName() );
                    c = c.getSuperclass();
                }
            }
        }
        catch ( Exception e )
        {
            log.debug ( "*** ERROR: Method '" + methodName + "(" + arguments + ")' on class " + clase + " couldn't be found.", e );
            method = null;
        }

        return method;
    }

    public static Object invokeMethod ( Object o, String methodName, Object... arguments )
    {
        Object output = null;
        // Parameter types come from the arguments' runtime classes, so lookup needs an exact
        // match: an Integer argument finds m(Integer) but not m(int) or m(Number), and a null
        // argument puts a null type in the array.
        int numberOfArguments = arguments.length;
        Class<?>[] argumentsClasses = new Class[numberOfArguments];
        for ( int i = 0; i < numberOfArguments; i++ )
        {
            Object argument = arguments[i];
            argumentsClasses[i] = argument != null ? argument.getClass() : null;
        }

        if ( o != null )
        {
            Method method = ReflectionHelper.getMethod( o.getClass(), methodName, argumentsClasses );

            if ( method != null )
            {
                output = ReflectionHelper.invokeMethod( o, method, arguments );
            }
            else
            {
                log.error( "*** UNEXPECTED: Method '" + methodName + "' not found on '" + o.getClass() + "'" );
            }
        }
        else
        {
            log.error( "*** UNEXPECTED ERROR: Parameter o is null at method ReflectionHelper.invokeMethod()." +
                    " Please notify the issue to https://helpdesk.example/servicedesk/customer/portal/2" );
            // Prints the current stack to standard error so the caller that passed null can be
            // traced.
            Thread.dumpStack();
        }

        return output;
    }

    public static Object invokeMethod ( Object o, Method method, Object... arguments )
    {
        Object output = null;

        if ( o != null && method != null )
        {
            try
            {
                // The reflective failures below are logged and swallowed, leaving output null; for
                // InvocationTargetException the logged message is that of the exception thrown by
                // the target method.
                output = method.invoke( o, arguments );
            }
            catch ( IllegalArgumentException e )
            {
                log.error ( "*** Object o: " + o + "; Method method: " + method + "; Object... arguments: " + arguments
                        + "; Cause: " + e.getMessage(), e );
            }
            catch ( IllegalAccessException e )
            {
                log.error ( "*** Object o: " + o + "; Method method: " + method + "; Object... arguments: " + arguments
                        + "; Cause: " + e.getMessage(), e );
            }
            catch ( InvocationTargetException e )
            {
                log.error ( "*** Object o: " + o + "; Method method: " + method + "; Object... arguments: " + arguments
                        + "; Cause: " + e.getCause().getMessage(), e );
            }
        }
        else
        {
            log.error ( "*** ERROR: Method \"" + method + "(" + arguments + ")\" on object " + o + ( o != null ? "(" + o.getClass() + ")" : "" ) + " couldn't be invoked." );
        }

        return output;
    }

    public static Object invokeMethodWithClassNameAtArgument ( Object o, String methodName, String argument1ClassName, Object argument1 ) throws ClassNotFoundException
    {
        Object output = null;

        if ( o != null )
        {
            // The parameter type is loaded by name, so a method declared with an interface or
            // supertype can match even though argument1's runtime class differs;
            // ClassNotFoundException propagates to the caller, while a missing method ends in a
            // logged null.
            Method method = ReflectionHelper.getMethod( o.getClass(), methodName, Class.forName( argument1ClassName ) );
            output = ReflectionHelper.invokeMethod( o, method, argument1 );
        }
        else
        {
            log.error( "*** ERROR: Method \"" + methodName + "(" + argument1 + ")\" on object " + o + " couldn't be invoked." );
        }

        return output;
    }

    public static Object invokeDeclaredMethod ( Object o, String methodName )
    {
        Object output = null;

        if ( o != null )
        {
            // Finds only a no-argument method declared on the object's own runtime class, so one
            // declared in a superclass is not found.
            Method method = ReflectionHelper.getDeclaredMethod( o.getClass(), methodName );
            output = ReflectionHelper.invokeMethod( o, method );
        }

        return output;
    }

    public static Object invokeMethodAmongAll ( Object o, String methodName )
    {
        Object output = null;

        if ( o != null )
        {
            Method method = ReflectionHelper.getMethodAmongAll( o.getClass(), methodName );
            output = ReflectionHelper.invokeMethod( o, method );
        }

        return output;
    }

    public static int[] getJiraVersion()
    {
        return buildUtilsInfo.getVersionNumbers();
    }

    public static int getJiraVersionAsInt()
    {
        int[] currentVersion = buildUtilsInfo.getVersionNumbers();

        // Packs major, minor and patch into one comparable number: 8.13.2 gives 8*100000 + 13*100
        // + 2 = 801302.
        return currentVersion[0] * 100000 + currentVersion[1] * 100 + currentVersion[2];
    }

    public static boolean atLeastVersion( int[] minumumVersion )
    {
        // Uses the same packing as getJiraVersionAsInt, so {7, 2, 0} becomes 700200 before the
        // comparison; the array needs at least three elements.
        int minimumVersionValue = minumumVersion[0] * 100000 + minumumVersion[1] * 100 + minumumVersion[2];

        return ReflectionHelper.getJiraVersionAsInt() >= minimumVersionValue;
    }

    public static ArrayList<Field> getAllFields( Class<?> type )
    {
        ArrayList<Field> fields = new ArrayList<Field>();

        // Walks from type up to Object, subclass fields first; private and static fields are
        // included, interface fields are not.
        for ( Class<?> c = type; c != null; c = c.getSuperclass() )
        {
            fields.addAll( Arrays.asList( c.getDeclaredFields() ) );
        }

        return fields;
    }

    public static ArrayList<Method> getAllMethods( Class<?> type )
    {
        ArrayList<Method> methods = new ArrayList<Method>();

        for ( Class<?> c = type; c != null; c = c.getSuperclass() )
        {
            // Uses the same walk as getAllFields, so an overridden method appears once for each
            // class that declares it.
            methods.addAll( Arrays.asList( c.getDeclaredMethods() ) );
        }

        return methods;
    }
}
