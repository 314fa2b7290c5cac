/*
 * Calls a named public method on an entity class of an application or plugin namespace by
 * reflection, for entities of the class or table kind. A static factory checks that the namespace
 * exists and fixes the entity kind and name. obtainMethodInvoker then returns a builder that
 * collects parameter types and values in call order. Its invoke finds the entity's hosting layer
 * and loads the class with that layer's loader. It looks up the method by the collected types,
 * gets a receiver from a static util or newInstance method, calls the method and turns
 * DravedorRecord results into maps.
 */
package com.calvito.tools.call.sync;

import dravedor.erp.framework.core.ClassLoaderManager;
import dravedor.erp.framework.core.LayerClassLoader;
import dravedor.erp.framework.core.LayerClassLocator;
import dravedor.erp.framework.core.LayerClassType;
import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.core.Util;
import dravedor.erp.framework.core.plugin.SolutionPluginDefinitionManager;
import dravedor.erp.framework.core.solution.SolutionDefinitionManager;
import dravedor.erp.framework.exception.ERPException;
import dravedor.erp.framework.exception.ERPExceptionType;
import dravedor.erp.framework.util.ClassUtils;
import dravedor.erp.gotmodel.cls.DravedorClass;
import dravedor.erp.gotmodel.core.EntityType;
import dravedor.erp.gotmodel.core.LayeredGOTEntityManager;
import dravedor.erp.gotmodel.table.DravedorRecord;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.sql.Date;
import java.sql.Time;
import java.util.ArrayList;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Objects;

@Deprecated
public final class GenericInvoke {

    /**
     * Namespace, entity kind and entity name are set only in the constructor; the inner
     * MethodInvoker reads all three to build the class name and its error messages.
     */
    private String namespaceId;
    private EntityType entityType;
    private String entityName;

    private GenericInvoke(String namespaceId, EntityType entityType, String entityName) {
        this.namespaceId = namespaceId;
        this.entityType = entityType;
        this.entityName = entityName;

        // Fails when neither a solution nor a solution plugin with this id exists, so a bad
        // namespace is rejected when the invoker is created rather than at invoke time.
        if(!ObjectContainer.getInstance(SolutionDefinitionManager.class).solutionExists(namespaceId) &&
                !ObjectContainer.getInstance(SolutionPluginDefinitionManager.class).solutionPluginExists(namespaceId)) {
            throw new ERPException(ERPExceptionType.ERROR, String.format("应用或插件%s未找到", namespaceId));
        }
    }

    /**
     * Class kind makes invoke look for the entity under the "classes" package segment of its
     * hosting layer.
     */
    public static GenericInvoke getClassesInvoker(String namespaceId, String classesName) {
        return new GenericInvoke(namespaceId, EntityType.Class, classesName);
    }

    /**
     * Table kind makes invoke look under the "tables" package segment instead.
     */
    public static GenericInvoke getTableInvoker(String namespaceId, String tableName) {
        return new GenericInvoke(namespaceId, EntityType.Table, tableName);
    }

    /**
     * Non-static inner class, so it shares the enclosing invoker's namespace, kind and entity
     * name. Parameters only accumulate and are never cleared, so calling invoke twice reuses the
     * same arguments.
     */
    public class MethodInvoker {
        private String methodName;
        /**
         * parameterTypes and parameterValues are parallel by index: entry i of the first is used
         * to find the method and entry i of the second becomes argument i.
         */
        private List<Class<?>> parameterTypes;
        private List<Object> parameterValues;

        MethodInvoker(String methodName) {
            this.methodName = methodName;
            parameterTypes = new ArrayList<>();
            parameterValues = new ArrayList<>();
        }

        /**
         * The value is already a Class object and is stored unchanged.
         */
        public MethodInvoker appendClassParameter(Class<?> value) {
            return appendParameter(Class.class, value);
        }

