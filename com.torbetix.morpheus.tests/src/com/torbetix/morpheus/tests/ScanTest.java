/*
 * Runs scans the way a user does, through workbench commands, a toolbar item, the results action
 * menu and the editor ruler menu, then checks the resulting markers, results rows and file
 * decorations. The fixtures are built once in createProjectsAndDeclareTomcat: a Java project, a
 * plain web project holding a JSP, and a temporary Tomcat base with a servers file.
 * deleteProjectsAndTomcat removes them after all tests. Tests share the static project, the
 * Risky.java handle and whatever markers earlier tests leave, so tests that need a clean start
 * delete the scan markers themselves. Most triggers are wrapped in scan, which takes the expected
 * unit name and returns a list of messages, empty when the scan went through.
 */
package com.torbetix.morpheus.tests;

import static com.torbetix.morpheus.tests.ScanTestSupport.MARKER;
import static com.torbetix.morpheus.tests.ScanTestSupport.RISKY;
import static com.torbetix.morpheus.tests.TestUtils.createFile;
import static com.torbetix.morpheus.tests.TestUtils.execute;
import static com.torbetix.morpheus.tests.ScanTestSupport.findingRows;
import static com.torbetix.morpheus.tests.ScanTestSupport.findingsTable;
import static com.torbetix.morpheus.tests.ScanTestSupport.list;
import static com.torbetix.morpheus.tests.ScanTestSupport.markers;
import static com.torbetix.morpheus.tests.ScanTestSupport.page;
import static com.torbetix.morpheus.tests.ScanTestSupport.runCommand;
import static com.torbetix.morpheus.tests.ScanTestSupport.scan;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.torbetix.morpheus.decorators.FileDecorator;
import com.torbetix.morpheus.handlers.jobs.ParseJob;
import com.torbetix.morpheus.issues.EclipseIssue;
import com.torbetix.morpheus.listeners.IScanEventListener;
import com.torbetix.morpheus.listeners.ScanEventListener;
import com.torbetix.morpheus.messages.Messages;

import java.io.InputStream;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Stream;

import org.eclipse.core.filebuffers.FileBuffers;
import org.eclipse.core.filebuffers.LocationKind;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IMarker;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IncrementalProjectBuilder;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.FileLocator;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.jobs.IJobChangeEvent;
import org.eclipse.core.runtime.jobs.IJobChangeListener;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.core.runtime.jobs.JobChangeAdapter;
import org.eclipse.e4.ui.model.application.ui.basic.MPart;
import org.eclipse.e4.ui.workbench.IPresentationEngine;
import org.eclipse.e4.ui.workbench.modeling.EPartService;
import org.eclipse.jdt.core.IClasspathEntry;
import org.eclipse.jdt.core.IJavaProject;
import org.eclipse.jdt.core.JavaCore;
import org.eclipse.jdt.ui.JavaUI;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.text.source.IVerticalRulerInfo;
import org.eclipse.jface.viewers.IDecoration;
import org.eclipse.jface.viewers.ILightweightLabelDecorator;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IViewPart;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.ide.IDE;
import org.eclipse.ui.part.ISetSelectionTarget;
import org.eclipse.ui.texteditor.ITextEditor;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** Scans run as a user runs them, against the stand-in server. */
public class ScanTest {

	/**
	 * Command IDs for scanning a selected resource and the whole project; runCommand runs one with
	 * the given element, while execute runs one on whatever the workbench currently has active.
	 */
	private static final String SCAN = "com.torbetix.morpheus.e4.commands.runQuickScan";
	private static final String SCAN_PROJECT = "com.torbetix.morpheus.e4.commands.runQuickScanProject";
	private static final String JSP = "<%@ page contentType=\"text/html; charset=UTF-8\" %>\n<html>\n<body>\n<h1>Run</h1>\n"
			+ "<% Runtime.getRuntime().exec(request.getParameter(\"cmd\")); %>\n</body>\n</html>\n";

