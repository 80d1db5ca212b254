import runtime.reflect.*;
var bytes = new JavaSyntheticPropertyReference(null, String.class, "bytes", "getBytes()[B");
var same = new JavaSyntheticPropertyReference(null, String.class, "bytes", "getBytes()[B");
var empty = new JavaSyntheticPropertyReference(null, String.class, "empty", "isEmpty()Z");
System.out.println("equal: " + bytes.equals(same) + ", same hash: " + (bytes.hashCode() == same.hashCode()) + ", other name equal: " + bytes.equals(empty));
System.out.println(bytes);
System.out.println(new ClassReference(String.class));
try { bytes.invoke("x"); } catch (kotlin.jvm.KotlinReflectionNotSupportedError e) { System.out.println("invoke: " + e.getMessage()); }
var counter = new IntRef(); counter.element++; System.out.println("IntRef: " + counter);
/exit
