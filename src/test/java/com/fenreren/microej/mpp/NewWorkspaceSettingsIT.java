package com.fenreren.microej.mpp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.io.Reader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.Properties;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Runs the plug-in in the real Eclipse IDE, started by the README's start script on the caller's
 * X display and window manager, and reads what the IDE leaves on disk once closed.
 */
class NewWorkspaceSettingsIT {

	private static final String SITE = "repositories/file\\:_tmp_mpp-site/";
	private static final String IVYSETTINGS = ".microej/microej-ivysettings-5.xml";

	@TempDir
	static Path tmp;
	private static Path ws;

	/**
	 * One start of a new workspace serves the tests of each group of settings; a new window is
	 * opened in it.
	 */
	@BeforeAll
	static void startNewWorkspace() throws Exception {
		ws = tmp.resolve("fresh");
		// Values are seeded apart from what the code sets, so that each change shows.
		seed(settings(ws, "org.eclipse.jdt.ui"), "content_assist_fill_method_arguments=false\ncontent_assist_guess_method_arguments=false\n");
		seed(settings(ws, "org.eclipse.ui.workbench"), "RUN_IN_BACKGROUND=false\n");
		seed(settings(ws, "org.eclipse.core.resources"), "encoding=ISO-8859-1\n");
		// No Welcome at the start, so a Welcome in the new window is the listener's.
		seed(settings(ws, "org.eclipse.ui"), "showIntro=false\n");
		String site = SITE + "uri=file\\:/tmp/mpp-site/\n" + SITE + "enabled=true\n" + SITE + "nickname=site\n" + SITE + "isSystem=false\n" + SITE + "version=1\n";
		seed(p2("metadata"), site);
		seed(p2("artifact"), site);
		Process ide = start(ws, tmp.resolve("fresh-home"), "fresh-run");
		// Window > New Window
		run("xdotool", "windowactivate", "--sync", windows(ws)[0]);
		run("xdotool", "key", "alt+w");
		run("xdotool", "key", "Return");
		Thread.sleep(4000);
		// File > Exit: the workbench saves both windows.
		run("xdotool", "windowactivate", "--sync", windows(ws)[0]);
		run("xdotool", "key", "alt+f");
		run("xdotool", "key", "x");
		ide.waitFor(60, TimeUnit.SECONDS);
	}

	@Test
	void laterStartOfTheWorkspaceAppliesNothing() throws Exception {
		assertEquals("true", prefs(ws, "com.fenreren.microej.mpp").getProperty("workspace.initialized"));
		// The restart goes on a copy, so the other tests still read the first start.
		Path copy = tmp.resolve("again");
		for (Path file : (Iterable<Path>) Files.walk(ws)::iterator) {
			Files.copy(file, copy.resolve(ws.relativize(file).toString()));
		}
		// One window again: with more, the settings are not applied whatever the flag says.
		Files.delete(copy.resolve(".metadata/.plugins/org.eclipse.e4.workbench/workbench.xmi"));
		// A value changed by the user: the last one in the file is read.
		Files.writeString(settings(copy, "org.eclipse.ant.core"), "property.skip.sonar=false\n", StandardOpenOption.APPEND);
		close(start(copy, tmp.resolve("fresh-home"), "again-run"), copy);
		assertEquals("false", prefs(copy, "org.eclipse.ant.core").getProperty("property.skip.sonar"));
	}

	@Test
	void configuredWorkspaceIsLeftAlone() throws Exception {
		Path configured = tmp.resolve("configured");
		// The host's own Startup setting keeps the plug-in out of the start that makes a project.
		seed(settings(configured, "org.eclipse.ui.workbench"), "PLUGINS_NOT_ACTIVATED_ON_STARTUP=com.fenreren.microej.mpp;\n");
		Process ide = start(configured, tmp, "configured-run");
		run("xdotool", "windowactivate", "--sync", windows(configured)[0]);
		// File > New > Other..., General > Project, named demo
		run("xdotool", "key", "ctrl+n");
		Thread.sleep(2000);
		run("xdotool", "type", "Project");
		run("xdotool", "key", "Return");
		Thread.sleep(2000);
		run("xdotool", "type", "demo");
		run("xdotool", "key", "Return");
		Thread.sleep(2000);
		close(ide, configured);
		assertTrue(Files.isDirectory(configured.resolve("demo")));
		Files.writeString(settings(configured, "org.eclipse.ui.workbench"), "PLUGINS_NOT_ACTIVATED_ON_STARTUP=\n", StandardOpenOption.APPEND);
		close(start(configured, tmp, "configured-run2"), configured);
		assertTrue(read(configured.resolve(".metadata/.log")).contains("workspace was manually configured. Skipping."));
		assertFalse(Files.exists(settings(configured, "org.eclipse.ant.core")));
		assertFalse(Files.exists(settings(configured, "org.eclipse.debug.ui")));
	}

