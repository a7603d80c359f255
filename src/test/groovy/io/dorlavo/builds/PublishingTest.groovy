/*
 * Builds a java project with one web frontend through hamster, publishing to a local Artifactory
 * server named in gradle.properties. JUnit makes a new instance for each test, so each test gets
 * its own storage folder and server. The tests check the frontend tarball and its pom, the printed
 * SHA-256 list, and what artifactoryPublish uploads with and without frontendOnlyPublish. They
 * also check the logging-only tasks used when publishing is off, and printComponent's info log.
 */
package io.dorlavo.builds

import com.sun.net.httpserver.HttpServer
import io.dorlavo.stubs.ArtifactoryStubServer
import java.security.MessageDigest
import org.junit.After
import org.junit.Before
import org.junit.Test

class PublishingTest {
    File root = File.createTempDir()
    HttpServer server

    @Before
    void startServer() {
        // Port 0 picks a free port, and the same port goes into publish_url. Uploads without the
        // deployer/pw credentials set in gradle.properties are refused.
        server = ArtifactoryStubServer.start(0, root, 'deployer', 'pw')
    }

    @After
    void stopServer() {
        server.stop(0)
    }

    GradleProject project(String hamsterBody, String more = '') {
        // The frontend's build script only copies src into dist, so nothing is fetched from npm,
        // and the tarball must hold dist's contents: index.html alone.
        return new GradleProject("""
apply plugin: 'java'
apply plugin: 'io.dorlavo.hamster'
group = 'org.x'
version = '1.0'
$more
hamster {
    frontends { web { dir = file('web'); pkgname = 'web'; buildCmd = 'npm run build' } }
    $hamsterBody
}
""", ['gradle.properties': "publish_url=http://127.0.0.1:${server.address.port}/\npublish_user=deployer\n" +
                "publish_password=pw\npublish_repo=libs\n",
              'web/package.json': '{"name": "web", "version": "1.0.0", "scripts": {"build": "mkdir -p dist && cp -r src/. dist/"}}',
              'web/src/index.html': '<p>hi</p>'])
    }

    List<String> uploaded() {
        def files = []
        // The server stores each PUT under its URL path, so these relative paths start with the
        // repository key libs, followed by group path, artifactId and version.
        root.eachFileRecurse { if (it.isFile()) files.add(root.toPath().relativize(it.toPath()).toString()) }
        return files.sort()
    }

    @Test
    void frontendIsBuiltTarredAndGetsATgzPom() {
        def p = project('publishThis()')
        p.succeed('frontendTarWeb', 'generatePomFileForFrontendWebPublication')
        def tar = 'tar tzf build/libs/web-1.0.tar.gz'.execute(null, p.dir)
        assert tar.text.readLines() == ['index.html']
        def pom = new XmlSlurper().parse(p.file('build/publications/frontendWeb/pom-default.xml'))
        assert pom.name == 't frontend (web)'
        assert pom.packaging == 'tgz'
        assert pom.artifactId == 'web'
    }

    @Test
    void printArtifactsPrintsEachArtifactWithItsSha256() {
        def p = project('publishThis()')
        def out = p.succeed('jar', 'printArtifacts')
        def jar = p.file('build/libs/t-1.0.jar')
        def sha = MessageDigest.getInstance('SHA-256').digest(jar.bytes).encodeHex().toString()
        assert out.contains("${jar.canonicalPath}\tSHA256\t$sha")
        // The frontend tarball is listed even though frontendTarWeb did not run. Its missing file
        // is printed as file-not-found in place of a hash.
        assert out.contains("${p.file('build/libs/web-1.0.tar.gz').canonicalPath}\tSHA256\tfile-not-found")
    }

    @Test
    void artifactoryPublishUploadsJarPomAndFrontend() {
        project('publishThis()').succeed('frontendTarWeb', 'artifactoryPublish')
        assert uploaded() == ['libs/org/x/t/1.0/t-1.0.jar', 'libs/org/x/t/1.0/t-1.0.pom',
                              'libs/org/x/web/1.0/web-1.0.pom', 'libs/org/x/web/1.0/web-1.0.tar.gz']
    }

    @Test
    void frontendOnlyPublishUploadsTheFrontendAlone() {
        project('frontendOnlyPublish = true\n    publishThis()').succeed('frontendTarWeb', 'artifactoryPublish')
        assert uploaded() == ['libs/org/x/web/1.0/web-1.0.pom', 'libs/org/x/web/1.0/web-1.0.tar.gz']
    }

    @Test
    void disabledPublishingGivesFakeTasksThatOnlyLogAnError() {
        // The flag is set in the script ahead of the hamster block. Both tasks must then log the
        // error once each, and nothing may reach the server.
        def p = project('publishThis()', "plugins.getPlugin(io.dorlavo.builds.HamsterPlugin).enablePublishing = false")
        def out = p.succeed('artifactoryPublish', 'artifactoryDeploy')
        assert out.count('Publishing plugin is disabled') == 2
        assert uploaded() == []
    }

    @Test
    void printComponentLogsTheJavaComponentsArtifacts() {
        def p = new GradleProject("apply plugin: 'java'\napply plugin: 'io.dorlavo.hamster'\n" +
                "task show { doLast { plugins.getPlugin(io.dorlavo.builds.HamsterPlugin).printComponent(components.java) } }")
        assert p.succeed('show', '--info').contains('\tpub artifact t')
    }
}
