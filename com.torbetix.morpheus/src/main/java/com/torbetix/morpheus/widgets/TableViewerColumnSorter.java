package com.torbetix.morpheus.widgets;

import com.torbetix.morpheus.messages.Messages;

import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;

import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.TableViewerColumn;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerComparator;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

/**
 * Makes a table viewer sortable by column. Simply construct this object by passing in the viewer and
 * a Comparator that is used by default (before any column is selected to sort by.) Then install
 * different columns into it that define how they should be sorted.
 * <p>
 * It extends <class>ViewerComparator</class> itself, and clients should simply delegate to this
 * implementation.
 * <p>
 * In:
 * 
 * <pre>
 * myViewer.setSorter(new viewers.ViewerSorter() {
 * 
 * });
 * </pre>
 * <p>
 * You should put this:
 * 
 * <pre>
 * TableViewerColumnSorter&lt;SomeModel&gt; columnSorter = TableViewerColumnSorter.install(myViewer,
 *     SomeModel.class, Ordering.natural().onResultOf(new Function&lt;SomeModel, Comparable&lt;?&gt;&gt;() {
 *       &#064;Override
 *       public Comparable&lt;?&gt; apply(SomeModel model) {
 *         return model.getDefaultSortKey();
 *       }
 *     }));
 * columnSorter.addColumn(nameColumn, Ordering.natural().onResultOf(new Function&lt;SomeModel, Comparable&lt;?&gt;&gt;() {
 *   &#064;Override
 *   public Comparable&lt;?&gt; apply(SomeModel model) {
 *     return model.getName();
 *   }
 * }));
 * columnSorter.addColumn(systemColumn, Ordering.natural().onResultOf(new Function&lt;SomeModel, Comparable&lt;?&gt;&gt;() {
 *   &#064;Override
 *   public Comparable&lt;?&gt; apply(SomeModel model) {
 *     return model.getSystem();
 *   }
 * }));
 * ...
 * </pre>
 * <p>
 * Note that you should have no need to call <code>myViewer.getTable().setSortColumn()</code> or
 * <code>addSelectionListener</code>
 */
public class TableViewerColumnSorter<T> extends ViewerComparator {

  /**
   * Construct the column sorter and install it right on the viewer.
   * 
   * @param tableViewer The viewer to install the column sorter into.
   * @return The sorter that was constructed so further configuration can be done (such as adding
   *         columns.)
   */
  public static <T> TableViewerColumnSorter<T> install(TableViewer tableViewer, Class<T> clazz, Comparator<T> defaultComparator) {
    TableViewerColumnSorter<T> sorter = new TableViewerColumnSorter<T>(tableViewer, clazz, defaultComparator);
    // Installing sets the viewer's comparator, so a comparator set earlier is replaced.
    tableViewer.setComparator(sorter);
    return sorter;
  }

  private Class<T> clazz;
  private TableViewer viewer;
  private Comparator<T> defaultComparator;
  /**
   * Keyed by the column object; adding the same column again replaces its comparator but adds
   * another listener.
   */
  private Map<TableViewerColumn, Comparator<T>> columns = new HashMap<TableViewerColumn, Comparator<T>>();
  private TableViewerColumn selected;
  private int direction = 0;

  /*
   * (Hidden constructor)
   */
  private TableViewerColumnSorter(TableViewer viewer, Class<T> clazz, Comparator<T> defaultComparator) {
    this.viewer = viewer;
    this.clazz = clazz;
    this.defaultComparator = defaultComparator;
  }

  /**
   * Makes the given column sortable via the given comparator.
   * 
   * @param column A column that is already installed in the sort-sensitive viewer.
   * @param comparator A comparator that sorts rows based on this column.
   */
  public void addColumn(final TableViewerColumn column, final Comparator<T> comparator) {
    // A column from another viewer would set the sort indicator on the wrong table.
    if (viewer != column.getViewer()) {
      throw new IllegalArgumentException(Messages.TableViewerColumnSorter_errorColumnIsFromADifferentViewer);
    }
    columns.put(column, comparator);
    column.getColumn().addSelectionListener(new SelectionAdapter() {
      @Override
      public void widgetSelected(SelectionEvent e) {
        int direction = viewer.getTable().getSortDirection();
        // Clicking a column that is not the sort column always starts a fresh descending sort.
        if (viewer.getTable().getSortColumn() != column.getColumn()) {
          direction = SWT.NONE;
        }
        // Clicks cycle DOWN and UP; any other direction value is ignored.
        switch (direction) {
          case SWT.NONE:
          case SWT.UP:
            sortByColumn(column, SWT.DOWN);
            break;
          case SWT.DOWN:
            sortByColumn(column, SWT.UP);
            break;
        }
      }
    });
  }

  /**
   * Sorts by the given column using an arbitrary direction. This allows anybody to hook sorting of a
   * column to some other event like a key binding.
   * 
   * @param column
   * @param direction Either SWT.DOWN for the comparator's order or SWT.UP for the reverse order
   */
  protected void sortByColumn(TableViewerColumn column, int direction) {
    selected = column;
    this.direction = direction;
    // State is stored before refresh so compare already sees the new column and direction.
    viewer.getTable().setSortColumn(column.getColumn());
    viewer.getTable().setSortDirection(direction);
    viewer.refresh();
  }

  /**
   * Clears the sort state and unsets the sort column indicator. After this, the default
   * defaultComparator passed into the constructor is used.
   */
  public void reset() {
    selected = null;
    direction = SWT.NONE;
    // The refresh runs with the default comparator; the header indicator is cleared afterwards.
    viewer.refresh();
    viewer.getTable().setSortDirection(SWT.NONE);
    viewer.getTable().setSortColumn(null);
  }

  @Override
  public int compare(Viewer viewer, Object e1, Object e2) {
    // Elements not of the model type sort after all typed ones and tie among themselves.
    if (!clazz.isInstance(e1)) {
      return clazz.isInstance(e2) ? 1 : 0;
    }
    if (!clazz.isInstance(e2)) {
      return -1;
    }
    T o1 = clazz.cast(e1);
    T o2 = clazz.cast(e2);
    if (selected == null) {
      return defaultComparator.compare(o1, o2);
    }
    Comparator<T> comparator = columns.get(selected);
    int rc = comparator.compare(o1, o2);
    // DOWN keeps the comparator's order and any other direction reverses it.
    return direction == SWT.DOWN ? rc : -rc;
  }
}
