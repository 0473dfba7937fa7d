/*
 * Builds an Eclipse e4 view that lists scan issues in three tabbed tables (findings, ignored, best
 * practices) under a header with per-severity counts, and keeps workspace markers and file
 * decorators in line with those lists. Issues live in four static lists shared by every instance:
 * findings, hidden (not matched by the filter), ignored (suppressed) and best practices. A scan
 * result enters through updateViewer, which calls refresh; refresh drains pending issues for the
 * scanned unit, drops that scope's old entries and sorts each issue into a list, and
 * refreshTablesAndLabels then syncs markers, rebuilds the summary and tab titles and reapplies
 * decorators. createPartControl must run before any other method that touches widgets; it also
 * starts a background thread that refreshes the tables on the UI thread once a second until
 * dispose stops it.
 */
package com.torbetix.morpheus.e4.views;

import com.torbetix.greenlight.common.ScanType;
import com.torbetix.greenlight.common.issues.BaseIssueFilter;
import com.torbetix.greenlight.common.issues.FileIssueCollection;
import com.torbetix.greenlight.common.logging.GreenlightLogger;
import com.torbetix.greenlight.common.models.CWE;
import com.torbetix.greenlight.common.models.CompletedScan;
import com.torbetix.greenlight.common.models.FileInfo;
import com.torbetix.morpheus.Activator;
import com.torbetix.morpheus.WorkspaceUtils;
import com.torbetix.morpheus.annotations.Annotations;
import com.torbetix.morpheus.decorators.DecoratorManager;
import com.torbetix.morpheus.decorators.FileDecorator;
import com.torbetix.morpheus.dialogs.IgnoreIssueDialog;
import com.torbetix.morpheus.e4.UtilsE4;
import com.torbetix.morpheus.eclipse.utils.EclipseSerializationBase;
import com.torbetix.morpheus.handlers.AbstractQuickScanHandler;
import com.torbetix.morpheus.handlers.QuickScanHandler;
import com.torbetix.morpheus.handlers.RescanHandler;
import com.torbetix.morpheus.handlers.jobs.ParseJob;
import com.torbetix.morpheus.internal.ProjectInfo;
import com.torbetix.morpheus.issues.EclipseIssue;
import com.torbetix.morpheus.issues.EclipseIssueComparator;
import com.torbetix.morpheus.markers.TorbetixSeverityField;
import com.torbetix.morpheus.messages.Messages;
import com.torbetix.morpheus.views.IssueDetailsViewPart;
import com.torbetix.morpheus.widgets.ActionColumnButtonLabelProvider;
import com.torbetix.morpheus.widgets.Capsule;
import com.torbetix.morpheus.widgets.CapsuleLabelProvider;
import com.torbetix.morpheus.widgets.SeverityColorer;
import com.torbetix.morpheus.widgets.TableViewerColumnSorter;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;

import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IMarker;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IncrementalProjectBuilder;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.ListenerList;
import org.eclipse.core.runtime.Status;
import org.eclipse.e4.core.contexts.IEclipseContext;
import org.eclipse.e4.ui.di.Focus;
import org.eclipse.e4.ui.model.application.ui.basic.MPart;
import org.eclipse.e4.ui.model.application.ui.menu.MDirectToolItem;
import org.eclipse.e4.ui.model.application.ui.menu.MMenuFactory;
import org.eclipse.e4.ui.model.application.ui.menu.MToolBar;
import org.eclipse.e4.ui.model.application.ui.menu.MToolBarElement;
import org.eclipse.e4.ui.workbench.modeling.EPartService;
import org.eclipse.jdt.core.ICompilationUnit;
import org.eclipse.jdt.core.IJavaElement;
import org.eclipse.jdt.core.IPackageFragment;
import org.eclipse.jdt.core.JavaCore;
import org.eclipse.jdt.core.JavaModelException;
import org.eclipse.jdt.ui.ISharedImages;
import org.eclipse.jdt.ui.JavaUI;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.jface.layout.GridLayoutFactory;
import org.eclipse.jface.layout.TableColumnLayout;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.text.BadLocationException;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.CellLabelProvider;
import org.eclipse.jface.viewers.ColumnPixelData;
import org.eclipse.jface.viewers.ColumnWeightData;
import org.eclipse.jface.viewers.DoubleClickEvent;
import org.eclipse.jface.viewers.IDoubleClickListener;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.ISelectionProvider;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.TableViewerColumn;
import org.eclipse.jface.viewers.ViewerCell;
import org.eclipse.jface.window.ToolTip;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.SWTException;
import org.eclipse.swt.custom.CTabFolder;
import org.eclipse.swt.custom.CTabItem;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseMoveListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Cursor;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.RowLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.actions.SelectionProviderAction;
import org.eclipse.ui.ide.IDE;
import org.eclipse.ui.ide.ResourceUtil;
import org.eclipse.ui.progress.UIJob;
import org.eclipse.ui.texteditor.ITextEditor;
import org.osgi.service.log.LogService;

public class QSResultsViewPart {

	/**
	 * Texts for the scan-level column that also serve as keys into fileIconMap;
	 * decorateScanLevelCell picks one of them for each ScanType.
	 */
	public static final String TEXT_FOLDER =  "Folder";
	public static final String TEXT_PACKAGE =  "Package";
	public static final String TEXT_FILE =  "File";


	/**
	 * Icons for the scan-level column, keyed by the three TEXT_ constants and filled once in the
	 * constructor from the JDT and workbench shared images.
	 */
	public Map<String,Image> fileIconMap;

	/**
	 * Horizontal gap in pixels between the last-scan label and the trial composite in the
	 * two-column status area.
	 */
	private static final int STATUS_SPACING = 20;

	/** The id of this plugin. */
	private static final String PLUGIN_ID = "com.torbetix.morpheus";
	public static final String QS_RESULTS_VIEW_ID = "com.torbetix.morpheus.e4.views.QSResultsViewPart";
	/*
	 * Id of the old QS view, which is hidden when this view is created.
	 */
	private static final String OLD_VIEW_ID = "com.torbetix.morpheus.views.QSResultsViewPart";

	/**
	 * Single background thread; createPartControl gives it a task that posts a table refresh to
	 * the UI thread every second, and dispose shuts it down.
	 */
	private ScheduledExecutorService refreshExecutor = Executors.newSingleThreadScheduledExecutor();
	/**
	 * The last scanned unit's name and resource, stored by updateViewer and read by refresh to
	 * choose which pending issues to drain and which old entries to clear.
	 */
	private String unitName = null; // file name before update
	private IResource unit = null;  // compilation unit before update

	private LogService logger;
	/**
	 * Decides whether a non-suppressed issue becomes a finding or is hidden; the severity and CWE
	 * actions pass values to it, and setFilter replaces it.
	 */
	private BaseIssueFilter filter = new BaseIssueFilter() ;

	/**
	 * Taken from Activator the first time refresh finds it null and kept from then on, so a later
	 * change of current project does not affect it.
	 */
	private IProject project;

	/**
	 * Follows whichever table the selected tab shows and feeds its selection to the context-menu
	 * actions, so one set of actions serves both the findings and ignored tables.
	 */
	private FlawSelectionProvider<TableViewer> selectionProvider = new FlawSelectionProvider<>();
	private SelectionProviderAction openFlawAction;
	private SelectionProviderAction openFlawDetailAction;
	private SelectionProviderAction filterSeverityAction;
	private SelectionProviderAction filterCweAction;
	private SeverityColorer severityColors;
	/**
	 * System hand cursor, set while the pointer is over a link-style cell; being a system cursor,
	 * it is not disposed by this view.
	 */
	private Cursor linkCursor;
	private CTabFolder flawsFolder;
	private CTabItem filteredTab;
	private CTabItem ignoredTab;
	private CTabItem bestPracticesTab;
	private TableViewer filteredTableViewer;
	private TableViewer ignoredTableViewer;
	private TableViewer bestPracticesTableViewer;
	private Composite container;
	private Composite flawsSummary;
	/**
	 * Shown in place of flawsSummary when there are no findings; refreshTablesAndLabels swaps the
	 * visibility and exclude flags of the two.
	 */
	private Label noFlawLabel;
	private Label bestPracticesLabel;
	private Composite status;
	private Label lastScanStatus;
	/**
	 * Static like the issue lists, so each view that builds its header replaces this reference and
	 * trialStatus.
	 */
	private static Composite trialComp = null;
	private static Label trialStatus;
	/**
	 * System link color, used for the text of the details and show cells so they read as
	 * clickable.
	 */
	protected Color linkForeground;

	//lists of all issues, split into partial where necessary
	private static ArrayList<EclipseIssue> filteredIssues = new ArrayList<>();
	/**
	 * Non-suppressed issues that the filter does not match; applyFilter can move them back into
	 * the findings when the filter changes, and removeMarkersWithNoCorrespondingIssue keeps their
	 * markers.
	 */
	private static ArrayList<EclipseIssue> hiddenIssues = new ArrayList<>();
	/**
	 * Suppressed issues, shown in the ignored tab; ignoreFlaw writes this list to local storage
	 * when annotations are off.
	 */
	private static ArrayList<EclipseIssue> ignoredIssues = new ArrayList<>();
	/**
	 * Issues whose isGreenlight is true; refresh puts them here before any filter or suppression
	 * check, and applyFilter never touches this list.
	 */
	private static ArrayList<EclipseIssue> bestPractices = new ArrayList<>();
	private IEclipseContext context;
	private Shell shell;
	private Menu actionMenu;
	/**
	 * Issue whose action button was clicked last; the rescan and ignore menu items act on it.
	 */
	private EclipseIssue actionIssue;
	/**
	 * Shared by the column sorters and isFlawAvailable, so two issues it compares as equal count
	 * as the same issue when deduplicating.
	 */
	private EclipseIssueComparator eclipseIssueComparator;

	/**
	 * Loads the scan-level icons through PlatformUI.getWorkbench, so a view can only be built
	 * while the workbench is running.
	 */
	public QSResultsViewPart() {
		fileIconMap = new HashMap<String,Image>();
		fileIconMap.put(TEXT_PACKAGE, JavaUI.getSharedImages().getImage(ISharedImages.IMG_OBJS_PACKAGE));
		fileIconMap.put(TEXT_FOLDER,  PlatformUI.getWorkbench().getSharedImages().getImage(org.eclipse.ui.ISharedImages.IMG_OBJ_FOLDER));
		fileIconMap.put(TEXT_FILE,  PlatformUI.getWorkbench().getSharedImages().getImage(org.eclipse.ui.ISharedImages.IMG_OBJ_FILE));
		eclipseIssueComparator = new EclipseIssueComparator();
	}

	/**
	 * Convenience method for debugging.
	 *
	 * @param marker
	 *            the marker to print
	 */

	public void printMarker(IMarker marker) {
		// Builds a multi-line text from the marker's attributes, with empty text or -1 standing in
		// for any attribute the marker lacks, and logs it at info level.
		IResource resource=marker.getResource();

		StringBuilder stringBuilder = new StringBuilder();
		stringBuilder.append(marker.getAttribute("com.torbetix.morpheus.markers.attr.issuetype", ""));
		stringBuilder.append("\nCWE: ");
		stringBuilder.append(marker.getAttribute("com.torbetix.morpheus.markers.attr.cweid", -1));
		stringBuilder.append("\nName: ");
		stringBuilder.append(resource.getName());
		stringBuilder.append("\nPath: ");
		stringBuilder.append(resource.getFullPath().removeLastSegments(1).toString());
		stringBuilder.append(" " + marker.getAttribute(IMarker.LOCATION, ""));
		int severity = marker.getAttribute("com.torbetix.morpheus.markers.attr.severity", -1);
		// ParseJob turns the stored severity number into its name; -1 is passed on unchanged when
		// the marker has no severity attribute.
		String sevStr = ParseJob.markerForSeverity(severity, false);
		stringBuilder.append("\nSeverity: ");
		stringBuilder.append(sevStr);
		stringBuilder.append("\n");
		stringBuilder.append(marker.getAttribute("com.torbetix.morpheus.markers.attr.description", ""));
		stringBuilder.append("\n");
		stringBuilder.append(marker.getAttribute("com.torbetix.morpheus.markers.attr.fix", ""));
		Activator.logInfo(stringBuilder.toString());
	}

