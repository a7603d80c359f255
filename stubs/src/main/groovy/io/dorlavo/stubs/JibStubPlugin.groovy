/*
 * STAND-IN for the com.google.cloud.tools.jib Gradle plugin (only 3.x is served, and it needs
 * Gradle 5.1+). It holds the jib { to { image; auth { username; password } } } extension, and its
 * jib task only says which image it would push and as whom; no registry is contacted.
 */
package io.dorlavo.stubs

import org.gradle.api.Plugin
import org.gradle.api.Project
import org.gradle.util.ConfigureUtil

class JibStubPlugin implements Plugin<Project> {
    @Override
    void apply(Project project) {
        def jib = project.extensions.create('jib', Jib)
        project.task('jib') {
            doLast {
                println("jib stand-in: would push ${jib.to.image} as ${jib.to.auth.username}" +
                        " with password ${jib.to.auth.password}")
            }
        }
    }

    static class Jib {
        To to = new To()

        void to(Closure c) { ConfigureUtil.configure(c, to) }
    }

    static class To {
        String image
        Auth auth = new Auth()

        void auth(Closure c) { ConfigureUtil.configure(c, auth) }
    }

    static class Auth {
        String username
        String password
    }
}
