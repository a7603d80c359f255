/*
 * Reads an HTTP response body as a Gson JsonObject; a status of 300 or more fails with the
 * status line.
 */
package io.dorlavo.builds

import com.google.gson.JsonObject
import com.google.gson.JsonParser
import org.apache.http.HttpResponse
import org.apache.http.client.HttpResponseException
import org.apache.http.client.ResponseHandler
import org.apache.http.util.EntityUtils

class JsonResponseHandler implements ResponseHandler<JsonObject> {

    @Override
    JsonObject handleResponse(HttpResponse response) {
        def status = response.statusLine
        if (status.statusCode >= 300) {
            throw new HttpResponseException(status.statusCode, status.reasonPhrase)
        }
        return new JsonParser().parse(EntityUtils.toString(response.entity)).asJsonObject
    }
}