	/**
	 * Turns an elapsed time into a coarse 'ago' text for the last-scanned column: whole days or
	 * hours, otherwise minutes or seconds rounded down to 1, 5 or 20. A negative input gives a
	 * single space.
	 */
	public String getDurationBreakdown(long millis) {
		if(millis < 0) {
			return " ";
		}

		long days = TimeUnit.MILLISECONDS.toDays(millis);
		millis -= TimeUnit.HOURS.toMillis(days);
		long hours = TimeUnit.MILLISECONDS.toHours(millis);
		millis -= TimeUnit.HOURS.toMillis(hours);
		long minutes = TimeUnit.MILLISECONDS.toMinutes(millis);
		millis -= TimeUnit.MINUTES.toMillis(minutes);
		long seconds = TimeUnit.MILLISECONDS.toSeconds(millis);
		millis -= TimeUnit.SECONDS.toMillis(seconds);

		StringBuilder sb = new StringBuilder(64);
		if (days > 0) {
			sb.append(days);
			if(days == 1) {
				sb.append(Messages.QSResultsViewPart_day);
			} else {
				sb.append(Messages.QSResultsViewPart_days);
			}

			return sb.append(Messages.QSResultsViewPart_ago).toString();
		} else if (hours > 0 && hours <= 23) {
			sb.append(hours);
			if(hours == 1) {
				sb.append(Messages.QSResultsViewPart_hour);
			} else {
				sb.append(Messages.QSResultsViewPart_hours);
			}
			return sb.append(Messages.QSResultsViewPart_ago).toString();
		} else if (minutes > 0 && minutes <= 59) {
			// Minutes are bucketed rather than shown exactly: 420000 ms gives days 0, hours 0 and
			// minutes 7, which falls in 5 to 19 and yields 5 followed by the minutes text and the
			// ago text.
			if (minutes > 0  && minutes <= 4) {
				sb.append(1);
				sb.append(Messages.QSResultsViewPart_minute);
			} else if (minutes > 4 && minutes <= 19) {
				sb.append(5);
				sb.append(Messages.QSResultsViewPart_minutes);
			} else if (minutes > 19 && minutes < 60) {
				sb.append(20);
				sb.append(Messages.QSResultsViewPart_minutes);
			}
			return sb.append(Messages.QSResultsViewPart_ago).toString();
		} else  if (seconds > 0 && seconds <= 59) {
			// Seconds use the same buckets: 30000 ms gives 30 seconds, which falls in 20 to 59 and
			// yields 20 followed by the seconds text and the ago text.
			if (seconds > 0 && seconds <= 4) {
				sb.append(1);
				sb.append(Messages.QSResultsViewPart_second);
			} else if (seconds > 4 && seconds <= 19) {
				sb.append(5);
				sb.append(Messages.QSResultsViewPart_seconds);
			} else if (seconds > 19 && seconds <= 59) {
				sb.append(20);
				sb.append(Messages.QSResultsViewPart_seconds);
			}
			return sb.append(Messages.QSResultsViewPart_ago).toString();
		} else {
			return Messages.QSResultsViewPart_justNow;
		}
	}

	/**
	 * Exact scan length in the largest nonzero unit, without the ago text, for the last-scan
	 * status line. 90000 ms gives minutes 1 and the 30000 left over are dropped, so the text is 1
	 * plus the minutes text; zero or negative gives a single space, and a positive value under one
	 * second gives an empty string.
	 */
	public String getScanDurationBreakdown(long millis) {
		if(millis <= 0) {
			return " ";
		}

		long days = TimeUnit.MILLISECONDS.toDays(millis);
		millis -= TimeUnit.HOURS.toMillis(days);
		long hours = TimeUnit.MILLISECONDS.toHours(millis);
		millis -= TimeUnit.HOURS.toMillis(hours);
		long minutes = TimeUnit.MILLISECONDS.toMinutes(millis);
		millis -= TimeUnit.MINUTES.toMillis(minutes);
		long seconds = TimeUnit.MILLISECONDS.toSeconds(millis);
		millis -= TimeUnit.SECONDS.toMillis(seconds);

		StringBuilder sb = new StringBuilder(64);
		if (days > 0) {
			sb.append(days);
			sb.append(Messages.QSResultsViewPart_days);
		} else if (hours > 0 && hours <= 23) {
			sb.append(hours);
			sb.append(Messages.QSResultsViewPart_hours);
		} else if (minutes > 0 && minutes <= 59) {
			sb.append(minutes);
			sb.append(Messages.QSResultsViewPart_minutes);
		} else if (seconds > 0 && seconds <= 59) {
			sb.append(seconds);
			sb.append(Messages.QSResultsViewPart_seconds);
		}
		return sb.toString();
	}

	/**
	 * Updates viewer values
	 */
	public void updateViewer(IResource unit, String unitName, long duration, boolean clearflag, boolean clearFileResult) {
		// Formatted first for the status message; the trim calls there turn the single space for a
		// non-positive duration into nothing.
		String time = getScanDurationBreakdown(duration);

		// Stored for refresh, which uses both to pick a drain and cleanup path; new String throws
		// NullPointerException on a null name before unit is stored.
		this.unitName = new String(unitName);
		this.unit = unit;
		// Skips all widget work once the tabs or the status label are disposed, for example when
		// the view has been closed and a scan still reports.
		if(!(isDisposed() || lastScanStatus.isDisposed())) {
			try {
				refreshLastScanStatus(String.format("%s took %s to scan.", unitName.trim(), time.trim())); //$NON-NLS-1$
				// Disposes the old severity capsules at once; refreshTablesAndLabels builds new
				// ones at the end of refresh.
				if (clearflag)
				{
					for(Control c : flawsSummary.getChildren())
					{
						c.dispose();
					}
				}
				// Sorts the findings table on its first column, descending, before refreshing it,
				// the same order createFlawsTable sets up.
				Table filteredTable = filteredTableViewer.getTable();
				filteredTable.setSortColumn(filteredTable.getColumn(0));
				filteredTable.setSortDirection(SWT.DOWN);
				filteredTable.redraw();
				filteredTableViewer.refresh();
			} catch (SWTException e) {
			}

			// Sits outside the try, so it still runs when widget access above throws an
			// SWTException, which is swallowed.
			refresh(clearflag, clearFileResult);
		}
	}

	/**
	 * Opens the marker's file and moves to the marker; a null marker does nothing. When no editor
	 * is active the file is opened first, so that the active-editor lookup below has an editor to
	 * return.
	 */
	public static void openMarkerInEditor(final IMarker marker) {


		if (marker == null) {
			return;
		}
		final IResource resource = marker.getResource();
		final IFile file = ResourceUtil.getFile(resource);


		try {
			if(Activator.getActiveEditor() == null){
				IDE.openEditor(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage(), file);
			}
			// Takes the page of whatever editor is active, which may show another file;
			// IDE.openEditor with the marker then opens the marker's own file on that page and
			// jumps to it.
			IWorkbenchPage page = Activator.getActiveEditor().getSite().getPage();
			final IEditorPart editor = page.getActiveEditor();
			if (editor != null) {
				IDE.gotoMarker(editor, marker);
				IDE.openEditor(page, marker, true);
			}
		} catch (PartInitException e) {
			// Opening failures are logged with a message rather than thrown to the caller.
			Activator.logException(e, Messages.QSResultsViewPart_problemShowingMarkerInEditor);
		}

	}

	/**
	 * Create contents of the view part.
	 *
	 * @param parent the parent
	 * @param context
	 */
	@PostConstruct
	public void createPartControl(Composite parent, IEclipseContext context) {
		removeOldViewParts(context);

		// Kept for createToolbarItemsDynamically, openFlawDetail and the rescan menu item, which
		// all look things up in this context.
		this.context = context;

		shell = parent.getShell();
		final Display display = parent.getDisplay();

		// One colorer per view, shared by the severity column, the summary capsules and
		// getSeverityColors.
		severityColors = new SeverityColorer(display);

		linkForeground = display.getSystemColor(SWT.COLOR_LINK_FOREGROUND);
		linkCursor = display.getSystemCursor(SWT.CURSOR_HAND);

		container = new Composite(parent, SWT.NONE);
		final GridLayoutFactory compositeLayout = GridLayoutFactory.fillDefaults();
		compositeLayout.spacing(0, 0).applyTo(container);

		// Header creation also assigns flawsSummary, noFlawLabel, bestPracticesLabel and
		// lastScanStatus, which every refresh method uses, so it has to run before the tables and
		// before the first refresh.
		final Composite header = createHeader(container);

		final GridDataFactory headerData = GridDataFactory.fillDefaults();
		headerData.grab(true, false).applyTo(header);

		flawsFolder = new CTabFolder(container, SWT.BORDER | SWT.BOTTOM);
		final GridDataFactory tabLayout = GridDataFactory.fillDefaults();
		tabLayout.grab(true, true).applyTo(flawsFolder);

		// Each tab holds a composite with its own TableColumnLayout, which createFlawsTable fills
		// with pixel and weight data for every column.
		filteredTab = new CTabItem(flawsFolder, SWT.NONE);
		filteredTab.setText(Messages.QSResultsViewPart_findings);
		final Composite findingsContainer = new Composite(flawsFolder, SWT.NONE);
		filteredTab.setControl(findingsContainer);
		// TableLayout
		final TableColumnLayout layout = new TableColumnLayout();
		findingsContainer.setLayout(layout);
		// The ignore text as showIgnoreText gives this table the action-button column, whose
		// pop-up menu offers rescan and ignore.
		filteredTableViewer = createFlawsTable(findingsContainer, layout, Messages.QSResultsViewPart_ignore, false);
		// The viewers take the static list objects themselves as input, so after a list changes a
		// viewer refresh is enough to show it.
		filteredTableViewer.setInput(filteredIssues);

		ignoredTab = new CTabItem(flawsFolder, SWT.NONE);
		ignoredTab.setText(Messages.QSResultsViewPart_ignored);
		final Composite ignoredContainer = new Composite(flawsFolder, SWT.NONE);
		ignoredTab.setControl(ignoredContainer);
		// TableLayout
		final TableColumnLayout ignoredLayout = new TableColumnLayout();
		ignoredContainer.setLayout(ignoredLayout);
		// The show text gives this table a link-style show column that un-ignores the clicked row
		// through toggleIgnore.
		ignoredTableViewer = createFlawsTable(ignoredContainer, ignoredLayout, Messages.QSResultsViewPart_show, false);
		ignoredTableViewer.setInput(ignoredIssues);

		bestPracticesTab = new CTabItem(flawsFolder, SWT.NONE);
		bestPracticesTab.setText(Messages.QSResultsViewPart_bestPractices);
		final Composite bestPracticesContainer = new Composite(flawsFolder, SWT.NONE);
		bestPracticesTab.setControl(bestPracticesContainer);
		// TableLayout
		final TableColumnLayout bestPracticesLayout = new TableColumnLayout();
		bestPracticesContainer.setLayout(bestPracticesLayout);
		// Null and true give the best-practices table no action column, and one combined CWE
		// column in place of the severity, issue and CWE columns.
		bestPracticesTableViewer = createFlawsTable(bestPracticesContainer, bestPracticesLayout, null, true);
		bestPracticesTableViewer.setInput(bestPractices);

		// The actions must exist before hookContextMenu adds them to the menus below.
		createActions();

		createToolbarItemsDynamically();

		// Only the findings and ignored tables get this context menu; the best-practices table
		// gets none.
		hookContextMenu(filteredTableViewer);
		hookContextMenu(ignoredTableViewer);
		flawsFolder.addSelectionListener(new SelectionListener() {

			public void widgetDefaultSelected(SelectionEvent e) {
				widgetSelected(e);
			}

			public void widgetSelected(SelectionEvent e) {
				// Any tab other than findings, best practices included, points the selection
				// provider at the ignored table.
				selectionProvider.setSource((e.item == filteredTab) ? filteredTableViewer : ignoredTableViewer);
			}
		});

		// Setting the selection in code does not notify the folder's selection listeners, so the
		// provider's source is set directly on the next line.
		flawsFolder.setSelection(filteredTab);
		selectionProvider.setSource(filteredTableViewer);

		// Fills the summary, labels and tables from whatever the static lists already hold, such
		// as issues left by an earlier view.
		refreshTablesAndLabels(false);

		// Hands this instance to the Activator so other parts of the plugin can reach the view.
		Activator.setQSResultView(this);
		// Refresh the tables every second
		refreshExecutor.scheduleAtFixedRate(new Runnable() {

			// Runs on the executor thread, so it only schedules a UIJob; refreshTables touches
			// widgets and has to run on the UI thread.
			public void run() {
				final UIJob job = new UIJob(Messages.QSResultsViewPart_refreshResultView) {

					@Override
					public IStatus runInUIThread(final IProgressMonitor monitor) {
						// No reveal here, so the once-a-second pass does not scroll the tables
						// under the user.
						refreshTables(false);
						return Status.OK_STATUS;
					}
				};
				// A system job, so this once-a-second job is kept out of the progress view.
				job.setSystem(true);
				job.schedule();
			}
		}, 0l, 1l, TimeUnit.SECONDS);
	}

	/**
	 * Hides the old QS view part, if it is present.
	 * @param context
	 */
	private void removeOldViewParts(IEclipseContext context) {
		// Each missing piece, whether context, part service or old part, ends the method without
		// doing anything.
		if (context == null) {
			return;
		}
		final EPartService ePartService = context.get(EPartService.class);
		if (ePartService == null) {
			return;
		}
		MPart oldQSView = ePartService.findPart(OLD_VIEW_ID);
		if(oldQSView == null) {
			return;
		}
		// The old part is marked not to be rendered as well as hidden, so the renderer does not
		// build it again.
		oldQSView.setToBeRendered(false);
		ePartService.hidePart(oldQSView, true);
	}

