// Stand-in for the reloading agent's SDK (see README.md): this stand-in caches nothing, so it works
// as JavassistClassBytecodeProcessor does.
package org.zeroturnaround.javarebel.integration.support;

public abstract class CacheAwareJavassistClassBytecodeProcessor extends JavassistClassBytecodeProcessor {
}
