package com.torbetix.morpheus.views;

import com.torbetix.morpheus.Activator;
import com.torbetix.morpheus.WorkspaceUtils;
import com.torbetix.morpheus.issues.EclipseIssue;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IMarker;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.Path;
import org.eclipse.jdt.core.IJavaProject;
import org.eclipse.jdt.core.JavaCore;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerSorter;
import org.eclipse.ui.texteditor.MarkerUtilities;

/**********************************************************************
 * This class provides the sorting capability for the TableViewer.
 *
 **********************************************************************/
public class TableSorter extends ViewerSorter {
	/** Constant for ascending sort direction */
  public final static int ASCENDING  = 0;
  
  /** Constant for descending sort direction */
  public final static int DESCENDING = 1;

  /** The column to sort on */
  private int column;

  /** The direction of the sort */
  private int direction;

  /******************************************************************
   * Mimic the behavior of column sorting in Eclipse. That is if
   * user clicks on currently sorted column, then toggle the direction
   * of the sort. If user selects a new column for sorting switch to
   * that column.
   * @param column The column number to sort on
   *****************************************************************/
  public void doSort(int column) {
    // Clicking the current column again flips between ASCENDING (0) and DESCENDING (1), since 1 -
    // 0 = 1 and 1 - 1 = 0.
    if (column == this.column) {
      direction = 1 - direction;
    }
    else {
      this.column = column;
      direction = ASCENDING;
    }
  }

  /******************************************************************
   * allow someone to specify the initial sort
   * @param column The column number to sort on
   * @param direction The direction of the sort
   *****************************************************************/
  public void doSort(int column, int direction) {
  	this.column = column;
  	this.direction = direction;
  }
  
  /******************************************************************
   * Compare two integers
   * @param i1 The first element which is an integer
   * @param i2 The second element which is an integer
   * @return -1 if i1 is < i2, 0 if i1 is = i2, 1 if i1 is > i2
   *****************************************************************/
  public int intCompare(int i1, int i2){
	  int returnvalue = 0;
	  if (i1 < i2){
		  returnvalue = -1;
	  } else if (i1 == i2){
		  returnvalue = 0;
	  } else {
		  returnvalue = 1;
	  }
	  
	  return returnvalue;
  }

  /**
   * Compare items for severity, sort highest severity first.
   * @param severity1 The first severity
   * @param severity2 The second severity
   * @return -1 if severity1 is higher, 0 if equal, 1 if severity1 is lower
   */
  public int severityCompare(int severity1, int severity2){
	  int returnvalue = 0;
	  // Reversed on purpose, so a larger severity number sorts first: severities 5 and 3 give -1.
	  if (severity1 > severity2){
		  returnvalue = -1;
	  } else if (severity1 == severity2){
		  returnvalue = 0;
	  } else {
		  returnvalue = 1;
	  }
	  
	  return returnvalue;
  }

  /***************************************************************
   * Compare based on the line number, not the message
   * @param obj1 The first element
   * @param obj2 The second element
   * @return A negative, zero, or a positive integer 
   * as the first argument is less than, equal to, or greater than
   * the second.
   ***************************************************************/
  public int messageCompare(Object obj1, Object obj2){
	  // Anything that is not a pair of markers compares as 1, so mixed input always counts as
	  // greater.
	  int returnval = 1;
	  if (obj1 instanceof IMarker && obj2 instanceof IMarker) {
		  int linenum1 = MarkerUtilities.getLineNumber((IMarker) obj1);
		  int linenum2 = MarkerUtilities.getLineNumber((IMarker) obj2);
		  if (linenum1 < linenum2){
			  returnval = -1;
		  } else if (linenum1 == linenum2){
			  returnval = 0;
		  } else {
			  returnval = 1;
		  }
	  }
	  return returnval;
  }

  /***************************************************************
   * {@inheritDoc} Implementation takes care of the column
   * number and direction of the sort
   ***************************************************************/
  @Override
  public int compare(Viewer viewer, Object o1, Object o2) {
    int rc = 0;

		// Every element must be an EclipseIssue, or the cast throws a ClassCastException.
		EclipseIssue issue1 = (EclipseIssue) o1;
		EclipseIssue issue2 = (EclipseIssue) o2;

    // Column numbers follow the table's column order; any unlisted column, including negative
    // ones, sorts by severity.
    switch (column) {
      case 0:
        // compare two issue type names
        rc = getComparator().compare(issue1.getIssueType(), issue2.getIssueType());
        break;
      case 1:
        // compare CWE
    	rc = intCompare(issue1.getCweId(), issue2.getCweId());
        break;
      case 2:
        // compare file
        rc = getComparator().compare(issue1.getFile(), issue2.getFile());
        break;
		case 3: // package
			// The package column resolves both files against the current project and compares
			// their parent folder paths, e.g. /proj/src/a/B.java gives /proj/src/a.
			IJavaProject javaProject = JavaCore.create(Activator.getCurrentProject());
			IResource projContainer = javaProject.getResource();
			IFile aFile;
			String str1, str2;

			aFile = WorkspaceUtils.findSourceFile(projContainer, Path.fromOSString(issue1.getFile()));
			if (aFile == null) {
				// An unresolved file has no package and sorts as the empty path.
				str1 = "";
			} else {
				// get the path w/o last segment (file)
				str1 = aFile.getFullPath().removeLastSegments(1).toString();
			}

			aFile = WorkspaceUtils.findSourceFile(projContainer, Path.fromOSString(issue2.getFile()));
			if (aFile == null) {
				str2 = "";
			} else {
				// get the path w/o last segment (file) of the second file
				str2 = aFile.getFullPath().removeLastSegments(1).toString();
			}

			rc = getComparator().compare(str1, str2);
			break;
      case 4:
        // compare line
    	rc = intCompare(issue1.getLine(), issue2.getLine());
        break;
      case 5:
        // compare message
        rc = getComparator().compare(issue1.getMessage(), issue2.getMessage());
        break;
      case 6:
          // compare fix
          rc = getComparator().compare(issue1.getFix(), issue2.getFix());
          break;
      default:
      	// compare severity, sort highest severity first
        rc = severityCompare(issue1.getSeverity(), issue2.getSeverity());

    }
    if (direction == DESCENDING) {
      // Negating works because every compare result here is small, so -rc cannot overflow.
      rc = -rc;
    }

    return rc;
  }
}
