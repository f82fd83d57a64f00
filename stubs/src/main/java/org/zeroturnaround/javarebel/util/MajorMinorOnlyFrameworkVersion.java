// Stand-in for the reloading agent's SDK (see README.md): the plugin only names this class.
package org.zeroturnaround.javarebel.util;

public class MajorMinorOnlyFrameworkVersion {
}