	private static IProject project;
	private static IProject web;
	private static IFile risky;
	/**
	 * The temporary Tomcat base and the servers file written for it; both are removed after all
	 * tests.
	 */
	private static Path tomcat;
	private static Path servers;

	/**
	 * Builds the shared fixtures once for the class, including app.js with eval on its third line
	 * and a second project that holds only the JSP.
	 */
	@BeforeClass
	public static void createProjectsAndDeclareTomcat() throws Exception {
		IJavaProject javaProject = ScanTestSupport.createJavaProject("ScanTest");
		project = javaProject.getProject();
		risky = project.getFile("src/com/example/Risky.java");
		createFile(project, "web/app.js", "function compute(expression) {\n\tvar total = 0;\n\ttotal = eval(expression);\n"
				+ "\treturn total;\n}\n");
		web = ResourcesPlugin.getWorkspace().getRoot().getProject("ScanTestWeb");
		// The web project is created and opened with null progress monitors before any file can be
		// added to it.
		web.create(null);
		web.open(null);
		createFile(web, "WebContent/index.jsp", JSP);
		// A Tomcat base whose work folder holds the page as Jasper compiles it, and the server deploying the project.
		tomcat = Files.createTempDirectory("tomcat-base");
		// The folders follow Tomcat's work layout for a context named after the web project, so
		// index_jsp.class sits where Jasper places the compiled page.
		Path classes = Files.createDirectories(tomcat.resolve("work/Catalina/localhost/ScanTestWeb/org/apache/jsp"));
		// The compiled class is copied from the test bundle's data folder; try-with-resources
		// closes the stream.
		try (InputStream in = FileLocator.openStream(Platform.getBundle("com.torbetix.morpheus.tests"),
				new org.eclipse.core.runtime.Path("data/index_jsp.class"), false)) {
			Files.copy(in, classes.resolve("index_jsp.class"));
		}
		// The file lives in the state location of the WST server core bundle; it holds a single
		// pipe-separated record that points at the Tomcat base and names ScanTestWeb.
		servers = Platform.getStateLocation(Platform.getBundle("org.eclipse.wst.server.core")).append("servers.txt").toFile()
				.toPath();
		Files.writeString(servers, "Tomcat v9.0 Server at localhost|" + tomcat + "|Apache Tomcat v9.0|run|ScanTestWeb\n");
	}

	@AfterClass
	public static void deleteProjectsAndTomcat() throws Exception {
		// Editors close unsaved and the results part is hidden before the projects are deleted.
		page().closeAllEditors(false);
		EPartService parts = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getService(EPartService.class);
		if (parts.findPart("com.torbetix.morpheus.e4.views.QSResultsViewPart") != null) {
			parts.hidePart(parts.findPart("com.torbetix.morpheus.e4.views.QSResultsViewPart"));
		}
		project.delete(true, null);
		web.delete(true, null);
		Files.deleteIfExists(servers);
		// Files.walk yields a folder before its contents; reverse order deletes each entry before
		// its parent, since a folder must be empty to delete.
		try (Stream<Path> files = Files.walk(tomcat)) {
			files.sorted(Comparator.reverseOrder()).forEach(path -> path.toFile().delete());
		}
	}

	@Test
	public void scanOfAJavaFileMarksItsRiskyLinesListsThemAndDecoratesItScanningThenFlawed() throws Exception {
		// Job listeners run on job threads, so the copy-on-write list takes concurrent adds
		// without locking.
		List<ImageDescriptor> overlaysWhileRunning = new CopyOnWriteArrayList<>();
		IJobChangeListener watcher = new JobChangeAdapter() {
			@Override
			public void running(IJobChangeEvent event) {
				overlaysWhileRunning.add(overlay(risky));
			}
		};
		Job.getJobManager().addJobChangeListener(watcher);
		try {
			scan("Risky.java", () -> runCommand(SCAN, JavaCore.create(risky)));
		} finally {
			Job.getJobManager().removeJobChangeListener(watcher);
		}
		assertEquals(list("Risky.java:severity3:13", "Risky.java:severity5:9"), markers(risky));
		// Rows reach the table after the markers exist, hence the wait.
		TestUtils.waitUntil(() -> findingRows().containsAll(list("Risky.java:9", "Risky.java:13")));
		assertTrue(overlaysWhileRunning.contains(image(FileDecorator.ICON_SCANNING)));
		// Once the scan is done the overlay must have changed from scanning to flaw.
		assertEquals(image(FileDecorator.ICON_FLAW), overlay(risky));
	}

