package io.dorlavo.builds

import groovy.sql.Sql
import org.junit.Test

class QualityTest {
    static final Map<String, String> WITH_CORE = ['settings.gradle': "rootProject.name = 't'\ninclude 'core'\n", 'core/build.gradle': '']

    static final String JACKSON = """
apply plugin: 'java'
apply plugin: 'io.dorlavo.hamster'
repositories { mavenCentral() }
hamster { setupDependencyManagement() }
dependencies { compile 'com.fasterxml.jackson.core:jackson-databind' }
task showLibs { doLast { println configurations.compile.files*.name.sort() } }
"""

    @Test
    void setupDependencyManagementPinsJacksonToTheDefaultsOrAParentsVersion() {
        assert new GradleProject(JACKSON).succeed('showLibs').contains(
                '[jackson-annotations-2.9.10.jar, jackson-core-2.9.10.jar, jackson-databind-2.9.10.2.jar]')
        // A jackson_version in the root project's ext reaches core through Gradle's inherited
        // extra properties, and there it replaces the 2.9.10 defaults.
        def p = new GradleProject("ext.jackson_version = '2.9.8'\nproject(':core') {$JACKSON}\n", WITH_CORE)
        assert p.succeed(':core:showLibs').contains(
                '[jackson-annotations-2.9.8.jar, jackson-core-2.9.8.jar, jackson-databind-2.9.8.jar]')
    }

    static final String OWASP = """
apply plugin: 'java'
apply plugin: 'io.dorlavo.hamster'
hamster { setupOwasp() }
"""

    @Test
    void setupOwaspWithoutSharedDataWritesHtmlWithAutoUpdate() {
        def p = new GradleProject(OWASP + "task showCheck { doLast { println \"\${dependencyCheck.format} \${dependencyCheck.autoUpdate}\" } }\n")
        // The printed values are format HTML and autoUpdate null, so without shared data settings
        // autoUpdate is left unset.
        assert p.succeed('showCheck').contains('HTML null')
    }

    @Test
    void scanSummaryCollectsEachProjectsReportsFromAnalysisOnTheSharedDatabase() {
        def p = new GradleProject(OWASP + "project(':core') {$OWASP}\n", WITH_CORE + [
                'infra/depcheck_suppress.xml': '<suppressions xmlns="https://jeremylong.github.io/DependencyCheck/dependency-suppression.1.3.xsd"/>'])
        // dependency-check's own schema, with one entry as it refuses an empty database; no NVD data
        def url = "jdbc:h2:${p.file('odc')}"
        // The H2 database is created in the project folder before gradle.properties points the
        // owasp.data settings at it, so analysis reads this local file.
        Sql.withInstance(url, 'dc', 'dc', 'org.h2.Driver') {
            it.execute("RUNSCRIPT FROM 'classpath:data/initialize.sql'")
            it.execute("INSERT INTO cpeEntry(part, vendor, product) VALUES ('a', 'none', 'none')")
        }
        p.file('gradle.properties').text = "owasp.data.driver_name=org.h2.Driver\nowasp.data.connection_string=$url\n" +
                'owasp.data.user=dc\nowasp.data.password=dc\n'
        def out = p.succeed('scanSummary')
        // Core's analysis must finish before scanSummary collects the reports. Each project's
        // reports land as its name plus .html and .json in security_collected.
        assert out.indexOf(':core:dependencyCheckAnalyze') < out.indexOf(':scanSummary')
        ['t.html', 't.json', 'core.html', 'core.json'].each {
            assert p.file("build/reports/security_collected/$it").length() > 0
        }
    }

    static final String KOTLIN = """
apply plugin: 'kotlin'
apply plugin: 'io.dorlavo.hamster'
repositories { mavenCentral() }
"""

    @Test
    void setupKtlintReportsOnTheConsoleWithoutFailing() {
        def p = new GradleProject(KOTLIN + "configurations.all { exclude group: 'com.andreapivetta.kolor' }\nhamster { setupKtlint() }\n",
                ['src/main/kotlin/A.kt': 'fun a() = 1 ;\n'], GradleProject.KOTLIN)
        assert p.succeed('ktlintCheck').contains('src/main/kotlin/A.kt:1:13: Unnecessary semicolon')
    }

    @Test
    void setupLanguageVersionsSetsBothKotlinCompilations() {
        def p = new GradleProject(KOTLIN + "hamster { setupLanguageVersions() }\n" +
                "task showKotlin { doLast { [compileKotlin, compileTestKotlin].each { println it.kotlinOptions.with { \"\$jvmTarget \$apiVersion \$languageVersion\" } } } }\n",
                [:], GradleProject.KOTLIN)
        // Each of the two compile tasks prints jvmTarget, apiVersion and languageVersion, so both
        // must read 1.8 1.2 1.2.
        assert p.succeed('showKotlin').count('1.8 1.2 1.2') == 2
    }

    @Test
    void setupDetektScansTheProjectsKotlinWithTheRootsConfig() {
        def p = new GradleProject("project(':core') {\napply plugin: 'io.dorlavo.hamster'\nhamster { setupDetekt() }\n" +
                "task showDetekt { doLast { println detekt.resolveArguments(project) } }\n}\n", WITH_CORE)
        // The input is core's own src/main/kotlin, while the config is detekt.yml in the root
        // project folder.
        assert p.succeed(':core:showDetekt').contains("--input, ${p.file('core/src/main/kotlin')}, --config, ${p.file('detekt.yml')}")
    }
}
