package com.talratro.iib.toolkit.quickimport.popup.actions;

import java.net.URI;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IProjectDescription;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IncrementalProjectBuilder;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IObjectActionDelegate;
import org.eclipse.ui.IWorkbenchPart;

/**
 * The QuickImportAction is used to import dependent projects. The decision for
 * resolving location of the project within the repository is based on pattern
 * match.
 * 
 */

@SuppressWarnings("restriction")
public class QuickImportAction implements IObjectActionDelegate {

	public QuickImportAction() {
		super();
	}

	private Shell shell;

	private IProject project;

	private boolean recursionLimitReached;

	private Set<String> walkedProjects = new HashSet<String>();

	private Set<String> iibProjects = new HashSet<String>(Arrays.asList(
			"UDPManager", "UDPManagerJava", "WorklightAdapter",
			"WorklightAdapterJava"));

	private Set<String> iib3Projects = new HashSet<String>(Arrays.asList(
			"QManifest.lib", "ProxyManager", "ProxyManagerJava", "FileManager.lib",
			"FileManager.libJava"));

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
		// Passed through the whole recursion so that projects imported during this run count as
		// present.
		Map<String, IProject> projectsInWorkspaceMap = new LinkedHashMap<String, IProject>();

		for (IProject workspaceProject : ResourcesPlugin.getWorkspace()
				.getRoot().getProjects()) {
			projectsInWorkspaceMap.put(workspaceProject.getName(),
					workspaceProject);
		}

		recursionLimitReached = false;
		walkedProjects.clear();
		createDependentProjects(50, project, projectsInWorkspaceMap);
		try {
			project.build(IncrementalProjectBuilder.CLEAN_BUILD, null);
		} catch (Exception e) {
			MessageDialog.openInformation(shell, "QuickImport",
					"An Error Occurred While Executing Build "
							+ e.getMessage());
			e.printStackTrace();
		}
	}

	private void createDependentProjects(int piRecursionLimit,
			IProject piProject, Map<String, IProject> projectsInWorkspaceMap) {
		try {
			IProjectDescription projectDescription = piProject.getDescription();
			URI projectLocationURI = piProject.getLocationURI();
			String projectLocationPath = projectLocationURI.getPath();
			// Parent folder of the current project, e.g. "/repo/iib/A" gives "/repo/iib". A path
			// without '/' throws here, and the catch below reports it.
			String iiboriib3LocationPath = projectLocationPath.substring(0, projectLocationPath.lastIndexOf('/'));
			IProject referencedProjects[] = projectDescription.getReferencedProjects();

			for (IProject referencedProject : referencedProjects) {
				if (!projectsInWorkspaceMap.containsKey(referencedProject
						.getName())) {
					// Grandparent folder, "/repo" in the example. Names in iib3Projects resolve to
					// "/repo/iib3/<name>" and names in iibProjects to "/repo/iib/<name>".
					String referencedProjectLocationPath = iiboriib3LocationPath.substring(0, iiboriib3LocationPath.lastIndexOf('/'));
					if (iib3Projects.contains(referencedProject.getName())) {
						referencedProjectLocationPath = referencedProjectLocationPath + "/iib3";
					} else if (iibProjects.contains(referencedProject.getName())) {
						referencedProjectLocationPath = referencedProjectLocationPath + "/iib";
					} else {
						referencedProjectLocationPath = iiboriib3LocationPath;  // Same folder as the current project
					}
						
					referencedProjectLocationPath = referencedProjectLocationPath + '/' + referencedProject.getName();					

					// Scheme, user info, host, port, query and fragment come from the current
					// project's URI, so only the path differs.
					URI referencedProjectLocation = new URI(projectLocationURI.getScheme(), projectLocationURI.getUserInfo()
								, projectLocationURI.getHost(), projectLocationURI.getPort(), referencedProjectLocationPath, projectLocationURI.getQuery(), projectLocationURI.getFragment());

					// The referenced project does not exist in the workspace,
					// we need to import the project.

					IProjectDescription referencedProjectDescription = piProject
							.getDescription();

					// The new project takes the current project's description with just the
					// location replaced.
					referencedProjectDescription
							.setLocationURI(referencedProjectLocation);

					referencedProject.create(referencedProjectDescription,
							null);

					referencedProject.open(null);

					// Recorded so a later reference to the same name, at any depth, is not created
					// again.
					projectsInWorkspaceMap.put(referencedProject.getName(),
							referencedProject);
				}

				// A project whose walk has finished is not walked again, so a cycle still meets
				// the depth limit. Once the limit is reached, the run descends no further and each
				// level only imports its remaining references.
				if (walkedProjects.contains(referencedProject.getName())) {
					// Its references are already in place.
				} else if (piRecursionLimit > 0 && !recursionLimitReached) {
					createDependentProjects(piRecursionLimit - 1,
							referencedProject, projectsInWorkspaceMap);
				} else if (!recursionLimitReached) {
					recursionLimitReached = true;
					MessageDialog
							.openInformation(shell, "QuickImport",
									"Possible Circular Dependency, Stopping Further Imports");
				}

			}
			walkedProjects.add(piProject.getName());

		} catch (Exception e) {
			// One failure skips this project's remaining references. The caller's loop goes on
			// with its next reference.
			MessageDialog.openInformation(shell, "QuickImport",
					"An Error Occurred While Importing Projects "
							+ e.getMessage());
			e.printStackTrace();
		}
	}

	/**
	 * @see IActionDelegate#selectionChanged(IAction, ISelection)
	 */
	public void selectionChanged(IAction action, ISelection selection) {

		if (selection instanceof IStructuredSelection) {

			Object selectedObject = ((IStructuredSelection) selection)
					.getFirstElement();
			if (selectedObject instanceof IAdaptable) {
				IResource res = ((IAdaptable) selectedObject)
						.getAdapter(IResource.class);
				// project keeps the last adaptable selection, and other selections leave it
				// unchanged.
				project = res.getProject();
			}
		}
	}

}
