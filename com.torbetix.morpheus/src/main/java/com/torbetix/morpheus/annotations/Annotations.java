/*
 * Inserts, reads back and removes annotations that record a reported flaw, identified by CWE id
 * and flaw hash, in Java sources. It edits files through the JDT DOM and ASTRewrite, and keeps the
 * per-file counts in the project's SourceFile records in step. Each flaw becomes an entry, holding
 * the issue line text, a comment, the CWE id and the hash, inside a container annotation's value
 * array on a class or method. The first entry on an element creates the container, and removing
 * the last one takes the container with it. Every edit runs parse, text edits on a copy of the
 * source, buffer update, save, reconcile, then commit of a working copy.
 */
package com.torbetix.morpheus.annotations;

import com.torbetix.greenlight.common.annotations.AnnotationInfo;
import com.torbetix.greenlight.common.models.FileInfo;
import com.torbetix.morpheus.Activator;
import com.torbetix.morpheus.WorkspaceUtils;
import com.torbetix.morpheus.internal.SourceFile;
import com.torbetix.morpheus.issues.EclipseIssue;
import com.torbetix.morpheus.messages.Messages;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.eclipse.core.resources.IMarker;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.jdt.core.ICompilationUnit;
import org.eclipse.jdt.core.IJavaElement;
import org.eclipse.jdt.core.IJavaProject;
import org.eclipse.jdt.core.IPackageFragment;
import org.eclipse.jdt.core.IPackageFragmentRoot;
import org.eclipse.jdt.core.JavaCore;
import org.eclipse.jdt.core.JavaModelException;
import org.eclipse.jdt.core.dom.AST;
import org.eclipse.jdt.core.dom.ASTNode;
import org.eclipse.jdt.core.dom.ASTParser;
import org.eclipse.jdt.core.dom.ASTVisitor;
import org.eclipse.jdt.core.dom.ArrayInitializer;
import org.eclipse.jdt.core.dom.Block;
import org.eclipse.jdt.core.dom.CompilationUnit;
import org.eclipse.jdt.core.dom.Expression;
import org.eclipse.jdt.core.dom.MemberValuePair;
import org.eclipse.jdt.core.dom.MethodDeclaration;
import org.eclipse.jdt.core.dom.NormalAnnotation;
import org.eclipse.jdt.core.dom.NumberLiteral;
import org.eclipse.jdt.core.dom.QualifiedType;
import org.eclipse.jdt.core.dom.Statement;
import org.eclipse.jdt.core.dom.StringLiteral;
import org.eclipse.jdt.core.dom.TypeDeclaration;
import org.eclipse.jdt.core.dom.TypeLiteral;
import org.eclipse.jdt.core.dom.rewrite.ASTRewrite;
import org.eclipse.jdt.core.dom.rewrite.ImportRewrite;
import org.eclipse.jdt.core.formatter.DefaultCodeFormatterConstants;
import org.eclipse.jface.text.BadLocationException;
import org.eclipse.jface.text.Document;
import org.eclipse.text.edits.MalformedTreeException;
import org.eclipse.text.edits.TextEdit;

public class Annotations {
	
	/**
	 * Method-level entry count for the flagged function. addAnnotations sets it just before its
	 * visitor runs, and the visitor reads it. Being static, the value is shared by every call and
	 * lasts until the next call overwrites it.
	 */
	private  static int totalMethodAnnotations=0;
    /**
     * Class-level entry count from the same SourceFile, set and read the same way. A value of one
     * tells the visitor that a class-level issue is the first on its class and needs a new
     * container.
     */
    private  static int totalClassAnnotations=0;
    
