/*
 * Tests the quick import and refresh-all popup actions by stubbing the static workspace and dialog
 * entry points and building projects as name-keyed mocks. Each test lays out project locations and
 * references with lay, drives an action through run in the order the workbench uses, and then
 * checks the import, open and build calls and the dialogs recorded. One shared mock per project
 * name lets references, workspace members and the selection all meet on the same object.
 */
package com.talratro.iib.toolkit.quickimport.popup.actions;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.mockito.Mockito.*;

import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IProjectDescription;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IWorkspace;
import org.eclipse.core.resources.IncrementalProjectBuilder;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.ui.IObjectActionDelegate;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.IWorkbenchPartSite;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.mockito.InOrder;
import org.mockito.MockedStatic;

/**
 * Calls both actions as the workbench does, on a workspace of mocked projects.
 */
class ActionsTest {

	/**
	 * Each test gets a fresh instance, so these static mocks are opened per test and must be
	 * closed in close; an unclosed static mock would make the next test's mockStatic call fail.
	 */
	private final MockedStatic<ResourcesPlugin> resourcesPlugin = mockStatic(ResourcesPlugin.class);

	private final MockedStatic<MessageDialog> messageDialog = mockStatic(MessageDialog.class);

	/** Each dialog shown, as "title: message". */
	private final List<String> dialogs = new ArrayList<>();

	/**
	 * Keyed by project name so that a project reached as a reference, a workspace member or the
	 * selection is one and the same mock.
	 */
	private final Map<String, IProject> projects = new HashMap<>();

	/**
	 * Every project and description mock in creation order, passed whole to inOrder so that calls
	 * across different projects can be ordered against each other.
	 */
	private final List<Object> mocks = new ArrayList<>();

	@BeforeEach
	void recordDialogs() {
		messageDialog.when(() -> MessageDialog.openInformation(any(), any(), any())).thenAnswer(invocation -> {
			String dialog = invocation.getArgument(1) + ": " + invocation.getArgument(2);
			// A repeated dialog fails the test as soon as it is shown, which is how the cycle test
			// proves its warning appears only once.
			assertFalse(dialogs.contains(dialog), "shown again: " + dialog);
			return dialogs.add(dialog);
		});
	}

	@AfterEach
	void close() {
		resourcesPlugin.close();
		messageDialog.close();
	}

	private IProject project(String name) {
		return projects.computeIfAbsent(name, key -> {
			IProject project = mock(IProject.class);
			when(project.getName()).thenReturn(key);
			mocks.add(project);
			return project;
		});
	}

	/** Lays the project of the location's last name there, referencing the given names. */
	private IProjectDescription lay(String location, String... references) throws CoreException {
		// The project name is the text after the last slash, so "/repo/iib3/QManifest.lib" lays
		// the project "QManifest.lib" with location URI "file:/repo/iib3/QManifest.lib".
		IProject project = project(location.substring(location.lastIndexOf('/') + 1));
		IProjectDescription description = mock(IProjectDescription.class);
		mocks.add(description);
		when(project.getLocationURI()).thenReturn(URI.create("file:" + location));
		when(project.getDescription()).thenReturn(description);
		IProject[] referencedProjects = Arrays.stream(references).map(this::project).toArray(IProject[]::new);
		when(description.getReferencedProjects()).thenReturn(referencedProjects);
		return description;
	}

	private void run(IObjectActionDelegate action, String selected, String... workspace) {
		// Deep stubs let the getRoot().getProjects() chain below be stubbed without a separate
		// root mock.
		IWorkspace resources = mock(IWorkspace.class, RETURNS_DEEP_STUBS);
		IProject[] workspaceProjects = Arrays.stream(workspace).map(this::project).toArray(IProject[]::new);
		when(resources.getRoot().getProjects()).thenReturn(workspaceProjects);
		resourcesPlugin.when(ResourcesPlugin::getWorkspace).thenReturn(resources);
		IWorkbenchPart part = mock(IWorkbenchPart.class);
		when(part.getSite()).thenReturn(mock(IWorkbenchPartSite.class));
		IProject project = project(selected);
		// The selected project adapts to IResource as itself and returns itself as its project, so
		// either lookup the action makes reaches the same mock.
		when(project.getAdapter(IResource.class)).thenReturn(project);
		when(project.getProject()).thenReturn(project);

		// Part first, then selection, then run, the order in which the workbench calls an object
		// action delegate.
		action.setActivePart(null, part);
		action.selectionChanged(null, new StructuredSelection(project));
		action.run(null);
	}

