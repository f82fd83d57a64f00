// Stand-in for the reloading agent's SDK (see README.md): accepts class bytes annotated with a
// javax or jakarta @Entity.
package org.zeroturnaround.javarebel.watcher;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

import javassist.bytecode.AnnotationsAttribute;
import javassist.bytecode.ClassFile;

public class EntityClassFilter implements ResourceByteFilter {

  public boolean accept(byte[] bytes) {
    try {
      ClassFile cf = new ClassFile(new DataInputStream(new ByteArrayInputStream(bytes)));
      AnnotationsAttribute visible = (AnnotationsAttribute) cf.getAttribute(AnnotationsAttribute.visibleTag);
      return visible != null && (visible.getAnnotation("javax.persistence.Entity") != null || visible.getAnnotation("jakarta.persistence.Entity") != null);
    } catch (IOException e) {
      return false;
    }
  }
}
