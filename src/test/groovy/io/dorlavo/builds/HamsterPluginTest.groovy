/*
 * Runs real Gradle builds that apply hamster. It checks that printVersion prints the project name
 * and version. It also checks that setupRepos points the repositories at the gradle-dev repository
 * of the Artifactory named in gradle.properties, with its credentials, or at three public
 * repositories when that URL is empty.
 */
package io.dorlavo.builds

import io.dorlavo.stubs.ArtifactoryStubServer
import org.junit.Test

class HamsterPluginTest {

    @Test
    void printVersionPrintsProjectNameAndVersion() {
        def p = new GradleProject("apply plugin: 'io.dorlavo.hamster'\nversion = '2.0'\n")
        // The t is the root project name that GradleProject writes into settings.gradle.
        assert p.succeed('printVersion').contains('t Project Version: [2.0]')
    }

    static final String SHOW_REPOS = """
apply plugin: 'java'
apply plugin: 'io.dorlavo.hamster'
hamster { setupRepos() }
task showRepos { doLast { repositories.each { println "repo \${it.url} \${it.credentials.username}" } } }
"""

    @Test
    void setupReposResolvesFromArtifactoryGradleDevWithCredentials() {
        def root = File.createTempDir()
        def lib = new File(root, 'gradle-dev/org/x/lib/1.0')
        lib.mkdirs()
        new File(lib, 'lib-1.0.jar').bytes = [80, 75, 5, 6] + [0] * 18 as byte[]
        new File(lib, 'lib-1.0.pom').text = '<project><modelVersion>4.0.0</modelVersion><groupId>org.x</groupId>' +
                '<artifactId>lib</artifactId><version>1.0</version></project>'
        // Port 0 lets the system pick a free port, which is read back through server.address.port.
        // The server answers only to reader/secret, so lib resolves only if setupRepos passes
        // those credentials on.
        def server = ArtifactoryStubServer.start(0, root, 'reader', 'secret')
        try {
            def p = new GradleProject(SHOW_REPOS + """
dependencies { compile 'org.x:lib:1.0' }
task showLibs { doLast { println configurations.compile.files*.name } }
""", ['gradle.properties': "artifactory_url=http://127.0.0.1:${server.address.port}/\n" +
                    "artifactory_user=reader\nartifactory_password=secret\n"])
            def out = p.succeed('showRepos', 'showLibs')
            assert out.contains("repo http://127.0.0.1:${server.address.port}/gradle-dev reader")
            assert out.contains('[lib-1.0.jar]')
        } finally {
            server.stop(0)
        }
    }

    @Test
    void setupReposWithoutArtifactoryUrlUsesPublicRepositories() {
        def out = new GradleProject(SHOW_REPOS, ['gradle.properties': 'artifactory_url=\n']).succeed('showRepos')
        // A null username shows that these repositories carry no credentials.
        assert out.contains('repo https://repo.maven.apache.org/maven2/ null')
        assert out.contains('repo https://jcenter.bintray.com/ null')
        assert out.contains('repo https://ci-artifactory.corda.r3cev.com/artifactory/corda-releases null')
    }
}