	/**
	 * Adds five tool items (filters, clear results, scan queue, help center, community) to this
	 * part's toolbar, skipping any whose label already appears there, compared case-insensitively.
	 * Each item names its handler class through a bundleclass URI and its icon through a
	 * platform:/plugin URI.
	 */
	private void createToolbarItemsDynamically() {
		final MPart part = context.get(MPart.class);

		if (part != null) {
			final MToolBar toolbar = part.getToolbar();
			if (toolbar != null) {
				toolbar.getPersistedState().clear();

				final List<MToolBarElement> children = toolbar.getChildren();
				final List<MDirectToolItem> customChildren = new ArrayList<>();
				final List<String> foundItems = new ArrayList<>();

				MDirectToolItem filterToolItem = MMenuFactory.INSTANCE.createDirectToolItem();
				filterToolItem.setIconURI("platform:/plugin/com.torbetix.morpheus/icons/eclipse/filter_ps.png");
				filterToolItem.setTooltip(Messages.QSResultsViewPart_setFilters);
				filterToolItem.setLabel(Messages.QSResultsViewPart_setFilters);
				filterToolItem.setEnabled(true);
				filterToolItem.setContributionURI("bundleclass://com.torbetix.morpheus/com.torbetix.morpheus.handlers.SetFiltersHandler");
				customChildren.add(filterToolItem);

				MDirectToolItem clearToolItem = MMenuFactory.INSTANCE.createDirectToolItem();
				clearToolItem.setIconURI("platform:/plugin/com.torbetix.morpheus/icons/icon-clear-view.gif");
				clearToolItem.setTooltip(Messages.QSResultsViewPart_clearAllResults);
				clearToolItem.setLabel(Messages.QSResultsViewPart_clearAllResults);
				clearToolItem.setEnabled(true);
				clearToolItem.setContributionURI("bundleclass://com.torbetix.morpheus/com.torbetix.morpheus.handlers.ClearResultsHandler");
				customChildren.add(clearToolItem);

				MDirectToolItem queueToolItem = MMenuFactory.INSTANCE.createDirectToolItem();
				queueToolItem.setIconURI("platform:/plugin/com.torbetix.morpheus/icons/icon-queue.gif");
				queueToolItem.setTooltip(Messages.QSResultsViewPart_openGreenlightQueue);
				queueToolItem.setLabel(Messages.QSResultsViewPart_openGreenlightQueue);
				queueToolItem.setEnabled(true);
				queueToolItem.setContributionURI("bundleclass://com.torbetix.morpheus/com.torbetix.morpheus.e4.handlers.OpenScanQueueHandler");
				customChildren.add(queueToolItem);

				MDirectToolItem helpCenterToolItem = MMenuFactory.INSTANCE.createDirectToolItem();
				helpCenterToolItem.setIconURI("platform:/plugin/com.torbetix.morpheus/icons/icon-help-center.png");
				helpCenterToolItem.setTooltip(Messages.QSResultsViewPart_browseTorbetixHelpCenter);
				helpCenterToolItem.setLabel(Messages.QSResultsViewPart_browseTorbetixHelpCenter);
				helpCenterToolItem.setEnabled(true);
				helpCenterToolItem.setContributionURI("bundleclass://com.torbetix.morpheus/com.torbetix.morpheus.handlers.TorbetixHelpCenterHandler");
				customChildren.add(helpCenterToolItem);

				MDirectToolItem communityToolItem = MMenuFactory.INSTANCE.createDirectToolItem();
				communityToolItem.setIconURI("platform:/plugin/com.torbetix.morpheus/icons/icon-community.png");
				communityToolItem.setTooltip(Messages.QSResultsViewPart_browseTorbetixCommunity);
				communityToolItem.setLabel(Messages.QSResultsViewPart_browseTorbetixCommunity);
				communityToolItem.setEnabled(true);
				communityToolItem.setContributionURI("bundleclass://com.torbetix.morpheus/com.torbetix.morpheus.handlers.TorbetixCommunityHandler");
				customChildren.add(communityToolItem);

				// Gathers the lower-cased labels of items already on the toolbar, so running this
				// again on a toolbar that has the items adds none of them.
				for (MToolBarElement element : children) {
					if (element instanceof MDirectToolItem) {
						final String label = ((MDirectToolItem) element).getLabel();
						if (label != null) {
							foundItems.add(label.toLowerCase());
						}
					}
				}

				// Items whose label is not found are appended after the existing children, in the
				// order they were built above.
				for (MDirectToolItem newChild : customChildren) {
					final String label = newChild.getLabel();
					if (!foundItems.contains(label.toLowerCase())) {
						Activator.logDebug(Messages.QSResultsViewPart_addingNewToolbarItem + label);
						children.add(newChild);
					}
				}
			}
		}
	}

	/**
	 * Builds a three-column header grid. Row one holds the flaws caption, the capsule row (or the
	 * no-flaws label in its place) and the logo; row two holds the best-practices caption, its
	 * count and the status area with the last-scan label and the trial composite.
	 */
	private Composite createHeader(Composite container) {
		final Composite header = new Composite(container, SWT.NONE);

		final GridLayoutFactory headerLayout = GridLayoutFactory.fillDefaults();
		headerLayout.margins(5, 5).numColumns(3).generateLayout(header);

		Label lblFlawSummary = new Label(header, SWT.NONE);
		lblFlawSummary.setText(Messages.QSResultsViewPart_securityFlawsFound);
		final GridDataFactory flawsLabelLayout = GridDataFactory.swtDefaults();
		flawsLabelLayout.align(SWT.END, SWT.CENTER).applyTo(lblFlawSummary);

		flawsSummary = new Composite(header, SWT.NONE);
		final RowLayout rl_flawsSummary = new RowLayout(SWT.HORIZONTAL);
		rl_flawsSummary.marginTop = 0;
		rl_flawsSummary.marginBottom = 0;
		flawsSummary.setLayout(rl_flawsSummary);
		final GridDataFactory flawsSummaryLayout = GridDataFactory.swtDefaults();
		flawsSummaryLayout.align(SWT.BEGINNING, SWT.CENTER).grab(true, false).applyTo(flawsSummary);

		noFlawLabel = new Label(header, SWT.NONE);
		noFlawLabel.setText(Messages.QSResultsViewPart_noFlawsFound);
		// Starts hidden and excluded from the layout, so row one holds the caption, the capsule
		// row and the logo; refreshTablesAndLabels swaps it with flawsSummary when there are no
		// findings.
		noFlawLabel.setVisible(false);
		final GridDataFactory noFlawsLayout = GridDataFactory.swtDefaults();
		noFlawsLayout.align(SWT.BEGINNING, SWT.CENTER).grab(true, false).exclude(true).applyTo(noFlawLabel);

		final ImageDescriptor torbetixLogoImage = getImageDescriptor("icons/logo-torbetix-small.png");

		Label lblNewLabel = new Label(header, SWT.NONE);
		// The logo image is created here and disposed together with its label, which ties the
		// image's lifetime to the widget.
		final Image torbetixLogo = torbetixLogoImage.createImage();
		lblNewLabel.setImage(torbetixLogo);
		lblNewLabel.addDisposeListener(e -> torbetixLogo.dispose());
		final GridDataFactory torbetixLogoLayout = GridDataFactory.swtDefaults();
		torbetixLogoLayout.align(SWT.END, SWT.TOP).applyTo(lblNewLabel);

		final Label lblBestPractices = new Label(header, SWT.NONE);
		lblBestPractices.setText(Messages.QSResultsViewPart_lblBestPractices);
		final GridDataFactory bestPracticesLabelLayout = GridDataFactory.swtDefaults();
		bestPracticesLabelLayout.align(SWT.END, SWT.CENTER).applyTo(lblBestPractices);

		bestPracticesLabel = new Label(header, SWT.NONE);
		bestPracticesLabel.setText(""); //$NON-NLS-1$
		final GridDataFactory bestPracticesLabelLayout2 = GridDataFactory.swtDefaults();
		bestPracticesLabelLayout2.align(SWT.BEGINNING, SWT.CENTER).grab(true, false).applyTo(bestPracticesLabel);

		// Fills the third column of row two; its two inner columns are STATUS_SPACING pixels
		// apart.
		status = new Composite(header, SWT.NONE);
		final GridDataFactory statusLayout = GridDataFactory.fillDefaults();
		statusLayout.align(SWT.FILL, SWT.BOTTOM).grab(true, false).applyTo(status);
		final GridLayoutFactory statusLayoutF = GridLayoutFactory.fillDefaults();
		statusLayoutF.numColumns(2).spacing(STATUS_SPACING, 0).applyTo(status);

		lastScanStatus = new Label(status, SWT.NONE);
		lastScanStatus.setAlignment(SWT.RIGHT);
		lastScanStatus.setText(""); //$NON-NLS-1$
		final GridDataFactory lastScanStatusLayout = GridDataFactory.swtDefaults();
		lastScanStatusLayout.align(SWT.FILL, SWT.CENTER).grab(true, false).applyTo(lastScanStatus);

		trialComp = new Composite(status, SWT.NONE);
		final GridDataFactory trialCompLayout = GridDataFactory.fillDefaults();
		trialCompLayout.align(SWT.FILL, SWT.CENTER).grab(true, false).applyTo(trialComp);
		final GridLayoutFactory trialCompLayoutF = GridLayoutFactory.fillDefaults();
		trialCompLayoutF.numColumns(2).spacing(10, 0).applyTo(trialComp);

		trialStatus = new Label(trialComp, SWT.NONE);
		trialStatus.setAlignment(SWT.RIGHT);
		final GridDataFactory trialStatusLayout = GridDataFactory.swtDefaults();
		trialStatusLayout.align(SWT.FILL, SWT.CENTER).grab(true, false).applyTo(trialStatus);

		return header;
	}

