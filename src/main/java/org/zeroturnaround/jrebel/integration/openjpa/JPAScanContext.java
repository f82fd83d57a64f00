/*
 * Collects the class directories and JRebel source directories seen during a persistence-unit
 * scan. complete turns them into one combined watcher that reacts to entity class files, and
 * registers it for the given builder. EntityManagerReloader looks watchers up by configuration, so
 * the builder must be that configuration object.
 */
package org.zeroturnaround.jrebel.integration.openjpa;

import java.io.File;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.zeroturnaround.javarebel.RebelSource;
import org.zeroturnaround.javarebel.integration.util.ResourceUtil;
import org.zeroturnaround.javarebel.watcher.ClassFilePathFilter;
import org.zeroturnaround.javarebel.watcher.DirWatcher;
import org.zeroturnaround.javarebel.watcher.EntityClassFilter;
import org.zeroturnaround.javarebel.watcher.MultiPathFilter;
import org.zeroturnaround.javarebel.watcher.MultiWatcher;
import org.zeroturnaround.javarebel.watcher.PathFilter;
import org.zeroturnaround.javarebel.watcher.RebelSourcePathFilter;
import org.zeroturnaround.javarebel.watcher.ResourceByteFilter;
import org.zeroturnaround.javarebel.watcher.Watcher;

public class JPAScanContext {

	private static final ResourceByteFilter entityClassFilter = new EntityClassFilter();

	private final List<File> files = new ArrayList<File>();

	private final List<RebelSource> rebelSources = new ArrayList<RebelSource>();

	public void complete(Object builder) {
		List<Watcher> watchers = new ArrayList<Watcher>();

		for (File f : files) {
			watchers.add(DirWatcher.make(f, ClassFilePathFilter.INSTANCE, entityClassFilter, true));
		}

		for (RebelSource rs : rebelSources) {
			// A source directory is watched only for class files that also pass the source's own
			// path filter.
			watchers.add(DirWatcher.make(rs.getDir(), MultiPathFilter.make(new PathFilter[] { ClassFilePathFilter.INSTANCE, new RebelSourcePathFilter(rs) }), entityClassFilter, true));
		}

		// The lists are cleared only when a watcher is registered; with nothing collected, no
		// watcher is registered.
		if (watchers.size() > 0) {
			files.clear();
			rebelSources.clear();
			EntityManagerReloader.registerWatcher(builder, MultiWatcher.make(watchers));
		}
	}

	public void addScanned(File dir) {
		// Null and non-directories are ignored, so a URL that does not map to a directory adds
		// nothing.
		if (dir == null || !dir.isDirectory()) {
			return;
		}
		files.add(dir);
	}

	public void addScanned(URL url) {
		addScanned(ResourceUtil.getFileFromURL(url));
	}

	public void addScanned(RebelSource rs) {
		rebelSources.add(rs);
	}

}
