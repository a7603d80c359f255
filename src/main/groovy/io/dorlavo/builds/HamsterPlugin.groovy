/*
 * A Gradle plugin that adds a "hamster" extension to each project and sets up build, publishing,
 * dependency and code-check settings through it. apply reads repository and publishing settings
 * from project properties, with fallbacks, into fields that the later config methods share. apply
 * registers printVersion and printArtifacts at once and waits for afterEvaluate to add frontend
 * and acrLogin tasks, because those depend on what the build script declares. Each other config
 * method applies one plugin and configures it, so apply must have run first. Frontends feed npm
 * build tasks, tar archives and, optionally, Maven publications and Artifactory publish defaults.
 */
package io.dorlavo.builds

import io.dorlavo.builds.data.Frontend
import org.gradle.api.JavaVersion
import org.gradle.api.Plugin
import org.gradle.api.Project
import org.gradle.api.artifacts.PublishArtifact
import org.gradle.api.component.SoftwareComponent
import org.gradle.api.internal.java.JavaLibrary
import org.gradle.api.logging.Logger
import org.gradle.api.publish.maven.MavenPublication
import org.gradle.api.tasks.Exec
import org.gradle.api.tasks.bundling.Compression
import org.gradle.api.tasks.bundling.Tar

class HamsterPlugin implements Plugin<Project> {
    HamsterPluginExtension hamster
    Project project
    Logger log
    /**
     * Extra properties of this project; configDependencyManagement writes the default
     * jackson_version here when none is configured.
     */
    def ext
    String artifactory_url
    String artifactory_user
    String artifactory_password
    String publish_url
    String publish_user
    String publish_password
    String publish_repo
    boolean enablePublishing

    @Override
    void apply(Project target) {
        log = target.logger
        log.info("Hamstering " + target.name)
        project = target
        hamster = project.extensions.create("hamster", HamsterPluginExtension, this)
        ext = project.extensions.getByName('ext')
        artifactory_url = project.properties.getOrDefault('artifactory_url', '')
        // An empty artifactory_url counts as unset, so configRepos falls back to public
        // repositories instead of building a URL from an empty string.
        if (artifactory_url.isEmpty()) {
            artifactory_url = null
        }
        artifactory_user = project.properties.getOrDefault('artifactory_user', 'corda')
        artifactory_password = project.properties.getOrDefault('artifactory_password', '<artifactory_password>')
        // Falls back to artifactory_url, which may be null by now, so with neither property set
        // publish_url is null too.
        publish_url = project.properties.getOrDefault('publish_url', artifactory_url)
        publish_user = project.properties.getOrDefault('publish_user', artifactory_user)
        publish_password = project.properties.getOrDefault('publish_password', artifactory_password)
        publish_repo = project.properties.getOrDefault('publish_repo', 'maven-dev-local')
        // Starts empty and is filled by the build script during evaluation, which is why the
        // frontend tasks are only created in afterEvaluate.
        hamster._frontends = project.container(Frontend)
        enablePublishing = true

        configVersionTask()
        configPrintArtifactsTask()
        // Deferred so that frontends declared in the build script and a jib task from another
        // plugin already exist when these run.
        project.afterEvaluate {
            addFrontendBuildTask()
            configAcrLoginTask()
        }
    }

    // Looks the property up in the ext of this project and then of each parent project
    private Object getExtProperty(String name) {
        // Walks from this project up through its parents and returns the first match, or null if
        // no ext in the chain has the name; e.g. a subproject without jackson_version under a root
        // that sets '2.10.1' gets '2.10.1'.
        def proj = project
        while (proj != null) {
            def projExt = proj.extensions.getByName('ext')
            if (projExt.has(name)) {
                return projExt[name]
            } else {
                proj = proj.parent
            }
        }
    }

    void addFrontendBuildTask() {
        hamster._frontends.forEach {
            Frontend frend ->
                frend.dir.mkdirs()
                project.task(type: Exec, "frontendBuild${frend.capitalizedName()}") {
                    // sh -e stops the script if npm install fails, so the build command never runs
                    // against missing packages.
                    commandLine 'sh', '-e', '-c', """
                    npm install
                    ${frend.buildCmd}
                """
                    workingDir frend.dir
                    // Declared inputs and outputs let Gradle skip the npm build when the listed
                    // source dirs and the built dir are unchanged.
                    frend.sources.each { src -> inputs.dir(new File(frend.dir, src)) }
                    outputs.dir(new File(frend.dir, frend.builtDir))
                }
                // Depends on the matching build task by name, so the tar is always made from
                // freshly built output and written to build/libs.
                project.task(type: Tar, dependsOn: "frontendBuild${frend.capitalizedName()}", "frontendTar${frend.capitalizedName()}") {
                    from(new File(frend.dir, frend.builtDir))
                    destinationDir = project.file("build/libs")
                    compression = Compression.GZIP
                    archiveName = frend.archiveName(project)
                }
                if (enablePublishing) {
                    project.publishing.publications.create(frend.publicationName(), MavenPublication) {
                        log.debug("configuring publication project=$project this=$this it=$it")
                        // Points at the same build/libs path and archiveName that the Tar task
                        // writes, so the two must be changed together.
                        artifact project.file("build/libs/${frend.archiveName(project)}")
                        artifactId = frend.pkgname
                        pom {
                            // MavenPom has no name property before Gradle 4.8, so it goes in by XML.
                            withXml { asNode().appendNode('name', "$project.name frontend ($frend.name)".toString()) }
                            packaging = 'tgz'
                        }
                    }
                }
        }
    }

