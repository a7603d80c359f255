/*
 * Holds the Artifactory location and credentials that Utils.getCblkAftInfo gathers and
 * configArtifactory uses for publishing.
 */
package io.dorlavo.builds.data

class AtfInfo {

    String url

    String username

    String password

    String repo
}