	/**
	 * Adds one entry for the flaw behind a marker to the matching class or method, then writes the
	 * file. It validates the marker, issue, CWE id, flaw hash, resource and compilation unit in
	 * turn, logging and returning at the first one missing. A flaw-hash attribute that is not
	 * numeric makes Long.parseLong throw NumberFormatException out of this method.
	 */
	public static void addAnnotations(IMarker marker,String comments) throws MalformedTreeException, BadLocationException, CoreException {
		
      if (marker == null ) {
    	  Activator.logError(Messages.Annotations_noMarkersFound);
    	  return;
      }
      
      EclipseIssue pissue = Activator.getProjectInfo().getIssueForMarker(marker);
      
      
      if (pissue == null) {
    	  Activator.logError(Messages.Annotations_cannotFindIssueFromMarkers);
    	  return;
      }
      
      // An issue that already has an entry is left alone, so a second call for the same marker
      // adds nothing and does not change the stored comment.
      if (Activator.getProjectInfo().checkIfIssueHasAnnotation(pissue))
      	return;
   
      
      // The comment is stored on the issue before the CWE id and hash are checked, so it stays set
      // even when a later check returns early.
      pissue.setComment(comments);
      
      // A marker without the CWE attribute yields the default -1, which stops the method here.
      int cweid = marker.getAttribute("com.torbetix.morpheus.markers.attr.cweid", -1);
     
      if (cweid == -1) {
    	  Activator.logError(Messages.Annotations_canntotGetCWEIdToAddAnnotaion + cweid);
    	  return;
      }
      
      // A missing hash attribute yields the empty string, which is rejected below before any
      // parsing.
      String flawhashStr = marker.getAttribute("com.torbetix.morpheus.markers.attr.flawhash", "");
      
      if (flawhashStr.isEmpty()) {
    	  Activator.logError(Messages.Annotations_flawHashIsEmpty);
    	  return;
      }
     
      
      long flawHash = Long.parseLong(flawhashStr);
      IResource resource = marker.getResource();
      
      if (resource==null) {
    	  Activator.logError(Messages.Annotations_noResourceFound);
    	  return;
      }
      
      ICompilationUnit cu = WorkspaceUtils.findCompilationUnit (resource);

      if (cu == null) {
    	  Activator.logError(Messages.Annotations_noCompilationUnitFound);
    	  return;
      }

      // The text is null when reading fails or the file is shorter than the issue line.
      // processedIssue then stays empty, createMorpheusStringAnnotation returns null for it, and
      // the entry gets no issue member.
      String issuestr = getIssueLine (marker, pissue);
    
      String processedIssue = "";

      Activator.logInfo (Messages.Annotations_issueFound + issuestr);

      if (issuestr != null) {
    	  // Tabs and line breaks are stripped so the text fits one string literal. A tab followed
    	  // by int x; becomes int x; with one trailing space.
    	  processedIssue = copyLine (issuestr);
      }
      
      // The parser is given the unit itself, so node offsets match the source text that the edits
      // are later applied to.
      ASTParser parser =    ASTParser.newParser(AST.JLS8);
      
      parser.setSource(cu);
      
      CompilationUnit compUnit =   (CompilationUnit) parser.createAST(null);
      
      // SourceFile records are keyed by the unit's element name, which is the file name without
      // its path. A missing record is created and registered so that counts can be kept for this
      // file.
      SourceFile psource = Activator.getProjectInfo().getSourceFile( compUnit.getJavaElement().getElementName());
      
      if (psource == null) {
    	  psource =  new SourceFile (compUnit.getJavaElement().getElementName());
    	  Activator.getProjectInfo().addSourceFile(psource);
      }
      
      // Counters go up only when this issue has no entry yet: the class count for a class-level
      // issue, otherwise the count for its function. For a method with no entries that count
      // becomes one, which the visitor compares with one to decide that a new container is needed.
      AnnotationInfo pannot = psource.getAnnotationInfo(pissue);
      
      if (pannot == null) {
    	  pannot = new AnnotationInfo (cweid, flawHash);
    	  psource.addAnnotation(pannot);
    	  pannot.setFileName(psource.getName());
    	  
    	  if (pissue.isClassLevel()) {
    		  psource.incrementClassAnnotation();
    		  pannot.setClassLevel(true);
    	  } else {
    		  pannot.setClassLevel(false);
    		  psource.incrementNumAnnotationsForMethod(pissue.getFunctionName());
    	  }
      }
      
      // The rewriter records changes against this AST without altering the parsed source, and
      // every node it inserts must belong to the same AST.
      final AST ast =  compUnit.getAST();
        
      final ASTRewrite rewriter = ASTRewrite.create(ast);
      
      
      final NormalAnnotation pmorpheusAnnotation =  compUnit.getAST().newNormalAnnotation();
      
      pmorpheusAnnotation.setTypeName(compUnit.getAST().newName(Messages.Annotations_suppressFlaw));
      
      MemberValuePair mvp = null;
      
      // Each member is added only when its builder returns non-null. An empty issue text or
      // comment, or a negative CWE id or hash, leaves that member out instead of failing.
      mvp = createMorpheusStringAnnotation (ast, Messages.Annotations_issue, processedIssue);
     
      if (mvp !=null)
    	  pmorpheusAnnotation.values().add(mvp);
      
      mvp = createMorpheusStringAnnotation (ast, Messages.Annotations_comments, comments);
      if (mvp !=null)
    	  pmorpheusAnnotation.values().add(mvp);
      
      mvp = createMorpheusAnnotation (ast, Messages.Annotations_cweId,  cweid);
      if (mvp != null)
    	  pmorpheusAnnotation.values().add(mvp);
      
      mvp = createMorpheusLongAnnotation (ast, Messages.Annotations_flawHash,  flawHash);
      
      if (mvp != null) 
    	  pmorpheusAnnotation.values().add(mvp);
      
      // Both counts are read for every issue. The visitor's first-entry test accepts either a
      // method count of one or, for a class-level issue, a class count of one.
      totalMethodAnnotations = psource.getAnnotationsForFunction(pissue.getFunctionName());
      
      totalClassAnnotations = psource.getAnnotationsForClass();

      
      // The visitor finds one method and places the entry on it or, for a class-level issue, on
      // its declaring type. The found flag keeps every later method unchanged.
      compUnit.accept(new ASTVisitor() {
         
          // Set once the element to annotate is found, so only one element is rewritten.
          private boolean found = false;

          public boolean visit(MethodDeclaration node) {
              
        	  // Only the flagged method, or for a class-level issue the first method's class, is
        	  // annotated.
        	  if (found || !(pissue.isClassLevel() || node.getName().getIdentifier().equals(pissue.getFunctionName())))
        		  return false;
        	  found = true;

        	  // The cast requires that method to be declared in a class or interface. A method of an
        	  // enum or anonymous class makes it throw ClassCastException.
        	  TypeDeclaration parent = (TypeDeclaration)node.getParent();
        	  
        	  Activator.logInfo( Messages.Annotations_parentOfMethod + parent.getName().getIdentifier());
        	  
        	  boolean classLevel = pissue.isClassLevel();
        	  
        	  
        	  // first annotation on this element: wrap it in a new container
        	  if (totalMethodAnnotations == 1 || (classLevel && totalClassAnnotations== 1)) {
        		  NormalAnnotation pcontainerAnnotation = createContainerAnnotation();
        		  
        		  if (classLevel)
        			  rewriter.getListRewrite(parent, parent.getModifiersProperty() ).insertAt(pcontainerAnnotation, 0, null);
        		  else
        			  rewriter.getListRewrite(node, node.getModifiersProperty() ).insertAt(pcontainerAnnotation, 0, null);

        	      // Returning false keeps the visitor out of the method body, so the new container
        	      // is the only change for this element.
        	      return false;
        	  }
        	  
        	  // An element that already has entries gets the new one appended inside its existing
        	  // container rather than a second container. With two entries counted for a method,
        	  // that container's array grows from one element to two.
        	  List<?> modifiers;
        	  
        	  if (classLevel)
        		  modifiers = parent.modifiers();
        	  else
        		  modifiers = node.modifiers();
        		  
        	  
        	  for(Object modifier: modifiers ) {
        		  if ( modifier instanceof NormalAnnotation ) {
        			  
        			  NormalAnnotation annotation = (NormalAnnotation) modifier;
        			  
        			  
        			  String fullyQualifiedName =  annotation.getTypeName().getFullyQualifiedName();
        			  
        			  // A single entry standing outside any container is skipped; only containers
        			  // are extended.
        			  if (fullyQualifiedName.equals(Messages.Annotations_suppressFlaw))
        				  continue;

        			  
            		  Activator.logInfo (fullyQualifiedName);
        			  
        			  if (fullyQualifiedName.equals(Messages.Annotations_suppressFlaws)) {
        				  
        				  NormalAnnotation containerAnnotation = annotation;
        				  
        				  // The container is removed from its place and, after the new entry is
        				  // appended to its array, inserted again at the front of the same
        				  // modifiers list. The rewrite therefore writes it out with the extra
        				  // entry.
        				  rewriter.remove(containerAnnotation, null);
        				  
        				  List<?> values = containerAnnotation.values();   
        				  for(Object value : values)  {
        					  
        					  if (value instanceof MemberValuePair) {
        						  MemberValuePair mvp = (MemberValuePair) value;
        						  Activator.logInfo ("Value " + mvp.getValue().toString());
        						  Activator.logInfo (" Node type " + mvp.getValue().getNodeType());
        						  
        						  Expression myValue = mvp.getValue();
        						  
        						  // Only an array value holds entries; string and number values
        						  // are passed over.
        						  if (myValue instanceof StringLiteral) {
        						  } else if (myValue instanceof NumberLiteral) {
        						  } else if (myValue instanceof ArrayInitializer) {
        							  List<?> expvalues = ((ArrayInitializer)myValue).expressions();
        							  int size = expvalues.size();
        							  
        							  for (int i = 0; i <   size; i++) {
        								  Activator.logInfo(expvalues.get(i).toString());
        							  }
        							  
        							  // The new entry goes after the existing ones, at index size,
        							  // so earlier entries keep their order.
        							  if (totalMethodAnnotations > 1 || classLevel) {
        								  Activator.logInfo (Messages.Annotations_InsertingSuppressFlaw);
        								  
        								  ((ArrayInitializer) myValue).expressions().add(size,pmorpheusAnnotation);
        								  
        					      		  if (classLevel)
        					            	  rewriter.getListRewrite(parent, parent.getModifiersProperty() ).insertAt(containerAnnotation, 0, null);
        					      		  else
        					            	  rewriter.getListRewrite(node, node.getModifiersProperty() ).insertAt(containerAnnotation, 0, null);
 
        					      		  // Returning after the first container is handled stops a
        					      		  // second container from receiving the same entry node.
        					      		  return false;

        							  }
        						  }
        					  }
        				  }
        			  } 
        		  }
        	  }
        	  
    		  // When no container with an array value is found, the element's modifiers get no
    		  // edit and only the imports below change.
    		  return false;
          }

          
          // Builds the container for a first entry. Its value member holds an array whose single
          // element is the new entry node, in the form value = { entry }.
          public NormalAnnotation createContainerAnnotation() {
        	   final NormalAnnotation pcontainerAnnotation =  compUnit.getAST().newNormalAnnotation();
         
        	   pcontainerAnnotation.setTypeName(compUnit.getAST().newName(Messages.Annotations_suppressFlaws));

        	   final  ArrayInitializer arrayInit = ast.newArrayInitializer ();
        	   arrayInit.expressions().add(pmorpheusAnnotation);
        	   
        	   
			   MemberValuePair memberValuePair = ast.newMemberValuePair();
			   memberValuePair.setName(ast.newSimpleName("value")); //$NON-NLS-1$
			   memberValuePair.setValue(arrayInit);
			   
			   pcontainerAnnotation.values().add(memberValuePair);
			   return pcontainerAnnotation;
          }
      });
      
      // Both imports are requested on every call. ImportRewrite adds only those the unit does not
      // already import.
      final ImportRewrite importRewrite = ImportRewrite.create (compUnit, true) ;
      
      importRewrite.addImport(Messages.Annotations_suppressFlawImport);
      importRewrite.addImport(Messages.Annotations_suppressFlawsImport);
      
      final TextEdit edits = rewriter.rewriteAST();
      
      final TextEdit editimports = importRewrite.rewriteImports(null);
      
      // The import edits join the rewrite's edit tree, so a single apply changes the body and the
      // imports together. Overlapping ranges would raise MalformedTreeException, which this method
      // declares.
      edits.addChild(editimports);
      
      IJavaProject javaProject = cu.getJavaProject();
      final Map<String,String> options = javaProject.getOptions(true);
      
      options.put(DefaultCodeFormatterConstants.FORMATTER_ALIGNMENT_FOR_EXPRESSIONS_IN_ARRAY_INITIALIZER, 
    		  DefaultCodeFormatterConstants.createAlignmentValue(true, 
                      DefaultCodeFormatterConstants.WRAP_ONE_PER_LINE, 
                      DefaultCodeFormatterConstants.INDENT_ON_COLUMN));

     
     // Edits are applied to a copy of the source text. The result then replaces the buffer, which
     // is saved, reconciled and, for a working copy, committed in that order.
     final Document document = new Document(cu.getSource());
     
     edits.apply(document);
     
     cu.getBuffer().setContents(formatFileContent(document.get()));
     
     cu.save(null, true);
    
     cu.reconcile(AST.JLS8 ,false /* don't force problem detection */, null /* use primary owner */, null /* no progress monitor */);
     
     // Only a unit open in an editor is a working copy; committing any other unit throws.
     if (cu.isWorkingCopy())
    	 cu.commitWorkingCopy(true, null);
	}

