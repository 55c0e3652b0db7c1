/*
 * Integration tests that write throwaway Gradle projects into a temporary folder, run the gradle
 * executable on them and check the exit status and printed output. buildscript and android give
 * the shared build.gradle preamble, gradle adds the SDK location and manifest every build needs
 * before starting the process, and jar and write lay out a file-based Maven repository. One test
 * checks when the plugin may be applied; the other compiles the generated BuildConfig and reads
 * its LICENSES map by reflection.
 */
package at.maui.license;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;
import java.util.zip.ZipEntry;

import javax.tools.ToolProvider;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

// Each test writes a project into a temporary folder and runs Debian's `gradle` on it.
public class LicensePluginTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void appliesOnlyAfterAnAndroidPlugin() throws Exception {
        File project = folder.newFolder("lib");
        write(new File(project, "build.gradle"), buildscript() + "apply plugin: 'at.maui.license'\n");
        // Without any Android plugin the build must fail, and the output must carry the plugin's
        // error message.
        assertTrue(gradle(project, "help", false).contains("Must be applied after 'android' or 'android-library' plugin."));

        // write overwrites the earlier build.gradle, so this second build applies the library
        // plugin before the license plugin and must succeed.
        write(new File(project, "build.gradle"), buildscript() + "apply plugin: 'com.android.library'\n"
                + "apply plugin: 'at.maui.license'\n" + android());
        gradle(project, "help", true);
    }

    @Test
    public void addsLicensesToBuildConfig() throws Exception {
        File repo = folder.newFolder("repo");
        write(new File(repo, "test/parent/1.0/parent-1.0.pom"),
                "<project><licenses><license><name>Parent</name></license></licenses></project>");
        // The first of two licences, its name with a quote, a backslash and a non-ASCII letter.
        jar(repo, "two", "<project><licenses><license><name>Q\"B\\\u00e9</name><url>http://first</url></license>"
                + "<license><name>Second</name></license></licenses></project>");
        // child declares no licences itself, so its entry can only come from the parent POM, whose
        // licence has no url.
        jar(repo, "child", "<project><parent><groupId>test</groupId><artifactId>parent</artifactId>"
                + "<version>1.0</version></parent></project>");
        // This jar bundles no POM, and the expected map below has no entry for it.
        jar(repo, "nopom", null);

        File project = folder.newFolder("app");
        write(new File(project, "build.gradle"), buildscript() + "apply plugin: 'com.android.application'\n"
                + "apply plugin: 'at.maui.license'\n" + android()
                + "repositories { maven { url '" + repo.toURI() + "' } }\n"
                + "dependencies { compile 'test:two:1.0'\ncompile 'test:child:1.0'\ncompile 'test:nopom:1.0' }\n");
        gradle(project, "generateDebugBuildConfig", true);

        File classes = folder.newFolder("classes");
        // Compiling the generated source proves the quote, backslash and non-ASCII letter were
        // escaped into valid Java; a result of 0 means it compiled.
        assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, "-d", classes.getPath(),
                new File(project, "build/generated/source/buildConfig/debug/test/app/BuildConfig.java").getPath()));
        ClassLoader loader = new URLClassLoader(new URL[]{classes.toURI().toURL()});
        Map<String, String> expected = new HashMap<>();
        // Each value is the licence name, a comma and space, then the url; only the first of the
        // two licences is expected.
        expected.put("test:two:1.0", "Q\"B\\\u00e9, http://first");
        // The parent's licence has no url, so the value ends in the text "null".
        expected.put("test:child:1.0", "Parent, null");
        // The field is static, hence get(null); map equality also requires that no other entries
        // exist.
        assertEquals(expected, loader.loadClass("test.app.BuildConfig").getField("LICENSES").get(null));
    }

    private static String buildscript() {
        // Turns a path list into quoted arguments, e.g. "a.jar:b.jar" becomes "a.jar', 'b.jar", so
        // the line below reads files('a.jar', 'b.jar').
        String plugin = System.getProperty("pluginClasspath").replace(File.pathSeparator, "', '");
        return "buildscript {\n"
                + "    repositories { maven { url 'file:///usr/share/maven-repo' } }\n"
                + "    dependencies {\n"
                + "        classpath 'com.android.tools.build:gradle:2.2.2'\n"
                + "        classpath 'org.glassfish.jaxb:jaxb-runtime:2.3.0.1'\n"
                + "        classpath files('" + plugin + "')\n"
                + "    }\n"
                + "}\n";
    }

    private static String android() {
        return "android { compileSdkVersion 23\nbuildToolsVersion '25.0.0' }\n";
    }

    // Runs the task, checks that the build succeeds or fails as given, and returns what it printed.
    private static String gradle(File project, String task, boolean succeeds) throws Exception {
        // The path is resolved against the test's working directory.
        write(new File(project, "local.properties"), "sdk.dir=" + new File("stubs/android-sdk").getAbsolutePath());
        write(new File(project, "src/main/AndroidManifest.xml"), "<manifest package=\"test.app\" />");
        File output = new File(project, "output.txt");
        // --offline limits resolution to the local repositories; stderr is merged into the same
        // file.
        int exit = new ProcessBuilder("gradle", "--offline", task).directory(project).redirectErrorStream(true)
                .redirectOutput(output).start().waitFor();
        String text = new String(Files.readAllBytes(output.toPath()), StandardCharsets.UTF_8);
        // The build log is the assertion message, so a wrong exit status shows what gradle
        // printed.
        assertEquals(text, succeeds, exit == 0);
        return text;
    }

    // A jar of module test:<name>:1.0 in the repository, bundling the given POM unless it is null.
    private static void jar(File repo, String name, String pom) throws IOException {
        // Follows the Maven layout group/artifact/version/artifact-version.jar, which the maven
        // repository in build.gradle resolves.
        File file = new File(repo, "test/" + name + "/1.0/" + name + "-1.0.jar");
        file.getParentFile().mkdirs();
        try (JarOutputStream jar = new JarOutputStream(new FileOutputStream(file), new Manifest())) {
            if (pom != null) {
                jar.putNextEntry(new ZipEntry("META-INF/maven/test/" + name + "/pom.xml"));
                jar.write(pom.getBytes(StandardCharsets.UTF_8));
            }
        }
    }

    private static void write(File file, String text) throws IOException {
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }
}