	@Test
	public void clearResultsDuringAScanKeepsTheScanningDecoration() throws Exception {
		// A one-element array lets the lambda hand back the overlay seen right after clearing.
		ImageDescriptor[] afterClear = new ImageDescriptor[1];
		scan("Risky.java", () -> {
			runCommand(SCAN, JavaCore.create(risky));
			// Clear is pressed only after the scanning overlay shows, so it happens while the scan
			// is running.
			TestUtils.waitUntil(() -> image(FileDecorator.ICON_SCANNING).equals(overlay(risky)));
			ResultsTestSupport.runToolItem(Messages.QSResultsViewPart_clearAllResults);
			afterClear[0] = overlay(risky);
		});
		MPart part = ResultsTestSupport.resultsPart();
		(part.getCurSharedRef() != null ? part.getCurSharedRef() : part).getParent().getTags().remove(IPresentationEngine.MAXIMIZED);
		assertEquals(image(FileDecorator.ICON_SCANNING), afterClear[0]);
	}

	@Test
	public void scanAndARebuiltMarkerLeaveNoFileBufferOfTheFileConnected() throws Exception {
		scan("Risky.java", () -> runCommand(SCAN, JavaCore.create(risky)));
		// No text file buffer may stay connected to Risky.java after the scan.
		assertNull(FileBuffers.getTextFileBufferManager().getTextFileBuffer(risky.getFullPath(), LocationKind.IFILE));
		TestUtils.waitUntil(() -> findingRows().contains("Risky.java:9"));
		EclipseIssue issue = null;
		// Keeps the last row whose issue belongs to Risky.java.
		for (TableItem item : findingsTable().getItems()) {
			issue = risky.equals(((EclipseIssue) item.getData()).getResource()) ? (EclipseIssue) item.getData() : issue;
		}
		// Recreating a marker straight from the issue must also leave no buffer connected.
		ParseJob.createMarker(issue);
		assertNull(FileBuffers.getTextFileBufferManager().getTextFileBuffer(risky.getFullPath(), LocationKind.IFILE));
	}