	/**
	 * Returns the text unchanged as a character array, the form the buffer's setContents takes.
	 * Every writer in this class routes its result through here.
	 */
	protected static char[] formatFileContent(String content) {

		return content.toCharArray();
	}
	
	/**
	 * Builds a member whose value is a qualified class literal: value2 qualified by value. For
	 * name type, value Outer and value2 Inner, the member reads type = Outer.Inner.class.
	 */
	protected static MemberValuePair createQualifiedAnnotationMember(AST ast, String name, String value, String value2) {
		MemberValuePair mV = ast.newMemberValuePair();
        
		mV.setName(ast.newSimpleName(name));
        
		TypeLiteral typeLiteral = ast.newTypeLiteral();
        QualifiedType newQualifiedName = ast.newQualifiedType (ast.newSimpleType(ast.newSimpleName(value)), ast.newSimpleName(value2));
        typeLiteral.setType(newQualifiedName);

        mV.setValue(typeLiteral);
        
        return mV;
	}
	
	/**
	 * Builds a member with a simple class literal. For name type and value Outer, the member reads
	 * type = Outer.class.
	 */
	protected static MemberValuePair createAnnotationMember(AST ast, String name, String value) {
		MemberValuePair mV = ast.newMemberValuePair();
        
		mV.setName(ast.newSimpleName(name));
        
		TypeLiteral typeLiteral = ast.newTypeLiteral();
        typeLiteral.setType(ast.newSimpleType(ast.newSimpleName(value)));
        mV.setValue(typeLiteral);
        
        return mV;
	}
	
