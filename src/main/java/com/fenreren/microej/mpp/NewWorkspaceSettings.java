/*
 * Applies a set of IDE defaults the first time the workbench starts on a workspace that has no
 * projects. earlyStartup sets an "initialized" flag in the plug-in preference store before it
 * checks for projects, so the defaults are tried at most once per preference store, even when the
 * run is skipped. It then hooks a branding listener to the active window, or to the next window
 * opened, and queues a Runnable on the display thread. That Runnable maximizes the single
 * workbench window and calls the preference setters one after another. Each setter except
 * setJDTPreferences drops any Throwable, so a missing internal API or optional plug-in does not
 * stop the later setters.
 */
package com.fenreren.microej.mpp;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.nio.file.Files;
import java.util.ArrayList;

import org.eclipse.ant.core.AntCorePlugin;
import org.eclipse.ant.core.AntCorePreferences;
import org.eclipse.ant.core.Property;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.preferences.IEclipsePreferences;
import org.eclipse.core.runtime.preferences.InstanceScope;
import org.eclipse.debug.core.DebugPlugin;
import org.eclipse.debug.core.ILaunchConfigurationType;
import org.eclipse.debug.internal.ui.DebugUIPlugin;
import org.eclipse.equinox.p2.core.IProvisioningAgent;
import org.eclipse.equinox.p2.core.IProvisioningAgentProvider;
import org.eclipse.equinox.p2.core.ProvisionException;
import org.eclipse.equinox.p2.repository.IRepositoryManager;
import org.eclipse.equinox.p2.repository.artifact.IArtifactRepositoryManager;
import org.eclipse.equinox.p2.repository.metadata.IMetadataRepositoryManager;
import org.eclipse.jdt.internal.ui.JavaPlugin;
import org.eclipse.jdt.internal.ui.packageview.PackageExplorerPart;
import org.eclipse.jdt.ui.PreferenceConstants;
import org.eclipse.jface.dialogs.IDialogSettings;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.ui.IFileEditorMapping;
import org.eclipse.ui.IStartup;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.internal.WorkbenchPlugin;
import org.eclipse.ui.internal.ide.IDEWorkbenchPlugin;
import org.eclipse.ui.internal.registry.EditorDescriptor;
import org.eclipse.ui.internal.registry.EditorRegistry;
import org.eclipse.ui.internal.registry.FileEditorMapping;
import org.eclipse.ui.preferences.ScopedPreferenceStore;
import org.osgi.framework.ServiceReference;

/**
 * Redefines some convenient default settings during the workspace initialization. Only apply when the workspace does not yet contains any project.
 * <p>
 * See {@link org.eclipse.ui.IStartup}
 * 
 */
public class NewWorkspaceSettings implements IStartup {

	/**
	 * Editor ids used by setDefaultFileAssociations; an id whose editor is not registered makes
	 * setFileAssociation leave the mappings untouched for that extension.
	 */
	private static final String TEXT_EDITOR_ID = "org.eclipse.ui.DefaultTextEditor";
	private static final String XML_EDITOR_ID = "org.eclipse.wst.xml.ui.internal.tabletree.XMLMultiPageEditorPart";
	private static final String JDT_PROPERTIES_FILE_EDITOR_ID = "org.eclipse.jdt.ui.PropertiesFileEditor";
	private static final String APP_MANIFEST_EDITOR_ID = "com.fenreren.microej.wadapps.applicationmanifesteditor.editor.ApplicationManifestEditor";
	private static final String ANT_EDITOR_ID = "org.eclipse.ant.ui.internal.editor.AntEditor";
	private static final String IVY_SETTINGS_EDITOR_ID = "org.apache.ivyde.editors.IvySettingsEditor";
	private static final String IVY_EDITOR_ID = "org.apache.ivyde.editors.IvyEditor";
	private static final String WIKI_TEXT_EDITOR_ID = "org.eclipse.mylyn.wikitext.ui.editor.markupEditor";

	/**
	 * Boolean key in the plug-in preference store; once it is true, earlyStartup returns at once
	 * on every later start.
	 */
	private static final String WORKSPACE_INITIALIZED = "workspace.initialized";