    void configAcrLoginTask() {
        def jib = project.tasks.findByPath('jib')
        // findByPath gives null when no jib task exists, and then no acrLogin task is registered
        // at all.
        if (jib == null) {
            return
        }
        project.task('acrLogin') {
            doLast {
                Utils.acrLogin(project)
            }
        }
        // Makes every jib run log in first via Utils.acrLogin.
        jib.dependsOn(project.tasks['acrLogin'])
    }

    void configVersionTask() {
        project.task('printVersion') {
            doLast {
                println("${project.name} Project Version: [${project.version}]")
            }
        }
    }

    void configPrintArtifactsTask() {
        project.task('printArtifacts') {
            doLast {
                // For each artifact of every publication, prints its path, a tab, "SHA256", a tab
                // and the hash that Utils.printFileHashHex prints.
                project.publishing.publications.forEach {
                    p ->
                        p.artifacts.forEach {
                            a ->
                                print "${a.file}\tSHA256\t"
                                Utils.printFileHashHex(a.file)
                                println()
                        }
                }
            }
        }
    }

    void configRepos() {
        if (artifactory_url != null) {
            project.repositories {
                maven {
                    // The repository name is appended with no separator, so artifactory_url needs
                    // a trailing slash; e.g. "repo/" gives "repo/gradle-dev".
                    url "${artifactory_url}gradle-dev"
                    credentials {
                        username = "${artifactory_user}"
                        password = "${artifactory_password}"
                    }
                }
            }
        }
        else
        {
            project.repositories {
                mavenCentral()
                jcenter()
                maven {
                    url 'https://ci-artifactory.corda.r3cev.com/artifactory/corda-releases'
                }
            }
        }
    }

    void configDependencyManagement() {
        // Captured so the nested DSL closures below can reach this plugin's logger explicitly
        // rather than through their delegate.
        def self = this
        addPlugin('io.spring.dependency-management')
        def configured_jackson_ver = getExtProperty('jackson_version')
        def jackson_version = '2.9.10'
        def jackson_other_version = '2.9.10.2' //version for the following: 'jackson-databind'
        // A configured version overrides both defaults, including the separate databind version;
        // otherwise the default is stored in ext so later lookups see it.
        if (configured_jackson_ver != null) {
            jackson_version = configured_jackson_ver
            jackson_other_version = configured_jackson_ver
        } else {
            ext['jackson_version'] = jackson_version
        }
        project.dependencyManagement {
            dependencies {
                dependency "com.fasterxml.jackson.core:jackson-core:${jackson_version}"
                dependency "com.fasterxml.jackson.core:jackson-annotations:${jackson_version}"
                dependency "com.fasterxml.jackson.core:jackson-databind:${jackson_other_version}"
                //jackson-datatype
                dependency "com.fasterxml.jackson.datatype:jackson-datatype-jsr310:${jackson_version}"
                dependency "com.fasterxml.jackson.datatype:jackson-datatype-joda:${jackson_version}"
                //jackson-dataformat
                dependency "com.fasterxml.jackson.dataformat:jackson-dataformat-yaml:${jackson_version}"
                dependency "com.fasterxml.jackson.dataformat:jackson-dataformat-cbor:${jackson_version}"
                dependency "com.fasterxml.jackson.dataformat:jackson-dataformat-csv:${jackson_version}"
                dependency "com.fasterxml.jackson.dataformat:jackson-dataformat-properties:${jackson_version}"
                //jackson-module
                if (jackson_version.startsWith('2.10.')) {
                    self.log.debug('detected new version of jackson')
                    dependency "com.fasterxml.jackson.module:jackson-module-kotlin:2.9.5"
                } else {
                    dependency "com.fasterxml.jackson.module:jackson-module-kotlin:${jackson_version}"
                }

                // Pins every listed Jetty module to one shared version.
                dependencySet(group: 'org.eclipse.jetty', version: '9.4.30.v20200611') {
                    entry 'jetty-servlets'
                    entry 'jetty-continuation'
                    entry 'jetty-http'
                    entry 'jetty-io'
                    entry 'jetty-util'
                    entry 'javax-websocket-server-impl'
                    entry 'jetty-annotations'
                    entry 'jetty-plus'
                    entry 'javax-websocket-client-impl'
                    entry 'jetty-webapp'
                    entry 'jetty-servlet'
                    entry 'jetty-security'
                    entry 'jetty-server'
                    entry 'jetty-xml'
                }
            }
        }
    }