	/**
	 * Returns null after a warning when the name or value is empty, so callers can drop the
	 * member. setLiteralValue adds the quotes and escapes, so a value containing a double quote
	 * still yields a valid literal.
	 */
	protected static MemberValuePair createMorpheusStringAnnotation(AST ast, String name, String value) {
		
		if (name.isEmpty()) {
			Activator.logWarning(Messages.Annotations_emptyStringFound);
			return null;
		}
		
		if (value.isEmpty()) {
			Activator.logWarning(Messages.Annotations_emptyValueFound);
			return null;
		}
		
		MemberValuePair mV = ast.newMemberValuePair();
        
		mV.setName(ast.newSimpleName(name));
        
		StringLiteral strLiteral = ast.newStringLiteral() ;
        
		strLiteral.setLiteralValue(value);
        
		mV.setValue(strLiteral);
        
		return mV;
	}
	
	
	/**
	 * Builds an int member from the decimal form, so 79 gives the token 79. Negative values are
	 * refused with a warning and null.
	 */
	protected static MemberValuePair createMorpheusAnnotation(AST ast, String name, int intval) {
		if (name.isEmpty()) {
			Activator.logWarning(Messages.Annotations_emptyStringFound);
			return null;
		}
		
		if (intval < 0) {
			Activator.logWarning(Messages.Annotations_invalidValueFound);
			return null;
		}
		
		MemberValuePair mV = ast.newMemberValuePair();
        
		mV.setName(ast.newSimpleName(name));
        
		NumberLiteral numLiteral = ast.newNumberLiteral();
        
		numLiteral.setToken(Integer.toString(intval));
        
		mV.setValue(numLiteral);
        
		return mV;
	}
	
	/**
	 * Writes the hash as a long literal with an L suffix, so 1234 becomes 1234L; readers strip
	 * that last character before parsing. A negative hash is refused with null, and the entry then
	 * has no hash member.
	 */
	protected static MemberValuePair createMorpheusLongAnnotation(AST ast, String name, long lval) {
		if (name.isEmpty()) {
			Activator.logWarning(Messages.Annotations_emptyStringFound);
			return null;
		}
		
		if (lval < 0) {
			Activator.logWarning(Messages.Annotations_invalidValueFound);
			return null;
		}
		
		MemberValuePair mV = ast.newMemberValuePair();
        
		mV.setName(ast.newSimpleName(name));
        
		NumberLiteral numLiteral = ast.newNumberLiteral();
        
		numLiteral.setToken(Long.toString(lval).concat("L"));
        
		mV.setValue(numLiteral);
        
		return mV;
	}

	/**
	 * Unlike the parsers that prepare edits, this one sets the compilation-unit kind explicitly
	 * and asks for resolved bindings.
	 */
	private static CompilationUnit parse(ICompilationUnit unit) {
		    ASTParser parser = ASTParser.newParser(AST.JLS8);
		    parser.setKind(ASTParser.K_COMPILATION_UNIT);
		    parser.setSource(unit);
		    parser.setResolveBindings(true);
		    return (CompilationUnit) parser.createAST(null); // parse
		  }
		  
