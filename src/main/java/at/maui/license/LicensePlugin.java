/*
 * Adds a LICENSES map to the generated BuildConfig class of an Android Gradle project. Just before
 * each matching task runs, it opens the jar of each first-level "compile" dependency and reads the
 * pom.xml embedded in that jar. It takes the first license declared in that pom. If the pom
 * declares none, it fetches the parent pom from the project's Maven repositories and takes that
 * license instead. Each license is stored under a group:name:version key as "name, url". The map
 * is then emitted as Java source, with every string escaped so the generated code compiles.
 */
package at.maui.license;

import com.android.build.gradle.tasks.GenerateBuildConfig;
import com.android.builder.internal.ClassFieldImpl;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.jar.JarFile;
import java.util.zip.ZipEntry;

import org.gradle.api.Action;
import org.gradle.api.Plugin;
import org.gradle.api.Project;
import org.gradle.api.Task;
import org.gradle.api.artifacts.Configuration;
import org.gradle.api.artifacts.ResolvedArtifact;
import org.gradle.api.artifacts.ResolvedDependency;
import org.gradle.api.artifacts.dsl.RepositoryHandler;
import org.gradle.api.artifacts.repositories.ArtifactRepository;
import org.gradle.api.artifacts.repositories.MavenArtifactRepository;
import org.gradle.api.logging.Logger;
import org.gradle.api.logging.Logging;
import org.gradle.api.tasks.StopExecutionException;
import org.apache.maven.model.License;
import org.apache.maven.model.Model;
import org.apache.maven.model.Parent;
import org.apache.maven.model.io.xpp3.MavenXpp3Reader;
import org.codehaus.plexus.util.xml.pull.XmlPullParserException;

public class LicensePlugin implements Plugin<Project> {

    private final Logger log = Logging.getLogger(LicensePlugin.class);

    @Override
    public void apply(Project project) {
        // The Android plugin must already be applied when this runs; otherwise the build stops
        // here with this message.
        if (!Utils.hasAndroidPlugin(project)) {
            throw new StopExecutionException("Must be applied after 'android' or 'android-library' plugin.");
        }
        // Tasks are scanned only once the build script has been evaluated, so tasks created during
        // evaluation are included.
        project.afterEvaluate(new Action<Project>() {
            @Override
            public void execute(Project project) {
                for (final Task task : project.getTasks()) {
                    // This is a substring match, so a task such as generateDebugBuildConfig is
                    // hooked for each variant.
                    if (task.getName().contains("BuildConfig")) {
                        task.setEnabled(true);
                        // License collection is deferred to task execution, so dependency
                        // resolution and pom fetching happen only when BuildConfig is actually
                        // generated.
                        task.doFirst(new Action<Task>() {
                            @Override
                            public void execute(Task task) {
                                // getByName throws if the project has no "compile" configuration.
                                Configuration configuration = project.getConfigurations().getByName("compile");
                                Map<String, String> licenses = new HashMap<>();
                                // Only top-level dependencies are iterated, but
                                // getAllModuleArtifacts also yields their transitive artifacts.
                                // Since the pom path below uses the top-level module's
                                // coordinates, a transitive jar contributes only if it holds that
                                // same entry.
                                for (final ResolvedDependency dependency : configuration.getResolvedConfiguration().getFirstLevelModuleDependencies()) {
                                    for (final ResolvedArtifact artifact : dependency.getAllModuleArtifacts()) {
                                        try (JarFile jar = new JarFile(artifact.getFile())) {
                                            // For example, group a.b with module c gives the entry
                                            // META-INF/maven/a.b/c/pom.xml.
                                            ZipEntry pomEntry = jar.getJarEntry("META-INF/maven/" + dependency.getModuleGroup() + "/" + dependency.getModuleName() + "/pom.xml");
                                            if (pomEntry != null) {
                                                MavenXpp3Reader reader = new MavenXpp3Reader();
                                                Model model = reader.read(jar.getInputStream(pomEntry));
                                                License license = null;
                                                // Only the first license is used when several are
                                                // listed.
                                                if (model != null && model.getLicenses() != null && model.getLicenses().size() > 0) {
                                                    license = model.getLicenses().get(0);
                                                } else if (model.getParent() != null) {
                                                    license = resolveParentLicense(project.getRepositories(), model.getParent());
                                                }

                                                if (license != null) {
                                                    // The key is built from the first-level dependency.
                                                    // If several of its artifacts yield a license, the
                                                    // last one read overwrites the earlier ones.
                                                    licenses.put(dependency.getModuleGroup() + ":" + dependency.getModuleName() + ":" + dependency.getModuleVersion(),license.getName() + ", " + license.getUrl());
                                                }
                                            }
                                        } catch (IOException e) {
                                            // An unreadable jar or pom is reported and skipped, so
                                            // that dependency simply has no entry.
                                            log.lifecycle("fail...", e);
                                        } catch (XmlPullParserException e) {
                                            e.printStackTrace();
                                        }
                                    }
                                }

                                GenerateBuildConfig buildTask = (GenerateBuildConfig) task;
                                List<Object> items = buildTask.getItems();
                                // Creates a list when no items were set before, so the add below
                                // cannot fail on null.
                                if (items == null) items = new ArrayList<>();
                                StringBuilder sb = new StringBuilder();
                                for (Map.Entry<String, String> entry : licenses.entrySet()) {
                                    // Each entry becomes one put call inside the double-brace
                                    // initializer built below.
                                    sb.append("        put(\""+ escapeJavaString(entry.getKey()) +"\",\""+ escapeJavaString(entry.getValue()) +"\");\n");
                                }
                                // The field value is an anonymous HashMap subclass whose instance
                                // initializer holds the puts. With no licenses found it is an
                                // empty map.
                                items.add(new ClassFieldImpl("java.util.Map<String, String>", "LICENSES", "new java.util.HashMap<String, String>(){{\n" + sb.toString() + "    }}"));
                                buildTask.setItems(items);
                            }
                        });
                    }
                }
            }
        });
    }

