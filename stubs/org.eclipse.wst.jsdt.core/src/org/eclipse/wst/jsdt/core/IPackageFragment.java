/*
 * Stand-in for the JavaScript development tools bundle org.eclipse.wst.jsdt.core, which Debian does not
 * package: only the types and members the Greenlight plug-in calls.
 */
package org.eclipse.wst.jsdt.core;

public interface IPackageFragment extends IJavaScriptElement {
}