	/**
	 * Builds one issue table with a column sorter and a column set chosen by the arguments.
	 * Non-best-practice tables get severity, issue and CWE columns, best-practice tables one
	 * combined CWE column, and all get details, path, line, language, scan level and last scanned;
	 * showIgnoreText adds an action column only when it equals the show text or the ignore text.
	 * Mouse listeners turn clicks on those columns into actions and set a hand cursor over link
	 * cells.
	 */
	private TableViewer createFlawsTable(Composite parent, TableColumnLayout layout, final String showIgnoreText, boolean isBestPracticeTable) {
		final TableViewer tableViewer = new TableViewer(parent, SWT.BORDER | SWT.FULL_SELECTION | SWT.MULTI);
		tableViewer.getTable().setHeaderVisible(true);
		tableViewer.getTable().setLinesVisible(true);
		tableViewer.setContentProvider(ArrayContentProvider.getInstance());
		tableViewer.addDoubleClickListener(new IDoubleClickListener() {
			@Override
			public void doubleClick(DoubleClickEvent event) {
				// A double-click highlights the first selected issue's line in its file; the cast
				// holds because every input list holds EclipseIssue objects.
				IStructuredSelection selection = (IStructuredSelection) event.getSelection();
				Object obj = selection.getFirstElement();
				if (obj != null) {
					EclipseIssue pissue = (EclipseIssue) obj;
					scrollToLine(pissue);
				}
			}
		});

		// The sorter is installed with the shared comparator, and each addColumn call below
		// registers that column's own comparator for header clicks.
		final TableViewerColumnSorter<EclipseIssue> sorter = TableViewerColumnSorter.install(tableViewer, EclipseIssue.class, eclipseIssueComparator);

		final TableViewerColumn tvcSeverity;
		final TableViewerColumn tvcCweId;

		if(!isBestPracticeTable) {
			// The severity column's width is measured from the informational text instead of the
			// column header, and it is not resizable.
			int colWidth = calculateNecessaryPixelWidth(tableViewer.getTable(), Messages.QSResultsViewPart_informational);
			tvcSeverity = new TableViewerColumn(tableViewer, SWT.LEFT);
			tvcSeverity.getColumn().setText(Messages.QSResultsViewPart_severity);
			tvcSeverity.getColumn().setMoveable(true);
			layout.setColumnData(tvcSeverity.getColumn(), new ColumnPixelData(colWidth, false, true));
			tvcSeverity.setLabelProvider(new CapsuleLabelProvider() {
				@Override
				protected String getText(Object element) {
					return ((EclipseIssue) element).getSeverityCapsuleName();
				}

				@Override
				protected Color getForeground(Object element) {
					return severityColors.getForeground(((EclipseIssue) element).getSeverity());
				}

				@Override
				protected Color getBackground(Object element) {
					return severityColors.getBackground(((EclipseIssue) element).getSeverity());
				}
			});
			sorter.addColumn(tvcSeverity, new Comparator<EclipseIssue>() {
				@Override
				public int compare(EclipseIssue o1, EclipseIssue o2) {
					// The arguments are swapped so that ascending order puts the highest severity
					// first.
					return Integer.compare(o2.getSeverity(), o1.getSeverity());
				}
			});

			int issueWidth = calculateNecessaryPixelWidth(tableViewer.getTable(), Messages.QSResultsViewPart_issue);
			// Measured widths under a floor are raised to it: 100 pixels for issue, path and last
			// scanned, 50 for CWE.
			issueWidth = issueWidth > 100 ? issueWidth : 100;

			final TableViewerColumn tvcIssueType = new TableViewerColumn(tableViewer, SWT.LEFT);
			tvcIssueType.getColumn().setText(Messages.QSResultsViewPart_issue);
			tvcIssueType.getColumn().setMoveable(true);
			layout.setColumnData(tvcIssueType.getColumn(), new ColumnWeightData(60, issueWidth, true));
			tvcIssueType.setLabelProvider(new CellLabelProvider() {
				@Override
				public void update(ViewerCell cell) {
					final EclipseIssue flaw = (EclipseIssue) cell.getElement();
					cell.setText(flaw.getIssueType());
				}
			});
			sorter.addColumn(tvcIssueType, new Comparator<EclipseIssue>() {
				@Override
				public int compare(EclipseIssue o1, EclipseIssue o2) {
					return o1.getIssueType().compareTo(o2.getIssueType());
				}
			});

			int cweWidth = calculateNecessaryPixelWidth(tableViewer.getTable(), Messages.QSResultsViewPart_cweId);
			cweWidth = cweWidth > 50 ? cweWidth : 50;

			tvcCweId = new TableViewerColumn(tableViewer, SWT.LEFT);
			tvcCweId.getColumn().setText(Messages.QSResultsViewPart_cweId);
			tvcCweId.getColumn().setMoveable(true);
			layout.setColumnData(tvcCweId.getColumn(), new ColumnPixelData(cweWidth, false, true));
			tvcCweId.setLabelProvider(new CellLabelProvider() {
				@Override
				public void update(ViewerCell cell) {
					final EclipseIssue flaw = (EclipseIssue) cell.getElement();
					cell.setText(Integer.toString(flaw.getCweId()));
				}
			});
			sorter.addColumn(tvcCweId, new Comparator<EclipseIssue>() {
				@Override
				public int compare(EclipseIssue o1, EclipseIssue o2) {
					return Integer.compare(o1.getCweId(), o2.getCweId());
				}
			});
		} else {
			int colWidth = calculateNecessaryPixelWidth(tableViewer.getTable(), Messages.QSResultsViewPart_cwesProtectedAgainst);

			tvcCweId = new TableViewerColumn(tableViewer, SWT.LEFT);
			tvcCweId.getColumn().setText(Messages.QSResultsViewPart_cwesProtectedAgainst);
			tvcCweId.getColumn().setMoveable(true);
			// In the best-practices table this combined column takes the weight of 60 that the
			// issue column has in the other tables.
			layout.setColumnData(tvcCweId.getColumn(), new ColumnWeightData(60, colWidth, true));
			tvcCweId.setLabelProvider(new CellLabelProvider() {
				@Override
				public void update(ViewerCell cell) {
					cell.setImage(TorbetixSeverityField.getLargeImageForGreenlight());

					final EclipseIssue issue = (EclipseIssue) cell.getElement();
					// Text follows the large best-practice image as a space, the CWE id, a dash
					// and the issue type; CWE id 89 with type X gives ' 89 - X'.
					final String formattedText = String.format(" %s - %s", Integer.toString(issue.getCweId()), issue.getIssueType());
					cell.setText(formattedText);
				}
			});
			sorter.addColumn(tvcCweId, new Comparator<EclipseIssue>() {
				@Override
				public int compare(EclipseIssue o1, EclipseIssue o2) {
					return Integer.compare(o1.getCweId(), o2.getCweId());
				}
			});
		}

		int colWidth = calculateNecessaryPixelWidth(tableViewer.getTable(), Messages.QSResultsViewPart_details);
		final TableViewerColumn tvcDetails = new TableViewerColumn(tableViewer, SWT.LEFT);
		tvcDetails.getColumn().setText(Messages.QSResultsViewPart_details);
		tvcDetails.getColumn().setMoveable(true);
		// The details and action columns are not resizable; they show fixed text and act as click
		// targets.
		tvcDetails.getColumn().setResizable(false);
		layout.setColumnData(tvcDetails.getColumn(), new ColumnPixelData(colWidth, false, true));
		tvcDetails.setLabelProvider(new CellLabelProvider() {
			@Override
			public void update(ViewerCell cell) {
				cell.setText(Messages.QSResultsViewPart_details);
				// Drawn in the link color; the mouse listeners give this cell a hand cursor and
				// open the details view when it is clicked.
				cell.setForeground(linkForeground);
			}
		});

		int pathWidth = calculateNecessaryPixelWidth(tableViewer.getTable(), Messages.QSResultsViewPart_txtFilePath);
		pathWidth = pathWidth > 100 ? pathWidth : 100;

		final TableViewerColumn tvcPath = new TableViewerColumn(tableViewer, SWT.LEFT);
		tvcPath.getColumn().setText(Messages.QSResultsViewPart_txtFilePath);
		tvcPath.getColumn().setMoveable(true);
		layout.setColumnData(tvcPath.getColumn(), new ColumnWeightData(80, pathWidth, true));
		tvcPath.setLabelProvider(new CellLabelProvider() {
			@Override
			public void update(ViewerCell cell) {
				EclipseIssue flaw = (EclipseIssue) cell.getElement();

				final IResource resource = flaw.getResource();
				// An issue with no resource shows the unknown text instead of a path.
				if(resource != null) {
					cell.setText(resource.getFullPath().toOSString());
				} else {
					cell.setText(Messages.QSResultsViewPart_unknown);
				}
			}
		});
		sorter.addColumn(tvcPath, new Comparator<EclipseIssue>() {
			@Override
			public int compare(EclipseIssue o1, EclipseIssue o2) {
				// Compares the parent folder paths only, so issues in the same folder sort as
				// equal.
				return o1.getResource().getParent().getFullPath().toOSString().compareTo(o2.getResource().getParent().getFullPath().toOSString());
			}
		});

		// The line column is sized to fit a five-character sample.
		int lineWidth = calculateNecessaryPixelWidth(tableViewer.getTable(), "12345");
		final TableViewerColumn tvcLocation = new TableViewerColumn(tableViewer, SWT.LEFT);
		tvcLocation.getColumn().setText(Messages.QSResultsViewPart_line);
		tvcLocation.getColumn().setMoveable(true);
		layout.setColumnData(tvcLocation.getColumn(), new ColumnPixelData(lineWidth, true, true));
		tvcLocation.setLabelProvider(new CellLabelProvider() {
			@Override
			public void update(ViewerCell cell) {
				final EclipseIssue flaw = (EclipseIssue) cell.getElement();
				cell.setText(Integer.toString(flaw.getLine()));
			}
		});
		sorter.addColumn(tvcLocation, new Comparator<EclipseIssue>() {
			@Override
			public int compare(EclipseIssue o1, EclipseIssue o2) {
				return Integer.compare(o1.getLine(), o2.getLine());
			}
		});

		int languageWidth = calculateNecessaryPixelWidth(tableViewer.getTable(), Messages.QSResultsViewPart_language);
		final TableViewerColumn tvcLanguage = new TableViewerColumn(tableViewer, SWT.LEFT);
		tvcLanguage.getColumn().setText(Messages.QSResultsViewPart_language);
		tvcLanguage.getColumn().setMoveable(true);
		layout.setColumnData(tvcLanguage.getColumn(), new ColumnPixelData(languageWidth, true, true));
		tvcLanguage.setLabelProvider(new CellLabelProvider() {
			@Override
			public void update(ViewerCell cell) {
				final EclipseIssue flaw = (EclipseIssue) cell.getElement();
				// getFileType derives the language text from the file name, both for display and
				// for sorting.
				cell.setText(getFileType(flaw));
			}
		});
		sorter.addColumn(tvcLanguage, new Comparator<EclipseIssue>() {
			@Override
			public int compare(EclipseIssue o1, EclipseIssue o2) {
				return getFileType(o1).compareTo(getFileType(o2));
			}
		});

		int scanLevelWidth = calculateNecessaryPixelWidth(tableViewer.getTable(), Messages.QSResultsViewPart_ScanLevel);
		final TableViewerColumn tvcScanLevel = new TableViewerColumn(tableViewer, SWT.LEFT);
		tvcScanLevel.getColumn().setText(Messages.QSResultsViewPart_ScanLevel);
		tvcScanLevel.getColumn().setMoveable(true);
		layout.setColumnData(tvcScanLevel.getColumn(), new ColumnWeightData(25, scanLevelWidth, true));
		// One tooltip serves the whole table; the mouse-move listener tells it which issue the
		// pointer is over when it enters a scan-level cell.
		ScanLevelToolTip.enableFor(tableViewer, ToolTip.NO_RECREATE);
		tvcScanLevel.setLabelProvider(new CellLabelProvider() {
			@Override
			public void update(ViewerCell cell) {
				final EclipseIssue flaw = (EclipseIssue) cell.getElement();
				decorateScanLevelCell(flaw.getScanType(), cell);
			}

			@Override
			public String getToolTipText(Object element) {
				// Gives this column an empty tooltip text; the scan-level content comes from
				// ScanLevelToolTip and the issue set on it.
				return "";
			}
		});
		sorter.addColumn(tvcScanLevel, new Comparator<EclipseIssue>() {
			@Override
			public int compare(EclipseIssue o1, EclipseIssue o2) {
				// Compares by the order of the ScanType constants, since enum compareTo uses
				// declaration order.
				return o1.getScanType().compareTo(o2.getScanType());
			}
		});

		int lastScannedWidth = calculateNecessaryPixelWidth(tableViewer.getTable(), Messages.QSResultsViewPart_lastScanned);
		lastScannedWidth = lastScannedWidth > 100 ? lastScannedWidth : 100;

		final TableViewerColumn tvcResource = new TableViewerColumn(tableViewer, SWT.LEFT);
		tvcResource.getColumn().setText(Messages.QSResultsViewPart_lastScanned);
		tvcResource.getColumn().setMoveable(true);
		layout.setColumnData(tvcResource.getColumn(), new ColumnWeightData(60, lastScannedWidth, true));
		tvcResource.setLabelProvider(new CellLabelProvider() {
			@Override
			public void update(ViewerCell cell) {
				final EclipseIssue flaw = (EclipseIssue) cell.getElement();
				// Finds the completed scan for this issue's path by probing the list with a new
				// CompletedScan and the list's equals-based lookup; the copy means contains and
				// indexOf search one snapshot.
				final String osString = flaw.getResource().getFullPath().toOSString();

				final CopyOnWriteArrayList<CompletedScan> completedScans =
						new CopyOnWriteArrayList<CompletedScan>(AbstractQuickScanHandler.getCompletedScans());
				final CompletedScan tempScan = new CompletedScan(osString, true, 0, 0);
				if (completedScans.contains(tempScan)) {
					final long endTime = completedScans.get(completedScans.indexOf(tempScan)).getEndTime();
					// Shows how long ago that scan ended; with no match, 1 ms is passed and the
					// just-now text appears.
					cell.setText(getDurationBreakdown(System.currentTimeMillis() - endTime));
				} else {
					cell.setText(getDurationBreakdown(1L));
				}
			}
		});
		sorter.addColumn(tvcResource, new Comparator<EclipseIssue>() {
			@Override
			public int compare(EclipseIssue o1, EclipseIssue o2) {
				// Sorts by file name, not by the time of the last scan.
				return o1.getResource().getName().compareTo(o2.getResource().getName());
			}
		});

		// The show column exists only on a non-best-practice table whose showIgnoreText equals the
		// show text; otherwise the reference stays null and the listeners skip it.
		int showWidth = !isBestPracticeTable && Messages.QSResultsViewPart_show.equals(showIgnoreText) ? calculateNecessaryPixelWidth(tableViewer.getTable(), Messages.QSResultsViewPart_action) : 0;
		final TableViewerColumn tvcShowButton;
		if(isBestPracticeTable || !Messages.QSResultsViewPart_show.equals(showIgnoreText)) {
			tvcShowButton = null;
		} else {
			tvcShowButton = new TableViewerColumn(tableViewer, SWT.LEFT);
			tvcShowButton.getColumn().setText(Messages.QSResultsViewPart_action);
			tvcShowButton.getColumn().setMoveable(true);
			tvcShowButton.getColumn().setResizable(false);
			layout.setColumnData(tvcShowButton.getColumn(), new ColumnPixelData(showWidth, false, true));
			tvcShowButton.setLabelProvider(new CellLabelProvider() {
				@Override
				public void update(ViewerCell cell) {
					cell.setText(showIgnoreText);
					cell.setForeground(linkForeground);
				}
			});
		}

		// Same rule for the ignore action column, which needs showIgnoreText to equal the ignore
		// text.
		int ignoreWidth = !isBestPracticeTable && Messages.QSResultsViewPart_ignore.equals(showIgnoreText) ? calculateNecessaryPixelWidth(tableViewer.getTable(), Messages.QSResultsViewPart_action) : 0;
		final TableViewerColumn tvcIgnoreButton;
		if(isBestPracticeTable || !Messages.QSResultsViewPart_ignore.equals(showIgnoreText)) {
			tvcIgnoreButton = null;
		} else {
			tvcIgnoreButton = new TableViewerColumn(tableViewer, SWT.LEFT);
			tvcIgnoreButton.getColumn().setText(Messages.QSResultsViewPart_action);
			tvcIgnoreButton.getColumn().setMoveable(true);
			tvcIgnoreButton.getColumn().setResizable(false);
			layout.setColumnData(tvcIgnoreButton.getColumn(), new ColumnPixelData(ignoreWidth, false, true));
			// Draws a button-like cell with the action button text in black on light grey.
			tvcIgnoreButton.setLabelProvider(new ActionColumnButtonLabelProvider() {
					@Override
					protected String getText(Object element) {
						return Messages.QSResultsViewPart_actionButton;
					}

					@Override
					protected Color getForeground(Object element) {
						return new Color(Display.getCurrent(), 0, 0, 0);
					}

					@Override
					protected Color getBackground(Object element) {
						return new Color(Display.getCurrent(), 210, 210, 210);
					}
				});

			//create the menu item for the action button
			actionMenu = new Menu(tableViewer.getTable());
			// hookContextMenu later sets another menu on this table, so this one is only ever
			// shown through setVisible in the mouse-up listener.
			tableViewer.getTable().setMenu(actionMenu);

			// Puts the rescan item at index 0 and the ignore item at index 1; the mouse-up
			// listener counts on index 0 being rescan.
			createMenuItem(actionMenu, tvcIgnoreButton.getColumn());
		}

		tableViewer.getTable().addMouseMoveListener(new MouseMoveListener() {
			private ViewerCell wasHovered;
			private Cursor wasHoveredCursor;

			public void mouseMove(MouseEvent e) {
				// Tracks the last link cell, so the cursor changes only when the hovered cell
				// changes and the cursor saved on entry can be restored.
				final ViewerCell cell = tableViewer.getCell(new Point(e.x, e.y));
				if (wasHovered == cell) {
					return;
				}

				// The saved cursor is put back on leaving a link cell, unless that cell's row has
				// been disposed in the meantime.
				if (wasHovered != null && !wasHovered.getItem().isDisposed()) {
					tableViewer.getTable().setCursor(wasHoveredCursor);
					wasHovered = null;
				}

				if (cell != null) {
					TableColumn selectedColumn = tableViewer.getTable().getColumn(cell.getColumnIndex());
					if ((tvcShowButton != null && selectedColumn == tvcShowButton.getColumn())
							|| selectedColumn == tvcDetails.getColumn()) {
						wasHoveredCursor = tableViewer.getTable().getCursor();
						tableViewer.getTable().setCursor(linkCursor);
						wasHovered = cell;
					} else if (selectedColumn == tvcScanLevel.getColumn()) {
						// Over the scan-level column the cursor stays as it is; only the tooltip's
						// issue is updated.
						ScanLevelToolTip.setIssue((EclipseIssue) cell.getElement());
					}
				}
			}
		});

		tableViewer.getTable().addMouseListener(new MouseAdapter() {
			@Override
			public void mouseUp(MouseEvent e) {
				final ViewerCell cell = tableViewer.getCell(new Point(e.x, e.y));
				// Each column reacts on its own: the action column pops up the rescan and ignore
				// menu for the clicked row, the show column un-ignores the row, and the details
				// column opens the details view.
				if (cell != null) {
					final TableColumn selectedColumn = tableViewer.getTable().getColumn(cell.getColumnIndex());
					if (tvcIgnoreButton != null && selectedColumn == tvcIgnoreButton.getColumn()) {
						//set the selected issue, and create the menu items if the menu has none
						actionIssue = (EclipseIssue) cell.getElement();
						// Recreates the items if the menu has none, so getItem(0) below finds the
						// rescan item.
						if(actionMenu.getItemCount() == 0) {
							createMenuItem(actionMenu, tvcIgnoreButton.getColumn());
						}

						//if a scan in progress disable the rescan button on the menu
						if(AbstractQuickScanHandler.scanInProgress) {
							// Rescan is disabled while a quick scan is running and enabled again
							// otherwise.
							actionMenu.getItem(0).setEnabled(false);
						} else {
							actionMenu.getItem(0).setEnabled(true);
						}

						//and show the menu
						actionMenu.setVisible(true);
					} else if (tvcShowButton != null && selectedColumn == tvcShowButton.getColumn()) {
						toggleIgnore((EclipseIssue) cell.getElement());
					} else if (selectedColumn == tvcDetails.getColumn()) {
						openFlawDetail((EclipseIssue) cell.getElement());
					}
				}
			}
		});

		// The first column is marked as the sort column, descending, matching the reset in
		// updateViewer.
		tableViewer.getTable().setSortDirection(SWT.DOWN);
		tableViewer.getTable().setSortColumn(tableViewer.getTable().getColumn(0));

		return tableViewer;
	}

