/*
 * Lets the user edit an issue filter in two ways: a checklist of six severity levels, and a pair
 * of CWE lists (shown on the left, hidden on the right) with buttons and arrow keys that move the
 * selected CWEs between them. The two CWE lists start as copies of the filter's selected and
 * ignored CWEs. Each move changes these lists and at once calls ignoreCweid or unignoreCweid on
 * the filter. okPressed then writes the checked severities and the shown list into the filter.
 * cancelPressed, which closing the shell also reaches, restores the CWE state from a filter copy
 * made in the constructor; severities need no restore because they are written only on OK.
 */
package com.torbetix.morpheus.dialogs;

import com.torbetix.greenlight.common.issues.BaseIssueFilter;
import com.torbetix.greenlight.common.models.CWE;
import com.torbetix.morpheus.issues.EclipseIssue;
import com.torbetix.morpheus.messages.Messages;
import com.torbetix.morpheus.widgets.CapsuleLabelProvider;
import com.torbetix.morpheus.widgets.SeverityColorer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.TrayDialog;
import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.jface.layout.GridLayoutFactory;
import org.eclipse.jface.layout.TreeColumnLayout;
import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.CellLabelProvider;
import org.eclipse.jface.viewers.CheckboxTableViewer;
import org.eclipse.jface.viewers.ColumnPixelData;
import org.eclipse.jface.viewers.ColumnWeightData;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.viewers.TreeViewerColumn;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerCell;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.KeyAdapter;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.dialogs.FilteredTree;
import org.eclipse.ui.dialogs.PatternFilter;

/**
 * The filter dialog for users to craft custom filter sets.
 *
 */
public class IssueFilterDialog extends TrayDialog {
    
    /**
     * Filter being edited; CWE moves change it at once, severities only on OK.
     */
    private BaseIssueFilter filter;
    /**
     * Made from the filter before any edit; cancelPressed copies its CWE lists back.
     */
    private BaseIssueFilter initialFilter;
    private SeverityColorer severityColors;
    private CheckboxTableViewer severityViewer;
    /**
     * Inputs of the two CWE trees; they are changed in place, and each change is followed by a
     * refresh so the trees show the new contents.
     */
    private ArrayList<CWE> shownCwes;
    private ArrayList<CWE> hiddenCwes;

    private TreeViewer hiddenCwesViewer;

    private TreeViewer shownCwesViewer;

    /**
    * @param parentShell the parent shell of this dialog
    * @param filter the filter object to be edited
    */
    public IssueFilterDialog(Shell parentShell, BaseIssueFilter filter, SeverityColorer severityColorer) {
        super(parentShell);
        setShellStyle(SWT.DIALOG_TRIM | SWT.RESIZE | SWT.PRIMARY_MODAL);
        setHelpAvailable(false);
        this.filter = filter;
        this.initialFilter = new BaseIssueFilter(filter);
        this.severityColors = severityColorer;
        // New ArrayLists, so moving CWEs alters these lists and not the lists the filter returned.
        shownCwes = new ArrayList<CWE>(filter.getSelectedCwes());
        hiddenCwes = new ArrayList<CWE>(filter.getIgnoredCwes());
    }
    
    /* (non-Javadoc)
     * @see org.eclipse.jface.dialogs.Dialog#configureShell(org.eclipse.swt.widgets.Shell)
     */
    @Override
    protected void configureShell(Shell newShell) {
        super.configureShell(newShell);
        newShell.setText(Messages.IssueFilterDialog_setFiltersTitle);
    }

    /* (non-Javadoc)
     * @see org.eclipse.jface.dialogs.Dialog#createDialogArea(org.eclipse.swt.widgets.Composite)
     */
    @Override
    protected Control createDialogArea(Composite parent) {
        Composite container = (Composite) super.createDialogArea(parent);
        
        // Four columns: the severity area, a vertical separator, and the CWE area spanning the
        // last two.
        container.setLayout(new GridLayout(4, false));
        
        createFilterBySeverityArea(container);
        
        Label label = new Label(container, SWT.SEPARATOR | SWT.VERTICAL);
        label.setLayoutData(new GridData(SWT.BEGINNING, SWT.FILL, false, true, 1, 1));
        
        createFilterByFlawArea(container);

        return container;
    }

