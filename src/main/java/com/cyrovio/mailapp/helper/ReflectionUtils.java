/*
 * One static helper that invokes a method on an object through reflection.
 */
package com.cyrovio.mailapp.helper;

/**
 * 反射相关的工具类
 */
public class ReflectionUtils
{
    // 按参数的运行时类型查找公共方法并调用，失败时返回null
    public static Object invokeMethod(Object obj, String methodName, Object[] object)
    {
        Class<?> ownerTemp = obj.getClass();
        // Null arguments leave objectClass null, which getMethod treats as no parameters.
        Class<?>[] objectClass = null;
        Object result = null;
        if (object != null)
            objectClass = new Class[object.length];

        if (objectClass != null)
        {
            int length = object.length;
            for (int i = 0; i < length; i++)
            {
                // Exact runtime classes are used, so a method declared with a supertype or a
                // primitive parameter is not found and null is returned.
                objectClass[i] = object[i].getClass();
            }
        }

        try
        {
            result = ownerTemp.getMethod(methodName, objectClass).invoke(obj,
                    (Object[]) object);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        return result;
    }
}