	private void verifyImported(InOrder order, IProjectDescription from, String location) throws CoreException {
		IProject project = project(location.substring(location.lastIndexOf('/') + 1));
		// An import is expected to point the referencing project's description at the missing
		// project's location, create the project from it, then open it.
		order.verify(from).setLocationURI(URI.create("file:" + location));
		order.verify(project).create(from, null);
		order.verify(project).open(null);
	}

	@Test
	void quickImportCreatesEachMissingReferenceWhereItsNameMapsFollowsItThenCleanBuilds() throws CoreException {
		IProjectDescription a = lay("/repo/app/A", "QManifest.lib", "UDPManager", "Other", "Present");
		lay("/repo/iib3/QManifest.lib");
		lay("/repo/iib/UDPManager");
		IProjectDescription other = lay("/repo/app/Other", "Deep");
		lay("/repo/app/Deep");
		lay("/repo/app/Present", "Deep");

		run(new QuickImportAction(), "A", "A", "Present");

		InOrder order = inOrder(mocks.toArray());
		// The references must be imported in the order A lists them, and Deep, which only Other
		// references, must follow Other.
		verifyImported(order, a, "/repo/iib3/QManifest.lib");
		verifyImported(order, a, "/repo/iib/UDPManager");
		verifyImported(order, a, "/repo/app/Other");
		verifyImported(order, other, "/repo/app/Deep");
		// Present is already in the workspace, so its references are read but it is never created.
		order.verify(project("Present")).getDescription();
		order.verify(project("A")).build(IncrementalProjectBuilder.CLEAN_BUILD, null);
		verify(project("Present"), never()).create(any(), any());
		verify(project("Deep")).create(any(), any());
		verify(project("Deep")).getDescription(); // walked once, though Present references it too
		assertEquals(List.of(), dialogs);
	}

	@Test
	void quickImportReportsAFailingBuild() throws CoreException {
		lay("/repo/app/A");
		// The build failure's status message is expected to be appended to the dialog text.
		doThrow(new CoreException(Status.error("no builder"))).when(project("A")).build(anyInt(), any());

		run(new QuickImportAction(), "A", "A");

		assertEquals(List.of("QuickImport: An Error Occurred While Executing Build no builder"), dialogs);
	}

	@Test
	void quickImportReportsAFailingImportAndGoesOnWithTheNextReference() throws CoreException {
		lay("/repo/app/A", "B", "C");
		lay("/repo/app/B", "Broken");
		lay("/repo/app/C");
		doThrow(new CoreException(Status.error("disk full"))).when(project("Broken")).create(any(), any());

		// Broken fails while B is being walked, yet C, listed after B, must still be opened and A
		// still built.
		run(new QuickImportAction(), "A", "A");

		assertEquals(List.of("QuickImport: An Error Occurred While Importing Projects disk full"), dialogs);
		verify(project("C")).open(null);
		verify(project("A")).build(IncrementalProjectBuilder.CLEAN_BUILD, null);
	}

	@Test
	void quickImportOnACycleShowsTheDepthLimitOnceAndKeepsWhatItImported() throws CoreException {
		// Every project references the other two, so the walk can only end at a depth limit.
		lay("/repo/app/X", "Y", "Z");
		lay("/repo/app/Y", "X", "Z");
		lay("/repo/app/Z", "X", "Y");

		run(new QuickImportAction(), "X", "X");

		assertEquals(List.of("QuickImport: Possible Circular Dependency, Stopping Further Imports"), dialogs);
		verify(project("Y")).open(null);
		verify(project("Z")).open(null);
		verify(project("X")).build(IncrementalProjectBuilder.CLEAN_BUILD, null);
	}

	@Test
	void refreshAllRefreshesEveryProjectReportsAFailingOneByNameAndSaysSo() throws CoreException {
		IProject failing = project("Q");
		// Only Q fails, so P and R must still be refreshed and the closing dialog must still
		// follow Q's error.
		doThrow(new CoreException(Status.error("gone"))).when(failing).refreshLocal(anyInt(), any());

		run(new RefreshAllAction(), "P", "P", "Q", "R");

		for (String name : List.of("P", "Q", "R")) {
			verify(project(name)).refreshLocal(eq(IResource.DEPTH_INFINITE), any());
		}
		assertEquals(List.of("QuickRefresh: An Error Occurred While Refreshing Project Q message gone",
				"QuickRefresh: All Projects Refreshed"), dialogs);
	}
}