    private void createFilterByFlawArea(Composite container) {
        Composite byCwe = new Composite(container, SWT.NONE);
        // Three columns. The first row holds the two captions with an empty label between them;
        // the second row holds the shown tree, the button column and the hidden tree.
        byCwe.setLayout(new GridLayout(3, false));
        byCwe.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 2, 1));

        Label lblShowCwes = new Label(byCwe, SWT.NONE);
        lblShowCwes.setLayoutData(new GridData(SWT.BEGINNING, SWT.CENTER, false, false, 1, 1));
        lblShowCwes.setText(Messages.IssueFilterDialog_showFlawsWithCWE);
        
        // Filler for the middle cell so the hide caption lands above the hidden tree.
        new Label(byCwe, SWT.NONE);

        Label lblHideCwes = new Label(byCwe, SWT.NONE);
        lblHideCwes.setLayoutData(new GridData(SWT.BEGINNING, SWT.CENTER, false, false, 1, 1));
        lblHideCwes.setText(Messages.IssueFilterDialog_hideFlawsWithCWE);

        FilteredTree shownCwesTable = createCweTree(byCwe);
        shownCwesViewer = shownCwesTable.getViewer();
        shownCwesViewer.setInput(shownCwes);

        Composite composite = new Composite(byCwe, SWT.NONE);
        
        Button hideButton = new Button(composite, SWT.PUSH);
        hideButton.setText(Messages.IssueFilterDialog_buttonHide);
        // Both buttons start disabled; the selection listeners below enable each one only while
        // its source tree has a selection.
        hideButton.setEnabled(false);
        
        GridDataFactory.fillDefaults().applyTo(hideButton);
        
        Button showButton = new Button(composite, SWT.PUSH);
        showButton.setText(Messages.IssueFilterDialog_buttonShow);
        showButton.setEnabled(false);

        GridDataFactory.fillDefaults().applyTo(showButton);
        
        GridLayoutFactory.fillDefaults().generateLayout(composite);
        
        FilteredTree hiddenCwesTable = createCweTree(byCwe);
        hiddenCwesViewer = hiddenCwesTable.getViewer();
        hiddenCwesViewer.setInput(hiddenCwes);
        
        shownCwesViewer.addSelectionChangedListener(new ISelectionChangedListener() {

            @Override
            public void selectionChanged(SelectionChangedEvent event) {
                hideButton.setEnabled(!event.getSelection().isEmpty());
                
            }
        });
        
        hiddenCwesViewer.addSelectionChangedListener(new ISelectionChangedListener() {

            @Override
            public void selectionChanged(SelectionChangedEvent event) {
                showButton.setEnabled(!event.getSelection().isEmpty());
                
            }
        });
        
        shownCwesViewer.getTree().addKeyListener(new KeyAdapter() {

            /* (non-Javadoc)
             * @see org.eclipse.swt.events.KeyAdapter#keyReleased(org.eclipse.swt.events.KeyEvent)
             */
            @Override
            public void keyReleased(KeyEvent e) {
                // Right arrow with no modifier keys moves the selection toward the hidden list on
                // the right, and Shift+Right or similar combinations are ignored. The check runs
                // on key release.
                if (((e.stateMask & SWT.MODIFIER_MASK) == 0) && (e.keyCode == SWT.ARROW_RIGHT)) {
                    hideSelectedCwes();
                }
            }
        });
        
        hiddenCwesViewer.getTree().addKeyListener(new KeyAdapter() {

            /* (non-Javadoc)
             * @see org.eclipse.swt.events.KeyAdapter#keyReleased(org.eclipse.swt.events.KeyEvent)
             */
            @Override
            public void keyReleased(KeyEvent e) {
                // Left arrow with no modifier keys moves the selected CWEs back to the shown list
                // on the left.
                if (((e.stateMask & SWT.MODIFIER_MASK) == 0) && (e.keyCode == SWT.ARROW_LEFT)) {
                    showSelectedCwes();
                }
            }
        });
        
        hideButton.addSelectionListener(new SelectionListener() {

            /* (non-Javadoc)
            * @see org.eclipse.swt.events.SelectionListener#widgetSelected(org.eclipse.swt.events.SelectionEvent)
            */
            @Override
            public void widgetSelected(SelectionEvent e) {
                hideSelectedCwes();
            }

            /* (non-Javadoc)
            * @see org.eclipse.swt.events.SelectionListener#widgetDefaultSelected(org.eclipse.swt.events.SelectionEvent)
            */
            @Override
            public void widgetDefaultSelected(SelectionEvent e) {
                // Default selection, such as Enter on the focused button, acts like a click.
                widgetSelected(e);
            }
        });
        
        showButton.addSelectionListener(new SelectionListener() {

            /* (non-Javadoc)
            * @see org.eclipse.swt.events.SelectionListener#widgetSelected(org.eclipse.swt.events.SelectionEvent)
            */
            @Override
            public void widgetSelected(SelectionEvent e) {
                showSelectedCwes();
            }

            /* (non-Javadoc)
            * @see org.eclipse.swt.events.SelectionListener#widgetDefaultSelected(org.eclipse.swt.events.SelectionEvent)
            */
            @Override
            public void widgetDefaultSelected(SelectionEvent e) {
                widgetSelected(e);
            }
        });
    }

    /**
     * Moves the selected rows of the hidden tree to the shown list, counting only CWE elements. A
     * CWE already in shownCwes is neither added again nor passed to unignoreCweid, but it is still
     * removed from hiddenCwes. Example: with hidden [79, 89] and shown [22], selecting 89 gives
     * shown [22, 89] and hidden [79]. An empty selection yields an empty list and changes nothing.
     */
    private void showSelectedCwes() {
        List<CWE> selected = toList(hiddenCwesViewer.getSelection(), CWE.class);
        
        for (CWE cwe : selected) {
            if (!shownCwes.contains(cwe)) {
                shownCwes.add(cwe);
                filter.unignoreCweid(cwe);
            }
        }
        
        // Removes every entry equal to a selected CWE, including those skipped above because they
        // were already shown.
        hiddenCwes.removeAll(selected);
        
        // Both trees are refreshed because their input lists were changed in place and the content
        // provider reads them again on refresh.
        shownCwesViewer.refresh();
        hiddenCwesViewer.refresh();
    }
    
    /**
     * Mirror of showSelectedCwes. It drops the selection from shownCwes first, then appends each
     * CWE that is not yet hidden and tells the filter to ignore it.
     */
    private void hideSelectedCwes() {
        List<CWE> selected = toList(shownCwesViewer.getSelection(), CWE.class);
        
        shownCwes.removeAll(selected);
        for (CWE cwe : selected) {
            if (!hiddenCwes.contains(cwe)) {
                hiddenCwes.add(cwe);
                filter.ignoreCweid(cwe);
            }
        }
        
        shownCwesViewer.refresh();
        hiddenCwesViewer.refresh();
    }

    private void createFilterBySeverityArea(Composite container) {
        Composite bySeverity = new Composite(container, SWT.NONE);
        bySeverity.setLayoutData(new GridData(SWT.FILL, SWT.FILL, false, true, 1, 1));
        bySeverity.setLayout(new GridLayout(1, false));
        
        Label lblShowBySeverity = new Label(bySeverity, SWT.NONE);
        lblShowBySeverity.setLayoutData(new GridData(SWT.BEGINNING, SWT.CENTER, false, false, 1, 1));
        lblShowBySeverity.setText(Messages.IssueFilterDialog_showFlawsWithSeverity);
        
        severityViewer = CheckboxTableViewer.newCheckList(bySeverity, SWT.FULL_SELECTION | SWT.CHECK);
        severityViewer.getTable().setForeground(container.getForeground());
        severityViewer.getTable().setBackground(container.getBackground());
        severityViewer.getTable().setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));

        // Rows are EclipseIssue placeholders; the label provider reads only their severity to pick
        // the capsule text and the severity colours.
        severityViewer.setLabelProvider(new CapsuleLabelProvider() {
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

        // Six placeholder issues, one per severity from 5 down to 0, give the table its rows in
        // that order; only the severity of each one is set.
        List<EclipseIssue> severities = Arrays.asList(new EclipseIssue(), new EclipseIssue(), new EclipseIssue(), new EclipseIssue(), new EclipseIssue(), new EclipseIssue());
        severities.get(0).setSeverity(5);
        severities.get(1).setSeverity(4);
        severities.get(2).setSeverity(3);
        severities.get(3).setSeverity(2);
        severities.get(4).setSeverity(1);
        severities.get(5).setSeverity(0);
        
        ArrayList<EclipseIssue> selectedSeverities = new ArrayList<EclipseIssue>();
        // A row is checked when the filter's selected severities contain its level; with selected
        // {5, 3}, the first and third rows start checked.
        for (EclipseIssue issue : severities) {
            if (filter.getSelectedSeverities().contains(issue.getSeverity())) {
                selectedSeverities.add(issue);
            }
        }

        // Rows must be in the viewer before they can be checked, so the input is set before
        // setCheckedElements.
        severityViewer.setContentProvider(ArrayContentProvider.getInstance());
        severityViewer.setInput(severities);
        severityViewer.setCheckedElements(selectedSeverities.toArray());
    }

    /**
     * Builds a filterable, multi-select flat table of CWEs with a zero-width leading column, a
     * fixed-width id column and a weighted description column, all sized by a TreeColumnLayout on
     * the tree's parent.
     */
    private FilteredTree createCweTree(Composite parent) {
        TreeColumnLayout layout = new TreeColumnLayout();
    
        PatternFilter p = new PatternFilter();
        // A typed pattern may match in the middle of the text, not only at its start.
        p.setIncludeLeadingWildcard(true);
    
        FilteredTree tree = new FilteredTree(parent, SWT.FULL_SELECTION | SWT.MULTI | SWT.BORDER, p, false) {
            @Override
            protected Control createTreeControl(Composite parent, int style) {
                // Replaces the parent's layout with the column layout and clears the tree's layout
                // data, since the column layout, not a grid, now sizes the tree inside its parent.
                Control tree = super.createTreeControl(parent, style);
                parent.setLayout(layout);
                tree.setLayoutData(null);
                return tree;
            }
        };
    
        // Zero-width placeholder column ahead of the visible columns
        TreeViewerColumn workaround225933 = new TreeViewerColumn(tree.getViewer(), SWT.RIGHT);
        layout.setColumnData(workaround225933.getColumn(), new ColumnPixelData(0));
    
        // Gives the placeholder column a label provider that writes nothing, so its cells stay
        // empty.
        workaround225933.setLabelProvider(new CellLabelProvider() {
            @Override
            public void update(ViewerCell cell) {
            }
        });
    
        GC gc = new GC(tree.getViewer().getTree());
        // The width of a four-character sample in the tree's font sets the id column; the GC is
        // disposed right after because it holds a native resource.
        Point cweIdDimensions = gc.textExtent("1234");
        gc.dispose();
    
        TreeViewerColumn colShowCweId = new TreeViewerColumn(tree.getViewer(), SWT.RIGHT);
        // Sample width plus one border on each side; if "1234" measures 28 pixels and the border
        // is 1, the column is 30 pixels wide.
        layout.setColumnData(colShowCweId.getColumn(), new ColumnPixelData(cweIdDimensions.x + tree.getViewer().getTree().getBorderWidth() * 2));
        colShowCweId.setLabelProvider(new CellLabelProvider() {
            @Override
            public void update(ViewerCell cell) {
                CWE cwe = (CWE) cell.getElement();
                cell.setText(Integer.toString(cwe.getId()));
            }
        });
    
        TreeViewerColumn colShowDescription = new TreeViewerColumn(tree.getViewer(), SWT.LEFT);
        // Only weighted column, so it takes the width left over after the fixed columns.
        layout.setColumnData(colShowDescription.getColumn(), new ColumnWeightData(80));
        colShowDescription.setLabelProvider(new CellLabelProvider() {
            @Override
            public void update(ViewerCell cell) {
                CWE cwe = (CWE) cell.getElement();
                cell.setText(cwe.getDescription());
            }
        });
        
        // Flat content: no element has children or a parent.
        tree.getViewer().setContentProvider(new ITreeContentProvider() {
            
            @Override
            public void dispose() {
                // do nothing
            }
            
            @Override
            public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
                // do nothing
            }
            
            @Override
            public boolean hasChildren(Object element) {
                return false;
            }
            
            @Override
            public Object getParent(Object element) {
                return null;
            }
            
            @Override
            public Object[] getElements(Object inputElement) {
                // Accepts an array, a collection or a single object; the ArrayList inputs take the
                // Collection branch, and its toArray snapshot is taken again on each refresh.
                if (inputElement instanceof Object[]) {
                    return (Object[]) inputElement;
                } else if (inputElement instanceof Collection<?>) {
                    Collection<?> c = (Collection<?>) inputElement;
                    return c.toArray();
                } else {
                    return new Object[] { inputElement };
                }
            }
            
            @Override
            public Object[] getChildren(Object parentElement) {
                return new Object[0];
            }
        });
        
        return tree;
    }

    protected void createButtonsForButtonBar(Composite parent) {
        this.createButton(parent, IDialogConstants.OK_ID, IDialogConstants.OK_LABEL, true);
        this.createButton(parent, IDialogConstants.CANCEL_ID, IDialogConstants.CANCEL_LABEL, false);
    }
    
    @Override
    protected void okPressed() {
        // Checked rows are the placeholder issues, and their severities become the filter's
        // selected severities; for example, checking the 5 and 4 rows gives [5, 4].
        List<EclipseIssue> issueList = toList(severityViewer.getCheckedElements(), EclipseIssue.class);
        List<Integer> selectedSeverities = new ArrayList<Integer>();
        for (EclipseIssue issue : issueList) {
            selectedSeverities.add(issue.getSeverity());
        }
        filter.setSelectedSeverities(selectedSeverities);

        // Hidden CWEs were already recorded in the filter during each move, so only the shown list
        // is written here.
        filter.setSelectedCwes(shownCwes);
        super.okPressed();
    }
    
    @Override
    protected void cancelPressed() {
        // Undoes the ignoreCweid and unignoreCweid calls made by each move, using the CWE lists
        // saved at construction; severities were never written, so they need no undo.
        filter.setIgnoredCwes(initialFilter.getIgnoredCwes());
        filter.setSelectedCwes(initialFilter.getSelectedCwes());
        super.cancelPressed();
    }

    @Override
    protected void handleShellCloseEvent() {
        // Escape and the window's close button cancel the same way as the Cancel button.
        cancelPressed();
    }

    @Override
    protected Point getInitialSize() {
        // 800 by 300 pixels; unlike IgnoreIssueDialog, this shell is resizable.
        return new Point(800, 300);
    }
    
    /**
     * Returns the first TreeMap found among a structured selection's elements, cast to a map of
     * Integer keys and String values. A null, empty or non-structured selection, or one holding no
     * TreeMap, gives a new empty TreeMap.
     */
    public static Map<Integer, String> toMap(ISelection selection) {
        if (selection == null || selection.isEmpty()) {
            return new TreeMap<Integer, String>();
        }

        if (selection instanceof IStructuredSelection) {
            IStructuredSelection ss = (IStructuredSelection) selection;
            Map<Integer, String> result = new TreeMap<Integer, String>();
            for (Iterator<?> iter = ss.iterator(); iter.hasNext();) {
                Object o = iter.next();
                if (TreeMap.class.isInstance(o)) {
                    return ((TreeMap<Integer, String>) o);
                }
            }
            return result;
        }
        return new TreeMap<Integer, String>();
    }
    
    /**
     * Keeps the elements of a structured selection that are instances of clazz, in selection
     * order, and drops the rest. Null, empty or non-structured selections return
     * Collections.emptyList(), which rejects additions, so callers may only read the result.
     */
    public static <T> List<T> toList(ISelection selection, Class<T> clazz) {
        if (selection == null || selection.isEmpty()) {
            return Collections.emptyList();
        }

        if (selection instanceof IStructuredSelection) {
            IStructuredSelection ss = (IStructuredSelection) selection;
            List<T> result = new ArrayList<T>(ss.size());
            for (Iterator<?> iter = ss.iterator(); iter.hasNext();) {
                Object o = iter.next();
                if (clazz.isInstance(o)) {
                    result.add(clazz.cast(o));
                }
            }
            return result;
        }
        return Collections.emptyList();
    }

    /**
     * Same filtering for a plain array such as the result of getCheckedElements(); a null or empty
     * array returns the immutable empty list.
     */
    protected static <T> List<T> toList(Object[] elements, Class<T> clazz) {
        if( elements == null || elements.length == 0) {
            return Collections.emptyList();
        }
        
        List<T> result = new ArrayList<T>(elements.length);
        for (Object o : elements) {
            if (clazz.isInstance(o)) {
                result.add(clazz.cast(o));
            }
        }
        return result;
    }
}