        /**
         * The name is resolved to a Class object inside appendParameter, either as a layer class
         * or through ClassUtils.
         */
        public MethodInvoker appendClassParameter(String className) {
            return appendParameter(Class.class, className);
        }

        public MethodInvoker appendStringParameter(String value) {
            return appendParameter(String.class, value);
        }

        /**
         * Primitive overloads register the primitive type and boxed overloads the wrapper type,
         * and method lookup needs the exact type: appendIntParameter(5) finds m(int), while
         * appendIntParameter(Integer.valueOf(5)) finds only m(Integer).
         */
        public MethodInvoker appendBooleanParameter(boolean value) {
            return appendParameter(boolean.class, value);
        }

        public MethodInvoker appendBooleanParameter(Boolean value) {
            return appendParameter(Boolean.class, value);
        }

        public MethodInvoker appendLongParameter(long value) {
            return appendParameter(long.class, value);
        }

        public MethodInvoker appendLongParameter(Long value) {
            return appendParameter(Long.class, value);
        }


        public MethodInvoker appendIntParameter(int value) {
            return appendParameter(int.class, value);
        }

        public MethodInvoker appendIntParameter(Integer value) {
            return appendParameter(Integer.class, value);
        }

        /**
         * Turns a type name into a Class. Full and simple names give the wrapper and the lowercase
         * keyword gives the primitive, so "Long" and "java.lang.Long" give Long.class and "long"
         * gives long.class. Date and Time are the java.sql types, and any other name throws
         * ERPException.
         */
        public MethodInvoker appendParameter(String parameterType, Object parameterValue) {
            Objects.requireNonNull(parameterType, "方法参数类型不允许为空");

            Class<?> parameterClass;
            if(Long.class.getName().equals(parameterType) || Long.class.getSimpleName().equals(parameterType) || "long".equals(parameterType)) {
                parameterClass = "long".equals(parameterType) ? long.class : Long.class;
            } else if(Integer.class.getName().equals(parameterType) || Integer.class.getSimpleName().equals(parameterType) || "int".equals(parameterType)) {
                parameterClass = "int".equals(parameterType) ? int.class : Integer.class;
            } else if(Boolean.class.getName().equals(parameterType) || Boolean.class.getSimpleName().equals(parameterType) || "boolean".equals(parameterType)) {
                parameterClass = "boolean".equals(parameterType) ? boolean.class : Boolean.class;
            } else if(Date.class.getName().equals(parameterType) || Date.class.getSimpleName().equals(parameterType)) {
                parameterClass = Date.class;
            } else if(Time.class.getName().equals(parameterType) || Time.class.getSimpleName().equals(parameterType)) {
                parameterClass = Time.class;
            } else if(String.class.getName().equals(parameterType) || String.class.getSimpleName().equals(parameterType)) {
                parameterClass = String.class;
            } else if(Class.class.getName().equals(parameterType) || Class.class.getSimpleName().equals(parameterType)) {
                parameterClass = Class.class;
            } else
                throw new ERPException(String.format("GenericInvoke调用方法参数类型不支持：%s", parameterType));

            return appendParameter(parameterClass, parameterValue);
        }