	@Test
	public void scanCoversPackagesSourceFoldersEditorsCleanFilesJavaScriptAndJspAndRefusesCompileErrors() throws Exception {
		// Report.java's finding plus both of Risky.java's make up what each wider scope must
		// produce.
		List<String> all = list("Report.java:severity2:6", "Risky.java:severity3:13", "Risky.java:severity5:9");
		// Markers are cleared before each scope, so each check sees only what that scan created.
		project.deleteMarkers(MARKER, true, IResource.DEPTH_INFINITE);
		assertEquals(list(), scan("example", () -> runCommand(SCAN, JavaCore.create(project.getFolder("src/com/example")))));
		assertEquals(all, markers(project));

		project.deleteMarkers(MARKER, true, IResource.DEPTH_INFINITE);
		assertEquals(list(), scan("src", () -> runCommand(SCAN, JavaCore.create(project.getFolder("src")))));
		assertEquals(all, markers(project));

		project.deleteMarkers(MARKER, true, IResource.DEPTH_INFINITE);
		IEditorPart editor = IDE.openEditor(page(), risky);
		// With Risky.java open in the active editor, execute runs the command with no explicit
		// element, and the scan takes its file from the editor.
		assertEquals(list(), scan("Risky.java", () -> execute(SCAN)));
		page().closeEditor(editor, false);
		assertEquals(list("Risky.java:severity3:13", "Risky.java:severity5:9"), markers(risky));

		IFile clean = project.getFile("src/com/example/Clean.java");
		assertEquals(list(), scan("Clean.java", () -> runCommand(SCAN, JavaCore.create(clean))));
		assertEquals(list(), markers(clean));
		// A file with no findings gets no markers and the secure overlay.
		assertEquals(image(FileDecorator.ICON_SECURE), overlay(clean));

		IFile script = project.getFile("web/app.js");
		assertEquals(list(), scan("app.js", () -> runCommand(SCAN, script)));
		assertEquals(list("app.js:severity4:3"), markers(script));

		IFile page = web.getFile("WebContent/index.jsp");
		assertEquals(list(), scan("index.jsp", () -> runCommand(SCAN, page)));
		assertEquals(list("index.jsp:severity5:5"), markers(page));

		// The exec call lacks its semicolon, so the class has a compile error.
		IFile broken = createFile(project, "src/bad/Broken.java",
				"package bad;\n\npublic class Broken {\n\n\tpublic void run(String command) throws Exception {\n"
						+ "\t\tRuntime.getRuntime().exec(command)\n\t}\n}\n");
		try {
			// The build compiles Broken.java with its error before the scan is requested.
			project.build(org.eclipse.core.resources.IncrementalProjectBuilder.INCREMENTAL_BUILD, null);
			assertEquals(list(Messages.JavaScanJob_scanIsNotPossible),
					scan("Broken.java", () -> runCommand(SCAN, JavaCore.create(broken))));
			assertEquals(list(), markers(broken));
		} finally {
			// Deleting the parent removes the whole bad package even when an assertion fails.
			broken.getParent().delete(true, null);
		}
	}

	@Test
	public void scanProjectScansEachJavaSourceFolderAndAFolderScanReplacesThatFoldersFindingsOnly() throws Exception {
		IJavaProject javaProject = JavaCore.create(project);
		IClasspathEntry[] classpath = javaProject.getRawClasspath();
		// src2 is appended as an extra source entry; the original array is kept so the finally
		// block can restore it.
		IClasspathEntry[] withSrc2 = Arrays.copyOf(classpath, classpath.length + 1);
		withSrc2[classpath.length] = JavaCore.newSourceEntry(project.getFullPath().append("src2"));
		javaProject.setRawClasspath(withSrc2, null);
		createFile(project, "src2/com/other/Extra.java", RISKY.replace("com.example", "com.other").replace("Risky", "Extra"));
		project.build(IncrementalProjectBuilder.INCREMENTAL_BUILD, null);
		try {
			project.deleteMarkers(MARKER, true, IResource.DEPTH_INFINITE);
			// The app.js finding is put in place first, so the project scans below can be shown to
			// keep it.
			scan("app.js", () -> runCommand(SCAN, project.getFile("web/app.js")));
			List<String> all = list("Extra.java:severity3:13", "Extra.java:severity5:9", "Report.java:severity2:6",
					"Risky.java:severity3:13", "Risky.java:severity5:9", "app.js:severity4:3");
			List<String> rows = list("Extra.java:9", "Extra.java:13", "Report.java:6", "Risky.java:9", "Risky.java:13",
					"app.js:3");
			// Two rounds must give the same markers and rows; the set-size check fails if any row
			// is listed twice.
			for (int run = 0; run < 2; run++) {
				// The nested scan calls wait for both source folder units, src and src2, that the
				// project scan covers.
				scan("src2", () -> scan("src", () -> runCommand(SCAN_PROJECT, project)));
				assertEquals(all, markers(project));
				assertTrue(findingRows().containsAll(rows));
				assertEquals(new HashSet<>(findingRows()).size(), findingRows().size());
			}
			// A scan of src2 alone must replace only that folder's findings; every other marker
			// and row stays.
			scan("src2", () -> runCommand(SCAN, JavaCore.create(project.getFolder("src2"))));
			assertEquals(all, markers(project));
			assertTrue(findingRows().containsAll(rows));
		} finally {
			// Restores the original classpath and removes src2 even when a check fails.
			javaProject.setRawClasspath(classpath, null);
			project.getFolder("src2").delete(true, null);
		}
	}

