/*
 * Wraps a Java class object so that helpers take it as one value.
 */
package reflection

class ClassRef(val jClass: Class<*>)