	/**
	 * Reads entries for one file when the resource adapts to a compilation unit, otherwise for the
	 * whole project. Any exception is logged with the resource name and not thrown.
	 */
	public static void readAnnotationsForElement(IResource elem,IProject project) {
		IJavaElement javaElem = elem.getAdapter(IJavaElement.class);
		
		try {
			if (javaElem != null) {
				if (javaElem.getElementType() == IJavaElement.COMPILATION_UNIT) {
					ICompilationUnit unit = (ICompilationUnit)javaElem;
					readAnnotationsForCompilationUnit (unit);
					return;
				}
			}
			
			readAnnotations (project);
			
		} catch (Exception e) {
			Activator.logException (e, Messages.Annotations_cannotReadAnnotation + elem.getName());
		}
	}
	
	
	/**
	 * Walks every source package of a project that has the Java nature named in the messages,
	 * reading each of its units. Binary packages from libraries are skipped. An exception ends the
	 * walk and is logged.
	 */
	public static void readAnnotations(IProject project) {
		
		if (project==null){
        	Activator.logError(Messages.Annotations_noProjectFound);
			return;
		}
		try {
			if(project.isNatureEnabled(Messages.Annotations_javaNature)) {
				IPackageFragment[] packages = JavaCore.create(project).getPackageFragments();
				
				for(IPackageFragment mypackage : packages) {
					if(mypackage.getKind() == IPackageFragmentRoot.K_SOURCE) {
						for(ICompilationUnit unit : mypackage.getCompilationUnits()) {
							readAnnotationsForCompilationUnit (unit);
						}
					}
				}
			}
		} catch (Exception e){
			Activator.logException(e, Messages.Annotations_cannotReadExistingAnnotations);
		}
	}
	
	
	/**
	 * Removes an issue's entry from the resource's source. When the file has no entries left, the
	 * two imports go too. Without a SourceFile record for the unit, it logs and returns without
	 * editing.
	 */
	public static void removeAnnotation (IResource resource, EclipseIssue pissue) throws MalformedTreeException, BadLocationException, CoreException {
		
		if (resource==null) {
			Activator.logError(Messages.Annotations_noResourceFoundToRemoveAnnotaion);
			return;
		}
		
		   ICompilationUnit cu = WorkspaceUtils.findCompilationUnit (resource);
		   if (cu == null) {
			   Activator.logError(Messages.Annotations_noCompilationUnitFoundToRemoveAnnotaion);
			   return;
		   }
		   ASTParser parser = ASTParser.newParser(AST.JLS8);
		      
		   parser.setSource(cu);
		      
		   CompilationUnit compUnit =   (CompilationUnit) parser.createAST(null);
		      
  		   SourceFile psource = Activator.getProjectInfo().getSourceFile( compUnit.getJavaElement().getElementName());
		      
  		   if (psource == null) {
  			Activator.logError(Messages.Annotations_problemRemoveAnnotaionInFile + compUnit.getJavaElement().getElementName());
  			
  			return;
  		   }
    	   // The stored record is looked up by flaw hash and CWE id. A record without a method
    	   // name takes the issue's function name, since findSuppressFlaw counts entries per
    	   // method by that name.
    	   AnnotationInfo pannotInfo = psource.getAnnotationInfo (pissue.getFlawMatch().getFlawHash(), pissue.getCweId());
    	   
    	   if (pannotInfo.getName() == null) {
    		   pannotInfo.setName(pissue.getFunctionName());
    	   }
    	   
		   // findAnnotation runs while the issue's record is still registered. It returns the
		   // entry alone or, when that entry is the last on its element, the whole container.
		   NormalAnnotation pannot = findAnnotation (compUnit, pannotInfo);
		      
		   // When nothing matches, the record stays registered and the file is left untouched.
		   if (pannot == null)
			   return;

		   // The record is dropped before the remaining total is read below.
		   Activator.getProjectInfo().removeAnnotationInfo(pissue);
		      
		   final AST ast =  compUnit.getAST();
		      
		   final ASTRewrite rewriter = ASTRewrite.create(ast);
		   
		   rewriter.remove(pannot, null);
		      
		   final TextEdit edits = rewriter.rewriteAST();
		      
		   if (psource != null) {
			   int totalAnnotations = psource.totalAnnotations();
			   final ImportRewrite importRewrite = ImportRewrite.create (compUnit, true) ;
			   // Imports are removed only once the file reports no entries. With any entries left,
			   // the import rewrite still runs but adds and removes nothing.
			   if (totalAnnotations == 0) {
				   importRewrite.removeImport(Messages.Annotations_suppressFlawImport);
				   importRewrite.removeImport(Messages.Annotations_suppressFlawsImport);
			   }
			   
			   final TextEdit editimports = importRewrite.rewriteImports(null);
			   edits.addChild(editimports);
		   }
	      
		   final Document document = new Document(cu.getSource());
	      
		   edits.apply(document);

		   cu.getBuffer().setContents(formatFileContent(document.get()));
	     
		   cu.save(null, true);
	     
		   cu.reconcile(AST.JLS8 ,false, null, null);
		      
		   if (cu.isWorkingCopy())
			   cu.commitWorkingCopy(true, null);
    }
	
	
	/**
	 * Reads the entries of every container in one element's modifiers and passes each to
	 * readSuppressFlaw. It passes the element's method name, or null with isClass true for a type.
	 * Single entries outside a container are not read.
	 */
	static void processAnnotation(List<?> modifiers, CompilationUnit cu,String methodName, boolean isClass) {
		
		for(Object modifier: modifiers ) {
			if ( modifier instanceof NormalAnnotation ) {
				
				NormalAnnotation annotation = (NormalAnnotation) modifier;
				
				String fullyQualifiedName =  annotation.getTypeName().getFullyQualifiedName();
						
				Activator.logInfo (fullyQualifiedName);
				
				if (fullyQualifiedName.equals(Messages.Annotations_suppressFlaws)) {
					List<?> values = annotation.values();
						
					for( Object value : values) {
						if ( value instanceof ArrayInitializer ) {
						} else if (value instanceof NormalAnnotation) {
						
						} else if (value instanceof MemberValuePair) {
							MemberValuePair mvp = (MemberValuePair) value;

							Expression myValue = mvp.getValue();
								  
							if (myValue instanceof StringLiteral) {
								StringLiteral lit = (StringLiteral) myValue;
								lit.getLiteralValue();
									 
							} else if (myValue instanceof NumberLiteral) {
								NumberLiteral lit = (NumberLiteral) myValue;
								lit.getToken();
						    } else if (myValue instanceof ArrayInitializer){
						    	// Each annotation in the array is a candidate entry;
						    	// readSuppressFlaw ignores any whose type name differs from the
						    	// entry name.
						    	List<?> expvalues = ((ArrayInitializer)myValue).expressions();
						    	for (Object expvalue: expvalues) {
									  if (expvalue instanceof NormalAnnotation) {
										  readSuppressFlaw(((NormalAnnotation)expvalue),cu, methodName, isClass);
									  }
							    } 
						      
						    } 
					    } 
				    } 
				} 
		    } 
		} 
	} 
	
