/*
 * Caches images found in plug-in bundles under a "bundle/path" key, creating each on first request
 * and returning the same Image afterwards.
 */
package org.eclipse.wb.swt;

import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import org.eclipse.core.runtime.FileLocator;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Platform;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.swt.graphics.Image;

/**
 * Keeps the images loaded from plug-in bundles, one per bundle and path.
 */
public class ResourceManager extends SWTResourceManager {

	private static final Map<String, Image> pluginImages = new HashMap<>();

	public static Image getPluginImage(String symbolicName, String path) {
		// When the file is not found the function returns null, which computeIfAbsent does not
		// store, so a later call looks it up again.
		return pluginImages.computeIfAbsent(symbolicName + '/' + path, key -> {
			URL url = FileLocator.find(Platform.getBundle(symbolicName), new Path(path), null);
			return url == null ? null : ImageDescriptor.createFromURL(url).createImage();
		});
	}
}