	@Test
	public void scanProjectOnALibraryClassInThePackageExplorerScansNothing() throws Exception {
		IViewPart packages = page().showView(JavaUI.ID_PACKAGES);
		try {
			page().activate(packages);
			((ISetSelectionTarget) packages).selectReveal(
					new StructuredSelection(JavaCore.create(project).findType("java.lang.String").getClassFile()));
			execute(SCAN_PROJECT);
		} finally {
			page().hideView(packages);
		}
	}

	@Test
	public void rescanFromTheResultsActionMenuScansTheFindingsFileAgain() throws Exception {
		scan("Risky.java", () -> runCommand(SCAN, JavaCore.create(risky)));
		TestUtils.waitUntil(() -> findingRows().contains("Risky.java:9"));
		// The file's markers are removed, so any markers found afterwards can only come from the
		// rescan.
		risky.deleteMarkers(MARKER, true, IResource.DEPTH_ZERO);
		Table table = findingsTable();
		TableItem row = null;
		for (TableItem item : table.getItems()) {
			EclipseIssue issue = (EclipseIssue) item.getData();
			row = risky.equals(issue.getResource()) && issue.getLine() == 9 ? item : row;
		}
		// The last column holds the action cell; the click goes to the centre of its bounds.
		Rectangle action = row.getBounds(table.getColumnCount() - 1);
		Menu[] shown = new Menu[1];
		// The display filter keeps the most recent Menu shown, which is the action menu the click
		// opens.
		Listener showing = event -> shown[0] = event.widget instanceof Menu ? (Menu) event.widget : shown[0];
		table.getDisplay().addFilter(SWT.Show, showing);
		scan("Risky.java", () -> {
			Event up = new Event();
			up.button = 1;
			up.x = action.x + action.width / 2;
			up.y = action.y + action.height / 2;
			// A button-1 MouseUp inside the action cell is what opens the action menu.
			table.notifyListeners(SWT.MouseUp, up);
			TestUtils.waitUntil(() -> shown[0] != null);
			// The filter is removed and the menu hidden before its first item runs, so the menu
			// checked is the one the click opened.
			table.getDisplay().removeFilter(SWT.Show, showing);
			shown[0].setVisible(false);
			assertEquals(Messages.QSResultsViewPart_scan, shown[0].getItem(0).getText());
			shown[0].getItem(0).notifyListeners(SWT.Selection, new Event());
		});
		assertEquals(list("Risky.java:severity3:13", "Risky.java:severity5:9"), markers(risky));
	}

	@Test
	public void unsuppressFlawOnTheRulerOfAMarkerLineRescansTheFile() throws Exception {
		scan("Risky.java", () -> runCommand(SCAN, JavaCore.create(risky)));
		// IDs before the unsuppress; markers with fresh IDs afterwards show that the file was
		// scanned again.
		List<Long> before = ids(risky);
		ITextEditor editor = (ITextEditor) IDE.openEditor(page(), risky);
		try {
			IVerticalRulerInfo ruler = editor.getAdapter(IVerticalRulerInfo.class);
			StyledText text = (StyledText) editor.getAdapter(Control.class);
			// a click on the ruler at line 9, which its columns report to the ruler
			for (int y = 0; y < 40 * text.getLineHeight() && ruler.getLineOfLastMouseButtonActivity() != 8; y += 2) {
				for (Control column : ((Composite) ruler.getControl()).getChildren()) {
					Event down = new Event();
					down.button = 1;
					down.y = y;
					column.notifyListeners(SWT.MouseDown, down);
					column.notifyListeners(SWT.MouseUp, down);
				}
			}
			assertEquals(8, ruler.getLineOfLastMouseButtonActivity());
			Menu menu = ruler.getControl().getMenu();
			// Show makes the ruler menu fill in its items before they are searched; Hide then
			// closes it before the item runs.
			menu.notifyListeners(SWT.Show, new Event());
			MenuItem unsuppress = null;
			for (MenuItem item : menu.getItems()) {
				unsuppress = Messages.MarkerRulerAction_unSuppressFlaw.equals(item.getText()) ? item : unsuppress;
			}
			menu.notifyListeners(SWT.Hide, new Event());
			unsuppress.notifyListeners(SWT.Selection, new Event());
			List<String> expected = list("Risky.java:severity3:13", "Risky.java:severity5:9");
			// the new markers get their attributes one by one after they are made
			TestUtils.waitUntil(() -> ids(risky).stream().noneMatch(before::contains) && expected.equals(markersNow(risky)));
			assertEquals(expected, markers(risky));
		} finally {
			page().closeEditor(editor, false);
		}
	}