    private static String escapeJavaString(String value) {
        String text = String.valueOf(value);
        StringBuilder out = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            switch (c) {
                case '\\': out.append("\\\\"); break;
                case '"': out.append("\\\""); break;
                case '\n': out.append("\\n"); break;
                case '\r': out.append("\\r"); break;
                case '\t': out.append("\\t"); break;
                default:
                    if (c < 0x20 || c > 0x7e) {
                        out.append(String.format("\\u%04x", (int) c));
                    } else {
                        out.append(c);
                    }
            }
        }
        return out.toString();
    }

    /**
     * Builds a standard Maven layout URL for the parent pom in each Maven repository, in the order
     * they are declared. For example, parent x.y:base:1 yields <repo>x/y/base/1/base-1.pom. The
     * repository URL is joined with no separator, so the path is correct only when that URL ends
     * in '/'. The first license found is returned, and grandparent poms are not searched.
     */
    private License resolveParentLicense(RepositoryHandler repositoryHandler, Parent parent) {
        for (ArtifactRepository artifactRepository : repositoryHandler) {
            if (artifactRepository instanceof  MavenArtifactRepository) {
                MavenArtifactRepository repository = (MavenArtifactRepository) artifactRepository;
                try (InputStream stream = new URL(repository.getUrl().toString() + parent.getGroupId().replaceAll("\\.", "\\/") + "/" + parent.getArtifactId() + "/" + parent.getVersion() + "/" + parent.getArtifactId() + "-" + parent.getVersion() + ".pom").openStream()) {
                    MavenXpp3Reader reader = new MavenXpp3Reader();
                    Model model = reader.read(stream);
                    if (model != null && model.getLicenses() != null && model.getLicenses().size() > 0) return model.getLicenses().get(0);
                } catch (MalformedURLException e) {
                    e.printStackTrace();
                } catch (FileNotFoundException e) {
                    // do nothing...
                } catch (IOException e) {
                    e.printStackTrace();
                } catch (XmlPullParserException e) {
                    e.printStackTrace();
                }
            }
        }
        // Returns null when no repository supplies a pom that declares a license.
        return null;
    }
}
