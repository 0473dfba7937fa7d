/*
 * Persists a SerializationDataHolder to a single file in this bundle's state directory using Java
 * serialization. It reads the file back through SecureObjectStream, which accepts only the class
 * names listed in readDataFromFile. Each write replaces the whole file. Both directions report
 * success or failure only through log messages, and reading returns null instead of throwing. It
 * also offers a lookup of open workspace projects by name.
 */
package com.torbetix.morpheus.eclipse.utils;

import com.torbetix.greenlight.common.ScanType;
import com.torbetix.greenlight.common.issues.BaseIssue;
import com.torbetix.greenlight.common.issues.BaseIssueFilter;
import com.torbetix.greenlight.common.issues.BaseIssueMatch;
import com.torbetix.greenlight.common.models.CWE;
import com.torbetix.greenlight.common.models.CompletedScan;
import com.torbetix.greenlight.common.models.FileInfo;
import com.torbetix.greenlight.common.models.StackDump;
import com.torbetix.greenlight.common.models.StackFrame;
import com.torbetix.morpheus.Activator;
import com.torbetix.morpheus.decorators.DecoratorManager;
import com.torbetix.morpheus.messages.Messages;
import com.torbetix.morpheus.persistance.BaseIssueDataHolder;
import com.torbetix.morpheus.persistance.IResourceDataHolder;
import com.torbetix.morpheus.persistance.SerializationDataHolder;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InvalidClassException;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IWorkspaceRoot;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.Platform;
import org.osgi.framework.Bundle;
import org.osgi.framework.FrameworkUtil;

public class EclipseSerializationBase {

    private static final String FILE_NAME = "greenLightData.ser";
    private String filePath = null;

    public EclipseSerializationBase() {
        // filePath is always null at this point in a new instance, so the directory is resolved
        // once per construction.
        if(filePath == null) {
            // The state location ends with a separator, so FILE_NAME is appended to it directly.
            filePath = getSerializedDirectory();
        }
    }

    /**
     * Writes data to file
     * @param objectToWrite SerializationDataHolder
     */
    public void writeDataToFile(SerializationDataHolder objectToWrite) {
        if(filePath != null) {
            // The target is the state directory plus FILE_NAME. FileOutputStream truncates any
            // earlier contents, and try-with-resources closes both streams even when writeObject
            // fails.
            try(FileOutputStream fileOutputStream = new FileOutputStream(filePath + FILE_NAME);
                ObjectOutputStream objectOutputStream = new ObjectOutputStream(fileOutputStream)){
                objectOutputStream.writeObject(objectToWrite);
                Activator.logInfo(Messages.EclipseSerializationBase_dataPersistedSuccessfully);
            }
            catch(Exception e) {
                // Any failure, including an unserializable object in the holder's graph, is only
                // logged, and the method returns normally.
                Activator.logWarning(Messages.EclipseSerializationBase_errorWritingFile);
            }
        }
        else {
            Activator.logWarning(Messages.EclipseSerializationBase_errorDirectoryNotFound);
        }
    }

    /**
     * Reads data from file and returns it
     * @return SerializationDataHolder
     */
    public SerializationDataHolder readDataFromFile() {
        SerializationDataHolder serializationDataHolder = null;

        if (filePath != null) {

            // resolveClass is consulted for every class descriptor in the stream, including
            // serializable superclasses, which is why Number (for Integer) and Enum (for ScanType
            // and FileState) appear. A new type added to the holder's object graph must be listed
            // here, or reading fails with InvalidClassException.
            Set<String> whitelist = new HashSet<>(Arrays.asList(
                    SerializationDataHolder.class.getName(),
                    ArrayList.class.getName(),
                    BaseIssueFilter.class.getName(),
                    Integer.class.getName(),
                    Number.class.getName(),
                    CopyOnWriteArrayList.class.getName(),
                    HashMap.class.getName(),
                    IResourceDataHolder.class.getName(),
                    CompletedScan.class.getName(),
                    CWE.class.getName(),
                    BaseIssueDataHolder.class.getName(),
                    BaseIssue.class.getName(),
                    FileInfo.class.getName(),
                    BaseIssueMatch.class.getName(),
                    StackDump.class.getName(),
                    StackFrame.class.getName(),
                    ScanType.class.getName(),
                    Enum.class.getName(),
                    DecoratorManager.FileState.class.getName()
            ));

            try(FileInputStream fileInputStream = new FileInputStream(filePath + FILE_NAME);
                SecureObjectStream secureObjectInputStream = new SecureObjectStream(fileInputStream, whitelist);){
                serializationDataHolder = (SerializationDataHolder) secureObjectInputStream.readObject();
                Activator.logInfo(Messages.EclipseSerializationBase_dataRetrievedSuccessfully);
            }
            catch(InvalidClassException serializedClassNotFound) {
                Activator.logWarning(Messages.EclipseSerializationBase_serializedFileCorrupted);
            }
            catch(Exception e) {
                Activator.logWarning(Messages.EclipseSerializationBase_errorFailedToReadFromFile);
            }
        }
        return serializationDataHolder;
    }

    public String getSerializedDirectory() {
        Bundle bundle = FrameworkUtil.getBundle(this.getClass());
        // Platform.getStateLocation gives the plug-in's own directory inside the workspace
        // metadata.
        return Platform.getStateLocation(bundle).addTrailingSeparator().toString();
    }

    /**
     * Scans all workspace projects, matching the name exactly and skipping closed ones, and
     * returns null when none matches.
     */
    public static IProject findOpenProject(String projectName) {
        IWorkspaceRoot workspaceRoot = ResourcesPlugin.getWorkspace()
                .getRoot();
        IProject projects[] = workspaceRoot.getProjects();
        for (IProject project : projects) {
            if (project.isOpen() && project.getName().equals(projectName)) {
                return project;
            }
        }
        return null;
    }
}
