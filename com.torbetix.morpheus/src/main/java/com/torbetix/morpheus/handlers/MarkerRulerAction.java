/*
 * Adds an action to the vertical ruler of a text editor that collects this plugin's markers on the
 * clicked line and can unsuppress the issues reported there. setActiveEditor stores the editor and
 * its ruler and moves the mouse, help and ruler-menu listeners onto them. Most other methods read
 * that pair without a null check, so it must be set first. A left click rebuilds the shared
 * markers list for the clicked row. run, when the action text is the unsuppress label, clears
 * suppression on that line's issues, removes their source annotations, builds the project
 * incrementally and schedules a scan of the file's compilation unit.
 */
package com.torbetix.morpheus.handlers;

import com.torbetix.greenlight.common.annotations.AnnotationInfo;
import com.torbetix.morpheus.Activator;
import com.torbetix.morpheus.WorkspaceUtils;
import com.torbetix.morpheus.annotations.Annotations;
import com.torbetix.morpheus.handlers.jobs.JavaScanJob;
import com.torbetix.morpheus.internal.SourceFile;
import com.torbetix.morpheus.issues.EclipseIssue;
import com.torbetix.morpheus.messages.Messages;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IMarker;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IncrementalProjectBuilder;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.jdt.core.ICompilationUnit;
import org.eclipse.jdt.core.IJavaElement;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.action.IMenuListener;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.text.BadLocationException;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.IRegion;
import org.eclipse.jface.text.Position;
import org.eclipse.jface.text.source.IAnnotationModel;
import org.eclipse.jface.text.source.IVerticalRulerInfo;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.swt.events.HelpEvent;
import org.eclipse.swt.events.HelpListener;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseListener;
import org.eclipse.swt.widgets.Control;
import org.eclipse.ui.IEditorActionDelegate;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.texteditor.AbstractMarkerAnnotationModel;
import org.eclipse.ui.texteditor.IDocumentProvider;
import org.eclipse.ui.texteditor.ITextEditor;
import org.eclipse.ui.texteditor.ITextEditorExtension;
import org.eclipse.ui.texteditor.IUpdate;
import org.eclipse.ui.texteditor.MarkerUtilities;

