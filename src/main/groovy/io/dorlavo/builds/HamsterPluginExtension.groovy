/*
 * Gives build scripts one call per feature, each forwarding to a configuration method on the
 * owning HamsterPlugin, so a build opts into repositories, OWASP, linting, dependency management
 * and language versions separately.
 */
package io.dorlavo.builds

import org.gradle.api.NamedDomainObjectContainer

class HamsterPluginExtension {
    private HamsterPlugin plugin

    NamedDomainObjectContainer _frontends

    /**
     * Passed to configArtifactory when publishThis runs, so set it before calling publishThis.
     */
    boolean frontendOnlyPublish = false

    HamsterPluginExtension(HamsterPlugin plugin) {
        this.plugin = plugin
    }

    void setupRepos() {
        this.plugin.configRepos()
    }

    void setupOwasp() {
        this.plugin.configOwasp()
    }

    void publishThis() {
        // Only when the plugin enables publishing is Artifactory configured; otherwise
        // createFakePublishTask is called instead.
        if (this.plugin.enablePublishing) {
            this.plugin.configArtifactory(frontendOnlyPublish)
            this.plugin.configPublishThis()
        } else {
            this.plugin.createFakePublishTask()
        }
    }

    void setupKtlint() {
        this.plugin.configKtlint()
    }

    void setupDetekt() {
        this.plugin.configDetekt()
    }

    void setupDependencyManagement() {
        this.plugin.configDependencyManagement()
    }

    void setupLanguageVersions() {
        this.plugin.configLangVersions()
    }

    void frontends(Closure body) {
        _frontends.configure(body)
    }
}
