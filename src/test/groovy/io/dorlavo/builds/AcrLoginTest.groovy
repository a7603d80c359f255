/*
 * Checks that applying hamster with jib adds an acrLogin task that runs before jib and hands jib
 * credentials from the az found on PATH. It also checks that credentials set in the build are
 * kept, and that without jib there is no acrLogin task.
 */
package io.dorlavo.builds

import org.junit.Test

class AcrLoginTest {
    static final String JIB = """
apply plugin: 'io.dorlavo.hamster'
apply plugin: 'com.google.cloud.tools.jib'
jib.to.image = 'myreg.azurecr.io/app:1'
"""
    static final String PATH = System.getenv('PATH')

    @Test
    void jibRunsAcrLoginFirstAndPushesWithTheTokenFromAz() {
        // The stubs folder goes ahead of the inherited PATH so that its az is found first. Passing
        // any environment also makes GradleProject run without the daemon, which keeps this PATH.
        def out = new GradleProject(JIB).succeed(PATH: GradleProject.STUBS + File.pathSeparator + PATH, 'jib')
        assert out.indexOf(':acrLogin') < out.indexOf(':jib')
        assert out =~ /would push myreg.azurecr.io\/app:1 as 00000000-0000-0000-0000-000000000000 with password stub-[0-9a-f]+/
    }

    @Test
    void aPresetPasswordSkipsAz() {
        def p = new GradleProject(JIB + "jib.to.auth.username = 'me'\njib.to.auth.password = 'preset'\n")
        // Only the inherited PATH is given here, so the preset username and password must reach
        // jib as they were written.
        assert p.succeed(PATH: PATH, 'jib').contains('would push myreg.azurecr.io/app:1 as me with password preset')
    }

    @Test
    void withoutJibThereIsNoAcrLoginTask() {
        def p = new GradleProject("apply plugin: 'io.dorlavo.hamster'\n")
        assert p.run('acrLogin') != 0
        assert p.output.contains("Task 'acrLogin' not found")
    }
}