	/**
	 * Rebuilds an AnnotationInfo from an entry's cweId and flawHash members, ignoring the others.
	 * It registers the result in the file's SourceFile unless a record with the same hash and CWE
	 * id exists, so reading a file twice does not double the counts.
	 */
	static void readSuppressFlaw(NormalAnnotation annotation, CompilationUnit cu, String methodName, boolean isClass){
		String fullyQualifiedName =  annotation.getTypeName().getFullyQualifiedName();
		  
		if (fullyQualifiedName.equals(Messages.Annotations_suppressFlaw)) {
			AnnotationInfo pannot = new AnnotationInfo();
			  
			List<?> values = annotation.values();
			  
			for( Object value : values) {   
			  if (value instanceof MemberValuePair) {
				  MemberValuePair mvp = (MemberValuePair) value;
				  
				  String attrName =  mvp.getName().getIdentifier();
				  
				  String attrValue = null;
				  
				  Expression myValue = mvp.getValue();
				  
				  // A string gives its unquoted value and a number its raw token; any other value
				  // leaves attrValue null.
				  if (myValue instanceof StringLiteral) {
					  StringLiteral lit = (StringLiteral) myValue;
					  
					  attrValue = lit.getLiteralValue();
				  } else if (myValue instanceof NumberLiteral) {
					  NumberLiteral lit = (NumberLiteral) myValue;
					  attrValue = lit.getToken();
				  }
				  
				  if (attrName.equals(Messages.Annotations_cweId)) {
					  pannot.setCweId (Integer.parseInt(attrValue));
					  
				  } else if (attrName.equals(Messages.Annotations_flawHash)) {
					  // drop the trailing 'L' of the long literal
					  String hashDigits = attrValue.substring (0, attrValue.length()-1);
					  // The token 1234L parses to 1234.
					  pannot.setFlawHash(Long.parseLong(hashDigits)); 
				  }
			  } 
			} 
			  
			IJavaElement elem = cu.getJavaElement();
			
			SourceFile psource = Activator.getProjectInfo().getSourceFile(elem.getElementName());
	
			if (psource == null ) {
				psource = new SourceFile (cu.getJavaElement().getElementName());
				
				Activator.getProjectInfo().addSourceFile(psource);
			}
			  
			// A known entry keeps its existing record and counters.
			AnnotationInfo ptrannot = psource.getAnnotationInfo (pannot.getFlawHash(), pannot.getCweId());
			
			if (ptrannot == null )  {
			
				psource.addAnnotation(pannot);
				
				pannot.setFileName(psource.getName());
				  
				// Class entries raise the class count. Method entries also record the method name,
				// which findSuppressFlaw later uses to count entries on that method.
				if (isClass) {
					pannot.setClassLevel(true);
					psource.incrementClassAnnotation();
				} else {
					pannot.setClassLevel(false);
					
					pannot.setName(methodName);
	      		  
					psource.incrementNumAnnotationsForMethod(methodName);
				} 
			}
		}
	  }
	
	/**
	 * Parses an entry's cweId and flawHash, each zero when absent, and returns null unless both
	 * equal the record's values. On a match it returns the container when the entry is the only
	 * one on its method, or the only one on its class for a class-level record; otherwise it
	 * returns the entry alone. A method carrying two entries has a count of two, so only the entry
	 * is returned.
	 */
	static NormalAnnotation findSuppressFlaw(NormalAnnotation annotation,AnnotationInfo pannotInfo, NormalAnnotation containerAnnotation){
		  int cweid = 0;
		  long flawhash = 0;
		  
		  List<?> values = annotation.values();
		  
		  Activator.logInfo (Messages.Annotations_annotaionValues + values.size());
		  
		  for(Object value : values) {   
			  if (value instanceof MemberValuePair) {
				  MemberValuePair mvp = (MemberValuePair) value;
				  String attrName =  mvp.getName().getIdentifier();
				  String attrValue = null;
				  
				  Expression myValue = mvp.getValue();
				  
				  if (myValue instanceof StringLiteral) {
					  StringLiteral lit = (StringLiteral) myValue;
					  attrValue = lit.getLiteralValue();
				  } else if (myValue instanceof NumberLiteral) {
					  NumberLiteral lit = (NumberLiteral) myValue;
					  attrValue = lit.getToken();
				  }
				  
				  if (attrName.equals(Messages.Annotations_cweId)) {
					  cweid = Integer.parseInt(attrValue);
				  } else if (attrName.equals(Messages.Annotations_flawHash)) {
					  // drop the trailing 'L' of the long literal
					  String hashDigits = attrValue.substring (0, attrValue.length()-1);
					  
					  if (hashDigits != null) {
						  flawhash = Long.parseLong(hashDigits);
					  }
				  } 
			  } 
		  } 
		   // Not a match
		  if (pannotInfo.getFlawHash() != flawhash || pannotInfo.getCweId() != cweid) {
			  return null;
		   }
		   
		   String filename = pannotInfo.getFileName();
		   
		   String filenameWithoutPath = FileInfo.getFilenameWithoutPath(filename);
		   
		   // The record is found by file name without path. With no record both counts stay zero,
		   // so the entry alone is returned.
		   SourceFile psrc = Activator.getProjectInfo().getSourceFile(filenameWithoutPath);
		   
		   int numAnnotationsForMethod = 0;
		   
		   int numAnnotationsForClass = 0;
		   
		   if (psrc != null) {
			   numAnnotationsForMethod = psrc.getAnnotationsForFunction(pannotInfo.getName());
			   numAnnotationsForClass = psrc.getAnnotationsForClass();
		   }
		   
		   // the last annotation on an element takes its container with it
		   if (numAnnotationsForMethod == 1 || (pannotInfo.isClassLevel() && numAnnotationsForClass == 1)) {
			   return containerAnnotation;
		   }

		   return annotation;
	  }

	protected List<Statement> getStatementsAtLine(final CompilationUnit cu, final int lineNumber) {
	    final List<Statement> result = new ArrayList<Statement>();
	    cu.accept(new ASTVisitor() {
	        public boolean visit(MethodDeclaration node) {
	            Block body = node.getBody();
	            if (body == null) {
	                return true;
	            }
	            // Filter on Statement at the line number
	            for (Object obj : body.statements()) {
	                Statement s = (Statement) obj;
	                int l = cu.getLineNumber(s.getStartPosition());

	                if (l == lineNumber) {
	                    result.add(s);
	                }
	            }
	            return true;
	        }
	    });

	    return result;
	}
	
