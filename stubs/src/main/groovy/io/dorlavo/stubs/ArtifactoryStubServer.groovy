/*
 * STAND-IN for an Artifactory server: stores PUT uploads under a folder and serves them back by
 * GET (and HEAD), refusing requests without the configured basic-auth credentials.
 * Run: java -cp hamster-stubs.jar:groovy-all.jar io.dorlavo.stubs.ArtifactoryStubServer PORT DIR USER PASSWORD
 */
package io.dorlavo.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer

class ArtifactoryStubServer {

    static HttpServer start(int port, File root, String user, String password) {
        String expected = 'Basic ' + "$user:$password".bytes.encodeBase64()
        HttpServer server = HttpServer.create(new InetSocketAddress('127.0.0.1', port), 0)
        server.createContext('/') { HttpExchange ex ->
            File f = new File(root, ex.requestURI.path)
            int status = 200
            byte[] body = new byte[0]
            if (ex.requestHeaders.getFirst('Authorization') != expected) {
                status = 401
                ex.responseHeaders.add('WWW-Authenticate', 'Basic realm="Artifactory"')
            } else if (ex.requestMethod == 'PUT' && !ex.requestURI.path.contains('..')) {
                f.parentFile.mkdirs()
                f.bytes = ex.requestBody.bytes
                status = 201
            } else if (ex.requestMethod in ['GET', 'HEAD'] && f.isFile()) {
                body = ex.requestMethod == 'GET' ? f.bytes : body
            } else {
                status = 404
            }
            ex.sendResponseHeaders(status, body.length ?: -1)
            ex.responseBody.withCloseable { it.write(body) }
        }
        server.start()
        return server
    }

    static void main(String[] args) {
        start(args[0] as int, new File(args[1]), args[2], args[3])
        println("Artifactory stand-in on http://127.0.0.1:${args[0]}/ storing under ${args[1]}")
    }
}