	/**
	 * Name of the bundled Ivy settings resource, reused as the file name under the .microej folder
	 * of the user home.
	 */
	private static final String IVYSETTINGS_NAME = "microej-ivysettings-5.xml";
	/**
	 * The leading slash makes getResourceAsStream resolve this from the classpath root rather than
	 * from this class's package.
	 */
	private static final String IVYSETTINGS_RESOURCE = "/resources/" + IVYSETTINGS_NAME;

	@Override
	public void earlyStartup() {
		IPreferenceStore prefs = Activator.getDefault().getPreferenceStore();
		// The flag is written before the project check and before any setter runs, so a start that
		// is skipped or that fails midway is never retried.
		if (prefs.getBoolean(WORKSPACE_INITIALIZED)) {
			return;
		} else {
			prefs.setValue(WORKSPACE_INITIALIZED, true);
		}

		// Check if configuration is custom
		IProject[] projects = ResourcesPlugin.getWorkspace().getRoot().getProjects();
		// Any existing project means the workspace was already set up by hand, so none of the
		// defaults are applied.
		if (projects != null && projects.length > 0) {
			Activator.getDefault().logInfo("MicroEJ Packaging Product: workspace was manually configured. Skipping.");
			return;
		}

		// Arm the configurer:
		// - maximize the main window
		// - set preferences
		final IWorkbench workbench = PlatformUI.getWorkbench();
		if (workbench == null) {
			Activator.getDefault().logError("MicroEJ Packaging Product: Workbench is undefined");
		} else {
			BrandingIntroductionListener brandingIntroductionListener = new BrandingIntroductionListener();
			IWorkbenchWindow activeWorkbenchWindow = workbench.getActiveWorkbenchWindow();
			// When a window is already open, the listener is called directly because that window's
			// opening has already happened; otherwise it is registered to see the first window
			// opened.
			if (activeWorkbenchWindow != null) {
				brandingIntroductionListener.windowOpened(activeWorkbenchWindow);
			} else {
				workbench.addWindowListener(brandingIntroductionListener);
			}
			// earlyStartup is not called on the UI thread, while shell and editor-registry calls
			// must run on the display thread, so the work is queued with asyncExec and runs after
			// this method returns.
			workbench.getDisplay().asyncExec(new Runnable() {

				@Override
				public void run() {
					IWorkbenchWindow[] windows = workbench.getWorkbenchWindows();
					// Settings are applied only when exactly one window exists; with zero or
					// several, an error is logged and nothing is changed.
					if (windows.length == 1) {
						final IWorkbenchWindow window = windows[0];
						window.getShell().setMaximized(true);

						// This call sits outside any try block, so an exception thrown here skips
						// every setter below it.
						setJDTPreferences();

						try {
							setInternalWorkbenchPreferences();
						} catch (Throwable e) {
							// Ignore
						}
						try {
							setInternalRunDebugPreferences();
						} catch (Throwable e) {
							// Ignore
						}
						try {
							setInternalJDTPreferences();
						} catch (Throwable e) {
							// Ignore
						}
						try {
							setInternalIDEPreferences();
						} catch (Throwable e) {
							// Ignore
						}

						try {
							setAntPreferences();
						} catch (Throwable e) {
							// Ignore
						}
						try {
							setIvyDEPreferences();
						} catch (Throwable e) {
							// Ignore
						}

						try {
							setDefaultFileAssociations();
						} catch (Throwable e) {
							// Ignore
						}

						try {
							disableUpdateSites();
						} catch (Throwable e) {
							// Ignore
						}

						try {
							setAutomaticUpdates();
						} catch (Throwable e) {
							// Ignore
						}
					} else {
						Activator.getDefault().logError(
								String.format("MicroEJ Packaging Product: %s IWorkbenchWindow found (expected 1)", windows.length));
					}
				}

				private void setInternalJDTPreferences() {
					// The Package Explorer section is found by the view's class name, and the
					// value 1 is stored under "layout" as is.
					final IDialogSettings settings = JavaPlugin.getDefault().getDialogSettingsSection(PackageExplorerPart.class.getName());
					settings.put("layout", 1);
				}

				private void setInternalIDEPreferences() {
					IPreferenceStore idePreferences = IDEWorkbenchPlugin.getDefault().getPreferenceStore();

					// Setup "Severity and Description" filter group
					final String newMementoStr = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
							+ "<filterGroups>" + "<filterGroup IMemento.internal.id=\"com.fenreren.microej.rcp.filter\" name=\"MicroEJ Default\" enabled=\"true\" scope=\"2\">"
							+ "<fieldFilter IMemento.internal.id=\"org.eclipse.ui.ide.severityAndDescriptionField\" containsModifier=\"CONTAINS\" containsText=\"\" selectedSeverities=\"6\"/>"
							+ "</filterGroup>" + "</filterGroups>";
					// Apply it
					idePreferences.putValue("org.eclipse.ui.internal.views.markers.CachedMarkerBuilderorg.eclipse.ui.views.ProblemView", newMementoStr);
				}

				private void setJDTPreferences() {
					IPreferenceStore jdtPreferences = PreferenceConstants.getPreferenceStore();

					// Auto complete use the arguments: true
					jdtPreferences.setValue(PreferenceConstants.CODEASSIST_FILL_ARGUMENT_NAMES, true);

					// Auto complete use the type of the argument: true
					jdtPreferences.setValue(PreferenceConstants.CODEASSIST_GUESS_METHOD_ARGUMENTS, true);
				}

				private void setInternalWorkbenchPreferences() throws CoreException {
					// A null progress monitor is accepted here, so the charset change reports no
					// progress.
					ResourcesPlugin.getWorkspace().getRoot().setDefaultCharset("UTF-8", null);

					// Enable run in background
					IPreferenceStore wbPreferences = WorkbenchPlugin.getDefault().getPreferenceStore();
					wbPreferences.setValue("RUN_IN_BACKGROUND", true);
				}

				private void setInternalRunDebugPreferences() {
					IPreferenceStore debugPreferences = DebugUIPlugin.getDefault().getPreferenceStore();

					// Disable contextual launch
					debugPreferences.setValue("org.eclipse.debug.ui.UseContextualLaunch", false);

					// Filter out launch types that are not well known
					ArrayList<String> filteredLaunches = new ArrayList<>();
					// Each entry is later used as a regular expression via String.matches, so a
					// dot in an id matches any character.
					ArrayList<String> wellKnownLaunches = new ArrayList<>();
					wellKnownLaunches.add("org.eclipse.ant.AntLaunchConfigurationType");
					wellKnownLaunches.add("org.eclipse.ui.externaltools.ProgramLaunchConfigurationType");
					wellKnownLaunches.add("org.eclipse.cdt.launch.applicationLaunchType");
					wellKnownLaunches.add("org.eclipse.jdt.junit.launchconfig");
					wellKnownLaunches.add("org.eclipse.cdt.launch.launchGroup");
					wellKnownLaunches.add("org.eclipse.jdt.launching.remoteJavaApplication");
					wellKnownLaunches.add("com.fenreren.microEJ.workbench.MicroEJLaunchConfigurationType");
					wellKnownLaunches.add("com.fenreren.microEJ.workbench.MicroEJToolConfigurationType");
					wellKnownLaunches.add("com.fenreren.microEJ.workbench.TestsuiteLaunchConfigurationType");
					wellKnownLaunches.add("org.eclipse.ant.AntLaunchConfigurationType");

					ILaunchConfigurationType[] types = DebugPlugin.getDefault().getLaunchManager().getLaunchConfigurationTypes();
					int i = types.length;
					// Walks the registered types from last to first and keeps every id that none
					// of the well-known entries matches.
					while (--i >= 0) {
						ILaunchConfigurationType type = types[i];
						String id = type.getIdentifier();
						boolean found = false;
						for (String wellknown : wellKnownLaunches) {
							if (id.matches(wellknown)) {
								found = true;
							}
						}
						if (!found) {
							filteredLaunches.add(id);
						}
					}
					StringBuilder sb = new StringBuilder();
					i = filteredLaunches.size();
					// The second backward walk undoes the first, so the list comes out in registry
					// order, joined with commas and without a trailing one. For example, types [a,
					// b, c] with a well known give filteredLaunches [c, b], and this loop writes
					// "b,c".
					while (--i >= 0) {
						sb.append(filteredLaunches.get(i));
						if (i > 0) {
							sb.append(',');
						}
					}

					// Apply them
					debugPreferences.setValue("org.eclipse.debug.ui.PREF_FILTER_LAUNCH_TYPES", true);
					debugPreferences.setValue("org.eclipse.debug.ui.PREF_FILTER_TYPE_LIST", sb.toString());

					// Deactivate console output limitation
					debugPreferences.setValue("Console.limitConsoleOutput", false);

				}

				private void setAntPreferences() {
					// Skip sonar when launch Ant targets
					final AntCorePreferences preferences = AntCorePlugin.getPlugin().getPreferences();
					// Sets the Ant custom property list to this single entry, and
					// updatePluginPreferences then persists it.
					final Property sonarProperty = new Property("skip.sonar", "true");
					preferences.setCustomProperties(new Property[] { sonarProperty });
					preferences.updatePluginPreferences();
				}

				private void setDefaultFileAssociations() {

					// (re) Associate MD file to WikiText editor
					setFileAssociation("md", WIKI_TEXT_EDITOR_ID);

					// Associate ivy file to IvyDE editor
					setFileAssociation("ivy", IVY_EDITOR_ID);

					// (re)Associate ivysettings file to IvyDE editor
					setFileAssociation("ivysettings", "xml", IVY_SETTINGS_EDITOR_ID);

					setFileAssociation("microejTool", ANT_EDITOR_ID);
					setFileAssociation("microejLaunch", ANT_EDITOR_ID);
					setFileAssociation("list", JDT_PROPERTIES_FILE_EDITOR_ID);
					setFileAssociation("bundles", JDT_PROPERTIES_FILE_EDITOR_ID);
					setFileAssociation("launch", XML_EDITOR_ID);
					setFileAssociation("microejTask", ANT_EDITOR_ID);
					setFileAssociation("options", JDT_PROPERTIES_FILE_EDITOR_ID);
					setFileAssociation("ant", ANT_EDITOR_ID);

					// Associate other builtin file extensions
					setFileAssociation("txt", TEXT_EDITOR_ID);
					setFileAssociation("ini", JDT_PROPERTIES_FILE_EDITOR_ID);
					setFileAssociation("kf", JDT_PROPERTIES_FILE_EDITOR_ID);
					setFileAssociation("ilink", XML_EDITOR_ID);
					setFileAssociation("ni", XML_EDITOR_ID);
					setFileAssociation("lscf", XML_EDITOR_ID);
				}

				private void setIvyDEPreferences() {

					// Writes straight into the IvyDE instance-scope node, so the IvyDE plug-in
					// does not need to be loaded for the values to be stored.
					final ScopedPreferenceStore store = new ScopedPreferenceStore(InstanceScope.INSTANCE, "org.apache.ivyde.eclipse");

					//
					// Register the bundled ivy settings file
					//
					try (InputStream ivySettingsStream = getClass().getResourceAsStream(IVYSETTINGS_RESOURCE)) {
						// A null stream means the resource is not in the bundle; an error is
						// logged, but resolveOnStartup is still set and saved below.
						if (ivySettingsStream != null) {
							// private preference file in .microej
							String userHome = System.getProperty("user.home");
							File destIvyFile = new File(userHome, ".microej/" + IVYSETTINGS_NAME);
							// An existing copy is kept as it is, since Files.copy without options
							// would throw when the target exists; its path is still recorded in
							// the preference.
							if (destIvyFile.exists()) {
								// already exists
								Activator.getDefault().logInfo("Ivy settings file already exists.");
							} else {
								// not exists
								destIvyFile.getParentFile().mkdir();
								Files.copy(ivySettingsStream, destIvyFile.toPath());
							}

							// set preference
							store.setValue("ivy_conf_path", destIvyFile.getAbsolutePath());
						} else {
							Activator.getDefault().logError("Cannot access to internal ivy settings file");
						}
					} catch (IOException e) {
						Activator.getDefault().logError("Cannot copy ivy settings file", e);
					}

					//
					// Set the resolve on startup mode
					//
					store.setValue("resolveOnStartup", 2);
					try {
						// ScopedPreferenceStore keeps changes in memory until save, so without
						// this call neither IvyDE value would persist.
						store.save();
					} catch (IOException e) {
						Activator.getDefault().logError("Cannot save IvyDE preferences", e);
					}
				}

				private void setAntViewPreferences() {

				}

				private void setFileAssociation(String fileExt, String editorId) {
					// A file name of "*" makes the mapping apply to every file with this
					// extension, whatever its name.
					setFileAssociation("*", fileExt, editorId);
				}

				// Each call reads the current mappings, sets them back with the new one appended
				// and saves them; an editor id that is not registered leaves the mappings unchanged.
				private void setFileAssociation(String fileName, String fileExt, String editorId) {
					EditorRegistry editorRegistry = (EditorRegistry) PlatformUI.getWorkbench().getEditorRegistry();
					EditorDescriptor editor = (EditorDescriptor) editorRegistry.findEditor(editorId);
					if (editor != null) {
						FileEditorMapping fme = new FileEditorMapping(fileName, fileExt);
						fme.addEditor(editor);
						fme.setDefaultEditor(editor);

						IFileEditorMapping[] mappings = editorRegistry.getFileEditorMappings();
						// Copies the current mappings into an array one slot longer and puts the
						// new mapping last; the cast requires every existing mapping to be a
						// FileEditorMapping.
						FileEditorMapping[] newMapping = new FileEditorMapping[mappings.length + 1];
						for (int i = 0; i < mappings.length; i++) {
							newMapping[i] = (FileEditorMapping) mappings[i];
						}
						newMapping[mappings.length] = fme;

						editorRegistry.setFileEditorMappings(newMapping);
						// setFileEditorMappings changes only the in-memory registry, and
						// saveAssociations writes it to the workbench preferences.
						editorRegistry.saveAssociations();

					}

				}

				private void disableUpdateSites() {
					final IProvisioningAgent agent = getProvisioningAgent();
					// Without a provisioning agent, neither repository manager can be reached, so
					// no update site is disabled.
					if (agent == null)
						return;

					final IMetadataRepositoryManager manager = (IMetadataRepositoryManager) agent.getService(IMetadataRepositoryManager.SERVICE_NAME);
					final IArtifactRepositoryManager artifactManager = (IArtifactRepositoryManager) agent.getService(IArtifactRepositoryManager.SERVICE_NAME);

					//
					// Disable all update sites
					//
					disableAllRepositories(manager);
					// Metadata and artifact repositories are tracked by separate p2 managers, so
					// each must be disabled on its own.
					disableAllRepositories(artifactManager);
				}

				private IProvisioningAgent getProvisioningAgent() {
					// The provisioning agent provider is looked up as an OSGi service through this
					// plug-in's bundle context.
					final ServiceReference<?> agentProviderServiceReference = Activator.getDefault().getBundle().getBundleContext().getServiceReference(IProvisioningAgentProvider.SERVICE_NAME);

					if (agentProviderServiceReference == null) {
						// No agent provider available.
						return null;
					}

					final IProvisioningAgentProvider agentProvider = (IProvisioningAgentProvider) Activator.getDefault().getBundle().getBundleContext().getService(agentProviderServiceReference);

					try {
						// A null location asks p2 for the agent of the running system rather than
						// a separate profile area.
						return agentProvider.createAgent(null);
					} catch (ProvisionException e) {
						// Cannot create the agent for some reason.
						Activator.getDefault().logError(e.toString(), e);
						return null;
					}
				}

				private void disableAllRepositories(final IRepositoryManager<?> manager) {
					// All known repositories, whatever their state or kind.
					final URI[] knownRepositories = manager.getKnownRepositories(IRepositoryManager.REPOSITORIES_ALL);
					for (final URI repository : knownRepositories) {
						// Only enabled repositories are changed; disabled ones are left as they
						// are.
						if (manager.isEnabled(repository)) {
							manager.setEnabled(repository, false);
						}
					}
				}

				private void setAutomaticUpdates() {
					// Writes the enabled flag and the on-startup schedule into the instance-scope
					// node of the p2 SDK update scheduler.
					final IEclipsePreferences node = InstanceScope.INSTANCE.getNode("org.eclipse.equinox.p2.ui.sdk.scheduler");
					// enable automatic updates: on startup
					node.putBoolean("enabled", true);
					node.put("schedule", "on-startup");
				}
			});
		}
	}
}
