/*
 * Supplies lightweight workbench decorations that put a scan-state icon at the bottom right of
 * resources. decorate turns a viewer element into an IResource and checks that DecoratorManager
 * lists it. It then maps the FileState recorded for that resource to one of four icons, which are
 * loaded once when the class loads. The refresh methods first look up the registered decorator
 * through the workbench decorator manager, enabling it as they do. They then post label-change
 * events to the UI thread so that viewers ask for decorations again. resourceChanged adds
 * resources whose plug-in markers changed to the update list, so a later refresh covers them.
 */
package com.torbetix.morpheus.decorators;

import com.torbetix.morpheus.Activator;
import com.torbetix.morpheus.messages.Messages;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.eclipse.core.resources.IMarkerDelta;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IResourceChangeEvent;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.viewers.BaseLabelProvider;
import org.eclipse.jface.viewers.IDecoration;
import org.eclipse.jface.viewers.ILabelProviderListener;
import org.eclipse.jface.viewers.ILightweightLabelDecorator;
import org.eclipse.jface.viewers.LabelProviderChangedEvent;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IDecoratorManager;

public class FileDecorator extends BaseLabelProvider implements ILightweightLabelDecorator { 

	public static final String ICON_SECURE = "/icons/icon-scan-no-flaws.gif"; //$NON-NLS-1$
	public static final String ICON_FLAW = "/icons/icon-scan-has-flaw.gif"; //$NON-NLS-1$ 
	public static final String ICON_FAIL = "/icons/icon-scan-fail.gif"; //$NON-NLS-1$
	public static final String ICON_SCANNING = "/icons/icon-scan-inprogress.gif"; //$NON-NLS-1$ 

	/**
	 * Descriptors are resolved relative to this class and shared by every instance.
	 */
	private static ImageDescriptor noflawImage = ImageDescriptor.createFromFile(FileDecorator.class, ICON_SECURE);	
	private static ImageDescriptor flawImage = ImageDescriptor.createFromFile(FileDecorator.class, ICON_FLAW);
	private static ImageDescriptor failImage = ImageDescriptor.createFromFile(FileDecorator.class, ICON_FAIL);
	private static ImageDescriptor scanningImage = ImageDescriptor.createFromFile(FileDecorator.class, ICON_SCANNING);

	public void decorate(Object resource, IDecoration decoration) {
		IResource objectResource = getResource(resource);
		ImageDescriptor imageDescriptor = null;

		// An element that neither is nor adapts to a resource gets an empty bottom-right overlay.
		if (objectResource == null) {
			decoration.addOverlay(null, IDecoration.BOTTOM_RIGHT);
			return;
		}

		// Resources not in the update list get no overlay at all, whatever state is recorded for
		// them.
		if (DecoratorManager.containsResource(objectResource)) {
			// Projects are not decorated.
			if (objectResource.getType() == IResource.PROJECT) {
				return;
			}
			
			String resourceName = objectResource.getFullPath().toString();
			
			if (resourceName != null) {
			
				// States are keyed by full workspace path, such as "/proj/src/A.java". UNKNOWN
				// leaves the descriptor null, so the overlay call below adds no icon.
				DecoratorManager.FileState fileStatus = DecoratorManager.getFileStatus(resourceName);
				
				// display icon per the file state
				switch (fileStatus) {
				case SCANNING:
					imageDescriptor = scanningImage;
					break;
				case FAILED:
					imageDescriptor = failImage;
					break;
				case FLAWED:
					imageDescriptor = flawImage;
					break;
				case NOT_FLAWED:
					imageDescriptor = noflawImage;
					break;
				case UNKNOWN:  // fall through
				default:
					break;
			}
				
			} else {
				imageDescriptor = null;
			}				
			decoration.addOverlay(imageDescriptor, IDecoration.BOTTOM_RIGHT);
		}
	}

	public void resourceChanged(IResourceChangeEvent event) {
		Set<IResource> resources = new HashSet<IResource>();

		// Subtypes of the marker type are not included in the returned deltas.
		IMarkerDelta[] markerDeltas = event.findMarkerDeltas("com.torbetix.morpheus.marker", false); //$NON-NLS-1$

		for (IMarkerDelta delta : markerDeltas) {
			resources.add(delta.getResource());
			DecoratorManager.addResource(delta.getResource());
		}
	}

	public static FileDecorator getDecorator() {
		IDecoratorManager decoratorManager = Activator.getDefault().getWorkbench().getDecoratorManager();

		try	{
			// Enabling the decorator by id lets the workbench create its instance. If enabling
			// throws, the error is logged and the lookup below still runs and may return null,
			// which callers check.
			decoratorManager.setEnabled(Messages.FileDecorator_fileDecaratorPath, true);
		} catch (Exception e) {
			Activator.logException(e, Messages.FileDecorator_cannotDecorateIcons);
		}
		return (FileDecorator) decoratorManager.getBaseLabelProvider(Messages.FileDecorator_fileDecaratorPath);
	}

	@Override
	public void dispose() {
		IDecoratorManager decoratorManager = 
				Activator.getDefault().getWorkbench().getDecoratorManager();

		try	{
			// The decorator is disabled under the same id before the base provider releases its
			// own state.
			decoratorManager.setEnabled(Messages.FileDecorator_fileDecaratorPath, false);
		} catch (Exception e) {
			Activator.logException(e, Messages.FileDecorator_cannotDisposeIcons);
		}

		super.dispose();
	}

	public boolean isLabelProperty(Object element, String property) {
		// Returning false means property changes never cause relabelling; only the label events
		// fired below do.
		return false;
	}

	public void addListener(ILabelProviderListener listener) {
		// Listeners are ignored
	}

	public void removeListener(ILabelProviderListener listener) {
		// Listeners are ignored
	}  

	public static void refresh() {
		FileDecorator pDecorator = getDecorator();
		if (pDecorator == null) {
			return;
		}

		List<IResource> resourcesToBeUpdated = DecoratorManager.getResources();

		// The array is copied from the shared list when the event is built, so later changes to
		// the list are not part of this event.
		pDecorator.fireLabelEvent(new LabelProviderChangedEvent(pDecorator, resourcesToBeUpdated.toArray()));
	}

	public void refreshAll(boolean displayTextLabel, boolean displayProject) 
	{
		final FileDecorator pDecorator = getDecorator();
		if (pDecorator == null) {
			return;
		}

		// An event without elements asks viewers to refresh the decorations of every element.
		pDecorator.fireLabelEvent(new LabelProviderChangedEvent(pDecorator));
	}

	public void refresh(List<IResource> resourcesToBeUpdated) {
		final FileDecorator pDecorator = getDecorator();
		if (pDecorator == null) {
			return;
		}

		// The event names only the elements of the list passed in, not DecoratorManager's list. It
		// fires through this instance, with the looked-up decorator as its source.
		fireLabelEvent(new LabelProviderChangedEvent(pDecorator, resourcesToBeUpdated.toArray()));
	}

	private void fireLabelEvent(final LabelProviderChangedEvent event) {
		// asyncExec runs the notification later on the UI thread, so the refresh methods can be
		// called from background jobs without waiting on the display.
		Display.getDefault().asyncExec(new Runnable(){
			public void run(){
				fireLabelProviderChanged(event);
			}
		});
	}

	private IResource getResource(Object object) {
		if (object instanceof IResource) {
			return (IResource) object;
		} else if (object instanceof IAdaptable) {
			// getAdapter may return null, and decorate treats that like an element that is not a
			// resource.
			return ((IAdaptable) object).getAdapter(IResource.class);
		} else {
			return null;
		}
	}

}