    void configPublishThis() {
        addPlugin('maven-publish')
        project.publishing {
            publications {
                mavenJava(MavenPublication) {
                    // Needs the java component, so the java plugin must already be applied to the
                    // project.
                    from project.components.java
                }
            }
        }
    }

    void printComponent(SoftwareComponent comp) {
        // Casts to an internal Gradle type; a component of another type makes the cast fail.
        JavaLibrary jlib = comp as JavaLibrary
        jlib.getArtifacts().forEach {
            PublishArtifact artifact ->
                log.info("\tpub artifact $artifact.name")
        }
    }

    private void addPlugin(String name) {
        // Runs the closure against the project itself, so "apply plugin" applies to it.
        project.configure(project) {
            apply plugin: name
            log.debug("Applied $name")
        }
    }

    void configArtifactory(boolean frontendOnly) {
        addPlugin('com.jfrog.artifactory')
        def aft = Utils.getCblkAftInfo(this, project)
        // With no URL from Utils.getCblkAftInfo the plugin is still applied but not configured.
        if (aft.url != null) {
            project.artifactory {
                contextUrl = aft.url
                publish {
                    repository {
                        log.info('Using artifactory settings repo={} username={}', aft.repo, aft.username)
                        repoKey = aft.repo
                        username = aft.username
                        password = aft.password
                        maven = true
                    }
                    defaults {
                        def publs = []
                        // frontendOnly leaves out the mavenJava publication; frontend publications
                        // are always added.
                        if (!frontendOnly) {
                            publs.add('mavenJava')
                        }
                        // Reads the frontends container, so it only lists frontends declared
                        // before this method is called.
                        hamster._frontends.forEach {
                            Frontend frend -> publs.add(frend.publicationName())
                        }
                        publications publs.toArray()
                        publishArtifacts = true
                    }
                }
            }
        }
    }

    void createFakePublishTask() {
        // One closure is shared by both tasks; it only logs an error in doFirst and does not fail
        // the build.
        def closure = {
            doFirst {
                log.error('Publishing plugin is disabled. To enable, use ./gradlew -PhamsterPublishing')
            }
        }
        project.task('artifactoryPublish', closure)
        project.task('artifactoryDeploy', closure)
    }

    void configOwasp() {
        addPlugin('org.owasp.dependencycheck')
        project.dependencyCheck {
            suppressionFile = 'infra/depcheck_suppress.xml'
            analyzers {
                // Disable .Net analyzers
                assemblyEnabled = false
                nuspecEnabled = false
                nugetconfEnabled = false
                //disable Node, NPM audit and OSS Index analyzers
                nodeAudit.enabled = false
                ossIndex.enabled = false
                nodeEnabled = false
            }
            // When a database driver is given, the other three owasp.data properties must also
            // exist, or project.property throws; the shared data is used and auto-update is turned
            // off.
            if (project.hasProperty('owasp.data.driver_name')) {
                data {
                    driver = project.property('owasp.data.driver_name')
                    connectionString = project.property('owasp.data.connection_string')
                    username = project.property('owasp.data.user')
                    password = project.property('owasp.data.password')
                }
                autoUpdate = false
                // CVSS scores top out at 10, so a threshold of 11 never fails the build on a
                // finding.
                failBuildOnCVSS = 11
                formats = ['HTML', 'JSON']
            } else {
                format = 'HTML'
            }
        }
        // The summary task is registered only once, on the root project.
        if (project == project.rootProject) {
            project.task(type: ScanSummaryTask, 'scanSummary')
        }

    }

    void configDetekt() {
        addPlugin('io.gitlab.arturbosch.detekt')
        project.detekt {
            version = "1.0.0.RC8"

            // Scans only src/main/kotlin with the root's detekt.yml and skips paths matching test,
            // resources or tmp.
            profile("main") {
                input = "${project.projectDir}/src/main/kotlin"
                config = "${project.rootDir}/detekt.yml"
                filters = ".*test.*,.*/resources/.*,.*/tmp/.*"
            }
        }
    }

    void configKtlint() {
        addPlugin('org.jlleitschuh.gradle.ktlint')
        project.ktlint {
            outputToConsole = true
            // Violations are printed to the console but never fail the build.
            ignoreFailures = true
        }
    }

    void configLangVersions() {
        log.debug("setting lang version for project=$project")
        // Main and test Kotlin compilation get identical JVM and language settings; both tasks
        // must exist, so the Kotlin plugin must be applied first.
        project.compileKotlin {
            sourceCompatibility = JavaVersion.VERSION_1_8
            targetCompatibility = JavaVersion.VERSION_1_8
            kotlinOptions {
                jvmTarget = "1.8"
                apiVersion = "1.2"
                languageVersion = "1.2"
            }
        }
        project.compileTestKotlin {
            sourceCompatibility = JavaVersion.VERSION_1_8
            targetCompatibility = JavaVersion.VERSION_1_8
            kotlinOptions {
                jvmTarget = "1.8"
                apiVersion = "1.2"
                languageVersion = "1.2"
            }
        }
    }
}