	@Test
	void windowIsMaximizedAndAnOpenedWindowShowsTheWelcome() throws IOException {
		String[] windows = read(ws.resolve(".metadata/.plugins/org.eclipse.e4.workbench/workbench.xmi")).split("basic:TrimmedWindow");
		assertTrue(windows[1].contains("<tags>shellMaximized</tags>"));
		// A shown Welcome is a placeholder without toBeRendered="false" in the new window.
		assertTrue(windows[2].contains("elementId=\"org.eclipse.ui.internal.introview\" ref="));
	}

	@Test
	void javaEditing() throws IOException {
		Properties jdt = prefs(ws, "org.eclipse.jdt.ui");
		assertFalse(jdt.containsKey("content_assist_fill_method_arguments"));
		assertFalse(jdt.containsKey("content_assist_guess_method_arguments"));
		assertTrue(read(ws.resolve(".metadata/.plugins/org.eclipse.jdt.ui/dialog_settings.xml")).contains("<item key=\"layout\" value=\"1\"/>"));
	}

	@Test
	void workspaceEncodingAndRunInBackground() throws IOException {
		assertEquals("UTF-8", prefs(ws, "org.eclipse.core.resources").getProperty("encoding"));
		assertFalse(prefs(ws, "org.eclipse.ui.workbench").containsKey("RUN_IN_BACKGROUND"));
	}

	@Test
	void runDebugFiltersTheLaunchTypesThatAreNotWellKnown() throws IOException {
		Properties debug = prefs(ws, "org.eclipse.debug.ui");
		assertEquals("false", debug.getProperty("org.eclipse.debug.ui.UseContextualLaunch"));
		assertEquals("true", debug.getProperty("org.eclipse.debug.ui.PREF_FILTER_LAUNCH_TYPES"));
		String types = debug.getProperty("org.eclipse.debug.ui.PREF_FILTER_TYPE_LIST");
		assertTrue(types.contains("org.eclipse.jdt.launching.localJavaApplication"));
		assertFalse(types.contains("org.eclipse.jdt.launching.remoteJavaApplication"));
		assertEquals("false", debug.getProperty("Console.limitConsoleOutput"));
	}

	@Test
	void problemsViewFilterGroup() throws IOException {
		String groups = prefs(ws, "org.eclipse.ui.ide").getProperty("org.eclipse.ui.internal.views.markers.CachedMarkerBuilderorg.eclipse.ui.views.ProblemView");
		assertTrue(groups.contains("name=\"MicroEJ Default\""));
	}

	@Test
	void antSkipsSonar() throws IOException {
		assertEquals("true", prefs(ws, "org.eclipse.ant.core").getProperty("property.skip.sonar"));
	}

	@Test
	void ivySettingsAreCopiedAndConfigured() throws IOException {
		Path copied = tmp.resolve("fresh-home").resolve(IVYSETTINGS);
		assertEquals(read(Paths.get("resources/microej-ivysettings-5.xml")), read(copied));
		Properties ivyde = prefs(ws, "org.apache.ivyde.eclipse");
		assertEquals(copied.toString(), ivyde.getProperty("ivy_conf_path"));
		assertEquals("2", ivyde.getProperty("resolveOnStartup"));
	}

	@Test
	void existingIvySettingsAreKept() throws Exception {
		Path kept = tmp.resolve("kept");
		Path home = tmp.resolve("kept-home");
		seed(home.resolve(IVYSETTINGS), "<ivysettings/>\n");
		close(start(kept, home, "kept-run"), kept);
		assertEquals("<ivysettings/>\n", read(home.resolve(IVYSETTINGS)));
		assertEquals(home.resolve(IVYSETTINGS).toString(), prefs(kept, "org.apache.ivyde.eclipse").getProperty("ivy_conf_path"));
	}

