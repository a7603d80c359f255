/*
 * Test helper: a throwaway Gradle project whose buildscript classpath holds the plugin as built by
 * Maven (target/classes and its runtime dependencies) and the stand-ins, run with Debian's gradle.
 */
package io.dorlavo.builds

import io.dorlavo.stubs.ArtifactoryStubServer

class GradleProject {
    static final String STUBS = new File('stubs').absolutePath

    File dir = File.createTempDir('hamster', '')
    String output

    /** Put into the buildscript block of a test build that applies the Kotlin plugin. */
    static final String KOTLIN = "repositories { mavenCentral() }\n" +
            "dependencies { classpath 'org.jetbrains.kotlin:kotlin-gradle-plugin:1.2.71' }\n"

    GradleProject(String buildScript, Map<String, String> files = [:], String buildscriptExtra = '') {
        def classpath = [new File('target/classes').absolutePath,
                         ArtifactoryStubServer.protectionDomain.codeSource.location.path] +
                new File('target/runtime.classpath').text.trim().tokenize(File.pathSeparator)
        def header = "buildscript { dependencies { classpath files(${classpath.collect { "'$it'" }.join(', ')}) }\n$buildscriptExtra}\n"
        (['settings.gradle': "rootProject.name = 't'\n"] + files + ['build.gradle': header + buildScript]).each { name, text ->
            def f = new File(dir, name)
            f.parentFile.mkdirs()
            f.text = text
        }
    }

    /**
     * Runs gradle with the arguments, keeps its output and returns its exit code. A build with its
     * own environment runs without the daemon, which keeps the PATH it was started with.
     */
    int run(Map<String, String> env = [:], String... args) {
        def pb = new ProcessBuilder(['gradle', '--console=plain'] + (env ? ['--no-daemon'] : []) + args.toList()).directory(dir).redirectErrorStream(true)
        pb.environment().putAll(env)
        def proc = pb.start()
        output = proc.inputStream.text
        return proc.waitFor()
    }

    /** Runs gradle and fails the test, showing the output, when the build fails. */
    String succeed(Map<String, String> env = [:], String... args) {
        assert run(env, args) == 0: output
        return output
    }

    File file(String path) {
        return new File(dir, path)
    }
}