        public MethodInvoker appendParameter(Class<?> parameterType, Object parameterValue) {
            // Only the type must be non-null; a null value is stored as is.
            Objects.requireNonNull(parameterType, "方法参数类型不允许为空");

            // A String value declared as type Class is replaced by the loaded Class before it is
            // stored, so the method receives a Class object rather than its name.
            if(parameterType == Class.class && parameterValue instanceof String) {
                String valueText = (String) parameterValue;

                try {
                    // A leading dot selects a layer class: the text between the first dot and the
                    // second names a LayerClassType constant, and the rest is the class name. For
                    // example ".T.a.B" gives type T and class "a.B", so such text needs a second
                    // dot.
                    if(valueText.startsWith(".")) {
                        LayerClassType classType = LayerClassType.valueOf(valueText.substring(1, valueText.indexOf(".", 1)));
                        String className = valueText.substring(valueText.indexOf(".", 1) + 1);
                        parameterValue = ObjectContainer.getInstance(LayerClassLocator.class).getLayerClass(classType, className);
                    } else {
                        // Text without a leading dot is loaded as an ordinary class name.
                        parameterValue = ClassUtils.loadClass(valueText);
                    }
                } catch (ClassNotFoundException e) {
                    // parameterValue still holds the original text here, because the failed load
                    // never replaced it.
                    throw new ERPException(String.format("调用%s应用%s方法参数类型%s不存在", namespaceId, methodName, parameterValue));
                }
            }

            // Type and value are added together so the two lists stay the same length; returning
            // this allows chained appends.
            parameterTypes.add(parameterType);
            parameterValues.add(parameterValue);
            return this;
        }

        public Object invoke() {
            LayeredGOTEntityManager layeredGOTEntityManager = ObjectContainer.getInstance(LayeredGOTEntityManager.class);
            // The hosting layer is looked up by "namespace.entity", and the sentinel string
            // returned here means no layer could be resolved.
            String hostingLayer = layeredGOTEntityManager.getEntityHostingLayer(entityType, namespaceId + "." + entityName);
            if("Dravedor_ERP_No_More_Layer".equals(hostingLayer)) {
                throw new ERPException(String.format("解析应用或扩展的%s.%s实体运行层错误", namespaceId, entityName));
            }

            String entityClassName;
            if(entityType == EntityType.Class) {
                // For example namespace "app", layer "L1" and entity "Order" give
                // "app.layers.L1.classes.Order", or ".tables." for a table entity.
                entityClassName = String.format("%s.layers.%s.classes.%s", namespaceId, hostingLayer, entityName);
            } else if(entityType == EntityType.Table) {
                entityClassName = String.format("%s.layers.%s.tables.%s", namespaceId, hostingLayer, entityName);
            } else {
                throw new ERPException(ERPExceptionType.ERROR, String.format("%s类型节点暂不支持泛化调用", entityType));
            }

            ClassLoaderManager classLoaderManager = ObjectContainer.getInstance(ClassLoaderManager.class);
            // Loading through the hosting layer's own class loader makes the class from that layer
            // the one that is resolved.
            LayerClassLoader classLoader = classLoaderManager.getLayerClassLoader(hostingLayer);
            try {
                Class<? extends DravedorClass> entityClass = (Class<? extends DravedorClass>) classLoader.loadClass(entityClassName);
                Method targetMethod;
                try {
                    // getMethod finds only public methods, inherited ones included, and matches
                    // parameter types exactly, so a value appended as int will not match a long
                    // parameter.
                    if(parameterTypes == null || parameterTypes.isEmpty())
                        targetMethod = entityClass.getMethod(methodName);
                    else
                        targetMethod = entityClass.getMethod(methodName, parameterTypes.toArray(new Class[parameterTypes.size()]));

                    targetMethod.setAccessible(true);
                } catch (NoSuchMethodException e) {
                    throw new ERPException(ERPExceptionType.ERROR, String.format("构造应用实体【%s %s %s】不存在【%s】方法", namespaceId, entityType, entityName, methodName), e);
                }

                Object entityInstance;
                try {
                    // A method annotated with Util runs on the object returned by util(), and any
                    // other method on the object from newInstance(). Both are called with a null
                    // receiver, so they must be static and take no arguments.
                    if(targetMethod.isAnnotationPresent(Util.class)) {
                        Method utilMethod = entityClass.getMethod("util");
                        entityInstance = utilMethod.invoke(null);
                    } else {
                        Method newInstanceMethod = entityClass.getMethod("newInstance");
                        entityInstance = newInstanceMethod.invoke(null);
                    }
                }  catch (NoSuchMethodException | SecurityException | IllegalAccessException | IllegalArgumentException
                        | InvocationTargetException e) {
                    throw new ERPException(ERPExceptionType.ERROR, String.format("构造应用【%s %s %s】实例异常", namespaceId, entityType, entityName), e);
                }

                // convertParameters returns null for a call with no arguments, which Method.invoke
                // treats as an empty argument list.
                Object[] args = convertParameters(targetMethod, parameterValues);
                Object result = targetMethod.invoke(entityInstance, args);

                result = convertResult(result);

                return result;
            } catch (ClassNotFoundException e) {
                throw new ERPException(ERPExceptionType.ERROR, String.format("应用【%s %s %s】实体类不存在", namespaceId, entityType, entityName), e);
            } catch (IllegalAccessException | IllegalArgumentException | InvocationTargetException | SecurityException e) {
                // An exception thrown by the target method arrives wrapped in
                // InvocationTargetException. If its cause is an ERPException, that cause is
                // rethrown unchanged so callers see the original error; any other failure is
                // wrapped with the method name and the appended types.
                if(e.getCause() != null && e.getCause() instanceof ERPException)
                    throw (ERPException) e.getCause();
                else
                    throw new ERPException(ERPExceptionType.ERROR, String.format("应用【%s %s %s】方法【%s %s】调用异常", namespaceId, entityType, entityName, methodName, parameterTypes), e);
            }

        }

