/*
 * Refreshes every project in the workspace from the file system, down to all its files and
 * folders, and then shows a confirmation. A project that fails to refresh gets its own error
 * dialog and the loop continues, so the final message appears even after failures. The action
 * ignores the selection.
 */
package com.talratro.iib.toolkit.quickimport.popup.actions;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IObjectActionDelegate;
import org.eclipse.ui.IWorkbenchPart;

/**
 * The RefreshAllAction is used to refresh all projects in the workspace.
 * 
 */

public class RefreshAllAction implements IObjectActionDelegate {

	public RefreshAllAction() {
		super();
	}

	private Shell shell;

	/**
	 * @see IObjectActionDelegate#setActivePart(IAction, IWorkbenchPart)
	 */
	public void setActivePart(IAction action, IWorkbenchPart targetPart) {
		shell = targetPart.getSite().getShell();
	}

	/**
	 * @see IActionDelegate#run(IAction)
	 */
	public void run(IAction action) {

		// One monitor is reused for every refresh; it reports no progress and is never cancelled.
		NullProgressMonitor monitor = new NullProgressMonitor();
		for (IProject project : ResourcesPlugin.getWorkspace()
				.getRoot().getProjects()) {
			try {
				project.refreshLocal(IResource.DEPTH_INFINITE, monitor);
			} catch (CoreException e) {
				MessageDialog.openInformation(shell, "QuickRefresh",
						"An Error Occurred While Refreshing Project "
								+ project.getName() + " message " + e.getMessage());
				e.printStackTrace();
			}
		}
		
		// Shown after every run, whether or not any refresh failed.
		MessageDialog.openInformation(shell, "QuickRefresh",
				"All Projects Refreshed");		

	}

	/**
	 * @see IActionDelegate#selectionChanged(IAction, ISelection)
	 */
	public void selectionChanged(IAction action, ISelection selection) {
	}


}
