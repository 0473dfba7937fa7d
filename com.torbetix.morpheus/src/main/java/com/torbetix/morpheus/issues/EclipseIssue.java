package com.torbetix.morpheus.issues;

import com.torbetix.greenlight.common.issues.BaseIssue;
import com.torbetix.greenlight.common.models.FileInfo;
import com.torbetix.morpheus.Activator;
import com.torbetix.morpheus.messages.Messages;

import org.eclipse.core.resources.IMarker;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.jdt.core.JavaModelException;

/**
 * Wrapper for an issue detected by Torbetix.  Contains additional information utilised
 * by the Eclipse plugin, such as the {@link IResource} representing the Eclipse file.
 *
 * @see  BaseIssue
 */
public class EclipseIssue extends BaseIssue {
	private static final long serialVersionUID = 3137585728587006014L;

	/** IResource representing the file, if applicable. */
	private IResource resource;

	private IResource scannedElement;

	/** Standard constructor */
	public EclipseIssue() {
		super();
	}


	/** Constructor with initialization from a BaseIssue object. */
	public EclipseIssue(BaseIssue base) {
		super();

		// Every BaseIssue field is copied one by one; a field added to BaseIssue but not listed
		// here stays at its default on the wrapper.
		this.setScanType(base.getScanType());
		this.setUnit(base.getUnit());
		this.setFileId(base.getFileId());
		this.setFile(base.getFile());
		this.setLine(base.getLine());
		this.setEndLine(base.getEndLine());
		this.setRelativeLocation(base.getRelativeLocation());
		this.setFunctionLine(base.getFunctionLine());
		this.setFunctionName(base.getFunctionName());
		this.setQualifiedFunctionName(base.getQualifiedFunctionName());
		this.setFunctionPrototype(base.getFunctionPrototype());
		this.setScope(base.getScope());
		this.setGreenlight(base.isGreenlight());
		this.setSuppressed(base.isSuppressed());
		this.setComment(base.getComment());
		this.setCweId(base.getCweId());
		this.setFix(base.getFix());
		this.setIssueTitle(base.getIssueTitle());
		this.setIssueTypeId(base.getIssueTypeId());
		this.setIssueType(base.getIssueType());
		this.setSeverity(base.getSeverity());
		this.setMessage(base.getMessage());
		this.setReferences(base.getReferences());
		this.setVcId(base.getVcId());
		this.setFlawMatch(base.getFlawMatch());
		this.setStackDumps(base.getStackDumps());

		// Eclipse-specific links start unset even if the constructor is later changed; callers
		// attach them with setResource and setScannedElement.
		this.resource = null;
		this.scannedElement = null;
	}


	/**
	 * Gets the resource value for this EclipseIssue.
	 * @return The resource for this EclipseIssue, which may be null if not applicable
	 */
	public IResource getResource() {
		return resource;
	}


	/**
	 * Sets the resource for this EclipseIssue.
	 * @param resource The resource to set
	 */
	public void setResource(IResource resource) {
		this.resource = resource;
	}

	public IResource getScannedElement() {
		return this.scannedElement;
	}

	public void setScannedElement(IResource scannedElement) {
		this.scannedElement = scannedElement;
	}

	/**
	 * Finds an {@link IMarker} for this issue
	 * @return the matching {@link IMarker} or null if no match
	 */
	public IMarker getMarkerForIssue() {
		try {
			IMarker[] problems = null;

			IResource res = getResource();
			if (res == null) {
				return null;
			}

			IProject project = res.getProject();
			if (project == null || !project.exists() || !project.isOpen()) {
				return null;
			}

			// Searches the whole project tree, including subtypes of the plugin marker type, so a
			// single issue may scan many markers.
			problems = project.findMarkers("com.torbetix.morpheus.marker", true, IResource.DEPTH_INFINITE);

			// A marker matches only if the CWE id and all four flaw hashes are equal and the
			// marker's file name is the file name of this issue's path.
			for (IMarker marker : problems) {

				// Check if incoming marker contains the same CWE and hashes as the current issue
				int cweid = marker.getAttribute("com.torbetix.morpheus.markers.attr.cweid", -1);
				String flawhashStr = marker.getAttribute("com.torbetix.morpheus.markers.attr.flawhash", "");
				// A single marker with an empty hash ends the whole search with null instead of
				// skipping that marker and checking the rest.
				if (flawhashStr.isEmpty()) {
					Activator.logError(Messages.EclipseIssue_internalProblemFlawHashEmpty);
					return null;
				}
				// A non-numeric hash throws NumberFormatException, which the general catch below
				// logs before null is returned.
				long flawHash = Long.parseLong(flawhashStr);

				String causehashStr = marker.getAttribute("com.torbetix.morpheus.markers.attr.causehash", "");
				if (causehashStr.isEmpty()) {
					Activator.logError(Messages.EclipseIssue_internalProblemCauseHashEmpty);
					return null;
				}
				long causeHash = Long.parseLong(causehashStr);

				String procedurehashStr = marker.getAttribute("com.torbetix.morpheus.markers.attr.procedurehash", "");
				if (procedurehashStr.isEmpty()) {
					Activator.logError(Messages.EclipseIssue_internalProblemProcedureHashEmpty);
					return null;
				}
				long procedureHash = Long.parseLong(procedurehashStr);

				String prototypehashStr = marker.getAttribute("com.torbetix.morpheus.markers.attr.prototypehash", "");
				if (prototypehashStr.isEmpty()) {
					Activator.logError(Messages.EclipseIssue_internalProblemPrototypeHashEmpty);
					return null;
				}
				long prototypeHash = Long.parseLong(prototypehashStr);
				if (getFlawMatch().getFlawHash() == flawHash &&
						getCweId() == cweid &&
						getFlawMatch().getCauseHash() == causeHash &&
						getFlawMatch().getProcedureHash() == procedureHash &&
						getFlawMatch().getPrototypeHash() == prototypeHash) {
					// The marker's file name must equal the name part of this issue's file path.
					if (FileInfo.getFilenameWithoutPath(getFile()).equals(marker.getResource().getName())) {
						return marker;
					}
				}
			}
		} catch (JavaModelException e) {
			Activator.logException(e, Messages.EclipseIssue_errorGettingMarkerForIssueInFile + getFile());
		} catch (CoreException ce) {
			Activator.logException(ce, Messages.EclipseIssue_errorGettingMarkerForIssueInFile + getFile());
		} catch (Exception ge) {
			Activator.logException(ge, Messages.EclipseIssue_errorGettingMarkerForIssueInFile + getFile());
		}

		return null;
	}
}
