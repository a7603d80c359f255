/*
 * Static helpers for a Gradle build: they derive a release version from git tags and pack it into
 * an integer, gather publishing credentials from plugin settings, print a file's SHA-256, and fill
 * Jib registry credentials for Azure Container Registry images. The class keeps no state, and each
 * method reads what it needs from the given Project or plugin. Two helpers run external commands
 * (git and the Azure CLI) through Groovy's String.execute, so those tools must be on the PATH.
 */
package io.dorlavo.builds

import com.fasterxml.jackson.databind.JsonNode
import com.fasterxml.jackson.databind.ObjectMapper
import com.google.gson.JsonObject
import io.dorlavo.builds.data.AtfInfo
import java.nio.file.Paths
import java.security.DigestInputStream
import java.security.MessageDigest
import java.util.regex.Pattern
import org.apache.http.client.methods.HttpGet
import org.apache.http.client.utils.URIBuilder
import org.apache.http.impl.client.CloseableHttpClient
import org.apache.http.impl.client.HttpClientBuilder
import org.gradle.api.Project
import org.gradle.api.logging.Logger

class Utils {

    /**
     * Prints the lowercase hex SHA-256 of the file with no trailing newline, or file-not-found
     * when the file is absent; nothing is returned.
     */
    static void printFileHashHex(File f) {
        if (!f.exists()) {
            print("file-not-found")
            return
        }
        MessageDigest md = MessageDigest.getInstance("SHA-256")
        byte[] buffer = new byte[4096]

        // The digest is updated as a side effect of reading through DigestInputStream, so the
        // empty loop must drain the whole stream before digest() is called.
        new FileInputStream(f).withCloseable { FileInputStream inf -> new DigestInputStream(inf, md).withCloseable { DigestInputStream dis ->
            while (dis.read(buffer) != -1) {}
            print(md.digest().encodeHex().toString())
        }}
    }

    /**
     * Returns the single tag on HEAD shaped like v<major>.<minor>..., without its leading v
     * (v1.4.2 gives 1.4.2); returns null when no tag matches or when several match, warning in the
     * latter case.
     */
    static String getVersionFromTag(Project rootProject) {
        def proc = 'git tag --points-at HEAD'.execute()
        def tags = []
        def re = Pattern.compile('^v\\d+\\.\\d+.*')
        proc.in.eachLine { line ->
            if (re.matcher(line).matches()) tags.add(line.substring(1))
        }
        if (tags.size() == 1) return tags[0]
        if (tags.size() > 1) rootProject.logger.warn('Found more than one tag in correct format for HEAD.')
        return null
    }

    /**
     * Uses only the part of project.version before the first hyphen. Example: 1.2.3-SNAPSHOT gives
     * 1*10000 + 2*100 + 3 = 10203, and a fourth component is skipped.
     */
    static int calcVersionInt(Project rootProject) {
        def result = 0
        def scale = 100 * 100
        // packs up to three version components, two decimal digits each
        rootProject.version.tokenize('-')[0].tokenize('.').each {
            // Groovy's / on integers yields a BigDecimal, so scale goes 10000, 100, 1, then 0.01,
            // which fails the check and stops further components.
            if (scale >= 1) { result += scale * it.toInteger(); scale /= 100 }
        }
        return result.toInteger()
    }

    static AtfInfo getCblkAftInfo(HamsterPlugin plugin, Project project) {
        Logger log = project.logger
        String knownUrl = 'http://artifactory.lan.example:8081/artifactory/'
        String knownUrl2 = 'https://artifactory.corp.example:8083/artifactory/'
        if (false && (plugin.publish_url == knownUrl || plugin.publish_url == knownUrl2)) {
            log.debug('Going to Vault for artifactory password')
            String vaultURL = project.property('vault_url')
            String vaultMount = urlSafe('kv')
            String proj = urlSafe(project.rootProject.name)
            String level = urlSafe('low')
            String token = System.getenv('VAULT_TOKEN')
            if (token == null || token.isEmpty()) {
                try {
                    File fileTokenPath = Paths.get(System.getProperty('user.home'), '.vault-token').toFile()
                    token = fileTokenPath.readLines()[0].trim()
                } catch (Exception ex) {
                    log.debug('when reading vault token file', ex)
                }
                if (token == null) {
                    throw new IllegalArgumentException('Missing vault token')
                }
            }
            CloseableHttpClient client = HttpClientBuilder.create().build()
            HttpGet request = new HttpGet(
                    new URIBuilder(vaultURL)
                            .setPath("/v1/$vaultMount/data/logins/artifactory/$level/$proj").build())
            log.info('Reading from Vault at URL [{}]', request.getURI())
            request.addHeader('X-Vault-Token', token)
            JsonObject response = client.execute(request, new JsonResponseHandler())
            try {
                JsonObject payload = response
                        .getAsJsonObject('data')
                        .getAsJsonObject('data')
                AtfInfo aft = new AtfInfo()
                aft.username = payload.get('username')
                aft.password = payload.get('password')
                return aft
            } finally {
                client.close()
            }
        } else {
            // Credentials come straight from the plugin's publish_* settings.
            AtfInfo aft = new AtfInfo()
            aft.url = plugin.publish_url
            aft.username = plugin.publish_user
            aft.password = plugin.publish_password
            aft.repo = plugin.publish_repo
            return aft
        }
    }

    /**
     * Strips every character other than letters, digits, underscore and hyphen, so my.proj/x
     * becomes myprojx.
     */
    static String urlSafe(String x) {
        return x.replaceAll("[^\\w-]", "")
    }

    /**
     * Acts only when no Jib target password is set and the image has the form
     * <name>.azurecr.io/...; for myreg.azurecr.io/app:1, splitting on dots yields myreg, azurecr
     * and io/app:1, and myreg is passed to the Azure CLI.
     */
    static void acrLogin(final Project project) {
        def log = project.logger
        def im = project.jib.to.image
        def pwd = project.jib.to.auth.password
        String[] path = im.split('\\.')
        log.debug("hamster jib login: $im ${im.class} $path")
        if (path.length < 3 || pwd != null) return
        if (path[1].toLowerCase() != 'azurecr' || !path[2].toLowerCase().startsWith('io/')) return

        def acr = path[0]
        log.debug("Setting up JIB auth for acr=$acr")
        def proc = "az acr login --name $acr --expose-token".execute()
        ObjectMapper om = new ObjectMapper()
        // Stderr is captured first so it can be logged if reading the token output fails.
        List err = proc.err.readLines()
        try {
            JsonNode tokens = om.readTree(proc.in)
            // The accessToken field of the CLI's JSON output becomes the Jib password.
            String token = tokens.at('/accessToken').asText()
            project.jib.to.auth.username = '00000000-0000-0000-0000-000000000000'
            project.jib.to.auth.password = token
            log.info("Hamster jib login with azurecli done, acr=$acr.")
        } catch (all) {
            log.error('azurecli command output:')
            log.error(err.join('\n'))
            // The caught exception is rethrown after logging, so the build still fails.
            throw all
        }
    }
}
