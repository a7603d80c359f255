/*
 * STAND-IN for the com.jfrog.artifactory Gradle plugin, which has no version that loads on
 * Gradle 4.4.1. It holds only the artifactory { } DSL that hamster calls, and its
 * artifactoryPublish task uploads the chosen publications' artifacts and poms by HTTP PUT to
 * <contextUrl>/<repoKey>/<group path>/<artifactId>/<version>/ with basic auth.
 */
package io.dorlavo.stubs

import org.gradle.api.DefaultTask
import org.gradle.api.Plugin
import org.gradle.api.Project
import org.gradle.api.tasks.TaskAction
import org.gradle.util.ConfigureUtil

class ArtifactoryStubPlugin implements Plugin<Project> {
    @Override
    void apply(Project project) {
        project.extensions.create('artifactory', Artifactory)
        def task = project.task('artifactoryPublish', type: ArtifactoryPublish)
        task.dependsOn {
            publications(project).collect { pub ->
                [pub.artifacts, project.tasks.findByName("generatePomFileFor${pub.name.capitalize()}Publication")]
            }
        }
    }

    static List publications(Project project) {
        def names = project.artifactory.publish.defaults.names
        return names.collect { project.publishing.publications.getByName(it) }
    }

    static class Artifactory {
        String contextUrl
        Publish publish = new Publish()

        void publish(Closure c) { ConfigureUtil.configure(c, publish) }
    }

    static class Publish {
        Repository repository = new Repository()
        Defaults defaults = new Defaults()

        void repository(Closure c) { ConfigureUtil.configure(c, repository) }

        void defaults(Closure c) { ConfigureUtil.configure(c, defaults) }
    }

    static class Repository {
        String repoKey
        String username
        String password
        boolean maven
    }

    static class Defaults {
        List<String> names = []
        boolean publishArtifacts

        void publications(Object... names) { this.names.addAll(names*.toString()) }
    }
}

class ArtifactoryPublish extends DefaultTask {
    @TaskAction
    void upload() {
        def art = project.artifactory
        def repo = art.publish.repository
        String auth = "${repo.username}:${repo.password}".bytes.encodeBase64()
        // Only the publications named in defaults are sent, each artifact and pom by a plain PUT.
        // No build info is deployed in this stub, unlike the real Artifactory plugin, which also
        // publishes build info by default.
        ArtifactoryStubPlugin.publications(project).each { pub ->
            String dir = "${art.contextUrl.replaceAll('/+$', '')}/${repo.repoKey}/" +
                    "${pub.groupId.replace('.', '/')}/${pub.artifactId}/${pub.version}/"
            Map<String, File> files = [:]
            if (art.publish.defaults.publishArtifacts) {
                pub.artifacts.each { a -> files[a.file.name] = a.file }
            }
            def pom = project.tasks.findByName("generatePomFileFor${pub.name.capitalize()}Publication")
            if (pom != null) {
                files["${pub.artifactId}-${pub.version}.pom"] = pom.destination
            }
            files.each { name, file ->
                def con = (HttpURLConnection) new URL(dir + name).openConnection()
                con.requestMethod = 'PUT'
                con.doOutput = true
                con.setRequestProperty('Authorization', "Basic $auth")
                con.outputStream.withCloseable { it << file.bytes }
                if (con.responseCode >= 300) {
                    throw new IOException("Upload of $name to $dir failed: HTTP $con.responseCode")
                }
                logger.lifecycle("Deployed ${dir}${name}")
            }
        }
    }
}