	@Test
	void fileAssociationsOfInstalledEditorsOnly() throws IOException {
		String types = prefs(ws, "org.eclipse.ui.workbench").getProperty("resourcetypes");
		assertTrue(types.contains("<info extension=\"microejTool\" name=\"*\">\n<editor id=\"org.eclipse.ant.ui.internal.editor.AntEditor\"/>\n<defaultEditor id=\"org.eclipse.ant.ui.internal.editor.AntEditor\"/>"));
		assertTrue(types.contains("<info extension=\"kf\" name=\"*\">\n<editor id=\"org.eclipse.jdt.ui.PropertiesFileEditor\"/>\n<defaultEditor id=\"org.eclipse.jdt.ui.PropertiesFileEditor\"/>"));
		assertFalse(types.contains("extension=\"md\""));
		assertFalse(types.contains("extension=\"ivy\""));
	}

	@Test
	void updateSitesAreDisabled() throws IOException {
		assertEquals("false", load(p2("metadata")).getProperty(SITE.replace("\\", "") + "enabled"));
		assertEquals("false", load(p2("artifact")).getProperty(SITE.replace("\\", "") + "enabled"));
	}

	@Test
	void automaticUpdatesOnStartup() throws IOException {
		Properties scheduler = prefs(ws, "org.eclipse.equinox.p2.ui.sdk.scheduler");
		assertEquals("true", scheduler.getProperty("enabled"));
		assertEquals("on-startup", scheduler.getProperty("schedule"));
	}

	/**
	 * Starts the IDE with the README's start script and a new configuration area in the folder run,
	 * and waits for its window and the few seconds that the settings take.
	 */
	private static Process start(Path workspace, Path home, String name) throws Exception {
		Path run = tmp.resolve(name);
		Files.createDirectories(home);
		Process ide = new ProcessBuilder("./start-ide.sh", workspace.toString(), home.toString(), run.resolve("configuration").toString())
				.redirectErrorStream(true).redirectOutput(tmp.resolve(run.getFileName() + ".out").toFile()).start();
		for (int i = 0; i < 120 && !run("wmctrl", "-l").contains(title(workspace)); i++) {
			Thread.sleep(1000);
		}
		Thread.sleep(5000);
		return ide;
	}

	/**
	 * Closes each window through the window manager, as a user does, which flushes the settings.
	 */
	private static void close(Process ide, Path workspace) throws Exception {
		while (ide.isAlive()) {
			run("wmctrl", "-c", title(workspace));
			ide.waitFor(5, TimeUnit.SECONDS);
		}
	}

	private static String title(Path workspace) {
		return workspace.getFileName() + " - Eclipse Platform";
	}

	/**
	 * Returns the X window ids of the IDE's windows on the workspace.
	 */
	private static String[] windows(Path workspace) throws Exception {
		return run("xdotool", "search", "--name", title(workspace)).split("\n");
	}

	private static String run(String... command) throws Exception {
		Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
		String out = new String(process.getInputStream().readAllBytes());
		process.waitFor();
		// Time for the window to take a key or to open a menu
		Thread.sleep(500);
		return out;
	}

	private static Path settings(Path workspace, String qualifier) {
		return workspace.resolve(".metadata/.plugins/org.eclipse.core.runtime/.settings/" + qualifier + ".prefs");
	}

	private static Path p2(String kind) {
		return tmp.resolve("fresh-run/p2/org.eclipse.equinox.p2.engine/.settings/org.eclipse.equinox.p2." + kind + ".repository.prefs");
	}

	private static Properties prefs(Path workspace, String qualifier) throws IOException {
		return load(settings(workspace, qualifier));
	}

	private static Properties load(Path file) throws IOException {
		Properties properties = new Properties();
		if (Files.exists(file)) {
			try (Reader in = Files.newBufferedReader(file)) {
				properties.load(in);
			}
		}
		return properties;
	}

	private static void seed(Path file, String text) throws IOException {
		Files.createDirectories(file.getParent());
		Files.writeString(file, text);
	}

	private static String read(Path file) throws IOException {
		return Files.exists(file) ? Files.readString(file) : "";
	}
}
