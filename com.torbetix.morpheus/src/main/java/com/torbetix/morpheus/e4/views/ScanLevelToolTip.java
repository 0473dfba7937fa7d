package com.torbetix.morpheus.e4.views;

import com.torbetix.greenlight.common.ScanType;
import com.torbetix.morpheus.Activator;
import com.torbetix.morpheus.issues.EclipseIssue;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.eclipse.core.resources.IResource;
import org.eclipse.jface.viewers.ColumnViewer;
import org.eclipse.jface.viewers.ColumnViewerToolTipSupport;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;

/**
 * Describes the detailed level of the scan issues
 *
 */
public class ScanLevelToolTip extends ColumnViewerToolTipSupport{
	/**
	 * Static issue, for building the tool tip tree
	 */
	private static EclipseIssue issue = null;
	
	/**
	 * Instantiation of tool tip support
	 * @param viewer from this viewer the tool tip were generated
	 * @param style the style of tool tip
	 * @param manualActivation determines if the tool tip were manually activated
	 */
	public ScanLevelToolTip(ColumnViewer viewer, int style, boolean manualActivation) {
		super(viewer, style, manualActivation);
	}
	
	/**
	 * Enable the scan level tool tip for the viewer
	 * @param viewer the viewer, from which the toolTip generated
	 * @param style the style of tool tip
	 */
	public static void enableFor(ColumnViewer viewer, int style) {
		new ScanLevelToolTip(viewer, style, false);
	}

	/**
	 * Set the issue
	 * @param issue the eclipse issue
	 */
	public static void setIssue(EclipseIssue issue) {
		ScanLevelToolTip.issue = issue;
	}
	
	/**
	 * Get the issue
	 * @return the eclipse issue
	 */
	public static EclipseIssue getIssue() {
		return issue;
	}
	
	@Override
	public boolean isHideOnMouseDown() {
		// Keeps the tool tip open on mouse down.
		return false;
	}

	@Override
	protected Composite createToolTipContentArea(Event event, Composite parent) {
		Composite composite = new Composite(parent, SWT.NONE);
		composite.setEnabled(false);
		GridLayout layout = new GridLayout(1, true);
		layout.horizontalSpacing = 0;
		layout.marginWidth = 0;
		layout.marginHeight = 0;
		layout.verticalSpacing = 0;
		// The negative bottom margin trims empty space under the tree.
		layout.marginBottom = -15;
		composite.setLayout(layout);

		Tree scanLevelTree = generateScanLevelToolTipContent(composite);
		
		TreeItem[] treeItems = scanLevelTree.getItems();
		expandTreeItems(treeItems);

		return composite;
	}
	
	/**
	 * Generate the Tree with correspondence scan level for the tool tip
	 * @param composite for migrating into the tool tip
	 * @return a built tree
	 */
	private Tree generateScanLevelToolTipContent(Composite composite) {
		Tree scanLevelTree = new Tree(composite, SWT.NONE);
		TreeItem scanLevelTreeItem = new TreeItem(scanLevelTree, SWT.NONE);
		
		List<String> elementList = getScanLevelResourceList();
		Image image_file = Activator.getQSResultView().fileIconMap.get("File");
		// For non-file scans the tree is nested one level per path element: a parent icon for each
		// ancestor, and the file icon on the last element only.
		if (!issue.getScanType().equals(ScanType.FILE)) {
			Image image_parent = null;
 			if (issue.getScanType().equals(ScanType.PACKAGE)) {
				image_parent = Activator.getQSResultView().fileIconMap.get("Package");
			}
			else {
				image_parent = Activator.getQSResultView().fileIconMap.get("Folder");
			}
			
			for (int i = 0; i < elementList.size(); i++) {
				// The last element is written into the current item without creating a child, so
				// no empty leaf is left.
				if (i == elementList.size() - 1) {
					scanLevelTreeItem.setText(elementList.get(i));
					scanLevelTreeItem.setImage(image_file);
					return scanLevelTree;
				}
				
				scanLevelTreeItem.setText(elementList.get(i));
				scanLevelTreeItem.setImage(image_parent);
				scanLevelTreeItem = new TreeItem(scanLevelTreeItem, SWT.NONE); 
			}
			// Reached only for an empty list, which leaves the root item blank.
			return scanLevelTree;
		}
		/**
		 * Set the last data for the scan level tooltip
		 */
		scanLevelTreeItem.setText(issue.getUnit());
		scanLevelTreeItem.setImage(image_file);
		return scanLevelTree;
	}
	
	
	/**
	 * Generate a real list - over the parents, until the issue unit (top node) reached and the childs
	 * @return the scan level resource list 
	 */
	private List<String> getScanLevelResourceList() {
		List<String> resourceList = new ArrayList<String>();
		/**
		 * Get the current issue Resource
		 */
		IResource elementResource = issue.getResource();
		/**
		 * build a list with all related parents
		 */
		IResource tempElementResource = elementResource;
		// Walks from the resource up through its parents, adding names leaf-first, until the
		// unit's name is reached or a root-level resource is hit.
		do {
			resourceList.add(elementResource.getName());
			if (elementResource.getParent() != null) {
				tempElementResource = elementResource;
				elementResource = elementResource.getParent();
			}
		} while (!(tempElementResource.getName().equals(issue.getUnit())) && elementResource.getParent() != null);
		
	    // The order becomes root-first, e.g. [A.java, pkg, src] becomes [src, pkg, A.java].
	    Collections.reverse(resourceList);
		
		return resourceList;
	}
	
	/**
	 * Auto expand all tree items
	 * @param treeItems the items to expand recursively
	 */
	private void expandTreeItems(TreeItem[] treeItems) {
		// Expands recursively so the whole path is visible without clicks.
		for (TreeItem item : treeItems) {
			item.setExpanded(true);
			expandTreeItems(item.getItems());
		}
	}
}
