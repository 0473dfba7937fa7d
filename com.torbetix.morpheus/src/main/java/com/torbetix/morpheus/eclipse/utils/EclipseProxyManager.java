/*
 * Supplies proxy entries for a URI by asking the Eclipse proxy service, found through an OSGi
 * service tracker, and wrapping each result in the shared proxy-entry interface.
 */
package com.torbetix.morpheus.eclipse.utils;

import com.torbetix.greenlight.common.utils.IProxyManager;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.net.proxy.IProxyData;
import org.eclipse.core.net.proxy.IProxyService;
import org.osgi.framework.FrameworkUtil;
import org.osgi.util.tracker.ServiceTracker;

public class EclipseProxyManager implements IProxyManager {

	private static final ServiceTracker<IProxyService, IProxyService> proxyTracker;
	static {
		// The tracker is opened once at class load with this bundle's context and stays open;
		// getService returns null while no proxy service is registered.
		proxyTracker = new ServiceTracker<IProxyService, IProxyService>(
				FrameworkUtil.getBundle(EclipseProxyManager.class).getBundleContext(),
				IProxyService.class.getName(), null);
		proxyTracker.open();
	}

	private static final EclipseProxyManager instance = new EclipseProxyManager();
	
	/**
	 * Wrapper to encapsulate proxy service proxy data.
	 */
	private class ProxyDataWrapper implements IProxyManager.IProxyEntry {

		IProxyData proxyData;
		
		ProxyDataWrapper(IProxyData proxyData) {
			this.proxyData = proxyData;
		}
		
		@Override
		public String getHost() {
			return proxyData.getHost();
		}

		@Override
		public int getPort() {
			return proxyData.getPort();
		}

		@Override
		public boolean isRequiresAuthentication() {
			return proxyData.isRequiresAuthentication();
		}

		@Override
		public String getUserId() {
			return proxyData.getUserId();
		}

		@Override
		public String getPassword() {
			return proxyData.getPassword();
		}
	}
	
	public static IProxyService getProxyService() {
		return proxyTracker.getService();
	}
	
	/**
	 * One shared instance serves all callers, but the proxy service is still fetched anew on every
	 * query.
	 */
	public static EclipseProxyManager getInstance() {
		return instance;
	}

	@Override
	public IProxyEntry[] getProxiesForURI(URI uri) {
		List<IProxyEntry> proxyEntryList = new ArrayList<>();
		IProxyService proxyService = getProxyService();
		// When there is no service or proxies are disabled, the result is an empty array, not
		// null.
		if (proxyService != null && proxyService.isProxiesEnabled()) {
			IProxyData[] proxies = proxyService.select(uri);
			for (IProxyData proxyData : proxies) {
				proxyEntryList.add(new ProxyDataWrapper(proxyData));
			}
		}
		return proxyEntryList.toArray(new IProxyEntry[proxyEntryList.size()]);
	}
}
