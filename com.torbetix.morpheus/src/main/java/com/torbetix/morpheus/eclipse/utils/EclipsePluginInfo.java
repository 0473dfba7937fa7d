/*
 * Reports this plug-in's name and version and the host IDE's name and version from OSGi bundle
 * metadata. Name and version are cached in static fields. The version is computed once and then
 * reused. The name is re-read from the bundle headers on each call, and the cached value is
 * returned only when the bundle or its headers are unavailable.
 */
package com.torbetix.morpheus.eclipse.utils;

import com.torbetix.greenlight.common.errorhandler.ErrorHandler;
import com.torbetix.greenlight.common.plugininfo.AbstractPluginInfo;
import com.torbetix.morpheus.Activator;
import com.torbetix.morpheus.messages.Messages;

import java.util.Dictionary;
import java.util.Enumeration;

import org.eclipse.core.runtime.Platform;
import org.osgi.framework.Bundle;
import org.osgi.framework.FrameworkUtil;
import org.osgi.framework.Version;

public class EclipsePluginInfo extends AbstractPluginInfo {

	public static final String PLUGIN_ID = "com.torbetix.morpheus";

	private static String pluginName = null;
	private static String pluginVersion = null;
	
	@Override
	public String getPluginName() {
		Bundle bundle = FrameworkUtil.getBundle(EclipsePluginInfo.class);
		if (bundle == null) return pluginName;
		Dictionary<String, String> hdrs = bundle.getHeaders();
		if (hdrs == null) return pluginName;
		pluginName = hdrs.get("Bundle-Name"); //$NON-NLS-1$
		return pluginName;
	}

	@Override
	public String getPluginVersion() {
		// Stays null when the bundle or its version is missing, so the lookup is repeated on the
		// next call.
		if(pluginVersion == null) {
			try {
				Bundle bundle = Platform.getBundle(PLUGIN_ID );
				if (bundle != null) {
					Version v = bundle.getVersion();
					if (v != null) {
						// For example, version 1.2.3 with qualifier "abc" yields "1.2.3 (abc)".
						pluginVersion = String.format("%s.%s.%s (%s)", v.getMajor(), v.getMinor(), v.getMicro(), v.getQualifier()); //$NON-NLS-1$
					}
				}
			} catch (Throwable e) { 
				Activator.logInfo(Messages.EclipsePluginInfo_gotException + e.getMessage());
				e.printStackTrace();
				ErrorHandler.logToStatusLine(
								Messages.EclipsePluginInfo_default, 
								Messages.EclipsePluginInfo_exception + e.getMessage(), true);
			}
		}
		return pluginVersion;
	}

	@Override
	public String getIDEName() {
		return Messages.EclipsePluginInfo_ideName;
	}

	@Override
	public String getIDEVersion() {
		String versionStr = null;
		// Returns null when the Eclipse platform bundle is not installed.
		if (Platform.getBundle("org.eclipse.platform") != null) { //$NON-NLS-1$
			Version v = Platform.getBundle("org.eclipse.platform").getVersion(); //$NON-NLS-1$
			if (v != null) {
				versionStr = String.format("%s.%s.%s (%s)", v.getMajor(), v.getMinor(), v.getMicro(), v.getQualifier()); //$NON-NLS-1$
			}
		}
		return  versionStr;
	}
	
	@Override
	public String toString() {
		Bundle bundle = FrameworkUtil.getBundle(EclipsePluginInfo.class);
		StringBuilder sb = new StringBuilder(); 
		// With no bundle or no headers, the result is an empty string rather than the "Plugin
		// Info:" heading.
		if (bundle == null) return sb.toString();
		Dictionary<String, String> hdrs = bundle.getHeaders();
		if (hdrs == null) return sb.toString();

		Enumeration<String> keys = hdrs.keys();
		sb.append("Plugin Info:\n"); //$NON-NLS-1$
		while (keys.hasMoreElements()) {
			String key = keys.nextElement();
			sb.append(" Key: " + key + ", Value: " + hdrs.get(key) + "\n"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
		}
		return sb.toString();
	}
}