	/**
	 * Appends the rescan and ignore items; both act on actionIssue, which the mouse-up listener
	 * sets before the menu is shown.
	 */
	private void createMenuItem(Menu parent, TableColumn column) {
		final MenuItem rescanItem = new MenuItem (parent, SWT.NONE);
		rescanItem.setText(Messages.QSResultsViewPart_scan);
		rescanItem.setSelection(column.getResizable());
		rescanItem.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// The handler is built from the issue's project, its scanned element and the
				// context and is not kept, so all of its work happens in its constructor.
				new RescanHandler(actionIssue.getResource()
                        .getProject(), actionIssue.getScannedElement(), context);
			}
		});

		final MenuItem ignoreItem = new MenuItem (parent, SWT.NONE);
		ignoreItem.setText(Messages.QSResultsViewPart_ignore);
		ignoreItem.setSelection(column.getResizable());
		ignoreItem.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				toggleIgnore(actionIssue);
			}
		});
	}

	/**
	 * Classifies an issue's file for the language column: Java-like names, and names ending in jsp
	 * whose scope contains jsp, count as Java; other names ending in jsp and supported JavaScript
	 * files count as JavaScript; anything else gives an empty text.
	 */
	private String getFileType(EclipseIssue issue) {
		String fileName = issue.getFile();
		if (JavaCore.isJavaLikeFileName(fileName) || (fileName.endsWith("jsp") && issue.getScope().contains("jsp"))) {
			return Messages.QSResultsView_language_java;
		} else if (QuickScanHandler.isJsSupportedFile(fileName) || fileName.endsWith("jsp")) {
			return Messages.QSResultsView_language_javaScript;
		} else
			return ""; //$NON-NLS-1$
	}

	/**
	 * Measures the text with two underscores added as padding, in the table's font, and disposes
	 * the GC right away; the result is the width in pixels.
	 */
	private int calculateNecessaryPixelWidth(Table table, String text) {
		GC gc = new GC(table);
		Point extent = gc.textExtent(text.concat("__")); //$NON-NLS-1$
		gc.dispose();
		return extent.x;
	}

	/**
	 * The table the selection provider follows: the findings table, or the ignored table after any
	 * other tab was selected.
	 */
	public TableViewer getCurrentFlawTable()
	{
		return selectionProvider.getSource();
	}

	/**
	 * Builds a platform:/plugin URL into this bundle; a malformed URL is logged as a warning and
	 * replaced by the missing-image descriptor.
	 */
	private ImageDescriptor getImageDescriptor(String path) {
		try {
			String uri="platform:/plugin/com.torbetix.morpheus/"+path;
			return ImageDescriptor.createFromURL(new URL(uri));
		} catch (MalformedURLException e) {
			logger.log(LogService.LOG_WARNING, Messages.QSResultsViewPart_invalidURL, e);
			return ImageDescriptor.getMissingImageDescriptor();
		}
	}

	public BaseIssueFilter getFilter() {
		return filter;
	}

	/**
	 * Replaces the filter without re-sorting anything; applyFilter or refresh has to run before
	 * the lists reflect it.
	 */
	public void setFilter(BaseIssueFilter issueFilter) {
		this.filter = issueFilter;
	}

	public SeverityColorer getSeverityColors() {
		return severityColors;
	}

	/**
	 * Creates the four context-menu actions on the shared selection provider. Each sets its
	 * enabled state from the selected issues: the two open actions need exactly one, and the two
	 * filter actions need all selected issues to share one severity or one CWE id, whose value
	 * they then show in their text.
	 */
	private void createActions() {
		openFlawAction = new SelectionProviderAction(selectionProvider, Messages.QSResultsViewPart_openFlaw) {
			@Override
			public void selectionChanged(IStructuredSelection selection) {
				setEnabled(selectionProvider.getSelectedFlaws().length == 1);
			}

			@Override
			public void run() {
				// Enabled only when exactly one issue is selected, so index 0 exists whenever run
				// is called.
				final EclipseIssue flaw = selectionProvider.getSelectedFlaws()[0];
				openFlaw(flaw);
				scrollToLine(flaw);
			}
		};

		openFlawDetailAction = new SelectionProviderAction(selectionProvider, Messages.QSResultsViewPart_showFlawDetails) {
			@Override
			public void selectionChanged(IStructuredSelection selection) {
				setEnabled(selectionProvider.getSelectedFlaws().length == 1);
			}

			@Override
			public void run() {
				final EclipseIssue flaw = selectionProvider.getSelectedFlaws()[0];
				openFlawDetail(flaw);
			}
		};

		filterSeverityAction = new SelectionProviderAction(selectionProvider, Messages.QSResultsViewPart_filterSeverity) {
			@Override
			public void selectionChanged(IStructuredSelection selection) {
				// Collecting into a set enables the action only when every selected issue has the
				// same severity; an empty selection gives an empty set and disables it.
				final HashSet<Integer> severities = new HashSet<>();
				for (final EclipseIssue flaw : selectionProvider.getSelectedFlaws()) {
					severities.add(flaw.getSeverity());
				}

				setEnabled(severities.size() == 1);
				setText(severities.size() == 1 ? String.format("Filter Severity: \"%s\"", EclipseIssue.severityToCapsuleName(severities.iterator().next())) : Messages.QSResultsViewPart_filterBySeverity); //$NON-NLS-1$
			}

			@Override
			public void run() {
				for (final EclipseIssue flaw : selectionProvider.getSelectedFlaws()) {
					// Passes each selected severity to the filter, then re-sorts the lists with
					// applyFilter and updates tables, tabs and summary.
					filter.ignoreSeverity(flaw.getSeverity());
				}

				applyFilter();

				refreshTablesAndLabels(false);
			}
		};
		filterCweAction = new SelectionProviderAction(selectionProvider, Messages.QSResultsViewPart_filterByCWE) {
			@Override
			public void selectionChanged(IStructuredSelection selection) {
				final HashSet<Integer> cwes = new HashSet<>();
				for (final EclipseIssue flaw : selectionProvider.getSelectedFlaws()) {
					cwes.add(flaw.getCweId());
				}

				setEnabled(cwes.size() == 1);
				setText(cwes.size() == 1 ? String.format("Filter CWE: \"%s\"", cwes.iterator().next()) : Messages.QSResultsViewPart_filterByCWE);
			}

			@Override
			public void run() {
				for (final EclipseIssue issue : selectionProvider.getSelectedFlaws()) {
					// The CWE is built from the issue's id and type, the same pairing refresh uses
					// for unignoreCweid.
					filter.ignoreCweid(new CWE(issue.getCweId(), issue.getIssueType()));
				}

				applyFilter();

				refreshTablesAndLabels(false);
			}
		};
	}

	/**
	 * Attaches a fixed context menu with the four actions; no listener refills the menu, so its
	 * items must stay between showings, which setRemoveAllWhenShown(false) ensures.
	 */
	private void hookContextMenu(TableViewer viewer) {
		final MenuManager manager = new MenuManager(Messages.QSResultsViewPart_popUpMenu);
		final Menu menu = manager.createContextMenu(viewer.getControl());

		viewer.getControl().setMenu(menu);

		manager.setRemoveAllWhenShown(false);
		manager.add(openFlawAction);
		manager.add(openFlawDetailAction);
		manager.add(filterSeverityAction);
		manager.add(filterCweAction);
	}

	@Focus
	public void setFocus() {
		// Guards against focus requests that come before createPartControl has run or after the
		// folder is disposed.
		if (flawsFolder == null || flawsFolder.isDisposed()) {
			return;
		}

		flawsFolder.setFocus();
	}

	/**
	 * Counts the view as disposed when any of the three tabs is; every refresh method checks this
	 * first, and it reads the tab fields, so it needs createPartControl to have run.
	 */
	private boolean isDisposed() {
		if(filteredTab.isDisposed() || ignoredTab.isDisposed() || bestPracticesTab.isDisposed() ) {
			return true;
		}
		return false;
	}

	/**
	 * Moves pending scan issues into the four lists. With clearflag it blanks the status line and
	 * capsules, and also empties the lists and deletes every marker when no scan is running.
	 * Otherwise it drains the issues for the last unit according to its kind, drops old entries
	 * for that scope and sorts each new issue into a list; either way it ends by refreshing tables
	 * and labels.
	 */
	public synchronized void refresh(boolean clearflag, boolean clearFileResult) {
    	if(isDisposed()) {
    		return;
    	}


		if (clearflag && !AbstractQuickScanHandler.scanInProgress) {
			bestPractices.clear();
			filteredIssues.clear();
			hiddenIssues.clear();
			ignoredIssues.clear();
			Activator.clearAllMorpheusMarkers();
		}

		if(clearflag) {
			refreshLastScanStatus("");

			for(Control c : flawsSummary.getChildren()) {
				c.dispose();
			}
		}

		List<EclipseIssue> issues = new ArrayList<EclipseIssue>();

		// Set on the first call that finds a current project and never looked up again after that.
		project = (project == null ? Activator.getCurrentProject(): project);

		// compute issues only, if something needs to be done; a clear during a scan keeps the lists,
		// as above
		if (clearflag || project == null) {
			// Reached on a clear or when no project is known; the lists are emptied unless this is
			// a clear while a scan is running, so a null project outside a clear empties them too.
			issues = new ArrayList<EclipseIssue>();
			if (!clearflag || !AbstractQuickScanHandler.scanInProgress) {
				bestPractices.clear();
				filteredIssues.clear();
				hiddenIssues.clear();
				ignoredIssues.clear();
			}
		} else {
			// Reads unit, so updateViewer must have stored one before any refresh that runs
			// without clearflag and with a known project.
			IJavaElement javaElement = unit.getAdapter(IJavaElement.class);

			if (javaElement != null) {

				if (unitName != null && isUnitCompilationUnit(javaElement)) {

					// For a compilation unit, the file's pending issues are drained, then the old
					// entries with that file name in the same package are dropped, keeping the
					// markers of the issues just drained.
					issues = getIssuesForFile(unit, unitName);

					removeIssuesForFile(javaElement, unitName, issues);
				} else {
					// Packages and package roots take the pending issues of their own scan, so
					// the scans of other folders keep theirs. The old entries are then cleared,
					// scoped to the package or to the package root.
					issues = getIssuesForScan(unit);
					// Any other kind of Java element drains its own scan's issues but clears no
					// old entries.
					if (isUnitPackage(javaElement)) {

						removeIssuesForPackage(javaElement, issues);
					} else if (isUnitPackageRoot(javaElement)) {
						removeIssuesForProject(unit, issues);
					}
				}
			} else if (unit.getType() == IResource.FILE) {
				// Files without a Java element are handled here.
				issues = getIssuesForFile(unit, unitName);
				// Without clearFileResult the old entries stay, and the loop below replaces only
				// issues equal to the new ones.
				if(clearFileResult) {
					removeIssuesForFile(unit, unitName, issues);
				}
			} else {
				// Folders, the workspace root and other non-file resources take every pending
				// issue of the current project info, not only those for this unit.
				issues = getAllIssues();
				if ((unit.getType() == IResource.FOLDER || unit.getType() == IResource.ROOT) && clearFileResult) {
					removeIssuesForFolder(unit, issues);
				}
			}

			if (issues.isEmpty()) {
				Activator.logInfo(Messages.QSResultsViewPart_noIssuesFound + unitName);
			}
		}

		// Re-sorts the issues already held under the current filter before the new ones are
		// placed.
		applyFilter();

		// Each new issue first leaves every list, so an equal issue from an earlier pass is
		// replaced rather than doubled.
		for (EclipseIssue issue : issues) {
			hiddenIssues.remove(issue);
			filteredIssues.remove(issue);
			ignoredIssues.remove(issue);
			bestPractices.remove(issue);

			// Best-practice issues skip the filter and suppression checks entirely.
			if(issue.isGreenlight()) {
				bestPractices.add(issue);
				continue;
			}

			try {
				CWE cwe = new CWE(issue.getCweId(), issue.getIssueType());
				// A filter match is added only when no finding compares equal to it through the
				// shared comparator, and its CWE is passed to unignoreCweid when added; a
				// suppressed issue goes to the ignored list unless an equal one is there, and the
				// rest are hidden.
				if (filter.matches(issue)) {
					if(!isFlawAvailable(issue, filteredIssues)){
						filter.unignoreCweid(cwe);
						filteredIssues.add(issue);
						hiddenIssues.remove(issue);
					}
				} else if (issue.isSuppressed() && !isFlawAvailable(issue, ignoredIssues)) {
					ignoredIssues.add(issue);
				} else {
					hiddenIssues.add(issue);
				}
			}
			catch (NullPointerException e)
			{
				// A NullPointerException while placing an issue is logged and the loop continues
				// with the next issue.
				Activator.logError(e.toString());
			}
		}

		// invokes recomputation if needed
		refreshTablesAndLabels(clearflag);
	}

	/**
	 * Refreshes the three viewers from their lists, updating the labels of existing rows; reveal
	 * lets the viewers scroll to changed rows.
	 */
	public synchronized void refreshTables(boolean reveal) {
		if(!isDisposed()) {
			filteredTableViewer.refresh(true, reveal);
			ignoredTableViewer.refresh(true, reveal);
			bestPracticesTableViewer.refresh(true, reveal);
		}
	}

	/**
	 * Brings markers, summary capsules, tab titles, the best-practices count and file decorators
	 * in line with the four lists.
	 */
	public synchronized void refreshTablesAndLabels(boolean clearflag) {

		if(isDisposed()) {
			return;
		}

		// Counts findings per severity; the reversed comparator puts the highest severity first,
		// so capsules run from most to least severe.
		@SuppressWarnings("unchecked")
		TreeMap<Integer, AtomicInteger> bag = new TreeMap<Integer, AtomicInteger>(Collections.reverseOrder());

		// Order matters here. Markers with no matching issue are deleted first, and the markers
		// the remaining issues lack are then recreated. Doing it the other way round would delete
		// markers that were just created.
		removeMarkersWithNoCorrespondingIssue();

		// Both sync steps create missing markers and drop issues whose resource is null or gone;
		// the tab titles below are computed after those drops.
		syncGreenlightsToMarkers();

		syncFindingsToMarkersAndFillBag(bag);

		//now delete any capsules we had before
		for(Control c : flawsSummary.getChildren()) {
			c.dispose();
		}

		// compute markers
		if (!bag.entrySet().isEmpty() || clearflag) {
			// Capsules show when there are findings, or on a clear, when the row is shown empty;
			// otherwise the no-flaws label takes its place, and the exclude flags swap so the
			// hidden control takes no space.
			noFlawLabel.setVisible(false);
			flawsSummary.setVisible(true);

			GridDataFactory.swtDefaults().align(SWT.BEGINNING, SWT.CENTER).grab(true, false).span(1, 1).exclude(true).applyTo(noFlawLabel);
			GridDataFactory.swtDefaults().align(SWT.BEGINNING, SWT.CENTER).grab(true, false).span(1, 1).exclude(false).applyTo(flawsSummary);

			for (Map.Entry<Integer, AtomicInteger> statistic : bag.entrySet()) {
				// Capsule text is the count and the severity's capsule name: 3 findings of one
				// severity give 3, a space and that name, colored by severityColors.
				String text = String.format("%d %s", statistic.getValue().get(), EclipseIssue.severityToCapsuleName(statistic.getKey()));
				newCapsule(flawsSummary, text, statistic.getKey());
			}
		} else {
			noFlawLabel.setVisible(true);
			flawsSummary.setVisible(false);

			GridDataFactory.swtDefaults().align(SWT.BEGINNING, SWT.CENTER).grab(true, false).span(1, 1).exclude(true).applyTo(flawsSummary);
			GridDataFactory.swtDefaults().align(SWT.BEGINNING, SWT.CENTER).grab(true, false).span(1, 1).exclude(false).applyTo(noFlawLabel);
		}
		// Lays the header out again so the new capsules and exclude flags take effect.
		flawsSummary.getParent().layout(new Control[]{flawsSummary}, SWT.CHANGED);

		// Blank on a clear; otherwise the count with singular or plural wording, so one issue
		// gives '1 CWE Protected Against'.
		bestPracticesLabel.setText(clearflag ? "" : Integer.toString(bestPractices.size()) //$NON-NLS-1$
				+ (bestPractices.size() == 1 ? " CWE Protected Against" : " CWEs Protected Against")); //$NON-NLS-1$ //$NON-NLS-2$

		filteredTab.setText(String.format("Findings (%d)", filteredIssues.size())); //$NON-NLS-1$
		ignoredTab.setText(String.format("Ignored (%d)", ignoredIssues.size())); //$NON-NLS-1$
		bestPracticesTab.setText(String.format("Best Practices (%d)", bestPractices.size())); //$NON-NLS-1$

		// Refreshes with reveal, unlike the periodic refresh.
		refreshTables(true);

		// Decorators come last, so only the findings left after the sync mark their files.
		applyDecorators();
	}

	/**
	 * Re-sorts hidden issues, findings and ignored issues under the current filter: suppressed
	 * ones become ignored, filter matches become findings, the rest are hidden. Best practices are
	 * left alone; going through a HashSet merges equal issues, and the new list order follows the
	 * set's iteration order.
	 */
	public synchronized void applyFilter() {
		HashSet<EclipseIssue> allIssues = new HashSet<EclipseIssue>();

		allIssues.addAll(hiddenIssues);
		allIssues.addAll(filteredIssues);
		allIssues.addAll(ignoredIssues);

		hiddenIssues.clear();
		filteredIssues.clear();
		ignoredIssues.clear();

		for (final EclipseIssue issue : allIssues)
		{
			if (issue.isSuppressed()) {
				ignoredIssues.add(issue);
			} else if (filter.matches(issue)) {
				filteredIssues.add(issue);
			}
			else {
				hiddenIssues.add(issue);
			}
		}
	}

	/**
	 * Registers each finding's file path and each parent folder below the project with
	 * DecoratorManager, then asks FileDecorator to refresh; hidden, ignored and best-practice
	 * issues mark nothing.
	 */
	public void applyDecorators(){
		IProject project = null;

		for (EclipseIssue issue : filteredIssues) {
			if(issue != null){
				IResource resource = issue.getResource();
				if(resource != null){
					DecoratorManager.addFlawedFiles(resource.getFullPath().toString());
					// The project is looked up by name among open projects; a null result stops
					// the walk in propagateDecorators before any folder is added.
					project = EclipseSerializationBase.findOpenProject(resource.getProject()
							.getName());
					propagateDecorators(resource, project);
				}
			}
		}
		FileDecorator.refresh();
	}

	/**
	 * Walks up from a resource and adds each parent until it reaches one named like the project:
	 * for /proj/src/a/B.java it adds /proj/src/a and /proj/src and stops at /proj.
	 */
	private void propagateDecorators(IResource resource, IProject project){
		IContainer parentResource = resource.getParent();

		if(project != null && parentResource != null) {
			if(!parentResource.getName().equals(project.getName())) {
				DecoratorManager.addResource(parentResource);
				DecoratorManager.addFlawedFiles(parentResource.getFullPath().toString());
				this.propagateDecorators(parentResource, project);
			}
		}
	}

	/**
	 * This check and the two below compare the element type and return false for null.
	 */
	private boolean isUnitCompilationUnit(IJavaElement javaElement) {
		if (javaElement != null)
		{
			if (javaElement.getElementType() == IJavaElement.COMPILATION_UNIT)
			return true;
		}
		return false;
	}

	private boolean isUnitPackageRoot(IJavaElement javaElement) {
		if (javaElement != null)
		{
			if (javaElement.getElementType() == IJavaElement.PACKAGE_FRAGMENT_ROOT)
			return true;
		}
		return false;
	}

	private boolean isUnitPackage(IJavaElement javaElement) {
		if (javaElement != null)
		{
			if (javaElement.getElementType() == IJavaElement.PACKAGE_FRAGMENT)
			return true;
		}
		return false;
	}
	/**
	 * Copies every pending issue from the current project info and then clears that collection, so
	 * each issue is handed out once; a missing project info or collection gives an empty list.
	 */
	public static ArrayList<EclipseIssue> getAllIssues() {
		ArrayList<EclipseIssue> issues = new ArrayList<EclipseIssue>();

    	ProjectInfo p = Activator.getProjectInfo();
    	if(p == null) {
    		return issues;
    	}

		FileIssueCollection<EclipseIssue>f = p.getFileMessageCollection();
		if(f == null) {
			return issues;
		}
		List<EclipseIssue> tempIssues = f.getAllIssues();
		if(tempIssues != null){
			issues.addAll(tempIssues);
			f.clearAllIssues();
		}
		return issues;
	}

	/**
	 * This drains, in the same way, only the pending issues that a scan of the given unit found.
	 */
	public static List<EclipseIssue> getIssuesForScan(IResource unit) {
		// Holds the project info's monitor while matching and removing, and removes each taken
		// issue from its own file's list; missing project info gives an empty list.
		List<EclipseIssue> issues = new ArrayList<EclipseIssue>();
		ProjectInfo p = Activator.getProjectInfoForProject(unit.getProject());
		if(p == null) {
			return issues;
		}
		synchronized (p) {
			for (EclipseIssue issue : p.getFileMessageCollection().getAllIssues()) {
				if (unit.equals(issue.getScannedElement())) {
					issues.add(issue);
					p.getFileMessageCollection().getIssues(issue.getFile()).remove(issue);
				}
			}
		}
		return issues;
	}

	/**
	 * Drains one file's pending issues by copying them and then clearing that file's entry. A null
	 * element, a null or empty name, or missing project info or collection gives an empty list and
	 * drains nothing.
	 */
	public static List<EclipseIssue> getIssuesForFile(IResource element, String filename) {
		List<EclipseIssue> issues = new ArrayList<EclipseIssue>();

		if (element == null || filename == null || filename.isEmpty()) {
			return issues;
		}

		ProjectInfo p = Activator.getProjectInfoForProject(element.getProject());
		if(p == null) {
			return issues;
		}

		FileIssueCollection<EclipseIssue>f = p.getFileMessageCollection();
		if(f == null) {
			return issues;
		}

		List<EclipseIssue> tempIssues = f.getIssues(filename);
		if(tempIssues != null){
			issues.addAll(new ArrayList<EclipseIssue>(tempIssues));
			f.clearIssues(filename);
		}

		return issues;
	}

	/**
	 * Deletes every marker from Activator.getAllMorpheusMarkers that no issue in the four lists
	 * holds, deciding by marker equality; an issue without a marker adds null, which matches no
	 * marker. A CoreException stops the remaining deletions and is logged as a warning.
	 */
	private void removeMarkersWithNoCorrespondingIssue() {
		try {
			ArrayList<IMarker> allMorpheusMarkers = new ArrayList<IMarker>();
			ArrayList<IMarker> markersForIssues = new ArrayList<IMarker>();

			allMorpheusMarkers.addAll(Arrays.asList(Activator.getAllMorpheusMarkers()));
			for(EclipseIssue issue : filteredIssues) {
				markersForIssues.add(issue.getMarkerForIssue());
			}
			for(EclipseIssue issue : hiddenIssues) {
				markersForIssues.add(issue.getMarkerForIssue());
			}
			for(EclipseIssue issue : ignoredIssues) {
				markersForIssues.add(issue.getMarkerForIssue());
			}
			for(EclipseIssue issue : bestPractices) {
				markersForIssues.add(issue.getMarkerForIssue());
			}

			allMorpheusMarkers.removeAll(markersForIssues);

			for(IMarker marker : allMorpheusMarkers) {
				marker.delete();
			}
		} catch (CoreException e) {
			Activator.logWarning(Messages.QSResultsViewPart_couldntClearOldMarkers + e);
		}
	}

	/**
	 * Creates markers for best-practice issues whose resource exists but that have none yet, and
	 * drops those whose resource is null or gone.
	 */
	private void syncGreenlightsToMarkers() {
		ArrayList<EclipseIssue> issuesWithNoResource = new ArrayList<EclipseIssue>();
		for (EclipseIssue issue : bestPractices) {
			if (issue.getResource() == null || !issue.getResource().exists()){
				issuesWithNoResource.add(issue);
			}

			if(issue.getResource() != null && issue.getResource().exists() && issue.getMarkerForIssue() == null) {
				ParseJob.createMarker(issue);
			}
		}
		bestPractices.removeAll(issuesWithNoResource);
	}

	/**
	 * Does the same for findings, and counts each finding into bag by severity, including findings
	 * dropped afterwards for a missing resource.
	 */
	private void syncFindingsToMarkersAndFillBag(TreeMap<Integer, AtomicInteger> bag) {
		ArrayList<EclipseIssue> issuesWithNoResource = new ArrayList<EclipseIssue>();
		for (EclipseIssue issue : filteredIssues) {
			if (issue.getResource() == null || !issue.getResource().exists()){
				issuesWithNoResource.add(issue);
			}

			if(issue.getResource() != null && issue.getResource().exists() && issue.getMarkerForIssue() == null) {
				ParseJob.createMarker(issue);
			}

			AtomicInteger count = bag.get(issue.getSeverity());
			if (count == null) {
				// The first finding of a severity starts its counter at 0 before the increment, so
				// two findings of one severity end at 2.
				bag.put(issue.getSeverity(), count = new AtomicInteger(0));
			}

			count.incrementAndGet();
		}
		filteredIssues.removeAll(issuesWithNoResource);
	}

	/**
	 * Drops old entries for a Java file from all four lists: an issue matches when its file name
	 * without path equals fileName and its scope contains the package name. Finding markers are
	 * deleted unless the issue is in issuesToKeepMarkersFor; the method ends without change when
	 * the element has no compilation unit, parent or package.
	 */
	public static void removeIssuesForFile(IJavaElement element, String fileName, List<EclipseIssue> issuesToKeepMarkersFor) {
		ICompilationUnit adapter = element.getAdapter(ICompilationUnit.class);
		if(adapter == null) {
			return;
		}

		IJavaElement parent = adapter.getParent();
		if(parent == null) {
			return;
		}

		IPackageFragment fragment = parent.getAdapter(IPackageFragment.class);
		if(fragment == null) {
			return;
		}

		String elementName = fragment.getElementName();

		ArrayList<EclipseIssue> tempIssues = new ArrayList<EclipseIssue>();

		for (EclipseIssue issue : hiddenIssues) {
			if (fileName.equals(FileInfo.getFilenameWithoutPath(issue.getFile())) &&
					issue.getScope().contains(elementName)) {
				tempIssues.add(issue);
			}
		}
			hiddenIssues.removeAll(tempIssues);
			tempIssues.clear();

		for (EclipseIssue issue : filteredIssues) {
			if (fileName.equals(FileInfo.getFilenameWithoutPath(issue.getFile())) &&
					issue.getScope().contains(elementName)) {
				tempIssues.add(issue);
				if(!issuesToKeepMarkersFor.contains(issue)) {
					try {
						IMarker markerForIssue = issue.getMarkerForIssue();
						// A failed marker deletion is ignored and the issue is still removed from
						// the list.
						if (markerForIssue != null) markerForIssue.delete();
					} catch (CoreException e) {}
				}
			}
		}
		filteredIssues.removeAll(tempIssues);
		tempIssues.clear();

		EclipseIssue eIssue = null;
		for (Iterator<EclipseIssue> iterator = ignoredIssues.iterator(); iterator.hasNext();) {
			eIssue = iterator.next();
			if (fileName.equals(FileInfo.getFilenameWithoutPath(eIssue.getFile())) &&
					eIssue.getScope().contains(elementName)) {
					iterator.remove();
			}
		}

		for (EclipseIssue issue : bestPractices) {
			if (fileName.equals(FileInfo.getFilenameWithoutPath(issue.getFile())) &&
					issue.getScope().contains(elementName)) {
				tempIssues.add(issue);
			}
		}
		bestPractices.removeAll(tempIssues);
		tempIssues.clear();
	}

	/**
	 * Works like the Java file variant but matches any direct child of the package by name. If
	 * listing the children fails, a warning is logged and the name set stays empty, so nothing is
	 * removed.
	 */
	public static void removeIssuesForPackage(IJavaElement unit, List<EclipseIssue> issuesToKeepMarkersFor) {
		Set<String> allFileNames = new HashSet<String>();

		IPackageFragment adapter = unit.getAdapter(IPackageFragment.class);
		if(adapter == null) {
			return;
		}

		String elementName = adapter.getElementName();

		List<IJavaElement> files = new ArrayList<IJavaElement>();
		try {
			if (adapter.hasChildren()) {
				files = Arrays.asList(adapter.getChildren());
			}
		} catch (JavaModelException e) {
			Activator.logWarning(Messages.QSResultsViewPart_couldntClearPackageResults + e);
		}

		for (IJavaElement file : files) {
		  allFileNames.add(file.getElementName());
		}

		ArrayList<EclipseIssue> tempIssues = new ArrayList<EclipseIssue>();

		for (EclipseIssue issue : hiddenIssues) {
			if (allFileNames.contains(FileInfo.getFilenameWithoutPath(issue.getFile())) &&
					issue.getScope().contains(elementName)) {
				tempIssues.add(issue);
			}
		}
			hiddenIssues.removeAll(tempIssues);
			tempIssues.clear();

		for (EclipseIssue issue : filteredIssues) {
			if (allFileNames.contains(FileInfo.getFilenameWithoutPath(issue.getFile())) &&
					issue.getScope().contains(elementName)) {
				tempIssues.add(issue);
				if(!issuesToKeepMarkersFor.contains(issue)) {
					try {
						IMarker markerForIssue = issue.getMarkerForIssue();
						if (markerForIssue != null) markerForIssue.delete();
					} catch (CoreException e) {}
				}
			}
		}
		filteredIssues.removeAll(tempIssues);
		tempIssues.clear();

		EclipseIssue eIssue = null;
		for (Iterator<EclipseIssue> iterator = ignoredIssues.iterator(); iterator.hasNext();) {
			eIssue = iterator.next();
			if (allFileNames.contains(FileInfo.getFilenameWithoutPath(eIssue.getFile())) &&
					eIssue.getScope().contains(elementName)) {
					iterator.remove();
			}
		}

		for (EclipseIssue issue : bestPractices) {
			if (allFileNames.contains(FileInfo.getFilenameWithoutPath(issue.getFile())) &&
					issue.getScope().contains(elementName)) {
				tempIssues.add(issue);
			}
		}
		bestPractices.removeAll(tempIssues);
		tempIssues.clear();
	}

	/**
	 * The file names come from the project's issue collection, and each match must also lie in the
	 * scope, a project or a folder of it. The same name elsewhere is left alone.
	 */
	public static void removeIssuesForProject(IResource scope, List<EclipseIssue> issuesToKeepMarkersFor) {
		// The project info is used without a check, so it must exist for the scope's project. A
		// match needs a listed file name and a path under the scope: with scope /proj/src,
		// /proj/src/a/A.java matches and /proj/test/A.java does not.
		ProjectInfo projectInfoForProject = Activator.getProjectInfoForProject(scope.getProject());
		Set<String> allFileNames = projectInfoForProject.getFileMessageCollection().getAllFileNames();

		ArrayList<EclipseIssue> tempIssues = new ArrayList<EclipseIssue>();

		for (EclipseIssue issue : hiddenIssues) {
			if (allFileNames.contains(FileInfo.getFilenameWithoutPath(issue.getFile()))) {
				IResource resource = issue.getResource();
				if(resource != null && scope.getFullPath().isPrefixOf(resource.getFullPath())) {
					tempIssues.add(issue);
				}
			}
		}
		hiddenIssues.removeAll(tempIssues);
		tempIssues.clear();

		for (EclipseIssue issue : filteredIssues) {
			if (allFileNames.contains(FileInfo.getFilenameWithoutPath(issue.getFile()))) {
				IResource resource = issue.getResource();
				if(resource != null && scope.getFullPath().isPrefixOf(resource.getFullPath())) {
					tempIssues.add(issue);
					// As in the other cleanups, only findings lose their markers, and issues
					// passed in to keep are spared.
					if(!issuesToKeepMarkersFor.contains(issue)) {
						try {
							IMarker markerForIssue = issue.getMarkerForIssue();
							if (markerForIssue != null) markerForIssue.delete();
						} catch (CoreException e) {}
					}
				}
			}
		}
		filteredIssues.removeAll(tempIssues);
		tempIssues.clear();

		EclipseIssue eIssue = null;
		for (Iterator<EclipseIssue> iterator = ignoredIssues.iterator(); iterator.hasNext();) {
			eIssue = iterator.next();
			IResource resource = eIssue.getResource();
			if(resource != null && scope.getFullPath().isPrefixOf(resource.getFullPath())){
				if (allFileNames.contains(FileInfo.getFilenameWithoutPath(eIssue.getFile()))) {
					tempIssues.add(eIssue);
				}
			}
		}
		ignoredIssues.removeAll(tempIssues);
		tempIssues.clear();

		for (EclipseIssue issue : bestPractices) {
			IResource resource = issue.getResource();
			if(resource != null && scope.getFullPath().isPrefixOf(resource.getFullPath())) {
				if (allFileNames.contains(FileInfo.getFilenameWithoutPath(issue.getFile()))) {
					tempIssues.add(issue);
				}
			}
		}
		bestPractices.removeAll(tempIssues);
		tempIssues.clear();
	}

	/**
	 * Drops old entries for a file outside the Java model: a match needs the bare file name to
	 * equal fileName and the issue's full file string to contain the name of the resource's parent
	 * folder.
	 */
	public static void removeIssuesForFile(IResource element, String fileName, List<EclipseIssue> issuesToKeepMarkersFor) {
		String parentName = element.getParent().getName();

		EclipseIssue issue = null;
		for (Iterator<EclipseIssue> iterator = hiddenIssues.iterator(); iterator.hasNext();) {
			issue = iterator.next();
			if (fileName.equals(FileInfo.getFilenameWithoutPath(issue.getFile()))
					&& issue.getFile().contains(parentName)) {
				iterator.remove();
			}
		}

		for (Iterator<EclipseIssue> iterator = filteredIssues.iterator(); iterator.hasNext();) {
			issue = iterator.next();
			if (fileName.equals(FileInfo.getFilenameWithoutPath(issue.getFile()))
					&& issue.getFile().contains(parentName)) {
				if(!issuesToKeepMarkersFor.contains(issue)) {
					try {
						IMarker markerForIssue = issue.getMarkerForIssue();
						if (markerForIssue != null) markerForIssue.delete();
					} catch (CoreException e) {
						// Unlike the Java variants, failed marker deletions here are logged as
						// warnings.
						Activator.logWarning(Messages.QSResultsViewPart_couldntRemoveMarkers + e);
					}
				}
				iterator.remove();
			}
		}


		for (Iterator<EclipseIssue> iterator = ignoredIssues.iterator(); iterator.hasNext();) {
			issue = iterator.next();
			if (fileName.equals(FileInfo.getFilenameWithoutPath(issue.getFile()))
					&& issue.getFile().contains(parentName)) {
				iterator.remove();
			}
		}

		for (Iterator<EclipseIssue> iterator = bestPractices.iterator(); iterator.hasNext();) {
			issue = iterator.next();
			if (fileName.equals(FileInfo.getFilenameWithoutPath(issue.getFile()))
					&& issue.getFile().contains(parentName)) {
				iterator.remove();
			}
		}
	}

	/**
	 * Collects the names of supported JavaScript files anywhere under the folder, then drops
	 * hidden issues and findings whose bare file name is among them and whose file string contains
	 * the folder name; ignored and best-practice issues match by name alone. A non-folder, or a
	 * folder with no such files, removes nothing; if listing members fails, the names gathered so
	 * far are used.
	 */
	public static void removeIssuesForFolder(IResource element, List<EclipseIssue> issues) {
		Set<String> allFileNames = new HashSet<String>();

		String parentName = element.getName();
		IFolder adapter = element.getAdapter(IFolder.class);

		if(adapter == null) {
			return;
		}

		try {
			allFileNames = generateFolderFileNames(adapter, allFileNames);
			if(allFileNames.isEmpty()) {
				return;
			}
		} catch (CoreException e1) {
			Activator.logWarning(Messages.QSResultsViewPart_couldntClearFolderResults + e1);
		}

		EclipseIssue issue = null;
		for (Iterator<EclipseIssue> iterator = hiddenIssues.iterator(); iterator.hasNext();) {
			issue = iterator.next();
			if (allFileNames.contains(FileInfo.getFilenameWithoutPath(issue.getFile()))
					&& issue.getFile().contains(parentName)) {
				iterator.remove();
			}
		}

		for (Iterator<EclipseIssue> iterator = filteredIssues.iterator(); iterator.hasNext();) {
			issue = iterator.next();
			if (allFileNames.contains(FileInfo.getFilenameWithoutPath(issue.getFile()))
					&& issue.getFile().contains(parentName)) {
				if(!issues.contains(issue)) {
					try {
						IMarker markerForIssue = issue.getMarkerForIssue();
						if (markerForIssue != null) markerForIssue.delete();
					} catch (CoreException e) {
						Activator.logWarning(Messages.QSResultsViewPart_couldntRemoveMarkers + e);
					}
				}
				iterator.remove();
			}
		}

		for (Iterator<EclipseIssue> iterator = ignoredIssues.iterator(); iterator.hasNext();) {
			issue = iterator.next();
			if (allFileNames.contains(FileInfo.getFilenameWithoutPath(issue.getFile()))) {
				iterator.remove();
			}
		}

		for (Iterator<EclipseIssue> iterator = bestPractices.iterator(); iterator.hasNext();) {
			issue = iterator.next();
			if (allFileNames.contains(FileInfo.getFilenameWithoutPath(issue.getFile()))) {
				iterator.remove();
			}
		}
	}

	/**
	 * Adds supported JavaScript file names recursively, by name only, so equal names in different
	 * subfolders become one entry.
	 */
	private static Set<String> generateFolderFileNames(IFolder file, Set<String> fileList) throws CoreException
	{
		for (IResource resource : file.members()) {
			if (resource.getType() == IResource.FILE && QuickScanHandler.isJsSupportedFile(resource.getName())) {
				fileList.add(resource.getName());
			}
			else if (resource.getType() == IResource.FOLDER) {
				generateFolderFileNames(resource.getAdapter(IFolder.class), fileList);
			}

		}
		return fileList;
	}

	/**
	 * Adds one summary capsule to the container, colored for its severity.
	 */
	private Capsule newCapsule(Composite container, String text, int severity) {
		final Capsule capsule = new Capsule(container, SWT.NONE);
		capsule.setText(text);
		severityColors.assign(severity, capsule);
		return capsule;
	}

	/**
	 * Flips the ignored state of each given issue. A suppressed issue is unsuppressed and goes
	 * back to the findings or hidden list as the filter decides; an unsuppressed one is ignored
	 * only if the user confirms IgnoreIssueDialog. ignoreFlaw then stores the change and updates
	 * the marker, and the view is refreshed once at the end.
	 */
	private void toggleIgnore(EclipseIssue... flaws) {
		for (EclipseIssue flaw : flaws) {
			if (flaw.isSuppressed()) {
				flaw.setSuppressed(false);
				ignoredIssues.remove(flaw);
				if(filter.matches(flaw)) {
					filteredIssues.add(flaw);
				}
				else {
					hiddenIssues.add(flaw);
				}

				ignoreFlaw(flaw, false);
			} else {
				final IgnoreIssueDialog dialog = new IgnoreIssueDialog(shell, flaw);
				if (dialog.open() == Window.OK) {
					flaw.setSuppressed(true);
					ignoredIssues.add(flaw);
					filteredIssues.remove(flaw);
					ignoreFlaw(flaw, true);
				}
			}
		}

		// invokes recomputation if necessary
		refreshTablesAndLabels(false);
	}

	/**
	 * Shows the details part through UtilsE4 and hands it the issue; any exception, including a
	 * failed cast, is logged.
	 */
	protected void openFlawDetail(EclipseIssue issue) {
		try {
			final MPart mPart = (MPart) UtilsE4.showViewPart(context, "com.torbetix.morpheus.e4.views.IssueDetailsViewPart");
			final IssueDetailsViewPart detailsViewPart = (IssueDetailsViewPart) mPart.getObject();
			detailsViewPart.setIssue(issue);
			detailsViewPart.setFocus();
		} catch (Exception e) {
			Activator.logException(e, Messages.QSResultsViewPart_couldntShowFlawDetails);
		}
	}

	/**
	 * Casts the resource to IFile, so this only serves issues that belong to a file.
	 */
	private void openFlaw(EclipseIssue flaw) {
		try {
			IDE.openEditor(Activator.getActivePage(), (IFile) flaw.getResource());
		} catch (PartInitException e) {
			GreenlightLogger.getLog().exception(e, Messages.QSResultsViewPart_unableToOpenFlawResource);
		}
	}

	/**
	 * Stops the periodic refresh thread; a UIJob already scheduled may still run afterwards, and
	 * the isDisposed check in refreshTables handles that.
	 */
	@PreDestroy
	public void dispose() {
		refreshExecutor.shutdownNow();
	}

	/**
	 * Returns the findings table, whichever tab is selected.
	 */
	public TableViewer getViewer()
	{
		return filteredTableViewer;
	}

	/**
	 * Stores an ignore or un-ignore for one issue. With annotation generation on for its project,
	 * an annotation is added from the issue's marker or removed; otherwise the whole ignored list
	 * is written to local storage under the project directory. The marker is then deleted when
	 * ignoring or recreated when showing, an incremental build runs, and any exception is logged.
	 */
	private void ignoreFlaw(EclipseIssue pissue, boolean ignore) {

		try {
			if (pissue != null)
			{
				// only update the suppressed state for projects that have project info
				IProject prj=pissue.getResource().getProject();
				if(Activator.getProjectInfoForProject(prj) != null) {
					pissue.setSuppressed(ignore);
				}

				pissue.setComment(Messages.QSResultsViewPart_comments);
				IResource resource=pissue.getResource();
				String projdir = WorkspaceUtils.getProjectDirectory(prj);

				boolean uploading = Activator.getProjectInfoForProject(prj) != null && Activator.getProjectInfoForProject(prj).isGenerateAnnotations();
				if (uploading) {
					if(ignore) {
						//add an annotation for the ignored issue
						IMarker marker=pissue.getMarkerForIssue();

						// Without a marker no annotation can be built, so the method returns and
						// skips the marker removal and the build.
						if(marker == null) {
							Activator.logError(Messages.QSResultsViewPart_unableToMarkerForSelectedFlaw);
							return;
						}

						Annotations.readAnnotationsForElement(resource, resource.getProject());
						Annotations.addAnnotations(marker, Messages.QSResultsViewPart_comments);
					} else {
						Annotations.removeAnnotation(pissue);
					}
				} else {
					// Writes the current ignoredIssues, which toggleIgnore has already updated, so
					// the stored set matches the ignored tab.
					Activator.getDefault().issueLocalStorage.writeIgnoredFlaws(projdir, ignoredIssues);
				}

				//remove the marker of an ignored issue, recreate it otherwise
				if (ignore) {
					IMarker marker=pissue.getMarkerForIssue();

					if(marker == null) {
						Activator.logError("Problem getting marker for the selected flaw at line " + pissue.getLine() + " in file " + pissue.getFile()); //$NON-NLS-1$
						return;
					}

					marker.delete();
				} else {
					ParseJob.createMarker(pissue);
				}

				prj.build(IncrementalProjectBuilder.INCREMENTAL_BUILD, null);
			}
		} catch (Exception e) {
			Activator.logException(e, Messages.QSResultsViewPart_unableToIgnoreFlaw);
		}
	}

	/**
	 * Opens the issue's file and highlights its line. If no editor is active the file is opened
	 * first, because the page comes from the active editor; the open and highlight then run
	 * through syncExec on the default display.
	 */
	private void scrollToLine(EclipseIssue pissue) {

		if (pissue == null) {
			return;
		}

		IFile pFile=ResourceUtil.getFile(pissue.getResource());
		if(pFile==null) {
			Activator.logError(" File "+ pissue.getFile() + " doesn't exist"); //$NON-NLS-1$
			return;
		}

		try{
			if(Activator.getActiveEditor() == null){
				IDE.openEditor(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage(), pFile);
			}

		} catch (PartInitException e) {
			Activator.logException(e, Messages.QSResultsViewPart_unableGoToLineInFile +pissue.getFile());
			return;
		}

		final IWorkbenchPage page = Activator.getActiveEditor().getSite().getPage();


		if (pFile.exists() ) {
			Display.getDefault().syncExec(new Runnable() {

				public void run() {
					try {

						final IEditorPart editor=IDE.openEditor(page,pFile);
						if(editor instanceof ITextEditor) {
							final ITextEditor textEditor=(ITextEditor) editor;
							final IDocument document=textEditor.getDocumentProvider().getDocument(editor.getEditorInput());
							final int line = pissue.getLine() - 1;
							if(line!=-1) {
								// Passing true moves the cursor to the highlighted range, which
								// brings the line into view.
								textEditor.setHighlightRange(document.getLineOffset(line), document.getLineLength(line), true);
							}
							else {
								Activator.logError("cannot go to line " + Integer.toString(line) + " in " +
									pFile.getFullPath().toOSString());
							}
						}
						else {
							Activator.logInfo(Messages.QSResultsViewPart_invalidEditorType+ editor.getClass().toString());
						}

					} catch (PartInitException e) {
						Activator.logException(e, e.getMessage());
					} catch (BadLocationException be) {
						Activator.logException(be, be.getMessage());
					} catch (ClassCastException e) {
						Activator.logInfo("Failed to cast the editor, " + e.getMessage()); //$NON-NLS-1$
					}
				}
			});
		} else {
			Activator.logError(Messages.QSResultsViewPart_fileNotExist + pFile.getFullPath().toOSString());
		}

	}

	/**
	 * Lays out the whole container and everything in it, so a label with new text gets the room it
	 * needs.
	 */
	private void layoutContainer() {
		container.layout(true, true);
		container.redraw();
	}

	private void redrawLabel(Label control, String message) {
		control.setText(message);
		control.redraw();
		layoutContainer();
	}

	private void refreshLastScanStatus(String message) {
		redrawLabel(lastScanStatus, message);
	}

	/**
	 * Returns the shared list itself, so changes through it appear in the findings table on its
	 * next refresh.
	 */
	public static ArrayList<EclipseIssue> getFilteredIssues() {
		return filteredIssues;
	}

	/**
	 * Replaces the shared list; viewers already built keep the list object they were given as
	 * input in createPartControl.
	 */
	public static void setFilteredIssues(ArrayList<EclipseIssue> filteredIssues) {
		QSResultsViewPart.filteredIssues = filteredIssues;
	}

	public static ArrayList<EclipseIssue> getHiddenIssues() {
		return hiddenIssues;
	}

	/**
	 * Same as setFilteredIssues, for the hidden list, which no table shows.
	 */
	public static void setHiddenIssues(ArrayList<EclipseIssue> hiddenIssues) {
		QSResultsViewPart.hiddenIssues = hiddenIssues;
	}

	public static ArrayList<EclipseIssue> getIgnoredIssues() {
		return ignoredIssues;
	}

	/**
	 * Same as setFilteredIssues, for the list the ignored table shows.
	 */
	public static void setIgnoredIssues(ArrayList<EclipseIssue> ignoredIssues) {
		QSResultsViewPart.ignoredIssues = ignoredIssues;
	}

	public static ArrayList<EclipseIssue> getBestPractices() {
		return bestPractices;
	}

	/**
	 * Same as setFilteredIssues, for the list the best-practices table shows.
	 */
	public static void setBestPractices(ArrayList<EclipseIssue> bestPractices) {
		QSResultsViewPart.bestPractices = bestPractices;
	}

	/**
	 * Any scan type other than file, package or folder falls back to the file text and icon.
	 */
	private void decorateScanLevelCell(ScanType scanType, ViewerCell cell)
	{
		switch (scanType) {
		case FILE:
			cell.setText(TEXT_FILE);
			cell.setImage(fileIconMap.get(TEXT_FILE));
			break;
		case PACKAGE:
			cell.setText(TEXT_PACKAGE);
			cell.setImage(fileIconMap.get(TEXT_PACKAGE));
			break;
		case FOLDER:
			cell.setText(TEXT_FOLDER);
			cell.setImage(fileIconMap.get(TEXT_FOLDER));
			break;
		default:
			cell.setText(TEXT_FILE);
			cell.setImage(fileIconMap.get(TEXT_FILE));
			break;
		}
	}

	/**
	 * Linear search that uses the shared comparator instead of equals, so an issue counts as
	 * present when the comparator returns 0 for any listed issue.
	 */
	private boolean isFlawAvailable(EclipseIssue newIssue, ArrayList<EclipseIssue> existIssueList){

		boolean flawAvailable = false;

		for(EclipseIssue existIssue : existIssueList){
			if(eclipseIssueComparator.compare(newIssue, existIssue) == 0){
				flawAvailable = true;
				break;
			}
		}
		return flawAvailable;
	}

	/**
	 * Follows one table viewer at a time and passes its selection on to its own listeners as an
	 * array of EclipseIssue, dropping any element of another type.
	 */
	private class FlawSelectionProvider<T extends ISelectionProvider> implements ISelectionProvider, ISelectionChangedListener
	{
		/**
		 * Holds the SelectionProviderActions, which register themselves with their provider when
		 * constructed.
		 */
		private ListenerList listeners = new ListenerList();
		private T source;
		/**
		 * Null until the first source is set; getSelection reports an empty selection until then.
		 */
		private EclipseIssue[] selectedIssues;

		public T getSource()
		{
			return source;
		}

		/**
		 * Moves this listener from the old viewer to the new one and pushes the new viewer's
		 * current selection at once, so the actions' enabled states match the shown tab; a null
		 * source only detaches.
		 */
		public void setSource(T newSource)
		{
			if (this.source != null) {
				this.source.removeSelectionChangedListener(this);
			}

			if (newSource != null) {
				newSource.addSelectionChangedListener(this);
				update(newSource.getSelection());
			}

			this.source = newSource;
		}

		public EclipseIssue[] getSelectedFlaws() {
			return selectedIssues;
		}



		public ISelection getSelection()
		{
			if (selectedIssues == null || source == null) {
				return StructuredSelection.EMPTY;
			}

			return new StructuredSelection(selectedIssues);
		}

		/**
		 * Forwards to the followed viewer, so a source has to be set first.
		 */
		public void setSelection(ISelection selection) {
			source.setSelection(selection);
		}

		public void selectionChanged(SelectionChangedEvent event)
		{
			update(event.getSelection());
		}

		/**
		 * Rebuilds the issue array and notifies every listener with a new event whose source is
		 * this provider, even when the selection has not changed.
		 */
		private void update(ISelection selection)
		{
			List<EclipseIssue> selected = new ArrayList<EclipseIssue>();

			if (selection instanceof IStructuredSelection) {
				for (Object s : ((IStructuredSelection) selection).toList()) {
					if (s instanceof EclipseIssue) {
						selected.add((EclipseIssue) s);
					}
				}
			}

			selectedIssues = selected.toArray(new EclipseIssue[selected.size()]);
			final SelectionChangedEvent event = new SelectionChangedEvent(this, new StructuredSelection(selectedIssues));
			for (Object element : listeners.getListeners()) {

				((ISelectionChangedListener) element).selectionChanged(event);
			}
		}

		public void addSelectionChangedListener(ISelectionChangedListener listener)
		{
			listeners.add(listener);
		}

		public void removeSelectionChangedListener(ISelectionChangedListener listener)
		{
			listeners.remove(listener);
		}
	}
}
