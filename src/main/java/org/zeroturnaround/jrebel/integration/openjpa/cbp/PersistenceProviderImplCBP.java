/*
 * Wraps OpenJPA's provider entry points so the factories they return pass through a JPA wrapper
 * chosen by whether the API is javax or jakarta. In `createContainerEntityManagerFactory`, the
 * configuration returned by any `newConfigurationImpl` call is captured in an added local. Every
 * `addTransformer` argument is passed through ClassTransformerUtil.wrap. On return, the factory,
 * the arguments and the captured configuration go to `wrapContainer`. The two-argument
 * `createEntityManagerFactory` result goes to `wrapNative` instead.
 */
package org.zeroturnaround.jrebel.integration.openjpa.cbp;

import java.util.Map;

import org.apache.openjpa.conf.OpenJPAConfiguration;
import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.jrebel.integration.openjpa.ClassTransformerUtil;

public class PersistenceProviderImplCBP extends CacheAwareJavassistClassBytecodeProcessor {

    public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
        cp.importPackage("org.apache.openjpa.persistence");
        cp.importPackage("org.zeroturnaround.javarebel");
        cp.importPackage("org.zeroturnaround.javarebel.integration.util");
        cp.importPackage("org.zeroturnaround.jrebel.integration.openjpa");

        CtMethod m = ctClass.getDeclaredMethod("createContainerEntityManagerFactory");

        m.addLocalVariable("__configuration", cp.get(OpenJPAConfiguration.class.getName()));
        // Gives the added local a value on every path, so the epilogue passes null when
        // `newConfigurationImpl` is never called.
        m.insertBefore("__configuration = null;");

        // Lets unqualified names in the snippets below, such as ClassTransformer, resolve against
        // the first parameter's package.
        cp.importPackage(m.getParameterTypes()[0].getPackageName());

        // Example: a first parameter in a `jakarta.persistence.spi` type gives JPAJakartaWrapper,
        // and a `javax.persistence.spi` one gives JPAJavaxWrapper.
        String wrapperClass = m.getParameterTypes()[0].getName().startsWith("jakarta")
            ? "JPAJakartaWrapper"
            : "JPAJavaxWrapper";

        // `$0` is the provider, `$_` the returned factory, and `$1`/`$2` the original arguments.
        m.insertAfter("$_ = (OpenJPAEntityManagerFactory) " + wrapperClass + ".wrapContainer($0, $_, $1, $2, __configuration);");

        m.instrument(new ExprEditor() {
            public void edit(MethodCall m) throws CannotCompileException {
                if ("addTransformer".equals(m.getMethodName())) {
                    // When wrap returns null, the `addTransformer` call is skipped entirely.
                    m.replace(
                            "{" +
                                    "  ClassTransformer ct = (ClassTransformer)" + ClassTransformerUtil.class.getName() + ".wrap($0, $1);" +
                                    "  if (ct != null) {" +
                                    "    $proceed(ct);" +
                                    "  }" +
                            "}"
                    );
                } else if ("newConfigurationImpl".equals(m.getMethodName())) {
                    // The original call runs with its own arguments, and its result is both
                    // returned and stored for the epilogue.
                    m.replace(
                            "{" +
                                    "  $_ = $proceed($$);" +
                                    "  __configuration = $_;" +
                            "}"
                    );
                }
            }
        });

        // Only the (String, Map) overload is patched, and `$1`/`$2` are its unit name and
        // properties.
        ctClass.getDeclaredMethod("createEntityManagerFactory",
                cp.get(new String[]{String.class.getName(), Map.class.getName()})
        ).insertAfter("$_ = (OpenJPAEntityManagerFactory) " + wrapperClass + ".wrapNative($0, $_, $1, $2);");
    }

}
