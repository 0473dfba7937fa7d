/*
 * Keeps two pieces of static, process-wide state for the file decorator: a list of workspace
 * resources whose labels should be decorated and refreshed, and a map from full resource path
 * strings to a scan state. Callers record states with the add*Files methods and register resources
 * through the resource methods. FileDecorator then overlays only resources in the list, choosing
 * the icon from the state stored under their full path, where a missing path reads as UNKNOWN.
 */
package com.torbetix.morpheus.decorators;

import com.torbetix.morpheus.Activator;
import com.torbetix.morpheus.messages.Messages;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import org.eclipse.core.resources.IResource;

public class DecoratorManager {

	public enum FileState { UNKNOWN, SCANNING, FAILED, FLAWED, NOT_FLAWED };
	
	/**
	 * Duplicates are kept out only by addResource; setResources and appendResources copy whatever
	 * they are given.
	 */
	private static List<IResource> resourcesToBeUpdated = new Vector<IResource>();

	public static List<IResource> getResources() {
		return resourcesToBeUpdated;
	}

	public static void setResources(List<IResource> successResourceList) {
		// A fresh Vector is built, so a list obtained earlier from getResources keeps its old
		// contents and no longer follows later changes.
		resourcesToBeUpdated = new Vector<IResource>();
		resourcesToBeUpdated.addAll(successResourceList);
	}

	public static void appendResources(List<IResource> successResourceList) {
		resourcesToBeUpdated.addAll(successResourceList);
	}

	public static void addResource(IResource resource) {
		if (!resourcesToBeUpdated.contains(resource)) {
			resourcesToBeUpdated.add(resource);
		}
	}

	public static boolean containsResource(IResource resource) {
		return resourcesToBeUpdated.contains(resource);
	}

	public static void removeResource(IResource resource) {
		if (resourcesToBeUpdated.contains(resource)) {
			// Vector.remove(Object) drops only the first match, so a resource appended twice stays
			// listed once.
			resourcesToBeUpdated.remove(resource);
		}
	}

	public static void clearResources() {
		clearResources(false);
	}
	
	/**
	 * 
	 * @param clearOnlyNonScanningResources - true to clear only the resources not currently scanning
	 */
	public static void clearResources(boolean clearOnlyNonScanningResources) {
		if (!resourcesToBeUpdated.isEmpty()) {
			if (clearOnlyNonScanningResources) {
				Iterator<IResource> iterator = resourcesToBeUpdated.iterator();
				while (iterator.hasNext()) {
					IResource resource = iterator.next();				
					// Keeps only resources whose full path maps to SCANNING. A resource at
					// /p/A.java marked FLAWED is removed, while one marked SCANNING stays.
					// Removing through the iterator avoids a ConcurrentModificationException.
					if (!getFileStatus(resource.getFullPath().toString()).equals(FileState.SCANNING)) {
						iterator.remove();
					}
				}				
			}
			else {
				resourcesToBeUpdated.clear();
			}
		}
	}

	public static void printResources() {
		Iterator<IResource> i = resourcesToBeUpdated.iterator();

		Activator.logInfo(Messages.DecoratorManager_updatedResources); 
		while(i.hasNext()) {
			IResource resource = i.next();
			Activator.logInfo(resource.getName());
		}
	}

	public static Map<String,FileState> filesToBeDecorated = new HashMap<String,FileState>();
	
	public static void addFlawedFiles(String filePath)	{
		filesToBeDecorated.put(filePath, FileState.FLAWED);
	}

	public static void addScanningFiles(String filePath)	{
		filesToBeDecorated.put(filePath, FileState.SCANNING);
	}

	public static void addFailedFiles(String filePath)	{
		filesToBeDecorated.put(filePath, FileState.FAILED);
	}
	
	public static void addPassingFiles(String filePath)	{
		filesToBeDecorated.put(filePath, FileState.NOT_FLAWED);
	}

	public static FileState getFileStatus(String file){
		FileState status = filesToBeDecorated.get(file);		
		return status == null ? FileState.UNKNOWN : status;
	}
	
	public static void clearFileStatus(){
		filesToBeDecorated.clear();
	}
}