public class MarkerRulerAction implements IEditorActionDelegate, IUpdate, MouseListener, IMenuListener,
		HelpListener {
	/**
	 * Orders the markers by their message.
	 */
	private static class MessageComparator implements Comparator<IMarker> {

		@Override
		public int compare(IMarker o1, IMarker o2) {
			// A marker without a message compares as the empty string, so such markers sort before
			// any marker that has text.
			return o1.getAttribute(IMarker.MESSAGE, "").compareTo(o2.getAttribute(IMarker.MESSAGE, "")); //$NON-NLS-1$ //$NON-NLS-2$
		}

	}

	/**
	 * Set together with editor by setActiveEditor, and cleared together with it when the new part
	 * is not a text editor.
	 */
	IVerticalRulerInfo ruler;
	ITextEditor editor;

	/**
	 * Markers on the last clicked ruler row, rebuilt by obtainMarkers and replaced by update.
	 */
	List<IMarker> markers = new ArrayList<IMarker>();
	List<IMarker> annotationmarkers = new ArrayList<IMarker>();

	/**
	 * Last action given to selectionChanged, enabled by menuAboutToShow.
	 */
	IAction action;

	/**
	 * Listeners are detached from the previous editor before new ones are attached, so a switch
	 * between editors leaves no stale mouse, help or menu callbacks.
	 */
	public void setActiveEditor(IAction callerAction, IEditorPart targetEditor) {
		if (editor != null) {
			if (ruler != null) {
				Control control = ruler.getControl();
				if (control != null && !control.isDisposed()) {
					control.removeMouseListener(this);
					control.removeHelpListener(this);
				}
			}

			if (editor instanceof ITextEditorExtension) {
				((ITextEditorExtension) editor).removeRulerContextMenuListener(this);
			}
		}

		if (targetEditor instanceof ITextEditor) {
			editor = (ITextEditor) targetEditor;
			if (editor instanceof ITextEditorExtension) {
				((ITextEditorExtension) editor).addRulerContextMenuListener(this);
			}
			// The ruler comes from the editor's adapter; listeners are attached only when it has a
			// live control, so an editor without a ruler still gets the menu listener.
			ruler = editor.getAdapter(IVerticalRulerInfo.class);
			if (ruler != null) {
				Control control = ruler.getControl();
				if (control != null && !control.isDisposed()) {
					control.addMouseListener(this);
					control.addHelpListener(this);
				}
			}
		} else {
			ruler = null;
			editor = null;
		}
	}

	/**
	 * For each suppressed issue on the clicked line, clears the flag, looks up the source file and
	 * its annotation info by flaw hash and CWE id, fills in a missing name from the issue's
	 * function name, then removes the source annotation. If the source file is missing, it logs
	 * and stops, so later issues on the line are not handled; any other exception is logged after
	 * the earlier issues have been processed.
	 */
	protected void removeAnnotation() {
		IResource resource = getResource();
		if (resource == null)
			return;

		Map<String, Object> attributes = getInitialAttributes();

		// The value is one-based, because getInitialAttributes stores the ruler row plus one:
		// ruler row 4 gives 5.
		int line = (Integer) attributes.get(IMarker.LINE_NUMBER);
		if (line < 0) {
			Activator.logError(Messages.MarkerRulerAction_invalidLineDetected);
			return;
		}
		if (Activator.getProjectInfo() == null) {
			return;
		}
		// Issues are keyed by the file's simple name and that one-based line; a null list means no
		// issues, and nothing is changed.
		List<EclipseIssue> issuesList = Activator.getProjectInfo().getFileMessageCollection().getIssuesForLine(resource.getName(), line);
		if (issuesList == null)
			return;

		try {
			for (EclipseIssue issue : issuesList) {
				if (issue.isSuppressed()) {
					issue.setSuppressed(false);
					SourceFile psource = Activator.getProjectInfo().getSourceFile(resource.getName());
					if(psource==null) {
						Activator.logError(Messages.MarkerRulerAction_couldntRemoveAnnotaionInFile+resource.getName());
						return;
					}
					AnnotationInfo pannotInfo = psource.getAnnotationInfo(issue.getFlawMatch().getFlawHash(), issue.getCweId());
					if (pannotInfo.getName() == null) {
						pannotInfo.setName(issue.getFunctionName());
					}
					Annotations.removeSourceAnnotation(pannotInfo, psource);
				}

			}
		} catch (Exception e) {
			Activator.logException(e, Messages.MarkerRulerAction_errorRemovingAnnotaion);
		}

	}

	public void run(IAction action) {
		Activator.logInfo("run " + action.getText()); //$NON-NLS-1$
		// Refreshes markers for the last clicked line before the action text is checked.
		update();

		try {
			// The match ignores case; any other action text does nothing.
			if (action.getText().equalsIgnoreCase(Messages.MarkerRulerAction_unSuppressFlaw)) {
				removeAnnotation();

				IResource res = getResource();
				if (res != null) {
					IProject prj = res.getProject();
					// The build and the scan run only after removeAnnotation returns. The scan is
					// scheduled only when the resource maps to a compilation unit.
					prj.build(IncrementalProjectBuilder.INCREMENTAL_BUILD, null);
					ICompilationUnit unit = WorkspaceUtils.findCompilationUnit(res);
					if (unit != null) {
						IJavaElement elem = unit.getPrimaryElement();
						JavaScanJob scanJob = new JavaScanJob(null, elem, false);
						scanJob.schedule();
					}
				}
			}
		} catch (CoreException e) {
			Activator.logException(e, Messages.MarkerRulerAction_errorUnSuppressingFlaw);
		}

	}

	public void selectionChanged(IAction action, ISelection selection) {
		this.action = action;
	}

	/**
	 * Rebuilds the markers list from the base, severity5 and severity4 marker types on the clicked
	 * ruler line. It returns early, with the list left empty, when there is no editor, input,
	 * file or marker based annotation model.
	 */
	protected void obtainMarkers() {
		this.markers.clear();

		if (editor == null || ruler == null)
			return;

		IEditorInput input = editor.getEditorInput();
		if (input == null) {
			Activator.logError("Cannot obtain markers (null input for " + editor.getTitle() + ")\n"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			return;
		}

		IResource resource = input.getAdapter(IFile.class);
		if (resource == null) {
			Activator.logError("Cannot obtain markers (null resource for " + editor.getTitle() + ")\n"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			return;
		}

		IMarker[] allMarkers;
		IMarker[] allHighMarkers;
		IMarker[] allLowMarkers;
		try {
			allMarkers = resource.findMarkers("com.torbetix.morpheus.marker", true, IResource.DEPTH_ZERO);
			allHighMarkers = resource.findMarkers("com.torbetix.morpheus.marker.severity5", true,
					IResource.DEPTH_ZERO);
			allLowMarkers = resource.findMarkers("com.torbetix.morpheus.marker.severity4", true,
					IResource.DEPTH_ZERO);
		} catch (CoreException e) {
			Activator.logException(e, Messages.MarkerRulerAction_couldntEnumerateMarkers + resource.getName());
			return;
		}

		// The model is null if the editor's annotation model is not marker based; no marker
		// position can be read then.
		AbstractMarkerAnnotationModel model = getAnnotationModel();
		if (model == null)
			return;
		IDocument document = getDocument();
		// findMarkers was called with subtypes included, so each loop also filters by
		// isMorpheusMarker, which accepts only the listed exact type ids.
		for (IMarker allMarker : allMarkers) {
			if (includesRulerLine(model.getMarkerPosition(allMarker), document))
				if (isMorpheusMarker(allMarker))
					this.markers.add(allMarker);
		}

		for (IMarker allHighMarker : allHighMarkers) {
			if (includesRulerLine(model.getMarkerPosition(allHighMarker), document))
				if (isMorpheusMarker(allHighMarker))
					this.markers.add(allHighMarker);
		}

		for (IMarker allLowMarker : allLowMarkers) {
			if (includesRulerLine(model.getMarkerPosition(allLowMarker), document))
				if (isMorpheusMarker(allLowMarker))
					this.markers.add(allLowMarker);
		}

		MessageComparator comparator = new MessageComparator();
		// Sorting by message gives a stable display order; with one or no markers there is nothing
		// to sort.
		if (this.markers.size() > 1)
			Collections.sort(this.markers, comparator);

	}

	/**
	 * Replaces markers with base-type markers whose position starts on the clicked row. That list
	 * is not filtered by isMorpheusMarker or sorted. For a 10-line document, a click on row index
	 * 9 gives 10 <= 10 and refreshes; row index 12 gives 13 and leaves markers as they were.
	 */
	public void update() {
		Activator.logInfo(Messages.MarkerRulerAction_update);
		IDocument document = getDocument();
		if (document != null) {

			int line = ruler.getLineOfLastMouseButtonActivity() + 1;

			if (line <= document.getNumberOfLines())
				markers = getMarkers();
		}
	}

	/**
	 * Only the line of the marker's start offset is compared with the zero-based ruler row. A
	 * marker starting at an offset on row 4 matches a click on row 4, even if it spans later rows.
	 * A null position or a bad offset yields false.
	 */
	protected boolean includesRulerLine(Position position, IDocument document) {
		if (position != null) {
			try {
				int markerLine = document.getLineOfOffset(position.getOffset());
				int line = ruler.getLineOfLastMouseButtonActivity();
				if (line != markerLine) {
					return false;
				}
				return true;
			} catch (BadLocationException x) {
				Activator.logException(x, Messages.MarkerRulerAction_errorGettingMarkerLine);
			}
		}
		return false;
	}

	protected AbstractMarkerAnnotationModel getAnnotationModel() {
		IDocumentProvider provider = editor.getDocumentProvider();

		// Only an AbstractMarkerAnnotationModel can map a marker to a position; any other model
		// gives null.
		IAnnotationModel model = provider.getAnnotationModel(editor.getEditorInput());
		if (model instanceof AbstractMarkerAnnotationModel) {
			return (AbstractMarkerAnnotationModel) model;
		}
		return null;
	}

	protected IDocument getDocument() {
		IDocumentProvider provider = editor.getDocumentProvider();
		return provider.getDocument(editor.getEditorInput());
	}

	/**
	 * Re-enables the stored action each time the ruler context menu opens; before selectionChanged
	 * has run there is no action and nothing happens.
	 */
	public void menuAboutToShow(IMenuManager manager) {
		if (action != null)
			action.setEnabled(true);
	}

	public void mouseDoubleClick(MouseEvent e) {
	}

	public void mouseDown(MouseEvent e) {
		// Only button 1, the left button, rebuilds the list; update runs only when something was
		// found.
		if (e.button == 1) {
			obtainMarkers();
			if (markers.size() > 0 || annotationmarkers.size() > 0) {
				update();
			}
		}
	}

	public void mouseUp(MouseEvent e) {
	}

	public void helpRequested(HelpEvent e) {
	}

	public boolean isMorpheusMarker(IMarker marker) {
		try {
			if (!marker.getType().equals("com.torbetix.morpheus.marker")
					&& !marker.getType().equals("com.torbetix.morpheus.marker.severity0")
					&& !marker.getType().equals("com.torbetix.morpheus.marker.severity1")
					&& !marker.getType().equals("com.torbetix.morpheus.marker.severity2")
					&& !marker.getType().equals("com.torbetix.morpheus.marker.severity3")
					&& !marker.getType().equals("com.torbetix.morpheus.marker.severity4")
					&& !marker.getType().equals("com.torbetix.morpheus.marker.severity5")
					&& !marker.getType().equals("com.torbetix.morpheus.marker.bestpractice")) {
				return false;
			}
		} catch (CoreException e) {
			Activator.logException(e, Messages.MarkerRulerAction_errorObtainingMarkers);
			return false;
		}
		return true;
	}

	/**
	 * The IFile adapter is tried first, then the IResource adapter; null is returned when the
	 * input offers neither.
	 */
	private IResource getResource() {
		IEditorInput input = editor.getEditorInput();
		IResource resource = input.getAdapter(IFile.class);
		if (resource == null) {
			resource = input.getAdapter(IResource.class);
		}
		return resource;
	}

	/**
	 * Uses a fresh list and only the base marker type, with its subtypes. It returns empty when
	 * the resource is null or does not exist, when the model is not marker based, or when
	 * findMarkers throws.
	 */
	private List<IMarker> getMarkers() {
		List<IMarker> markers = new ArrayList<IMarker>();
		IResource resource = getResource();
		IDocument document = getDocument();
		AbstractMarkerAnnotationModel model = getAnnotationModel();

		if (resource != null && model != null && resource.exists()) {
			try {
				IMarker[] allMarkers = resource.findMarkers("com.torbetix.morpheus.marker", true,
						IResource.DEPTH_ZERO);
				if (allMarkers != null) {
					for (IMarker allMarker : allMarkers) {
						if (includesRulerLine(model.getMarkerPosition(allMarker), document))
							markers.add(allMarker);
					}
					return markers;
				}
			} catch (CoreException x) {
				Activator.logException(x, Messages.MarkerRulerAction_errorGettingAllMarkers);
			}
		}

		return markers;
	}

	/**
	 * Returns marker attributes (line number, char start and end) for the
	 * ruler line last clicked.
	 *
	 */
	protected Map<String, Object> getInitialAttributes() {
		// Row index 4 with a line at offset 80 and length 25 gives LINE_NUMBER 5, CHAR_START 80
		// and CHAR_END 105. If the line lookup fails, both offsets stay at -1.
		Map<String, Object> attributes = new HashMap<String, Object>(11);
		IDocumentProvider provider = editor.getDocumentProvider();

		IDocument document = provider.getDocument(editor.getEditorInput());
		int line = ruler.getLineOfLastMouseButtonActivity();
		int start = -1;
		int end = -1;
		int length = 0;
		try {
			IRegion lineInfo = document.getLineInformation(line);
			start = lineInfo.getOffset();
			length = lineInfo.getLength();
			end = start + length;
		} catch (BadLocationException x) {
			Activator.logException(x, Messages.MarkerRulerAction_errorGettingInitialAttributes);
		}

		MarkerUtilities.setLineNumber(attributes, line + 1);
		MarkerUtilities.setCharStart(attributes, start);
		MarkerUtilities.setCharEnd(attributes, end);

		return attributes;
	}

}
