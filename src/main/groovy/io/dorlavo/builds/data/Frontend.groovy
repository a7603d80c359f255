/*
 * Holds one named frontend's build settings and derives its archive and publication names from the
 * name, package name and project version.
 */
package io.dorlavo.builds.data

import org.gradle.api.Project

class Frontend {

    final String name

    File dir

    String pkgname

    String buildCmd

    String builtDir = "dist"

    String[] sources = ["src"]

    Frontend(String name) {
        this.name = name
    }

    String capitalizedName() {
        return this.name.capitalize()
    }

    String archiveName(Project project) {
        // For example, pkgname app and version 1.0 give app-1.0.tar.gz.
        return "${this.pkgname}-${project.version}.tar.gz"
    }

    String publicationName() {
        // For example, the name admin gives frontendAdmin.
        return "frontend${capitalizedName()}"
    }
}