        /**
         * Returns null when the method takes no parameters and none were appended. If the number
         * of declared parameters and the number of appended values differ, it throws; otherwise it
         * copies the values in order.
         */
        private Object[] convertParameters(Method method, List<Object> parameterValues) {
            Class[] methodParameterTypes = method.getParameterTypes();
            if((methodParameterTypes == null || methodParameterTypes.length == 0) && (parameterValues == null || parameterValues.size() == 0))
                return null;

            Object[] args = new Object[parameterValues.size()];


            if(methodParameterTypes == null && (parameterValues != null && parameterValues.size() > 0)
                    || parameterValues == null && (methodParameterTypes != null && methodParameterTypes.length > 0)
                    || (methodParameterTypes != null && parameterValues != null && methodParameterTypes.length != parameterValues.size())) {
                throw new ERPException(ERPExceptionType.ERROR, String.format("应用【%s %s %s】调用方法【%s】参数数量错误", namespaceId, entityType, entityName, method.getName()));
            }

            // Values are passed through without conversion, so each value must already fit its
            // declared parameter type.
            for(int i = 0; i < methodParameterTypes.length; i++) {
                Class<?> parameterType = methodParameterTypes[i];
                Object value = parameterValues.get(i);

                if(DravedorRecord.class.isAssignableFrom(parameterType) && value instanceof Map) {
                    //TODO:泛化调用过程中方法参数类型为DravedorRecord而实际传入为Map的处理
                }

                args[i] = value;
            }

            return args;
        }

        /**
         * A single DravedorRecord result becomes a map. In a List result, each record element is
         * replaced in place through the ListIterator, so the list returned by the method is itself
         * changed, and other elements and nested lists stay as they are.
         */
        private Object convertResult(Object value) {
            Object result = value;
            if(value instanceof DravedorRecord) {
                result = ((DravedorRecord) value).castToMap();
            } else if(value instanceof List) {
                List<Object> list = (List<Object>) value;
                ListIterator<Object> iterator = list.listIterator();
                while(iterator.hasNext()) {
                    Object object = iterator.next();
                    if(object instanceof DravedorRecord) {
                        Map<String, Object> recordMap = ((DravedorRecord)object).castToMap();
                        iterator.set(recordMap);
                    }
                }
            }

            return result;
        }
    }

    /**
     * Each call returns a fresh builder with no parameters that targets this invoker's entity, so
     * one GenericInvoke can produce several independent invokers.
     */
    public MethodInvoker obtainMethodInvoker(String methodName) {
        return new MethodInvoker(methodName);
    }
}