	/**
	 * Returns a string of the same length with every tab, carriage return and line feed removed,
	 * and the freed positions added at the end as spaces. A tab followed by int x; has seven
	 * characters and becomes int x; plus one space. Null input throws, so callers check first.
	 */
	public static String copyLine(String text) {
	    int i=0, j=0;
	    int len = text.length();
	    char[] result = new char[len];
	    // drop tabs and line breaks, pad the tail with spaces
	    while (i < len) {
	        char ch = text.charAt(i);
	        if (ch != '\t' && ch != '\r' && ch != '\n') {
	            result[j++] = ch;
	        } 
	        i++;
	    }
	    while (j<len)
	        result[j++] = ' ';
	    
	    return new String(result);
	}

	
	/**
	 * Returns the text of the issue's one-based line, read from the resource's file on disk, or
	 * the issue title when the line number is one or less. The loop calls readLine line times, so
	 * for the third line the reads return lines one, two and three. Past the end of the file
	 * readLine gives null, and that null is returned. An IOException is logged and null returned.
	 */
	public static String getIssueLine(IMarker marker, EclipseIssue pissue) {
		
		try{
			
		  int line = pissue.getLine();
		  
		  if (line <= 1) {
			  return pissue.getIssueTitle();
		  }
		  
		  IResource resource =  marker.getResource();
		  
		  IPath path = resource.getLocation();
		  
		  File file = path.toFile();
		  
		  try (BufferedReader br = new BufferedReader(new FileReader(file))){
			  
			  String linestr="";
		      for(int i=0; i<line; i++) {
		        linestr = br.readLine();
		      }
		      
		      return linestr;
		 
		 }
		  
		} catch (IOException ioe) {
			Activator.logException(ioe, Messages.Annotations_cannotGetTextForFile + pissue.getFile());
		}
		
		return null;
	}

	/**
	 * Parses the unit and reads entries from each top-level class or interface and from the
	 * methods it declares directly. Enums, annotation types and nested types are not walked. Any
	 * exception is logged with the unit's name.
	 */
	public static void readAnnotationsForCompilationUnit(final ICompilationUnit unit) {
		try {
				if (unit == null) {
					Activator.logError(Messages.Annotations_noCompilationUnitToProcessAnnotations);
					return;
				}
				
				final CompilationUnit cu = parse(unit);
						
				List<?> types = cu.types();
				
				List<?> modifiers = null;

				for (Object type : types) {
					ASTNode typeNode = (ASTNode)type;
					
					if (typeNode.getNodeType() == ASTNode.TYPE_DECLARATION) {
						TypeDeclaration classNode = (TypeDeclaration)typeNode;
						
						modifiers = classNode.modifiers();
						
						processAnnotation(modifiers, cu, null, true);
						
						MethodDeclaration[] methods = classNode.getMethods();
						
						for( MethodDeclaration pmethod: methods) {
							
							modifiers = pmethod.modifiers();
							
							processAnnotation(modifiers, cu, pmethod.getName().getIdentifier(), false);
						}
					}
				}
		} catch (Exception  e) {
			Activator.logException(e, Messages.Annotations_cannotReadAnnotaionsFromCompilationUnit + unit.getElementName());
		}
	
	}
	
	
	/**
	 * Finds the node to delete for a record: the first entry matching its hash and CWE id, or its
	 * container when that entry is the last on its element. Returns null when nothing matches or
	 * when an exception is caught and logged.
	 */
	public static NormalAnnotation findAnnotation(CompilationUnit cu,AnnotationInfo pannotInfo) {
		
		List<?> types = cu.types();
		
		// The unit's first declared type must be a class or interface. This cast and the method
		// lookup sit outside the try, so a unit that lacks one makes them throw to the caller.
		TypeDeclaration ptype = (TypeDeclaration) types.get(0);
	    MethodDeclaration[] methods = ptype.getMethods();
	    
	    List<?> modifiers = null;
	    NormalAnnotation pannot = null;
	    
	    try {
	    	
	    	// Class-level entries on every top-level type are searched first. Methods are then
	    	// searched only on the first type.
	    	for (Object type: types) {
	    		ASTNode typeNode = (ASTNode) type;
	    		
	    		if (typeNode.getNodeType() == ASTNode.TYPE_DECLARATION) {
	    			TypeDeclaration node = (TypeDeclaration)typeNode;
	    			
	    			modifiers = node.modifiers();
	    			
	    			pannot =  doFindAnnotation (modifiers, pannotInfo);
	    			
	    			if (pannot != null)
	    				return pannot;
	    		}
	    	}
	    		
	    	for( MethodDeclaration pmethod: methods) {
	    		Activator.logInfo("Method " + pmethod.getName().getIdentifier());
	    			
	    		modifiers = pmethod.modifiers();
	    			
	    		pannot =  doFindAnnotation (modifiers, pannotInfo);
	    			
	    		if (pannot != null)
	    			return pannot;
	    	}
	    } catch (Exception e) {
	    	Activator.logException(e, Messages.Annotations_cannotFindAnnotation);
	    	
	    }
	    
	    return null;
	  }
	
	
	/**
	 * Scans a modifiers list for containers and runs findSuppressFlaw on every annotation inside
	 * each container's array value. It returns the first non-null result, which is either the
	 * entry or its container.
	 */
	public static NormalAnnotation doFindAnnotation(List<?> modifiers, AnnotationInfo pannotInfo) {
		
		for(Object modifier: modifiers ) {
			if ( modifier instanceof NormalAnnotation ) {
				
				NormalAnnotation annotation = (NormalAnnotation) modifier;
				
				String fullyQualifiedName =  annotation.getTypeName().getFullyQualifiedName();
				
				Activator.logInfo (fullyQualifiedName);
				
				if (fullyQualifiedName.equals(Messages.Annotations_suppressFlaws)) {
					NormalAnnotation containerAnnotation = annotation;
					
					List<?> values = annotation.values();
						
				    for( Object value : values) {
				    		if ( value instanceof ArrayInitializer ) {
				    			
				    		} else if (value instanceof NormalAnnotation) {
				    		
				    		} else if (value instanceof MemberValuePair) {
					      
				    			MemberValuePair mvp = (MemberValuePair) value; 
				    			Expression myValue = mvp.getValue();
						      
				    			if (myValue instanceof ArrayInitializer){
				    				List<?> expvalues = ((ArrayInitializer)myValue).expressions();
						    	
				    				for (Object expvalue: expvalues) {
				    					if (expvalue instanceof NormalAnnotation) {
				    						NormalAnnotation pannot =  findSuppressFlaw (((NormalAnnotation)expvalue), pannotInfo, containerAnnotation);
				    						if (pannot != null)
				    							return pannot;
				       				  }
				    				} 
				    			} 
				    		} 
				    	} 
					} 
				} 
			}
	    
	    return null;
	}


