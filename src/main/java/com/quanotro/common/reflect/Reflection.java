package com.quanotro.common.reflect;

import java.lang.reflect.Method;

import org.apache.commons.lang3.ClassUtils;
import org.apache.commons.lang3.reflect.MethodUtils;

/**
 * Finds methods by name and by the arguments they are to be called with.
 */
public class Reflection
{
    private static final Reflection instance = new Reflection();

    public static Reflection di()
    {
        return instance;
    }

    /**
     * Returns the public method, static or not, whose parameters accept args. A null args means no
     * arguments, a null element matches any reference parameter, and a wrapper matches its primitive.
     */
    public Method findMethod(Class clazz, String methodName, Object[] args)
    {
        Class[] parameterTypes = args == null ? new Class[0] : ClassUtils.toClass(args);
        Method method = MethodUtils.getMatchingAccessibleMethod(clazz, methodName, parameterTypes);
        if (method == null)
        {
            throw new IllegalArgumentException("No method " + clazz.getName() + "." + methodName
                                               + " accepts the given arguments");
        }
        return method;
    }
}