	@Test
	public void scanEventListenersHearTheUnitAndStartOfAFinishedScan() throws Exception {
		List<String> heard = new CopyOnWriteArrayList<>();
		// Each event is stored as unit@start so both values can be split apart afterwards.
		IScanEventListener listener = (unit, start) -> heard.add(unit + "@" + start);
		// before bounds the reported start from below, and the time read at the assertion bounds
		// it from above.
		long before = System.currentTimeMillis();
		ScanEventListener.addScanEventListener(listener);
		try {
			runCommand(SCAN, JavaCore.create(project.getFile("src/com/example/Clean.java")));
			TestUtils.waitUntil(() -> !heard.isEmpty());
		} finally {
			ScanEventListener.removeScanEventListener(listener);
		}
		String[] event = heard.get(0).split("@");
		assertEquals("Clean.java", event[0]);
		assertTrue(Long.parseLong(event[1]) >= before && Long.parseLong(event[1]) <= System.currentTimeMillis());
	}

	/**
	 * Lets markers be called inside a wait condition by turning its checked CoreException into an
	 * AssertionError.
	 */
	private static List<String> markersNow(IResource resource) {
		try {
			return markers(resource);
		} catch (CoreException e) {
			throw new AssertionError(e);
		}
	}

	/**
	 * Collects the IDs of scan markers, subtypes included, on the resource itself but not its
	 * children; any failure becomes an AssertionError so the method can be used in wait
	 * conditions.
	 */
	private static List<Long> ids(IResource resource) {
		List<Long> ids = new ArrayList<>();
		try {
			for (IMarker marker : resource.findMarkers(MARKER, true, IResource.DEPTH_ZERO)) {
				ids.add(marker.getId());
			}
		} catch (Exception e) {
			throw new AssertionError(e);
		}
		return ids;
	}

	/**
	 * Descriptors that createFromFile builds from the same class and path compare equal, which the
	 * overlay assertions rely on.
	 */
	private static ImageDescriptor image(String path) {
		return ImageDescriptor.createFromFile(FileDecorator.class, path);
	}

	/** The overlay the registered Greenlight decorator gives the resource. */
	private static ImageDescriptor overlay(IResource resource) {
		ImageDescriptor[] overlay = new ImageDescriptor[1];
		// A dynamic proxy implements IDecoration and keeps only the image passed to addOverlay;
		// every other call is ignored and returns null.
		IDecoration decoration = (IDecoration) Proxy.newProxyInstance(IDecoration.class.getClassLoader(),
				new Class<?>[] {IDecoration.class}, (proxy, method, args) -> {
					if (method.getName().equals("addOverlay")) {
						overlay[0] = (ImageDescriptor) args[0];
					}
					return null;
				});
		((ILightweightLabelDecorator) PlatformUI.getWorkbench().getDecoratorManager()
				.getBaseLabelProvider(Messages.FileDecorator_fileDecaratorPath)).decorate(resource, decoration);
		// Null means the decorator added no overlay to the resource.
		return overlay[0];
	}
}