	/**
	 * Removes a record's node from the file named by the SourceFile, then edits, saves and
	 * reconciles it as addAnnotations does. The record leaves psrc only after a matching node is
	 * found; with no match nothing changes. Checked JDT and text exceptions are logged with the
	 * file name.
	 */
	public static void removeSourceAnnotation(AnnotationInfo pannotInfo, SourceFile psrc) {
		try {
			if (pannotInfo == null) {
				Activator.logError(Messages.Annotations_noAnnotationInfoFoundToRemoveAnnotaion);
				return;
			}
			
			if (psrc==null) {
				Activator.logError(Messages.Annotations_noSourceFileFoundToRemoveAnnotaion);
				return;
			}
			
			ICompilationUnit cu = WorkspaceUtils.findCompilationUnit(psrc.getName());
			
			if (cu == null) {
				Activator.logError(Messages.Annotations_noCompilationUnitFoundToRemoveAnnotaion);
				return;
			}
			
			ASTParser parser = ASTParser.newParser(AST.JLS8);
			
			parser.setSource(cu);
			
			CompilationUnit compUnit =   (CompilationUnit) parser.createAST(null);
			
			NormalAnnotation pannot = findAnnotation (compUnit, pannotInfo);
   			
     		if (pannot == null)
    			return;
     		
     		// removeAnnotationInfo takes the CWE id then the hash, the reverse of
     		// getAnnotationInfo's order.
     		psrc.removeAnnotationInfo(pannotInfo.getCweId(), pannotInfo.getFlawHash());
     		
    		final AST ast =  compUnit.getAST();
    	      
    		final ASTRewrite rewriter = ASTRewrite.create(ast);
    	   
    		rewriter.remove(pannot, null);
    	   
    		final TextEdit edits = rewriter.rewriteAST();
    	      
    		// The project's record for this unit is looked up by element name to read the
    		// remaining total. With no record, no import edit is made.
    		SourceFile psource = Activator.getProjectInfo().getSourceFile( compUnit.getJavaElement().getElementName());
    	      
    		if (psource != null) {
    			   int totalAnnotations = psource.totalAnnotations();
    			   final ImportRewrite importRewrite = ImportRewrite.create (compUnit, true) ;
    			   if (totalAnnotations == 0) {
    				   importRewrite.removeImport(Messages.Annotations_suppressFlawImport);
    				   importRewrite.removeImport(Messages.Annotations_suppressFlawsImport);
    			   }
    			   
    			   final TextEdit editimports = importRewrite.rewriteImports(null);
    			   edits.addChild(editimports);
    		}
    	      
    		final Document document = new Document(cu.getSource());
    	      
    		edits.apply(document);

    		cu.getBuffer().setContents(formatFileContent(document.get()));
    	     
    		cu.save(null, true);
    	     
    		cu.reconcile(AST.JLS8 ,false, null, null);
    		     
    		if (cu.isWorkingCopy())
    			cu.commitWorkingCopy(true, null);
     		
		} catch (BadLocationException e) {
			Activator.logException(e, Messages.Annotations_cannotRemoveAnnotaionInFile + psrc.getName());
		} catch (JavaModelException je) {
			Activator.logException(je, Messages.Annotations_cannotRemoveAnnotaionInFile + psrc.getName());
		} catch (CoreException ce) {
  		    Activator.logException(ce, Messages.Annotations_cannotRemoveAnnotaionInFile + psrc.getName());
  	    }
	}

	
	
	
	/**
	 * Clears the suppressed flag on a suppressed issue, finds its file's record by file name
	 * without path, and passes that record to removeSourceAnnotation. An issue that is not
	 * suppressed, or a missing project info, leaves everything unchanged. The flag is cleared
	 * before the lookup, so it stays cleared even when the lookup fails.
	 */
	public static void removeAnnotation(EclipseIssue issue) {
		if (Activator.getProjectInfo() == null)
			   return;
		
		   if (issue.isSuppressed()) {
			   issue.setSuppressed(false);
			   
			   String filenameWithoutPath = FileInfo.getFilenameWithoutPath(issue.getFile());
			   
			   SourceFile psource = Activator.getProjectInfo().getSourceFile(filenameWithoutPath);
			   
			   
			   if (psource == null) {
				   Activator.logError(Messages.Annotations_problemRemoveAnnotaionInFile + issue.getFile());
				   return;
			   }
			   
			   AnnotationInfo pannotInfo = psource.getAnnotationInfo (issue.getFlawMatch().getFlawHash(), issue.getCweId());
			   
			   // A record with no name takes the issue's function name, so findSuppressFlaw can
			   // count the entries on that method.
			   if (pannotInfo.getName() == null) {
				   pannotInfo.setName(issue.getFunctionName());
			   }
			   
			   removeSourceAnnotation (pannotInfo, psource);
		   }
	}

}
